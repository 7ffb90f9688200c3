/*
 * Wraps the MTP info for one device object and adds the list state the app keeps for it. That
 * state is whether the object is marked, the row checkbox and image view it was last bound to, and
 * its thumbnail once loaded. The adapter sets the views and the mark, SelectionManager updates the
 * mark and checkbox, and ThumbnailUpdater fills the thumbnail cache.
 */
package com.sybenex.mtpexplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.mtp.MtpConstants;
import android.mtp.MtpObjectInfo;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.Date;

public class ObjectInterface {

    private final MtpObjectInfo mtpObjectInfo;
    private boolean marked = false;
    private CheckBox checkBox = null;
    private ImageView imageView = null;
    /**
     * Cache filled by ThumbnailUpdater.getThumbnail; null until a thumbnail has been decoded.
     */
    private Bitmap thumbnail = null;

    public ObjectInterface(MtpObjectInfo mtpObjectInfo) {
        this.mtpObjectInfo = mtpObjectInfo;
    }

    public String getName() {
        return mtpObjectInfo.getName();
    }

    public int getId() {
        // The handle is what MtpDevice calls take to address this object.
        return mtpObjectInfo.getObjectHandle();
    }

    public int getSize() {
        // MtpInterface.getObject uses this as the number of bytes to read.
        return mtpObjectInfo.getCompressedSize();
    }

    public boolean isFolder() {
        // Only the association format counts as a folder and is recursed into by MtpInterface.
        return mtpObjectInfo.getFormat() == MtpConstants.FORMAT_ASSOCIATION;
    }

    /**
     * Only EXIF JPEG counts as an image; every other format returns false.
     */
    public boolean isImage() {
        boolean ret = false;
        switch(mtpObjectInfo.getFormat()) {
            case MtpConstants.FORMAT_EXIF_JPEG:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    public long getDateCreated() {
        return mtpObjectInfo.getDateCreated();
    }

    public String getDateCreatedString(Context context) {
        // The creation time is treated as milliseconds since the epoch and shown as a date only,
        // in the device's date format.
        return DateFormat.getDateFormat(context).format(new Date(mtpObjectInfo.getDateCreated()));
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public void setCheckBox(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
}
