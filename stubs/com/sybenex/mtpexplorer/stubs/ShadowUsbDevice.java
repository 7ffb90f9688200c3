/*
 * Stand-in for the native part of android.hardware.usb.UsbDevice: the device id from the device
 * name, as bus * 1000 + address ("/dev/bus/usb/001/002" is 1002), which Robolectric leaves at 0.
 */
package com.sybenex.mtpexplorer.stubs;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class ShadowUsbDevice {

    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name.split("/");
        return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
}
