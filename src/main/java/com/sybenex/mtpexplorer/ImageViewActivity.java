/*
 * Shows one device object full screen. It shows a placeholder first, then the thumbnail, and, for
 * images, the full object. The full object is fetched over MTP on a background thread, decoded,
 * scaled to the GL texture limit and posted back to the ImageView. The object comes from the
 * shared ApplicationState.selectedObject, which Back clears. onPause and onResume keep the shared
 * visible flag in step with this screen.
 */
package com.sybenex.mtpexplorer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;

public class ImageViewActivity extends AppCompatActivity {
    private final ApplicationState state;
    private final MtpInterface mtp;

    private android.app.ProgressDialog progress = null;
    private ImageView imageView = null;

    public ImageViewActivity() {
        super();
        // Both singletons are taken at construction, before onCreate, so this activity reads the
        // selection that other code stored in the shared state.
        this.state = ApplicationState.getInstance();
        this.mtp = MtpInterface.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        imageView = findViewById(R.id.image_fullscreen);
        imageView.setImageResource(android.R.drawable.ic_menu_report_image);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without a selection the title reads UNKNOWN and only the placeholder is shown.
        if(state.selectedObject != null) {
            this.getSupportActionBar().setTitle(state.selectedObject.getName());
        } else {
            this.getSupportActionBar().setTitle("UNKNOWN");
        }
        if(state.selectedObject != null) {
            // When getThumbnail returns a bitmap, it replaces the placeholder at once while the
            // full image loads.
            Bitmap thumbnail = ThumbnailUpdater.getThumbnail(state.selectedObject);
            if(thumbnail != null) {
                 imageView.setImageBitmap(thumbnail);
            }
            if(state.selectedObject.isImage()) {
                // The fetch and decode run off the UI thread; only setImageBitmap is posted back
                // through runOnUiThread, because views may be changed only on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = MtpInterface.getInstance().getObject(state.selectedObject);
                        if(data != null && data.length > 0) {
                            Bitmap orig = BitmapFactory.decodeByteArray(data, 0, data.length);
                            // Data that does not decode keeps the thumbnail or placeholder shown.
                            if(orig == null) return;
                            // Scaling keeps the bitmap within the GL texture size that a
                            // hardware-accelerated view can draw.
                            final Bitmap scaled = scaleBitmap(orig, imageView);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(scaled);
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch(item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = false;
                break;
        }
        // super is consulted only for items not handled here.
        return ret || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        state.selectedObject = null;
    }

    @Override
    protected void onPause() {
        state.visible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        state.visible = true;
        super.onResume();
    }

    /**
     * Scales the bitmap so its longer side matches the maximum texture size.
     * @param orig
     * @param imageView
     * @return
     */
    private Bitmap scaleBitmap(Bitmap orig, ImageView imageView) {
        int newWidth;
        int newHeight;
        // Landscape images fix the width and all others, square included, fix the height. For
        // example, 4000x3000 with a 4096 limit gives 4096x3072. Smaller images are enlarged the
        // same way, since the longer side is always set to the limit.
        if(orig.getWidth() > orig.getHeight()) {
            newWidth = maxTextureSize();
            newHeight = (int) (orig.getHeight() * ((float) newWidth / (float) orig.getWidth()));
        } else {
            newHeight = maxTextureSize();
            newWidth = (int) (orig.getWidth() * ((float) newHeight / (float) orig.getHeight()));
        }
        return Bitmap.createScaledBitmap(orig, newWidth, newHeight, true);
    }

    /**
     * @return The maximum width or height of a bitmap.
     */
    private int maxTextureSize() {
        final int[] maxTextureSize = new int[1];
        int ret = 2048;
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        // A zero or negative result leaves the 2048 default in place.
        if(maxTextureSize[0] > 0) {
            ret = maxTextureSize[0];
        }
        return ret;
    }

}
