package com.mellalor.filemanager;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as on a phone, for a person to use from a browser on this machine; not part of
 * the test run (README: "Start the app"). It does the phone's and the user's part only: Wi-Fi on
 * and connected at 127.0.0.1, MainActivity started by the launcher, storage access allowed when
 * asked, and a tap on Start. It prints the screen, then keeps the app running for -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public final AppDriver phone = new AppDriver();

    @Test
    public void run() throws Exception {
        long seconds = Long.parseLong(System.getProperty("seconds", "120"));
        phone.launch();
        phone.start();
        System.out.println("Wi-Fi: " + phone.view(R.id.textview_wifi_name).getText());
        System.out.println("Screen: " + phone.view(R.id.ipaddrlabel).getText() + phone.address());
        System.out.println("Storage folder: " + phone.storage.getAbsolutePath());
        System.out.println("Running for " + seconds + " s");
        String shown = "";
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            phone.idle();
            if (phone.view(R.id.textview_status).getVisibility() == View.VISIBLE && !phone.status().equals(shown)) {
                shown = phone.status();
                System.out.println("Status: " + shown.split("\n")[0]);
            }
        }
    }
}
