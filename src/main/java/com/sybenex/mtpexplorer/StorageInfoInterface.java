/*
 * Wraps one MTP storage's info, shown by its volume identifier through toString and addressed by
 * its storage id.
 */
package com.sybenex.mtpexplorer;

import android.mtp.MtpStorageInfo;

public class StorageInfoInterface {

    private final MtpStorageInfo mtpStorageInfo;

    public StorageInfoInterface(MtpStorageInfo mtpStorageInfo) {
        this.mtpStorageInfo = mtpStorageInfo;
    }

    @Override
    public String toString() {
        return mtpStorageInfo.getVolumeIdentifier();
    }

    public int getId() {
        return mtpStorageInfo.getStorageId();
    }

}
