/*
 * Tests that SettingsActivity stores the storage choice that ImportManager reads. It also checks
 * that launching MainActivity installs one CrashLogExceptionHandler, and that CrashLogActivity
 * shows what that handler logs.
 */
package com.sybenex.mtpexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsAndCrashLogTest extends AppTestCase {

    @Test
    public void settingsStoresTheStorageLocationImportReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no stored value, the choice reads as Internal.
        assertEquals(StorageDevice.Internal, ImportManager.storageDevice(settings));
        shadowOf(settings.getListView()).performItemClick(0);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        idle();
        // Choosing the fourth entry of the list dialog reads back as External.
        shadowOf(choices.getListView()).performItemClick(3);
        idle();
        assertEquals(StorageDevice.External, ImportManager.storageDevice(settings));
    }

    @Test
    public void uncaughtExceptionEndsUpInTheCrashLog() throws Exception {
        // A handler that does nothing is set first, so a crash in this test does not end the run.
        Thread.UncaughtExceptionHandler platform = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(platform);
        assertEquals("", logText());
        launch();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof CrashLogExceptionHandler);
        // A second launch must keep the same handler rather than install another.
        launch();
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());

        Thread crashing = new Thread(() -> { throw new IllegalStateException("camera fell off"); });
        crashing.start();
        crashing.join();
        // The crashing thread's exception type and message land in the log.
        assertTrue(logText().contains("IllegalStateException: camera fell off"));
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static String logText() {
        CrashLogActivity log = Robolectric.buildActivity(CrashLogActivity.class).setup().get();
        ViewGroup content = (ViewGroup) log.findViewById(android.R.id.content);
        // CrashLogActivity's content is a ScrollView around one TextView.
        return ((TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }
}
