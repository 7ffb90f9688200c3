package com.sybenex.mtpexplorer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Stores the storage location as the string preference "storage_device" in the default shared
 * preferences, read by ImportManager.storageDevice.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
