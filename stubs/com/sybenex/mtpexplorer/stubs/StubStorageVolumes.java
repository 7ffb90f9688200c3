/*
 * Stand-in for a phone's storage volumes, which Robolectric gives as one: the primary volume is
 * Environment.getExternalStorageDirectory() and the SD card is a real folder named like a volume id
 * (SD_CARD_ID) beside it. getExternalFilesDirs(type) gives each volume's
 * Android/data/<package>/files/<type>, primary first, as ContextImpl does on a phone.
 */
package com.sybenex.mtpexplorer.stubs;

import android.content.Context;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

@Implements(className = "android.app.ContextImpl")
public class StubStorageVolumes extends ShadowContextImpl {
    public static final String SD_CARD_ID = "1234-ABCD";

    @RealObject private Context context;

    public static File primary() {
        return Environment.getExternalStorageDirectory();
    }

    public static File sdCard() {
        return new File(primary().getParentFile(), SD_CARD_ID);
    }

    @Implementation
    protected File[] getExternalFilesDirs(String type) {
        File[] dirs = { primary(), sdCard() };
        for (int i = 0; i < dirs.length; i++) {
            dirs[i] = new File(dirs[i], "Android/data/" + context.getPackageName() + "/files" + (type == null ? "" : "/" + type));
            dirs[i].mkdirs();
        }
        return dirs;
    }
}
