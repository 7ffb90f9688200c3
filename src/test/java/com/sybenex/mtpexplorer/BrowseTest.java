/*
 * Tests browsing. Covered are the device list as devices are plugged and unplugged, and opening a
 * camera with the order, dates and thumbnails of its files. Also covered are marking with the
 * title counter, keeping state across recreation, the full-screen viewer, and leaving by back or
 * by unplugging. Each test starts from AppTestCase's camera folder of four files. It checks what
 * the user would see: titles, empty-list text, menu visibility and list contents.
 */
package com.sybenex.mtpexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybenex.mtpexplorer.stubs.StubCamera;
import com.sybenex.mtpexplorer.stubs.StubUsbManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrowseTest extends AppTestCase {

    /**
     * Text of the view shown while the list has no rows; it differs between no camera and no
     * files.
     */
    private String emptyText() {
        return ((TextView) activity.findViewById(R.id.list_empty)).getText().toString();
    }

    @Test
    public void startsWithEmptyDeviceList() {
        launch();
        assertEquals("Device List", title());
        // No camera is plugged, so the empty text asks for one and the import and select actions
        // stay hidden.
        assertEquals("Plugin camera.", emptyText());
        assertFalse(menuItem(R.id.action_import_all).isVisible());
        assertFalse(menuItem(R.id.action_select_all).isVisible());
    }

    @Test
    public void deviceListFollowsPluggingAndListsCamerasOnly() {
        launch();
        // A mass-storage device plugged first must not appear, so only the camera makes the single
        // row.
        StubCamera.plugOther(activity, "USB Stick", UsbConstants.USB_CLASS_MASS_STORAGE);
        UsbDevice plugged = StubCamera.plug(activity, camera, "Stand-in Camera");
        waitFor(() -> list().getCount() == 1);
        assertEquals("Stand-in Camera", ((TextView) list().getChildAt(0)).getText().toString());
        StubCamera.unplug(activity, plugged);
        waitFor(() -> list().getCount() == 0);
        assertEquals("Plugin camera.", emptyText());
    }

    @Test
    public void opensCameraAndListsEveryPictureNewestFirstWithThumbnails() throws Exception {
        openCamera();
        // The title is marked/total: 0 of the 4 files are marked.
        assertEquals("0/4", title());
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) {
            names[i] = ((ObjectInterface) list().getItemAtPosition(i)).getName();
        }
        // Newest first by modification time (3000, 2000, 1000, then notes.txt at 500); the text
        // file is listed too.
        assertArrayEquals(new String[] { "IMG_0002.jpg", "IMG_0003.jpeg", "IMG_0001.JPG", "notes.txt" }, names);
        assertFalse(((TextView) list().getChildAt(0).findViewById(R.id.object_date_created)).getText().toString().isEmpty());
        assertTrue(menuItem(R.id.action_import_all).isVisible());
        // Nothing is marked yet, so importing a selection is disabled while import all is shown.
        assertFalse(menuItem(R.id.action_import_selected).isEnabled());
        // Row 2 is IMG_0001.JPG. Its thumbnail arrives later, so the test waits rather than
        // asserts.
        waitFor(() -> ((ImageView) list().getChildAt(2).findViewById(R.id.object_thumbnail)).getDrawable() != null);

        // A file added to the camera after opening appears only after refresh, raising the count
        // to 5.
        picture(new File(camera, "DCIM/IMG_0004.jpg"), 4000);
        click(R.id.action_refresh);
        waitFor(() -> list().getCount() == 5 && noDialog());
        assertEquals("0/5", title());
    }

    @Test
    public void cameraWithoutFilesShowsNoFiles() throws Exception {
        // Replaces the camera folder before openCamera plugs it, so the device has no files.
        camera = temp.newFolder("empty");
        openCamera();
        assertEquals("No files available.", emptyText());
        assertEquals("0/0", title());
    }

    @Test
    public void deniedPermissionOpensNothing() {
        // The USB permission request is refused, so tapping the row must leave the app at depth 0
        // with no device open.
        StubUsbManager.userAccepts = false;
        launch();
        StubCamera.plug(activity, camera, "Stand-in Camera");
        waitFor(() -> list().getCount() == 1);
        shadowOf(list()).performItemClick(0);
        idle();
        assertEquals(0, ApplicationState.getInstance().explorerDepth);
        assertNull(MtpInterface.getInstance().getMtpDevice());
        assertEquals("Device List", title());
    }

    @Test
    public void marksSelectsAllAndClears() {
        openCamera();
        // Row 1 is IMG_0003.jpeg; its check box marks it.
        list().getChildAt(1).findViewById(R.id.object_selected).performClick();
        assertEquals("1/4", title());
        assertTrue(menuItem(R.id.action_import_selected).isEnabled());
        assertTrue(menuItem(R.id.action_import_and_delete_selected).isEnabled());
        assertTrue(menuItem(R.id.action_clear_selection).isEnabled());
        // Select all marks all 4. Clear selection unmarks them and disables the actions that need
        // marks.
        click(R.id.action_select_all);
        assertEquals("4/4", title());
        click(R.id.action_clear_selection);
        assertEquals("0/4", title());
        assertFalse(menuItem(R.id.action_import_selected).isEnabled());
        assertFalse(menuItem(R.id.action_clear_selection).isEnabled());
        assertFalse(((ObjectInterface) list().getItemAtPosition(1)).isMarked());
    }

    @Test
    public void turningThePhoneKeepsTheListAndItsMarks() {
        openCamera();
        list().getChildAt(1).findViewById(R.id.object_selected).performClick();
        // recreate destroys and rebuilds the activity, as turning the phone does. The new activity
        // must show the list again with row 1 still marked and the title 1/4.
        activity = controller.recreate().get();
        waitFor(() -> list().getAdapter() instanceof ObjectArrayAdapter && noDialog());
        assertEquals(4, list().getCount());
        assertTrue(((ObjectInterface) list().getItemAtPosition(1)).isMarked());
        assertEquals("1/4", title());
        assertTrue(menuItem(R.id.action_import_selected).isEnabled());
    }

    @Test
    public void viewsPictureFullScreenAndGoesUp() {
        openCamera();
        // Tapping the thumbnail only records the started intent, so the test builds
        // ImageViewActivity from it.
        list().getChildAt(0).findViewById(R.id.object_thumbnail).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), started.getComponent().getClassName());
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, started).setup().get();
        assertEquals("IMG_0002.jpg", viewer.getSupportActionBar().getTitle());
        ImageView image = (ImageView) viewer.findViewById(R.id.image_fullscreen);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // The full picture, 64x48, scaled to the texture limit.
        waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 2048);
        // Width 64 scaled to 2048 is a factor of 32, so the height is 48 * 32 = 1536.
        assertEquals(1536, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(viewer.isFinishing());
        // Going up clears the selected object.
        assertNull(ApplicationState.getInstance().selectedObject);
    }

    @Test
    public void recycledRowShowsNoThumbnailOfTheRowBefore() {
        openCamera();
        // Row 2 holds a picture with a thumbnail. Reusing that row view for row 3, notes.txt, must
        // clear the image.
        View row = list().getChildAt(2);
        waitFor(() -> ((ImageView) row.findViewById(R.id.object_thumbnail)).getDrawable() != null);
        View notes = list().getAdapter().getView(3, row, list());
        assertNull(((ImageView) notes.findViewById(R.id.object_thumbnail)).getDrawable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureThatDoesNotDecodeLeavesTheViewerOpen() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // Collects uncaught exceptions from any thread; the list must stay empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // A .jpg name without valid JPEG content. Its modification time is left at now, later than
        // 3000 ms, so it sorts to row 0.
        Files.write(new File(camera, "DCIM/100CANON/IMG_0005.jpg").toPath(), "cut off".getBytes());
        openCamera();
        list().getChildAt(0).findViewById(R.id.object_thumbnail).performClick();
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("IMG_0005.jpg", viewer.getSupportActionBar().getTitle());
        // Ten idle calls give the background decode time to finish and fail.
        for (int i = 0; i < 10; i++) {
            idle();
        }
        // Reset before asserting so the collecting handler does not carry into later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void backReturnsToDeviceListAndThenLeaves() {
        openCamera();
        // The first back returns to the device list and drops the thumbnail updater; the second
        // finishes the activity.
        activity.onBackPressed();
        waitFor(() -> list().getAdapter() instanceof UsbDeviceArrayAdapter && noDialog());
        assertEquals("Device List", title());
        assertNull(ApplicationState.getInstance().thumbnailUpdater);
        assertFalse(menuItem(R.id.action_import_all).isVisible());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpluggingOpenCameraClosesItAndShowsDeviceList() {
        openCamera();
        // Unplugging while the camera is open closes it, shows a toast and empties the list, since
        // no camera is attached.
        StubCamera.unplug(activity, device);
        waitFor(() -> list().getAdapter() instanceof UsbDeviceArrayAdapter && noDialog());
        assertEquals("USB device detached", ShadowToast.getTextOfLatestToast());
        assertNull(MtpInterface.getInstance().getMtpDevice());
        assertEquals("Device List", title());
        assertEquals(0, list().getCount());
    }
}
