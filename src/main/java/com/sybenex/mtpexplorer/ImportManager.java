/*
 * Imports device objects from an MtpDevice into the destination chosen by StorageDevice, either
 * all objects or only the marked ones. After each object it updates a progress dialog looked up by
 * fragment tag. importObjectList loops on a worker thread while cancel comes from the UI thread. A
 * clash with an existing file is settled through onCheckOverwrite and the stored resolution. SD
 * card destinations go through a tmp app folder and are then copied into the DocumentFile tree in
 * ApplicationState.sdCardDir, whose filesystem path is derived and cached in that shared state.
 * Callers set the storage device, callbacks, fragment manager and tag before starting.
 */
package com.sybenex.mtpexplorer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.mtp.MtpDevice;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImportManager {

    private final Context context;
    private final MtpDevice mtpDevice;
    private final String folderName;
    private final List<ObjectInterface> objectList;
    private final boolean markedOnly;
    /**
     * Counted once in the constructor with the same marked filter as the import loop, so the
     * progress maximum matches the number of objects the loop visits.
     */
    private final int objectCount;
    private Runnable onCheckOverwrite = null;
    private FileCopyConflictResolution fileCopyConflictResolution = null;
    private FragmentManager fragmentManager = null;
    private String fragmentTag = null;
    private Runnable onComplete = null;
    private DialogInterface.OnCancelListener onCancel = null;
    private boolean deleteAfterImport = false;
    /**
     * Only this field decides where files go. The constructor's folder-name choice reads the
     * preference instead, so the two agree only when setStorageDevice is given the preference
     * value.
     */
    private StorageDevice storageDevice = StorageDevice.Internal; // Default...
    private final ApplicationState applicationState = ApplicationState.getInstance();

    // Volatile, as cancel is called from the UI thread while the import loops on another.
    private volatile boolean cancelled;

    private boolean showErrorToast = false;

    private final static int BUFFER_SIZE = 1024 * 128;

    public ImportManager(Context context,
                  MtpDevice mtpDevice,
                  String folderName,
                  List<ObjectInterface> objectList,
                  boolean markedOnly) {
        String effectiveFolderName = folderName;
        // The setting, as setStorageDevice is called only after construction.
        if(storageDevice(context).equals(StorageDevice.ExternalNoSubFolders)) {
            // Files land directly in the picked SD card folder, so no subfolder name is used.
            effectiveFolderName = "";
        }
        this.context = context;
        this.mtpDevice = mtpDevice;
        this.folderName = effectiveFolderName;
        this.objectList = objectList;
        this.markedOnly = markedOnly;
        this.objectCount = calcObjectCount();
        this.cancelled = false;
    }

    public boolean getDeleteAfterImport() {
        return this.deleteAfterImport;
    }

    public void setDeleteAfterImport(boolean deleteAfterImport) {
        this.deleteAfterImport = deleteAfterImport;
    }

    public StorageDevice getStorageDevice() {
        return this.storageDevice;
    }

    public void setStorageDevice(StorageDevice storageDevice) {
        this.storageDevice = storageDevice;
    }

    public void importObjectList() {
        // Both flags are reset per run, so a cancel left over from an earlier run does not stop
        // this one.
        this.cancelled = false;
        this.showErrorToast = true;
        int i = 0;
        final ArrayList<ObjectInterface> deletedObjects = new ArrayList<ObjectInterface>();
        for(ObjectInterface object : objectList) {
            if(this.cancelled) {
                // Returning here skips both the list cleanup and onComplete, so objects already
                // deleted on the device stay in objectList.
                return;
            }
            if (this.markedOnly && !object.isMarked()) {
                continue;
            }

            // i counts only the objects visited, so the last setProgress equals getObjectCount
            // when nothing is cancelled and the marks are unchanged.
            i++;
            boolean deleted = importFromDevice(this.folderName, object);
            setProgress(i);
            if(deleted) {
                deletedObjects.add(object);
            }
        }

        if(deletedObjects.size() > 0) {
            // Remove the deleted objects on the main thread
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    objectList.removeAll(deletedObjects);
                    // Deleted objects no longer count as marked.
                    for(ObjectInterface object : deletedObjects) {
                        if(object.isMarked()) {
                            MtpInterface.getInstance().unselectedObject();
                        }
                    }
                }
            });

        }

        if(this.onComplete != null) {
            // Each callback is locked on its own object, the same lock its setter takes while
            // replacing it.
            synchronized(this.onComplete) {
                this.onComplete.run();
            }
        }
    }

    private void setProgress(int value) {
        // With no manager, no tag, no attached fragment or no dialog, the update is skipped
        // silently.
        if(this.fragmentManager == null || this.fragmentTag == null) return;
        synchronized(this.fragmentManager) {
            synchronized(this.fragmentTag) {
                Fragment frag = this.fragmentManager.findFragmentByTag(this.fragmentTag);
                if(frag == null) return;
                DialogFragment df = (DialogFragment) frag;
                android.app.ProgressDialog progress = (android.app.ProgressDialog) df.getDialog();
                if(progress == null) return;

                // The maximum and the cancel listener are re-applied on every update, so a dialog
                // found after the first object still gets them.
                progress.setMax(this.getObjectCount());
                progress.setProgress(value);

                if(this.onCancel == null) {
                    progress.setOnCancelListener(null);
                } else synchronized(this.onCancel) {
                    progress.setOnCancelListener(this.onCancel);
                }
            }
        }
    }

    private int calcObjectCount() {
        int objectCount = 0;
        for(ObjectInterface object : objectList) {
            if(markedOnly && !object.isMarked()) continue;
            objectCount++;
        }
       return objectCount;
    }

    public int getObjectCount() {
        return this.objectCount;
    }

    public void setFragmentTag(String fragmentTag) {
        // The old value is locked while it is replaced, so the swap waits for a setProgress that
        // holds that lock. The first assignment, from null, takes no lock.
        if(this.fragmentTag != null) {
            synchronized(this.fragmentTag) {
                this.fragmentTag = fragmentTag;
            }
        } else {
            this.fragmentTag = fragmentTag;
        }
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        if(this.fragmentManager != null) {
            synchronized(this.fragmentManager) {
                this.fragmentManager = fragmentManager;
            }
        } else {
            this.fragmentManager = fragmentManager;
        }
    }

    public void setOnComplete(Runnable onComplete) {
        if(this.onComplete != null) {
            synchronized(this.onComplete) {
                this.onComplete = onComplete;
            }
        } else {
            this.onComplete = onComplete;
        }
    }

    /**
     * @return Whether the object was imported and then deleted on the device.
     */
    private boolean importFromDevice(String folderName, ObjectInterface object) {
        // External imports go to a temp directory, then the file is moved...
        try {
            // For SD card storage this resolves to the tmp folder in an app folder, not to the
            // final destination.
            File root = folderLocation(folderName, this.storageDevice, this.context, true);
            if (!root.exists()) {
                root.mkdirs();
            }
            File outputFile = new File(root, object.getName());
            // A name that climbs out of root fails this check. For example, root /x/Cam with name
            // ../a.jpg resolves to /x/a.jpg. The thrown exception reaches the catch below like any
            // other import error.
            if(!isInsideFolder(root, outputFile)) {
                throw new IOException("Invalid file name: " + object.getName());
            }
            // Existence is checked at the final destination. With no resolution set,
            // onCheckOverwrite runs synchronously on this thread to ask for one; the answer applies
            // to this object too, and with none the import proceeds as for Overwrite.
            if(fileExists(object.getName())) {
                if (this.fileCopyConflictResolution == null) {
                    if (this.onCheckOverwrite != null) {
                        this.onCheckOverwrite.run();
                    }
                }
                // Skip returns false, so the object is neither imported nor deleted nor counted as
                // removed.
                if (this.fileCopyConflictResolution == FileCopyConflictResolution.Skip) {
                    return false;
                }
            }

            // A cancel that arrived during the checks above stops the object before any transfer.
            if(this.cancelled) return false;

            // importFile writes the object to outputFile's absolute path; a false result becomes
            // an exception handled by the catch.
            if(!mtpDevice.importFile(object.getId(), outputFile.getAbsolutePath())) {
                throw new IOException("Failed to import " + object.getName());
            }

            if(this.storageDevice.equals(StorageDevice.External) || this.storageDevice.equals(StorageDevice.ExternalNoSubFolders)) {
                // Move file...
                moveToExternal(outputFile);
            } else {
                // Cause the media scanner to run...
                MediaScannerConnection.scanFile(
                        this.context,
                        new String[]{outputFile.getAbsolutePath()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) { }
                        });
            }
            // Deletion on the device happens only once the file is at its destination.
            if(this.deleteAfterImport) {
                // The result is the device delete's outcome, so only objects whose deletion
                // succeeded are removed from objectList.
                return mtpDevice.deleteObject(object.getId());
            }
        } catch(Exception e) {
            // Any exception ends this object only. The loop goes on with the next object, and this
            // one is not counted as deleted.
            e.printStackTrace();
            if(this.showErrorToast) {
                // Shown from the main thread; this thread has no Looper for a Toast.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Failed to import file.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        return false;
    }

    public void cancel() {
        this.cancelled = true;
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // The separator stops prefix matches on sibling folders. For /x/Cam, the file
        // /x/Camera/a.jpg would otherwise pass, because its path starts with /x/Cam.
        String folderPath = folder.getCanonicalPath();
        if(!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    public void setOnCheckOverwrite(Runnable onCheckOverwrite) {
        if(this.onCheckOverwrite != null) {
            synchronized(this.onCheckOverwrite) {
                this.onCheckOverwrite = onCheckOverwrite;
            }
        } else {
            this.onCheckOverwrite = onCheckOverwrite;
        }
    }

    public void setFileCopyConflictResolution(FileCopyConflictResolution fileCopyConflictResolution) {
        // Never reset, so once set, for example from the onCheckOverwrite callback, it applies to
        // every later clash handled by this manager.
        this.fileCopyConflictResolution = fileCopyConflictResolution;
    }

    public void setOnCancel(DialogInterface.OnCancelListener onCancel) {
        if(this.onCancel != null) {
            synchronized(this.onCancel) {
                this.onCancel = onCancel;
            }
        } else {
            this.onCancel = onCancel;
        }
    }

    /**
     * Checks if the file exists in the actual destination directory.
     * @param fileName name of the file inside the destination folder.
     * @return Whether the file exists or not.
     */
    private boolean fileExists(String fileName) {
        boolean exists;
        switch(this.storageDevice) {
            case External:
                // External looks for the device folder in the picked tree, then for the file
                // inside it; a missing folder means no clash.
                exists = !(applicationState.sdCardDir.findFile(this.folderName) == null || applicationState.sdCardDir.findFile(this.folderName).findFile(fileName) == null);
                break;
            case ExternalNoSubFolders:
                // With no subfolders, the file is looked up directly in the picked tree.
                exists = !(applicationState.sdCardDir.findFile(fileName) == null);
                break;
            default:
                // Other devices check the real destination, which for them is also the import
                // folder.
                exists = (new File(folderLocation(this.folderName, this.storageDevice, this.context, true), fileName)).exists();
                break;
        }
        return exists;
    }

    /**
     * Moves the temp file from internal file system to our sdcard.
     * @param tmpOutputFile
     * @throws IOException
     */
    private void moveToExternal(File tmpOutputFile) throws IOException {
        DocumentFile root;
        // ExternalNoSubFolders writes straight into the picked tree; External uses the named
        // subfolder, creating it on first use.
        if(this.storageDevice.equals(StorageDevice.ExternalNoSubFolders)) {
            root = this.applicationState.sdCardDir;
        } else {
            root = this.applicationState.sdCardDir.findFile(this.folderName);
            if (root == null) {
                root = applicationState.sdCardDir.createDirectory(this.folderName);
            }
        }
        // An existing document with the same name is reused, and the copy below writes over it.
        DocumentFile file = root.findFile(tmpOutputFile.getName());
        if(file == null) {
            file = root.createFile(getMimeType(tmpOutputFile.getName()), tmpOutputFile.getName());
        }
        // If the copy throws, the temp file stays and the exception reaches importFromDevice's
        // catch. Both streams are closed either way.
        try (InputStream inputStream = new FileInputStream(tmpOutputFile);
             OutputStream outputStream = this.context.getContentResolver().openOutputStream(file.getUri())) {
            copyStream(inputStream, outputStream);
        }
        // The temp file is deleted only after the copy finished and both streams closed without an
        // exception.
        tmpOutputFile.delete();
        // Cause the media scanner to run...
        MediaScannerConnection.scanFile(
                this.context,
                new String[]{externalStorageFilePath(this.folderName, this.context, tmpOutputFile.getName())},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) { }
                });
    }

    /**
     * Copies everything from the input stream to the output stream.
     * @param inputStream
     * @param outputStream
     * @throws IOException
     */
    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        // BUFFER_SIZE times 128 is 131072 × 128 = 16,777,216 bytes, allocated for each file
        // copied.
        byte[] buffer = new byte[BUFFER_SIZE * 128];
        int bytesRead;
        // read returns -1 only at end of stream; a zero-length read simply loops again.
        while((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
    }

    /**
     * @param url
     * @return The mime type for the file extension, or null.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * @param folderName
     * @param context
     * @param fileName (can be null)
     * @return The External Storage Path.
     */
    private static String externalStorageFilePath(String folderName, Context context, String fileName) {
        // Turns the picked tree into a filesystem path by finding the app external-files dir that
        // lies on the tree's volume. The result is cached in ApplicationState, and folder and file
        // names are appended when given.
        String path = "";
        ApplicationState applicationState = ApplicationState.getInstance();
        // Reference comparison: a new DocumentFile for the same tree still forces recomputation.
        // With no folder picked yet there is nothing to derive or cache: the path starts at "/".
        if(applicationState.sdCardDir == null) {
            path = "/";
        } else if(applicationState.cachedExternalStorageDocumentFile != ApplicationState.getInstance().sdCardDir) {
            // One entry per mounted volume, primary first. The loop stops at the first entry whose
            // path contains the tree's volume name.
            File[] fileDirs = ContextCompat.getExternalFilesDirs(context, folderName);
            boolean storageFound = false;
            int i = 0;
            while(!storageFound && i < fileDirs.length) {
                String externalStorageDataFolder = fileDirs[i].getAbsolutePath();
                i++;
                // Without folderName, so the cached path serves every folder name.
                String externalStorageFolder = new File(documentFileToPath(ApplicationState.getInstance().sdCardDir)).getAbsolutePath();
                // For example, "/primary/DCIM" splits into "", "primary" and "DCIM", so index 1 is
                // the volume name.
                String rootFolder = externalStorageFolder.split("/")[1];
                // The primary volume maps to the external storage directory
                if (rootFolder.equalsIgnoreCase("primary")) {
                    rootFolder = Environment.getExternalStorageDirectory().getAbsolutePath().substring(1);
                }
                if (externalStorageDataFolder.contains(rootFolder)) {
                    storageFound = true;
                    // Example with volume VOL: the data folder /storage/VOL/x split at VOL leaves
                    // the prefix /storage/. That gives /storage//VOL/DCIM until the double slash
                    // is collapsed below.
                    String[] dataFolderParts = externalStorageDataFolder.split(rootFolder);
                    String externalStoragePrefix = dataFolderParts[0];
                    path = externalStoragePrefix + externalStorageFolder;
                }
            }
            path = path.replace("//", "/");
            // Primary example: prefix "/" plus "/primary/DCIM" collapses to "/primary/DCIM",
            // then "primary" is swapped for the external storage directory. The flag set here
            // picks the temp volume in folderLocation.
            if (path.startsWith("/primary")){
                path = path.replace("primary", Environment.getExternalStorageDirectory().getAbsolutePath().substring(1));
                ApplicationState.getInstance().customFolderOnPrimaryStorage = true;
            } else{
                ApplicationState.getInstance().customFolderOnPrimaryStorage = false;
            }

            // Caching both fields together lets later calls skip the directory scan until
            // sdCardDir holds a different object.
            applicationState.cachedExternalStorageDocumentFile = ApplicationState.getInstance().sdCardDir;
            applicationState.cachedExternalStorageFolder = path;
        } else {
            path = applicationState.cachedExternalStorageFolder;
        }
        if(folderName != null && !folderName.isEmpty()) {
            // Example: cached /storage/VOL/DCIM with folder Cam and file a.jpg gives
            // /storage/VOL/DCIM/Cam/a.jpg. Null or empty parts are left out.
            path = path + "/" + folderName;
        }
        if(fileName != null && !fileName.isEmpty()) {
            path = path + "/" + fileName;
        }
        return path;
    }

    /**
     * @param folderName
     * @param storageDevice
     * @return
     */
    private static File folderLocation(String folderName, StorageDevice storageDevice, Context context, boolean forImport) {
        File path = null;
        // For imports, SD card targets are redirected to a tmp folder inside the app folder on the
        // same volume as the picked tree.
        if(forImport) {
            switch(storageDevice) {
                case ExternalNoSubFolders:
                case External:
                    // For External Imports, use the tmp folder...
                    externalStorageFilePath(folderName, context, "");
                    if(ApplicationState.getInstance().customFolderOnPrimaryStorage)
                        storageDevice = StorageDevice.InternalAppFolder;
                    else
                        storageDevice = StorageDevice.ExternalAppFolder;
                    folderName = "tmp";
                    break;
            }
        }
        switch (storageDevice) {
            case External:
            case ExternalNoSubFolders:
                path = new File(externalStorageFilePath(folderName, context, null));
                break;
            case Internal:
                path = new File(Environment.getExternalStorageDirectory(), folderName);
                break;
            case InternalAppFolder:
                // getExternalFilesDirs lists the primary volume first, so index 0 is the primary
                // volume and index 1 the next one.
                path = ContextCompat.getExternalFilesDirs(context, folderName)[0];
                break;
            case ExternalAppFolder:
                path =  ContextCompat.getExternalFilesDirs(context, folderName)[1];
                break;
        }
        // Outside imports, an empty folder name gets the literal <Device Name> segment.
        // ExternalNoSubFolders is the exception, as it has no per-device folder.
        if(!forImport && (folderName == null || folderName.isEmpty()) && !storageDevice.equals(StorageDevice.ExternalNoSubFolders)) {
            path = new File(path, "<Device Name>");
        }
        return path;
    }

    public static File folderLocation(String folderName, StorageDevice storageDevice, Context context) {
        // As for the import, ExternalNoSubFolders has no device folder.
        if(storageDevice.equals(StorageDevice.ExternalNoSubFolders)) {
            folderName = "";
        }
        return folderLocation(folderName, storageDevice, context, false);
    }

    private static String documentFileToPath(DocumentFile documentFile) {
        String ret;
        if(documentFile == null) {
            ret = "";
        } else {
            // A tree document Uri path such as /tree/primary:DCIM/document/primary:DCIM splits at
            // /document. Joining all but the last piece keeps /tree/primary:DCIM, which becomes
            // /primary/DCIM. A path without /document has a single piece and yields an empty
            // string.
            String[] fragments = documentFile.getUri().getPath().split("/document");
            String path = "";
            // Join all fragments but the last one.
            for(int i = 0; i < fragments.length - 1; i++) {
                path = path + fragments[i];
            }
            ret = path.replace("/tree", "").replace(":", "/");
        }
        return ret;
    }

    public static StorageDevice storageDevice(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string. Unset or unrecognised values map to Internal, as
        // "0" does.
        String value = sharedPreferences.getString("storage_device", "0");
        StorageDevice ret;
        switch(value) {
            case "0":
                ret = StorageDevice.Internal;
                break;
            case "1":
                ret = StorageDevice.InternalAppFolder;
                break;
            case "2":
                ret = StorageDevice.ExternalAppFolder;
                break;
            case "3":
                ret = StorageDevice.External;
                break;
            case "4":
                ret = StorageDevice.ExternalNoSubFolders;
                break;
            default:
                ret = StorageDevice.Internal;
                break;
        }
        return ret;
    }
}
