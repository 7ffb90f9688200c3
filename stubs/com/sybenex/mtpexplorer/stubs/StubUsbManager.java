/*
 * Stand-in for the system's USB permission dialog: a Robolectric ShadowUsbManager whose
 * requestPermission answers through the app's PendingIntent with EXTRA_DEVICE and
 * EXTRA_PERMISSION_GRANTED, as the dialog does once the user answers (accepts, unless a test
 * sets userAccepts to false).
 */
package com.sybenex.mtpexplorer.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StubUsbManager extends ShadowUsbManager {
    public static boolean userAccepts = true;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        if (userAccepts) {
            grantPermission(device);
        }
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, userAccepts);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
