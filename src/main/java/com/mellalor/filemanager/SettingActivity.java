package com.mellalor.filemanager;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen: port, password protection, password and hidden files. */
public class SettingActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
