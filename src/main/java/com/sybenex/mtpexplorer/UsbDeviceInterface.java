/*
 * Wraps a UsbDevice to decide whether it can speak MTP and to prepare a connection for it. A
 * device qualifies when any configuration holds an interface of the USB still image class.
 * claimInterfaces claims all such interfaces before MtpInterface opens the device, and getId gives
 * the USB device id that openDevice matches against.
 */
package com.sybenex.mtpexplorer;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public class UsbDeviceInterface {

    private UsbDevice usbDevice;

    public UsbDeviceInterface(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public String getIdentifier() {
        // The product name labels the device in lists through toString and in log lines.
        return usbDevice.getProductName();
    }

    public int getId() {
        // The id the system gives the attached device; openDevice uses it to find the same device
        // again.
        return usbDevice.getDeviceId();
    }

    @Override
    public String toString() {
        return getIdentifier();
    }

    /**
     * True when any configuration has at least one still image interface.
     */
    public boolean isMtp() {
        boolean ret = false;
        for (int i = 0; i < usbDevice.getConfigurationCount(); i++) {
            if (isUsbConfigurationCamera(usbDevice.getConfiguration(i))) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Claims every still image interface in every configuration. The true flag detaches any kernel
     * driver so MtpDevice can use the interface.
     */
    public void claimInterfaces(UsbDeviceConnection connection) {
        for(int i = 0; i < usbDevice.getConfigurationCount(); i++) {
            UsbConfiguration usbConfiguration = usbDevice.getConfiguration(i);
            for(int j = 0; j < usbConfiguration.getInterfaceCount(); j++) {
                if(isUsbInterfaceCamera(usbConfiguration.getInterface(j))) {
                    connection.claimInterface(usbConfiguration.getInterface(j), true);
                }
            }
        }
    }

    private boolean isUsbConfigurationCamera(UsbConfiguration usbConfiguration) {
        boolean ret = false;
        for(int i = 0; i < usbConfiguration.getInterfaceCount(); i++) {
            if (isUsbInterfaceCamera(usbConfiguration.getInterface(i))) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private boolean isUsbInterfaceCamera(UsbInterface usbInterface) {
        // Only the interface class is checked; subclass and protocol are ignored.
        return usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE;

    }
}
