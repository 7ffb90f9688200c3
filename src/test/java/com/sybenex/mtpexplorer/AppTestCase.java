/*
 * Base for the app's Robolectric tests. Before each test it clears the app's singletons, grants
 * storage permissions and makes USB permission requests succeed. It also builds a camera folder of
 * three JPEGs with distinct modification times plus one text file. Tests then call launch or
 * openCamera, drive the UI through click, answer and importAndWait, and read it back through list,
 * title and menuItem. Work the app does off the main thread is awaited by waitFor, which keeps
 * draining the main looper until a condition holds or ten seconds pass.
 */
package com.sybenex.mtpexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.sybenex.mtpexplorer.stubs.StubCamera;
import com.sybenex.mtpexplorer.stubs.StubPhone;
import com.sybenex.mtpexplorer.stubs.StubUsbManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Starts MainActivity as the app does, with a stand-in camera serving a folder of pictures in
 * nested folders and one file that is not a picture.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Deleted after each test, so every test gets its own camera folder.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Root folder that StubCamera.plug serves as the device's storage; a test may replace it
     * before openCamera, as cameraWithoutFilesShowsNoFiles does.
     */
    protected File camera;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Set by openCamera; tests hand it to StubCamera.unplug.
     */
    protected UsbDevice device;

    @Before
    public void setUp() throws Exception {
        // Cleared first so both singletons start empty, as in a newly started app.
        newProcess();
        StubPhone.setUp(RuntimeEnvironment.getApplication());
        // Makes the USB permission request succeed; deniedPermissionOpensNothing sets it false
        // before launching.
        StubUsbManager.userAccepts = true;
        // Granted up front so imports do not stop at a permission request;
        // importAsksForStoragePermissionFirst revokes them to test that path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        camera = temp.newFolder("camera");
        // Times 1000, 3000 and 2000 give the newest-first order IMG_0002, IMG_0003, IMG_0001, with
        // notes.txt at 500 last. The three extension spellings all count as pictures.
        picture(new File(camera, "DCIM/100CANON/IMG_0001.JPG"), 1000);
        picture(new File(camera, "DCIM/100CANON/IMG_0002.jpg"), 3000);
        picture(new File(camera, "DCIM/101CANON/IMG_0003.jpeg"), 2000);
        // A non-picture file that still appears in the list and is still imported, making four
        // items and four imported files.
        File notPicture = new File(camera, "MISC/notes.txt");
        notPicture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(notPicture)) {
            out.write("not a picture".getBytes());
        }
        notPicture.setLastModified(500);
    }

    /** Drops the process-wide state, as when the app starts anew. */
    protected static void newProcess() throws Exception {
        // Both classes keep their single object in a static field named instance, which is nulled
        // through reflection.
        for (Class<?> singleton : new Class<?>[] { ApplicationState.class, MtpInterface.class }) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    protected static void picture(File file, long lastModified) throws IOException {
        file.getParentFile().mkdirs();
        // Writes a real 64x48 JPEG so thumbnail and full-screen decoding have data. The date is
        // set after writing, since writing would overwrite it.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        file.setLastModified(lastModified);
    }

    protected void launch() {
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Launches, plugs the camera in and taps it in the Device List. */
    protected void openCamera() {
        launch();
        device = StubCamera.plug(activity, camera, "Stand-in Camera");
        tapCamera();
    }

    protected void tapCamera() {
        // The row appears only after the plug is handled, so wait for it before clicking row 0.
        waitFor(() -> list().getCount() == 1);
        shadowOf(list()).performItemClick(0);
        // The click returns before the files are read. The camera counts as open once the state is
        // one level deep and holds an object list, the list uses ObjectArrayAdapter, and no
        // progress dialog remains.
        waitFor(() -> ApplicationState.getInstance().explorerDepth == 1 && ApplicationState.getInstance().objectList != null
                && list().getAdapter() instanceof ObjectArrayAdapter && noDialog());
    }

    protected boolean noDialog() {
        // True once neither dialog fragment with these tags is attached.
        return activity.getSupportFragmentManager().findFragmentByTag("enumering_objects") == null
                && activity.getSupportFragmentManager().findFragmentByTag("importing_objects") == null;
    }

    protected ListView list() {
        return (ListView) activity.findViewById(R.id.object_list);
    }

    protected String title() {
        // String.valueOf turns a null title into "null" rather than throwing.
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    protected MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    protected void click(int menuItemId) {
        // Goes through the activity's options-menu handling, then lets posted work run.
        shadowOf(activity).clickMenuItem(menuItemId);
        idle();
    }

    /** Waits until the latest toast is this one and no progress dialog shows. */
    protected void waitForToast(String toast) {
        // Both must hold, so a toast shown while a dialog is still attached does not end the wait.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && noDialog());
    }

    /** Runs the menu's import and waits for the toast that ends it, then forgets the toasts. */
    protected void importAndWait(int menuItemId, String toast) {
        click(menuItemId);
        waitForToast(toast);
        // Clearing the toasts keeps a later waitForToast with the same text from matching this
        // one.
        ShadowToast.reset();
    }

    /** Waits for the dialog with this title and answers it. */
    protected void answer(String title, int button) {
        // The latest dialog may still be a progress dialog or not yet showing, so wait for a
        // showing AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the title first, so a different dialog fails the test instead of being answered.
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /** Stores the storage location as SettingsActivity does. */
    protected static void setting(String value) {
        // commit stores the value before returning, so the next read sees it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("storage_device", value).commit();
    }

    /** The folder that the Folder Location dialog shows. */
    protected String folderLocation() {
        click(R.id.action_folder_location);
        AlertDialog location = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dismissed so that answer, which waits for a showing dialog, does not pick it up.
        location.dismiss();
        return ((TextView) location.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void idle() {
        // Five rounds of draining the main looper, each followed by a 10 ms pause, give background
        // work time to post its results; one round could miss them.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    protected static void waitFor(Callable<Boolean> condition) {
        // Ten-second deadline. The condition is polled every 10 ms while the main looper is
        // drained, so posted results reach the UI.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                sleep();
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition, such as a failed cast while the adapter is still
            // the old one, fail the test. fail throws an AssertionError, which is not an
            // Exception, so it passes through unchanged.
            throw new AssertionError(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
