package com.sybenex.mtpexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        MainActivity a = c.get();
        assertEquals("Device List", a.getSupportActionBar().getTitle());
        assertEquals("Plugin camera.", ((TextView) a.findViewById(R.id.list_empty)).getText().toString());
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Robolectric.buildActivity(CrashLogActivity.class).setup();
        Robolectric.buildActivity(ImageViewActivity.class).setup();
    }
}
