/*
 * Tests importing from the camera into phone storage. Covered are all files or only marked ones,
 * and the Replace or Skip Files dialog for names already present. Also covered are import with
 * delete from the camera, asking for storage permission first, a file that cannot be written, and
 * the folder setting. By default, imports land in a folder named after the camera under external
 * storage. Each check compares bytes with the camera's file and looks for the imported path among
 * those handed to the media scanner.
 */
package com.sybenex.mtpexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ImportTest extends AppTestCase {
    /**
     * Paths of the four files AppTestCase creates. Index 1 is IMG_0002.jpg, the newest, which
     * shows at row 0.
     */
    private static final String[] PICTURES = { "DCIM/100CANON/IMG_0001.JPG", "DCIM/100CANON/IMG_0002.jpg", "DCIM/101CANON/IMG_0003.jpeg", "MISC/notes.txt" };

    private File internal() {
        // Default destination: a folder named after the device's product name at the root of
        // external storage.
        return new File(Environment.getExternalStorageDirectory(), "Stand-in Camera");
    }

    private void assertImported(File folder, String... paths) throws Exception {
        for (String path : paths) {
            File source = new File(camera, path);
            File imported = new File(folder, source.getName());
            // Byte-for-byte comparison; the imported path must also have been passed to the media
            // scanner.
            assertArrayEquals(path, Files.readAllBytes(source.toPath()), Files.readAllBytes(imported.toPath()));
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(imported.getAbsolutePath()));
        }
    }

    private void overwriteImported(String content) throws Exception {
        // Rewrites every imported file, so the content shows whether a later import skipped or
        // replaced it.
        for (File file : internal().listFiles()) {
            Files.write(file.toPath(), content.getBytes());
        }
    }

    private void assertImportedAre(String content) throws Exception {
        for (File file : internal().listFiles()) {
            assertEquals(content, new String(Files.readAllBytes(file.toPath())));
        }
    }

    @Test
    public void importsAllIntoFolderNamedAfterCamera() throws Exception {
        openCamera();
        // Four files come in, the text file among them, and nothing else is created.
        importAndWait(R.id.action_import_all, "Import complete");
        assertImported(internal(), PICTURES);
        assertEquals(4, internal().list().length);
    }

    @Test
    public void importsSelectedOnly() throws Exception {
        openCamera();
        // Row 0 is IMG_0002.jpg, so only that file is imported.
        list().getChildAt(0).findViewById(R.id.object_selected).performClick();
        importAndWait(R.id.action_import_selected, "Import complete");
        assertArrayEquals(new String[] { "IMG_0002.jpg" }, internal().list());
        assertImported(internal(), PICTURES[1]);
    }

    @Test
    public void nameConflictsAreSkippedReplacedOrCancelled() throws Exception {
        openCamera();
        importAndWait(R.id.action_import_all, "Import complete");

        overwriteImported("old");
        click(R.id.action_import_all);
        // Negative skips: the files keep the old content and the import still completes.
        answer("Replace or Skip Files", AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> "Import complete".equals(ShadowToast.getTextOfLatestToast()));
        assertImportedAre("old");

        click(R.id.action_import_all);
        // Takes the progress dialog while it is still attached, so its bar can be read after the
        // import ends.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog progress = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("importing_objects")).getDialog();
        answer("Replace or Skip Files", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> noDialog());
        assertImported(internal(), PICTURES);
        // The maximum is the file count, 4, and progress reaches 4 once every file is replaced.
        assertEquals(4, ((android.app.ProgressDialog) progress).getMax());
        assertEquals(4, ((android.app.ProgressDialog) progress).getProgress());

        overwriteImported("old");
        click(R.id.action_import_all);
        // Neutral cancels. The import ends with its own toast, the manager is dropped and no file
        // is replaced.
        answer("Replace or Skip Files", AlertDialog.BUTTON_NEUTRAL);
        waitForToast("Import cancelled");
        idle();
        assertNull(ApplicationState.getInstance().importManager);
        assertImportedAre("old");
    }

    @Test
    public void importAndDeleteAsksFirstThenRemovesFromCamera() throws Exception {
        openCamera();
        list().getChildAt(0).findViewById(R.id.object_selected).performClick();
        click(R.id.action_import_and_delete_selected);
        // Negative in the delete confirmation starts no import, so the destination folder is not
        // even created.
        answer("Confirm Delete", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(internal().exists());

        click(R.id.action_import_and_delete_selected);
        answer("Confirm Delete", AlertDialog.BUTTON_POSITIVE);
        // The count falls to 3 once the imported file is removed from both the camera and the
        // list.
        waitFor(() -> "Import complete".equals(ShadowToast.getTextOfLatestToast()) && list().getCount() == 3);
        assertArrayEquals(new String[] { "IMG_0002.jpg" }, internal().list());
        assertFalse(new File(camera, PICTURES[1]).exists());
        // With IMG_0002.jpg gone, IMG_0003.jpeg is the newest and moves to row 0.
        assertEquals("IMG_0003.jpeg", ((ObjectInterface) list().getItemAtPosition(0)).getName());
        assertEquals("0/3", title());
    }

    @Test
    public void importAsksForStoragePermissionFirst() throws Exception {
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
        // Revokes what setUp granted, so the import must request both permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        openCamera();
        click(R.id.action_import_all);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(storage, request.requestedPermissions);
        assertFalse(internal().exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Answers the request as granted; the import then runs without another menu click.
        activity.onRequestPermissionsResult(request.requestCode, storage, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        waitForToast("Import complete");
        assertImported(internal(), PICTURES);
    }

    @Test
    public void fileThatCannotBeImportedStaysOnTheCamera() throws Exception {
        // A folder in the way of IMG_0002.jpg makes writing that file fail.
        new File(internal(), "IMG_0002.jpg/in the way").mkdirs();
        openCamera();
        list().getChildAt(0).findViewById(R.id.object_selected).performClick();
        click(R.id.action_import_and_delete_selected);
        answer("Confirm Delete", AlertDialog.BUTTON_POSITIVE);
        // The folder already there counts as a name conflict, so replace is chosen to reach the
        // failing write.
        answer("Replace or Skip Files", AlertDialog.BUTTON_POSITIVE);
        waitForToast("Import complete");
        assertTrue(ShadowToast.showedToast("Failed to import file."));
        // A failed import keeps the file on the camera despite import-and-delete, and the list
        // keeps all 4 rows.
        assertTrue(new File(camera, PICTURES[1]).exists());
        assertEquals(4, list().getCount());
    }

    @Test
    public void folderLocationAndImportFollowTheSetting() throws Exception {
        // Setting "1" sends imports to a camera-named folder among the app's own external files,
        // index 0 of getExternalFilesDirs.
        setting("1");
        openCamera();
        File appFolder = ContextCompat.getExternalFilesDirs(activity, "Stand-in Camera")[0];
        assertEquals(appFolder.getAbsolutePath(), folderLocation());

        importAndWait(R.id.action_import_all, "Import complete");
        assertImported(appFolder, PICTURES);
        // Nothing goes to the default folder under external storage.
        assertFalse(internal().exists());
    }
}
