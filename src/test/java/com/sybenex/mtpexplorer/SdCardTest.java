/*
 * Tests the storage settings beyond the default folder. Setting "2" imports into the app's files
 * folder on the second volume. Setting "3" asks once for a folder and imports into a camera-named
 * folder inside it, and "4" imports straight into the picked folder. It also checks the Folder
 * Location text before a pick and the refusal of a picked file. A file that fails to copy must be
 * reported and stay on the camera while the other files continue.
 */
package com.sybenex.mtpexplorer;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sybenex.mtpexplorer.stubs.StubPhone;
import com.sybenex.mtpexplorer.stubs.StubStorageVolumes;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SdCardTest extends AppTestCase {
    /**
     * File names only, since the picked-folder settings place the files flat in one destination
     * folder.
     */
    private static final String[] NAMES = { "IMG_0001.JPG", "IMG_0002.jpg", "IMG_0003.jpeg", "notes.txt" };

    private void importInto(File picked) {
        click(R.id.action_import_all);
        // Created before the pick so the chooser's answer is a folder.
        picked.mkdirs();
        // Import all opens a folder chooser, which StubPhone.pickFolder answers with this folder.
        StubPhone.pickFolder(activity, picked);
        waitForToast("Import complete");
    }

    private void assertImported(File folder) throws Exception {
        for (String name : NAMES) {
            assertTrue(name, new File(folder, name).exists());
        }
        // One byte comparison shows that content was copied, not just names created.
        assertArrayEquals(Files.readAllBytes(new File(camera, "DCIM/100CANON/IMG_0001.JPG").toPath()),
                Files.readAllBytes(new File(folder, "IMG_0001.JPG").toPath()));
    }

    @Test
    public void externalAppFolderIsOnTheSdCard() throws Exception {
        setting("2");
        openCamera();
        importAndWait(R.id.action_import_all, "Import complete");
        // Index 1 of getExternalFilesDirs is the second volume, which must lie under
        // StubStorageVolumes.sdCard().
        File appFolder = ContextCompat.getExternalFilesDirs(activity, "Stand-in Camera")[1];
        assertTrue(appFolder.getPath().startsWith(StubStorageVolumes.sdCard().getPath()));
        assertImported(appFolder);
        assertEquals(appFolder.getAbsolutePath(), folderLocation());
    }

    @Test
    public void externalAsksForFolderOnceAndImportsIntoCameraFolderThere() throws Exception {
        setting("3");
        openCamera();
        File picked = new File(StubStorageVolumes.sdCard(), "DCIM");
        importInto(picked);
        File destination = new File(picked, "Stand-in Camera");
        assertImported(destination);
        // The app's tmp folder on the card is left empty after the import.
        assertEquals(0, ContextCompat.getExternalFilesDirs(activity, "tmp")[1].list().length);
        // The picked folder's URI is saved under external_storage_uri.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("external_storage_uri", null));
        assertEquals(destination.getAbsolutePath(), folderLocation());

        // Tears the activity down and clears the singletons, as a new start of the app would.
        controller.pause().stop().destroy();
        newProcess();
        launch();
        tapCamera();
        click(R.id.action_import_all);
        // No chooser this time: the saved folder is used at once, and the files from the first
        // import raise the conflict dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Replace or Skip Files", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void folderLocationBeforeAPickStartsAtTheRoot() {
        setting("3");
        openCamera();
        // Before any pick, setting "3" shows the camera folder under the root and setting "4"
        // shows the root itself.
        assertEquals("/Stand-in Camera", folderLocation());
        setting("4");
        assertEquals("/", folderLocation());
    }

    @Test
    public void pickedFileIsRefused() throws Exception {
        setting("3");
        openCamera();
        click(R.id.action_import_all);
        File notFolder = new File(StubStorageVolumes.sdCard(), "file.txt");
        notFolder.createNewFile();
        StubPhone.pickFolder(activity, notFolder);
        waitForToast("Location must be a folder.");
        // A picked file is refused with a toast, and no URI is saved.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("external_storage_uri", null));
    }

    @Test
    public void externalNoSubFoldersImportsIntoPickedFolderOnPrimaryVolume() throws Exception {
        setting("4");
        openCamera();
        // Setting "4" accepts a folder on the primary volume as well.
        File picked = new File(StubStorageVolumes.primary(), "Pictures");
        importInto(picked);
        assertImported(picked);
        assertEquals(picked.getAbsolutePath(), folderLocation());
    }

    @Test
    public void fileThatCannotBeCopiedToTheCardStaysOnTheCamera() throws Exception {
        setting("3");
        File picked = new File(StubStorageVolumes.sdCard(), "DCIM");
        // A folder in the way of IMG_0002.jpg inside the camera folder on the card makes its copy
        // fail.
        new File(picked, "Stand-in Camera/IMG_0002.jpg").mkdirs();
        openCamera();
        list().getChildAt(0).findViewById(R.id.object_selected).performClick();
        click(R.id.action_import_and_delete_selected);
        // Here the folder chooser comes before the delete confirmation.
        StubPhone.pickFolder(activity, picked);
        answer("Confirm Delete", AlertDialog.BUTTON_POSITIVE);
        answer("Replace or Skip Files", AlertDialog.BUTTON_POSITIVE);
        waitForToast("Import complete");
        assertTrue(ShadowToast.showedToast("Failed to import file."));
        assertTrue(new File(camera, "DCIM/100CANON/IMG_0002.jpg").exists());
    }

    @Test
    public void failedFileIsToldAndImportGoesOn() throws Exception {
        setting("3");
        openCamera();
        // Deleted after the list was read, so the camera still lists the file but it cannot be
        // copied.
        new File(camera, "DCIM/100CANON/IMG_0002.jpg").delete();
        File picked = new File(StubStorageVolumes.sdCard(), "DCIM");
        importInto(picked);
        assertTrue(ShadowToast.showedToast("Failed to import file."));
        // The files after the failed one are still imported.
        assertTrue(new File(picked, "Stand-in Camera/IMG_0001.JPG").exists());
        assertTrue(new File(picked, "Stand-in Camera/notes.txt").exists());
    }
}
