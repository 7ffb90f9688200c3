/*
 * Loads thumbnails for a list of objects and is meant to run off the UI thread. It fetches each
 * thumbnail from the device, caches it on the object, and posts it to the object's current image
 * view on the UI thread. cancel stops the loop before the next object.
 */
package com.sybenex.mtpexplorer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailUpdater implements Runnable {

    private final WeakReference<AppCompatActivity> activity;
    private final List<ObjectInterface> objectList;
    // Volatile, as cancel is called from the UI thread while run loops on another.
    private volatile boolean cancelled = false;

    public ThumbnailUpdater(WeakReference<AppCompatActivity> activity, List<ObjectInterface> objectList) {
        this.activity = activity;
        // A private copy, so later changes to the caller's list do not affect the walk.
        this.objectList = new ArrayList<>(objectList);
    }

    @Override
    public void run() {
        // Clears any earlier cancel, so cancel only takes effect once run has started.
        cancelled = false;

        for (ObjectInterface object : objectList) {
            if (cancelled) break;

            // A failure for one object is swallowed, and the loop moves on to the next.
            try {
                final Bitmap thumbnail = getThumbnail(object);
                if (object.getImageView() != null) {
                    activity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The view is read when the post runs, so the bitmap reaches whichever
                            // row the object was bound to last.
                            object.getImageView().setImageBitmap(thumbnail);
                        }
                    });
                }
            } catch (Exception e) {}
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public static Bitmap getThumbnail(ObjectInterface object) {
        Bitmap ret = object.getThumbnail();
        if (ret == null) {
            byte[] raw = MtpInterface.getInstance().getThumbnail(object.getId());
            if (raw != null && raw.length > 0) {
                ret = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            }

            // Only a decoded bitmap is cached, so empty or undecodable data is fetched again on
            // the next call.
            if (ret != null) {
                object.setThumbnail(ret);
            }
        }
        return ret;
    }
}
