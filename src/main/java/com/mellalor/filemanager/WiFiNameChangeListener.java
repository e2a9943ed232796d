package com.mellalor.filemanager;

public interface WiFiNameChangeListener {
    /** Called with the new Wi-Fi name, "" when Wi-Fi is off or not connected. */
    void wifiNameChanged(String ssid);
}
