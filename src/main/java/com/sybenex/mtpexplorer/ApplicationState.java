package com.sybenex.mtpexplorer;

import android.support.v4.provider.DocumentFile;

import java.util.List;

/**
 * Process-wide state held in one instance and read by activities and by the import thread; fields
 * are plain public fields with no locking.
 */
public class ApplicationState {
    public static final int EXPLORER_DEPTH_DEVICE = 0;

    // Static Elements
    // static singleton instance
    private static ApplicationState instance = null;

    // Runtime Data
    public int explorerDepth = EXPLORER_DEPTH_DEVICE;
    public List<ObjectInterface> objectList = null;
    public ThumbnailUpdater thumbnailUpdater = null;
    public ObjectInterface selectedObject = null;
    public ImportManager importManager = null;

    public boolean usbDetached = false;
    public boolean visible = false;

    /**
     * Stores the last request code for a launched Activity or Fragment.
     */
    public int lastRequestCode = 0;

    /**
     * The SD Card Directory reference.
     */
    public DocumentFile sdCardDir = null;
    /**
     * With the next field, caches the path derived from sdCardDir; ImportManager recomputes it
     * only when sdCardDir is a different reference than this one.
     */
    public DocumentFile cachedExternalStorageDocumentFile = null;
    public String cachedExternalStorageFolder = null;
    public boolean customFolderOnPrimaryStorage = true;

    /**
     * Private constructor prevents instantiation from other classes
     */
    private ApplicationState() { }

    /**
     * Return the singleton instance
     * @return singleton instance
     */
    public static ApplicationState getInstance() {
        if(instance == null) {
            instance = new ApplicationState();
        }
        return instance;
    }
}
