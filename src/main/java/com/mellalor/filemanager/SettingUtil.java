package com.mellalor.filemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Reads what the settings screen (SettingActivity, res/xml/preferences.xml) stores. */
public class SettingUtil {
    private static final int DEFAULT_PORT = 8080;

    private static SharedPreferences prefs(Context aContext) {
        return PreferenceManager.getDefaultSharedPreferences(aContext);
    }

    /** The port to start on; the default when the stored value is not a port number. */
    public static int getPortNum(Context aContext) {
        try {
            int port = Integer.parseInt(prefs(aContext).getString("port", String.valueOf(DEFAULT_PORT)).trim());
            return port > 0 && port <= 65535 ? port : DEFAULT_PORT;
        } catch (NumberFormatException e) {
            return DEFAULT_PORT;
        }
    }

    public static boolean isPasswordProtected(Context aContext) {
        return prefs(aContext).getBoolean("password_protected", false);
    }

    public static String getPassword(Context aContext) {
        return prefs(aContext).getString("password", "");
    }

    public static boolean showSysFile(Context aContext) {
        return prefs(aContext).getBoolean("show_sys_file", false);
    }
}
