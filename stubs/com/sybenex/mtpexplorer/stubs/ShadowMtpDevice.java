/*
 * Stand-in for the USB MTP camera: a Robolectric shadow of android.mtp.MtpDevice that serves a real
 * folder on disk as the camera's one storage. Subfolders are association objects, .jpg/.jpeg files
 * are EXIF/JPEG images, other files are of undefined format. Handles are assigned here.
 */
package com.sybenex.mtpexplorer.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDeviceConnection;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MtpDevice.class)
public class ShadowMtpDevice {
    public static final int STORAGE_ID = 0x00010001;
    private static final int ROOT = 0xFFFFFFFF;
    private static final int THUMBNAIL_SIZE = 160;

    /** The folder each plugged camera serves, by USB device name. */
    private static final Map<String, File> folders = new HashMap<>();

    @RealObject private MtpDevice realDevice;
    private File storage = null;
    private final List<File> objects = new ArrayList<>();

    public static void serve(String deviceName, File folder) {
        folders.put(deviceName, folder);
    }

    public static void unplug(String deviceName) {
        folders.remove(deviceName);
    }

    /**
     * The connection is ignored, unlike the real class, which opens the connection's file
     * descriptor; here the device opens only if a folder is served under its device name.
     */
    @Implementation
    protected boolean open(UsbDeviceConnection connection) {
        storage = folders.get(realDevice.getDeviceName());
        return storage != null && storage.isDirectory();
    }

    @Implementation
    protected void close() {
        storage = null;
        objects.clear();
    }

    /** Null once the device is closed or unplugged, as a failed transaction gives. */
    private File storage() {
        return storage != null && storage.equals(folders.get(realDevice.getDeviceName())) ? storage : null;
    }

    @Implementation
    protected int[] getStorageIds() {
        return storage() == null ? null : new int[] { STORAGE_ID };
    }

    @Implementation
    protected int[] getObjectHandles(int storageId, int format, int objectHandle) {
        File folder = objectHandle == ROOT ? storage() : file(objectHandle);
        File[] children = folder == null || storageId != STORAGE_ID ? null : folder.listFiles();
        if (children == null) {
            return null;
        }
        Arrays.sort(children);
        List<Integer> handles = new ArrayList<>();
        for (File child : children) {
            if (format == 0 || format == format(child)) {
                handles.add(handle(child));
            }
        }
        int[] ret = new int[handles.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = handles.get(i);
        }
        return ret;
    }

    @Implementation
    protected MtpObjectInfo getObjectInfo(int objectHandle) {
        File file = file(objectHandle);
        if (file == null || !file.exists()) {
            return null;
        }
        File parent = file.getParentFile();
        return new MtpObjectInfo.Builder()
                .setObjectHandle(objectHandle)
                .setStorageId(STORAGE_ID)
                .setName(file.getName())
                .setFormat(format(file))
                .setParent(parent.equals(storage()) ? 0 : handle(parent))
                .setCompressedSize(file.isDirectory() ? 0 : file.length())
                .setDateCreated(file.lastModified())
                .build();
    }

    /** A JPEG of at most THUMBNAIL_SIZE pixels a side, made from the picture. */
    @Implementation
    protected byte[] getThumbnail(int objectHandle) {
        File file = file(objectHandle);
        if (file == null || format(file) != MtpConstants.FORMAT_EXIF_JPEG) {
            return null;
        }
        Bitmap picture = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (picture == null) {
            return null;
        }
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(picture.getWidth(), picture.getHeight()));
        Bitmap thumbnail = Bitmap.createScaledBitmap(picture,
                Math.max(1, Math.round(picture.getWidth() * scale)), Math.max(1, Math.round(picture.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Implementation
    protected byte[] getObject(int objectHandle, int objectSize) {
        File file = file(objectHandle);
        try {
            return file == null ? null : Arrays.copyOf(Files.readAllBytes(file.toPath()), objectSize);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected boolean importFile(int objectHandle, String destPath) {
        File file = file(objectHandle);
        try {
            Files.copy(file.toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | NullPointerException e) {
            return false;
        }
    }

    @Implementation
    protected boolean deleteObject(int objectHandle) {
        File file = file(objectHandle);
        return file != null && file.delete();
    }

    /**
     * Handles are positions in objects plus one, handed out when files are first listed. Unlike a
     * camera, whose handles exist without listing, a handle not listed since open gives null from
     * getObjectInfo and the rest, and close forgets them all.
     */
    private int handle(File file) {
        int index = objects.indexOf(file);
        if (index < 0) {
            objects.add(file);
            index = objects.size() - 1;
        }
        return index + 1;
    }

    private File file(int objectHandle) {
        return storage() == null || objectHandle < 1 || objectHandle > objects.size() ? null : objects.get(objectHandle - 1);
    }

    private static int format(File file) {
        String name = file.getName().toLowerCase();
        if (file.isDirectory()) {
            return MtpConstants.FORMAT_ASSOCIATION;
        }
        return name.endsWith(".jpg") || name.endsWith(".jpeg") ? MtpConstants.FORMAT_EXIF_JPEG : MtpConstants.FORMAT_UNDEFINED;
    }
}
