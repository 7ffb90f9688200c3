/*
 * Holds the single app-wide MTP session: it lists attached USB devices with a still image
 * interface, asks the user for permission to open one, and opens it as an MtpDevice once the
 * permission broadcast arrives. openDevice sends the request through the PendingIntent made by
 * registerReceiver, so registerReceiver must run first; the grant reaches usbReceiver, which calls
 * mtpDeviceConnected and then the caller's callback. Once a device is open, its files are walked
 * folder by folder into a flat list sorted newest first, and thumbnails and object bytes are read
 * on demand. A selection counter shared with the list adapter and SelectionManager tracks how many
 * listed objects are marked.
 */
package com.sybenex.mtpexplorer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MtpInterface {

    private static final String LOG_TAG = "MtpInterface";
    private static final String ACTION_USB_PERMISSION = "com.sybenex.mtpexplorer.USB_PERMISSION";
    /**
     * Created lazily by getInstance and shared by the adapter, SelectionManager and
     * ThumbnailUpdater.
     */
    private static MtpInterface instance = null;

    private UsbManager usbManager = null;
    /**
     * Non-null only while usbReceiver is registered, so it also serves as the registration flag
     * for registerReceiver and unregisterReceiver.
     */
    private PendingIntent pendingIntent = null;
    private MtpDevice mtpDevice = null;
    private UsbDeviceInterface usbDevice = null;
    /**
     * Set by openDevice and run by mtpDeviceConnected only after the device opened successfully.
     */
    private Runnable onDevicePermissionGranted = null;

    /**
     * Count of marked objects. Row checkbox clicks raise and lower it, SelectionManager sets it
     * outright, and it is reset to zero whenever the device list or object list is reloaded.
     */
    private long objectsSelected = 0;
    /**
     * Id reported by the open MtpDevice, or 0 when no device is open.
     */
    private int deviceId = 0;

    private MtpInterface() {}

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denial only logs, and the stored callback is not run, so the caller gets
                    // no notice of it.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            mtpDeviceConnected(device);
                        }
                    }
                    else {
                        Log.e(LOG_TAG, "Permission denied for device " + device);
                    }
                }
            }
        }
    };

    public static MtpInterface getInstance() {
        if (instance == null) {
            instance = new MtpInterface();
        }
        return instance;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    public void setUsbManager(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /**
     * Unregisters first if a previous registration is still active, so calling this again never
     * leaves the receiver registered twice. The activity must still be alive, because each step
     * dereferences the weak reference.
     */
    public void registerReceiver(WeakReference<AppCompatActivity> activity) {
        if (pendingIntent != null) {
            activity.get().unregisterReceiver(usbReceiver);
        }
        pendingIntent = PendingIntent.getBroadcast(activity.get(), 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        activity.get().registerReceiver(usbReceiver, filter);
    }

    public void unregisterReceiver(WeakReference<AppCompatActivity> activity) {
        if (pendingIntent != null) {
            activity.get().unregisterReceiver(usbReceiver);
            pendingIntent = null;
        }
    }

    public List<UsbDeviceInterface> getDeviceList() {
        ArrayList<UsbDeviceInterface> list = new ArrayList<UsbDeviceInterface>();
        // Devices without any still image interface are dropped.
        for (UsbDevice i : usbManager.getDeviceList().values()) {
            UsbDeviceInterface ui = new UsbDeviceInterface(i);
            if (ui.isMtp()) {
                list.add(ui);
            }
        }
        // A fresh device list invalidates any earlier selection.
        objectsSelected = 0;
        return list;
    }

    public void openDevice(int usbDeviceId, final Runnable onDevicePermissionGranted) {
        // Any open device is closed before the new request, even if no matching device is found
        // below.
        closeDevice();
        for (UsbDevice i : usbManager.getDeviceList().values()) {
            UsbDeviceInterface u = new UsbDeviceInterface(i);
            // Matches by the USB device id shown in the list. If the device is no longer attached
            // or has no still image interface, nothing is requested and the callback is not
            // stored.
            if (u.getId() != usbDeviceId || !u.isMtp())
                continue;

            Log.i(LOG_TAG, "Device: " + u.getIdentifier());
            this.onDevicePermissionGranted = onDevicePermissionGranted;
            // Returns at once; the answer arrives later as a broadcast to usbReceiver.
            usbManager.requestPermission(i, pendingIntent);
            break;
        }
    }

    public void closeDevice() {
        if (mtpDevice != null) {
            mtpDevice.close();
            mtpDevice = null;
        }
        deviceId = 0;
    }

    public List<ObjectInterface> getObjectInfoList() {
        ArrayList<ObjectInterface> list = new ArrayList<ObjectInterface>();
        // With no open device or no storages, the result is an empty list and the selection count
        // is left unchanged.
        if (mtpDevice != null && mtpDevice.getStorageIds() != null && mtpDevice.getStorageIds().length != 0) {
            try {
                // Each storage is walked from its root, so objects from all storages end up in one
                // list.
                for (int storageId : mtpDevice.getStorageIds()) {
                    addObjectsToList(list, storageId, 0);
                }
            }
            catch (NullPointerException e) {
                e.printStackTrace();
                // A failure anywhere in the walk discards everything gathered so far instead of
                // returning a partial list.
                list = new ArrayList<ObjectInterface>();
            }
            Collections.sort(list, new Comparator<ObjectInterface>() {
                @Override
                public int compare(ObjectInterface lhs, ObjectInterface rhs) {
                    long diff = lhs.getDateCreated() - rhs.getDateCreated();
                    // Sorts newest first: with lhs created at 200 and rhs at 100, diff is 100, so
                    // -1 puts lhs ahead.
                    return diff > 0 ? -1 : diff < 0 ? 1 : 0;
                }
            });

            objectsSelected = 0;
        }
        return list;
    }

    public boolean isFolder(int objectHandle) {
        return new ObjectInterface(mtpDevice.getObjectInfo(objectHandle)).isFolder();
    }

    public String getDeviceIdentifier() {
        if (mtpDevice == null) {
            return null;
        }
        // closeDevice does not clear usbDevice, so the mtpDevice check above is what keeps a
        // closed device's name from being returned.
        return usbDevice.getIdentifier();
    }

    public MtpDevice getMtpDevice() {
        return mtpDevice;
    }

    public void selectedObject() {
        objectsSelected++;
    }

    public void unselectedObject() {
        objectsSelected--;
    }

    public boolean hasSelectedObject() {
        return objectsSelected > 0;
    }

    public byte[] getThumbnail(int objectHandle) {
        return mtpDevice.getThumbnail(objectHandle);
    }

    public long getSelectObjectCount() {
        return objectsSelected;
    }

    public void setSelectObjectCount(long selectObjectCount) {
        this.objectsSelected = selectObjectCount;
    }

    public byte[] getObject(ObjectInterface objectInterface) {
        // Reads the whole object in one call, using its compressed size as the length.
        return mtpDevice.getObject(objectInterface.getId(), objectInterface.getSize());
    }

    public int getDeviceId() {
        return deviceId;
    }

    private void mtpDeviceConnected(UsbDevice device) {
        Log.i(LOG_TAG, "MTP device connected");
        // Every still image interface is claimed on the new connection before MtpDevice opens it.
        UsbDeviceConnection conn = usbManager.openDevice(device);
        UsbDeviceInterface u = new UsbDeviceInterface(device);
        u.claimInterfaces(conn);
        mtpDevice = new MtpDevice(device);
        usbDevice = new UsbDeviceInterface(device);
        if (mtpDevice.open(conn)) {
            deviceId = mtpDevice.getDeviceId();
            // The callback runs inside onReceive, on the thread delivering the broadcast.
            onDevicePermissionGranted.run();
        }
        else {
            Log.e(LOG_TAG, "Failed to open MTP Device");
            mtpDevice = null;
            deviceId = 0;
            usbDevice = null;
        }
    }

    private int[] objectIds(int storageId, int parent) {
        // A parent of 0 stands for the storage root and is passed as -1 (0xFFFFFFFF), which asks
        // for the root's direct children only; format 0 asks for every format.
        return mtpDevice.getObjectHandles(storageId, 0, parent == 0 ? -1 : parent);
    }

    /**
     * Walks depth first: folders are recursed into but never added themselves, so the list holds
     * only non-folder objects from every level.
     */
    private void addObjectsToList(ArrayList<ObjectInterface> out, int storageId, int parent) {
        for (int i : objectIds(storageId, parent)) {
            ObjectInterface objectInterface = new ObjectInterface(mtpDevice.getObjectInfo(i));
            if (objectInterface.isFolder()) {
                addObjectsToList(out, storageId, objectInterface.getId());
                continue;
            }
            out.add(objectInterface);
        }
    }
}
