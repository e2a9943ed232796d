package com.mellalor.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final AppDriver phone = new AppDriver();

    private TextView wifiName() {
        return phone.view(R.id.textview_wifi_name);
    }

    private static int port(String address) {
        return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }

    @Test
    public void firstRunShowsNameAndShowcaseThenAsksForLocation() {
        phone.launch();
        assertEquals("HomeWiFi", wifiName().getText().toString());
        ViewGroup content = phone.activity.findViewById(android.R.id.content);
        ShowcaseView showcase = null;
        // The showcase is added as a child of the content view, next to the fragment. If more than
        // one is found, the last one is kept.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView) {
                showcase = (ShowcaseView) content.getChildAt(i);
            }
        }
        assertNotNull(showcase);
        assertTrue(showcase.isShowing());
        // No permission is asked while the showcase is up.
        assertNull(shadowOf(phone.activity).getLastRequestedPermission());

        // Hiding the showcase leads on to the location request.
        showcase.hide();
        phone.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(phone.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    }

    @Test
    public void noWifiIsRedAndANamelessOneUnavailableOnALaterRun() throws Exception {
        phone.wifi(false, null);
        phone.launch();
        assertEquals(phone.activity.getString(R.string.no_wifi_available_short), wifiName().getText().toString());
        assertEquals(Color.RED, wifiName().getCurrentTextColor());
        // Destroys the activity fully, so that the next launch makes a new activity rather than a
        // recreated one.
        phone.controller.pause().stop().destroy();

        // Wi-Fi is on but not connected, so no name is known.
        phone.wifi(true, null);
        phone.launch();
        assertEquals(phone.activity.getString(R.string.wifinameunavailable), wifiName().getText().toString());
        // Not the first run: no showcase, the location permission is asked for at once.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void wifiBroadcastUpdatesTheName() throws Exception {
        phone.launch();
        // The fake is changed before the broadcast, because the receiver re-reads whatever
        // WifiManager reports at that moment.
        phone.wifi(true, "Office");
        phone.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        phone.idle();
        assertEquals("Office", wifiName().getText().toString());

        phone.wifi(false, null);
        // Turning Wi-Fi off must switch the name back to the short red message.
        phone.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        phone.idle();
        assertEquals(phone.activity.getString(R.string.no_wifi_available_short), wifiName().getText().toString());
        assertEquals(Color.RED, wifiName().getCurrentTextColor());
    }

    @Test
    public void startAsksForStorageThenServesOnTheNextFreePort() throws Exception {
        // Port 0 lets the system pick a free port, which stays held until the try block ends.
        try (ServerSocket taken = new ServerSocket(0)) {
            phone.setting("port", String.valueOf(taken.getLocalPort()));
            phone.launch();
            phone.tap(R.id.button_start_web_server);
            // The address stays hidden until storage access is granted.
            assertEquals(View.GONE, phone.view(R.id.ipaddrcontent).getVisibility());
            // 1 is MainActivity.REQUEST_STORAGE, the code the storage dialog was asked with.
            assertEquals(1, phone.allowAskedPermissions());

            assertEquals(View.VISIBLE, phone.view(R.id.ipaddrcontent).getVisibility());
            assertTrue(phone.address(), phone.address().startsWith("http://127.0.0.1:"));
            // The server moved past the held port to a higher one.
            assertTrue(port(phone.address()) > taken.getLocalPort());
            assertEquals(phone.activity.getString(R.string.stop_server_button_lable),
                    phone.view(R.id.button_start_web_server).getText().toString());
            assertEquals(200, phone.get("/").status);
        }
    }

    @Test
    public void noFreePortAmongFiftyShowsPortOccupied() throws Exception {
        List<ServerSocket> taken = new ArrayList<ServerSocket>();
        int first = 0;
        try {
            // Find 50 ports in a row that this test can hold.
            while (taken.size() < 50) {
                // The first port is picked by the system. The following ones must come straight
                // after it.
                if (taken.isEmpty()) {
                    taken.add(new ServerSocket(0));
                    first = taken.get(0).getLocalPort();
                    continue;
                }
                try {
                    // Asks for the next port in the row. If that port is in use, every held socket
                    // is released and the search begins again from a new system-picked port.
                    taken.add(new ServerSocket(first + taken.size()));
                } catch (Exception portInUse) {
                    for (ServerSocket s : taken) {
                        s.close();
                    }
                    taken.clear();
                }
            }
            // Every port from first to first+49 is now held by this test.
            phone.setting("port", String.valueOf(first));
            phone.launch();
            phone.start();
            // The toast names the configured port, not the last one tried.
            assertEquals(phone.activity.getString(R.string.port_occupied, first), ShadowToast.getTextOfLatestToast());
            // The button still offers Start, since no server came up.
            assertEquals(phone.activity.getString(R.string.start_server_button_lable),
                    phone.view(R.id.button_start_web_server).getText().toString());
        } finally {
            for (ServerSocket s : taken) {
                s.close();
            }
        }
    }

    @Test
    public void stopClosesThePortAndResetsTheScreen() throws Exception {
        phone.launch();
        int port = port(phone.start());
        phone.tap(R.id.button_start_web_server);
        // A connection must now be refused. If one is accepted, the test fails.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            fail("port " + port + " still open");
        } catch (java.net.ConnectException expected) {
        }
        assertEquals(phone.activity.getString(R.string.start_server_button_lable),
                phone.view(R.id.button_start_web_server).getText().toString());
        assertEquals(phone.activity.getString(R.string.initial_status_label), phone.status());
        assertEquals(View.GONE, phone.view(R.id.ipaddrcontent).getVisibility());

        // Turning the phone makes a new screen and fragment; the tap there stops the same server.
        port = port(phone.start());
        phone.controller.recreate();
        // The controller now holds the new instance, and the driver's reference must follow it
        // because view() looks up through it.
        phone.activity = phone.controller.get();
        phone.tap(R.id.button_start_web_server);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            fail("port " + port + " still open after the screen was recreated");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void tappingTheAddressCopiesIt() {
        phone.launch();
        String address = phone.start();
        // Tapping the address puts it on the clipboard and shows a toast.
        phone.tap(R.id.ipaddrcontent);
        ClipboardManager clipboard = (ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(phone.activity.getString(R.string.url_copied_2_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingShareSendsTheAddress() {
        phone.launch();
        String address = phone.start();
        phone.tap(R.id.ipaddrcontenticon);
        // The share tap starts a plain-text ACTION_SEND with the address as its text.
        Intent share = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(address, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void statusShowsTheFiftyNewestRequestsNewestFirst() throws Exception {
        phone.file("last.txt", "x");
        phone.launch();
        phone.start();
        // 55 requests to / plus one to /last.txt make 56 entries, more than the 50 that the status
        // keeps.
        for (int i = 0; i < 55; i++) {
            phone.get("/");
        }
        phone.get("/last.txt");
        String[] lines = phone.status().split("\n");
        assertEquals(50, lines.length);
        // The newest request is on the first line, and the one before it follows.
        assertTrue(lines[0], lines[0].endsWith(": /last.txt"));
        assertTrue(lines[1], lines[1].endsWith(": /"));
    }
}
