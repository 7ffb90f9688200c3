/*
 * Stand-in for the state of a phone that Robolectric leaves otherwise: the app holds no
 * WRITE_SETTINGS (its app op at the default mode, so Settings.System.canWrite is false, where
 * Robolectric allows every app op).
 */
package com.sybenex.mtpexplorer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

public class StubPhone {

    public static void setUp(Application application) {
        AppOpsManager appOps = (AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), application.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }
}
