/*
 * Hosts the file-manager screen, keeps the current Wi-Fi name for the rest of the app, and handles
 * the answers to its permission requests. onCreate reads the name, adds FileManagerFragment only
 * on a fresh start, and registers a receiver for Wi-Fi state and network broadcasts. Each
 * broadcast refreshes the static wifiname and tells every registered WiFiNameChangeListener.
 * onPostCreate either shows first-run instructions or asks for location. A location answer
 * refreshes the name, and a storage answer in which every result is granted starts the web server
 * through the static externalStoragePermissionListener.
 */
package com.mellalor.filemanager;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/** The app's start: shows FileManagerFragment and keeps the Wi-Fi name and the permissions it needs. */
public class MainActivity extends FragmentActivity {
    // FileManagerFragment.checkStoragePermissions asks for the storage permissions with this code.
    static final int REQUEST_STORAGE = 1;
    /**
     * Request code for the location dialog. onRequestPermissionsResult re-reads the Wi-Fi name for
     * it whatever the user answered.
     */
    private static final int REQUEST_LOCATION = 2;

    /**
     * Public and static, so it is read from outside. It is rewritten on every Wi-Fi broadcast and
     * on every location answer.
     */
    public static String wifiname = "";
    /**
     * Set from outside. Once storage access is granted, startWebServer is called on it; while it
     * is null the grant starts nothing.
     */
    public static FileManagerFragment externalStoragePermissionListener = null;
    /**
     * Static, so it is shared by every MainActivity instance. addWifiNameChangeListener keeps
     * duplicates out.
     */
    private static final ArrayList<WiFiNameChangeListener> wifiNameChangeListeners = new ArrayList<WiFiNameChangeListener>();

    /**
     * Registered in onCreate and unregistered in onDestroy. Every broadcast it gets only re-reads
     * the name and notifies the listeners.
     */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateWifiName();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiname = Helper.getWifiName(this);
        // Runs only on a fresh start, because after a recreation the fragment manager restores the
        // fragment itself. Adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FileManagerFragment()).commit();
        }
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The showcase points at the fragment's Start button, whose view exists from onStart on.
        if (Helper.isFirstTime(this)) {
            Helper.displayInstructions(this);
        } else {
            checkPermissionLocation(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate. Without it the receiver would stay registered
        // after the activity is gone.
        unregisterReceiver(wifiReceiver);
        super.onDestroy();
    }

    private void updateWifiName() {
        wifiname = Helper.getWifiName(this);
        // Iterates over a copy, so a listener that adds or removes itself inside the callback
        // cannot break the loop with a ConcurrentModificationException.
        for (WiFiNameChangeListener listener : new ArrayList<WiFiNameChangeListener>(wifiNameChangeListeners)) {
            listener.wifiNameChanged(wifiname);
        }
    }

    public static void addWifiNameChangeListener(WiFiNameChangeListener listener) {
        // contains compares with equals, so registering the same listener twice still gives one
        // callback per change.
        if (!wifiNameChangeListeners.contains(listener)) {
            wifiNameChangeListeners.add(listener);
        }
    }

    public static void removeWifiNameChangeListener(WiFiNameChangeListener listener) {
        wifiNameChangeListeners.remove(listener);
    }

    /** Android tells an app the Wi-Fi name only once it holds the location permission. */
    public static void checkPermissionLocation(Activity activity) {
        // Only fine location is checked, but both fine and coarse are asked for in the one dialog.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            updateWifiName();
            return;
        }
        // An empty result array means the dialog was cancelled without an answer, and nothing
        // starts then.
        if (requestCode != REQUEST_STORAGE || grantResults.length == 0) {
            return;
        }
        // A single denied permission returns here, so the server starts only when every requested
        // storage permission was granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (externalStoragePermissionListener != null) {
            externalStoragePermissionListener.startWebServer();
        }
    }
}
