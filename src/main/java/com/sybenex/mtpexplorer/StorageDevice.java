/*
 * Lists the kinds of storage location the app distinguishes.
 */
package com.sybenex.mtpexplorer;

public enum StorageDevice {
    Internal,
    External,
    ExternalNoSubFolders,
    InternalAppFolder,
    ExternalAppFolder,
}
