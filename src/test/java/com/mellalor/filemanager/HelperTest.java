/*
 * Checks two Helper conversions: file sizes written with a unit letter, and the Wi-Fi IPv4 address
 * read from WifiManager.
 */
package com.mellalor.filemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    @Test
    public void fileSizesUseTheirUnit() {
        // Fixes the locale so that the decimal separator is a dot.
        Locale.setDefault(Locale.US);
        // 1024 bytes still shows as a plain number. 1536 shows as 1K with no decimals, while M and
        // G keep one decimal: 5242880 is 5 × 1024² and 2147483648 is 2 × 1024³.
        assertEquals("1024", Helper.formatFileSize(1024));
        assertEquals("1K", Helper.formatFileSize(1536));
        assertEquals("5.0M", Helper.formatFileSize(5242880));
        assertEquals("2.0G", Helper.formatFileSize(2147483648L));
    }

    @Test
    public void addressWithAHighFirstOctetKeepsItsOrder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A first octet above 127 sets the sign bit of the packed address. The string must still
        // come out in this order.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("192.168.1.5", Helper.wifiIpAddress(app));
    }
}
