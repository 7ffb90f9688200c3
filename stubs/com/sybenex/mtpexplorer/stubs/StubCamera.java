/*
 * Stand-in for plugging a USB device into the phone: builds the UsbDevice, lists it in the
 * UsbManager and sends ACTION_USB_DEVICE_ATTACHED / ACTION_USB_DEVICE_DETACHED as the system does.
 * A camera has an interface of class 6 and its storage is a folder (ShadowMtpDevice).
 */
package com.sybenex.mtpexplorer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;

public class StubCamera {
    private static int nextAddress = 2;

    public static UsbDevice plug(Context context, File folder, String productName) {
        UsbDevice device = build(productName, UsbConstants.USB_CLASS_STILL_IMAGE);
        ShadowMtpDevice.serve(device.getDeviceName(), folder);
        attach(context, device);
        return device;
    }

    /** A USB device of another class, such as USB_CLASS_MASS_STORAGE. */
    public static UsbDevice plugOther(Context context, String productName, int interfaceClass) {
        UsbDevice device = build(productName, interfaceClass);
        attach(context, device);
        return device;
    }

    public static void unplug(Context context, UsbDevice device) {
        ShadowMtpDevice.unplug(device.getDeviceName());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbDevice build(String productName, int interfaceClass) {
        final String serial = String.valueOf(nextAddress);
        UsbInterface usbInterface = new UsbInterface(0, 0, productName, interfaceClass, 1, 1);
        UsbConfiguration configuration = new UsbConfiguration(1, productName, 0x80, 250);
        // The interface has no endpoints, unlike a real camera's bulk and interrupt endpoints;
        // ShadowMtpDevice never uses them.
        usbInterface.setEndpoints(new UsbEndpoint[0]);
        configuration.setInterfaces(new UsbInterface[] { usbInterface });
        return new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", nextAddress++), 0x1234, nextAddress, 0, 0, 0,
                "Stand-in", productName, "1.0", new UsbConfiguration[] { configuration }, serial,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // Gives the serial to any package, whereas on a phone the system throws
                    // SecurityException to an app without permission for the device.
                    @Override public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    private static void attach(Context context, UsbDevice device) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
