package com.mellalor.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The phone's and the user's part, for the tests and for StartApp: Wi-Fi that is on and connected
 * at 127.0.0.1, the launcher, the permission dialogs, taps on the screen, and a browser. As a
 * rule it stops the server after each test, since the fragment keeps that state in a static field.
 */
final class AppDriver extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    final File storage = Environment.getExternalStorageDirectory();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    private ShadowActivity.PermissionsRequest answered;

    @Override
    protected void before() throws Exception {
        wifi(true, "HomeWiFi");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / block),
                (int) (storage.getFreeSpace() / block), (int) (storage.getUsableSpace() / block));
    }

    /** Wi-Fi on or off; connected to ssid, or not connected when ssid is null. */
    void wifi(boolean enabled, String ssid) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(enabled);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf(info).setSupplicantState(ssid != null ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Starts MainActivity as the launcher does. */
    void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    TextView view(int id) {
        return activity.findViewById(id);
    }

    void tap(int id) {
        view(id).performClick();
        idle();
    }

    /** Answers the last permission dialog with "allow" and returns its request code, or -1 when none is open. */
    int allowAskedPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return -1;
        }
        answered = request;
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        return request.requestCode;
    }

    /** Taps Start and allows storage access when asked; returns the address on screen. */
    String start() {
        tap(R.id.button_start_web_server);
        if (view(R.id.ipaddrcontent).getVisibility() != View.VISIBLE) {
            allowAskedPermissions();
        }
        return address();
    }

    String address() {
        return view(R.id.ipaddrcontent).getText().toString();
    }

    String status() {
        return view(R.id.textview_status).getText().toString();
    }

    /** Changes a setting on the settings screen, as the user does there. */
    @SuppressWarnings("deprecation")
    void setting(String key, Object value) {
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Preference preference = screen.findPreference(key);
        if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText((String) value);
        } else {
            ((CheckBoxPreference) preference).setChecked((Boolean) value);
        }
    }

    @Override
    protected void after() {
        stop();
    }

    /** Taps Stop when the server runs, since the fragment keeps that state in a static field. */
    void stop() {
        if (activity != null && view(R.id.button_start_web_server).getText().toString().equals(activity.getString(R.string.stop_server_button_lable))) {
            tap(R.id.button_start_web_server);
        }
    }

    File file(String path, String content) throws Exception {
        File f = new File(storage, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A browser request to the address on screen. */
    Reply send(String method, String path, String cookie, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address() + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        Reply reply = new Reply();
        reply.status = c.getResponseCode();
        reply.setCookie = c.getHeaderField("Set-Cookie");
        reply.contentType = c.getContentType();
        InputStream in = reply.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
            in.close();
        }
        reply.bytes = bytes.toByteArray();
        reply.body = new String(reply.bytes, StandardCharsets.UTF_8);
        idle();
        return reply;
    }

    Reply get(String path) throws Exception {
        return send("GET", path, null, null, null);
    }

    /** Posts one file into docs, as the page's drop zone does for each dropped file. */
    Reply upload(String cookie, String name, String content) throws Exception {
        String boundary = "----upload";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"redirecturl\"\r\n\r\n%2Fdocs\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + new File(name).getName() + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n"
                + "--" + boundary + "--\r\n";
        return send("POST", "/remotefilemanagerupload", cookie, "multipart/form-data; boundary=" + boundary,
                body.getBytes(StandardCharsets.UTF_8));
    }

    static final class Reply {
        int status;
        String body;
        byte[] bytes;
        String setCookie;
        String contentType;
    }
}
