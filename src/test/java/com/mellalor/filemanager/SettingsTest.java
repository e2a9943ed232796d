/*
 * Robolectric tests drive the app through the AppDriver rule, which launches the screen, taps
 * views, starts and stops the server and fetches pages over HTTP. Settings written through the
 * driver must take effect on the next start or request, as the port and hidden-file tests check.
 */
package com.mellalor.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final AppDriver phone = new AppDriver();

    @Test
    public void settingsLinkOpensTheSettingsScreen() {
        phone.launch();
        TextView link = phone.view(R.id.textview_setting);
        // The settings link is a ClickableSpan inside the TextView's text, so it is taken from the
        // spans and clicked directly.
        ClickableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class);
        spans[0].onClick(link);
        // Robolectric records started intents instead of opening them; the next one shows where
        // the click led.
        Intent started = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startUsesThePortSetThereAndTheDefaultForANonNumber() throws Exception {
        int free;
        // Binding port 0 gets a free port from the system; closing the probe frees it for the
        // server.
        try (ServerSocket probe = new ServerSocket(0)) {
            free = probe.getLocalPort();
        }
        phone.setting("port", String.valueOf(free));
        phone.launch();
        assertEquals("http://127.0.0.1:" + free, phone.start());
        phone.stop();

        // The screen's number field lets no letters through; a stored one falls back to 8080.
        phone.setting("port", "80a");
        phone.start();
        int port = Integer.parseInt(phone.address().substring(phone.address().lastIndexOf(':') + 1));
        assertTrue(phone.address(), port >= 8080 && port < 8080 + 50);
    }

    @Test
    public void hiddenFilesShowOnlyWhenSetToShow() throws Exception {
        phone.file(".secret", "x");
        phone.file("plain.txt", "x");
        phone.launch();
        phone.start();
        String listing = phone.get("/").body;
        assertTrue(listing.contains("plain.txt"));
        assertFalse(listing.contains(".secret"));

        // The server is not restarted, so this second listing must pick up the new setting.
        phone.setting("show_sys_file", true);
        assertTrue(phone.get("/").body.contains(".secret"));
    }
}
