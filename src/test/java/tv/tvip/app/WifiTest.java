/*
 * Checks JavaProxy's Wi-Fi jobs against Robolectric's WifiManager and ConnectivityManager shadows.
 * Settings go in as pipe-separated strings such as "on|wlan0|Home|wpa|secret12|static|" followed
 * by four addresses, and getWifiConfig reads back state, interface, the connected SSID and its
 * addressing; connectTo sets the shadow's connection info, which the read-back needs to name a
 * network. Scan results are announced by the SCAN_RESULTS_AVAILABLE_ACTION broadcast that
 * TvipApplication listens for, so the main looper must be idled before they can be read.
 */
package tv.tvip.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    /**
     * Wi-Fi is switched on in setup, so every test starts from an enabled adapter.
     */
    private WifiManager wifi;

    @Before
    public void startApp() throws Exception {
        Device.startApp();
        wifi = (WifiManager) TvipApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
    }

    @Test
    public void staticNetworkReadsBackAsManual() {
        JavaProxy.setWifiConfig("on|wlan0|Home|wpa|secret12|static|192.168.5.30|255.255.254.0|192.168.5.1|192.168.5.2");
        connectTo("Home");

        // A network set as static reads back as manual, with its four addresses and a trailing
        // separator.
        assertEquals("on|wlan0|Home|manual|192.168.5.30|255.255.254.0|192.168.5.1|192.168.5.2|", JavaProxy.getWifiConfig());
    }

    @Test
    public void dhcpNetworkReadsBackAsDhcp() {
        // Security and key are left empty; only the addressing mode dhcp follows them.
        JavaProxy.setWifiConfig("on|wlan0|Cafe|||dhcp");
        connectTo("Cafe");

        assertEquals("on|wlan0|Cafe|dhcp|", JavaProxy.getWifiConfig());
    }

    @Test
    public void connectedNetworkAfterOtherSavedOnesReadsBackTheSame() {
        // Two networks are saved first, their SSIDs in the double quotes that WifiConfiguration
        // uses, so the network that setWifiConfig adds is not the only one and the read-back still
        // has to report Cafe.
        for (String ssid : new String[] {"Other", "Cafe"}) {
            WifiConfiguration saved = new WifiConfiguration();
            saved.SSID = "\"" + ssid + "\"";
            wifi.addNetwork(saved);
        }
        JavaProxy.setWifiConfig("on|wlan0|Cafe|||dhcp");
        connectTo("Cafe");

        assertEquals("on|wlan0|Cafe|dhcp|", JavaProxy.getWifiConfig());
    }

    @Test
    public void offRemovesNetworksAndSwitchesWifiOff() {
        JavaProxy.setWifiConfig("on|wlan0|Cafe|||dhcp");

        // off removes every configured network, the one just added among them, and the read-back
        // holds only state and interface.
        JavaProxy.setWifiConfig("off|wlan0");

        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals("off|wlan0|", JavaProxy.getWifiConfig());
    }

    @Test
    public void setWifiEnabledSwitchesWifi() {
        JavaProxy.setWifiEnabled(false);
        assertFalse(wifi.isWifiEnabled());
        JavaProxy.setWifiEnabled(true);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void eachCompletedScanIsReportedOnce() {
        assertTrue(JavaProxy.startWifiScan());
        // Before any completion broadcast arrives, the reply is a lone asterisk.
        assertEquals("*", JavaProxy.getWifiScanResult());

        ScanResult result = new ScanResult();
        result.SSID = "Home";
        result.level = -70;
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(Arrays.asList(result));
        TvipApplication.getInstance().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The broadcast waits on the main looper; idling it runs TvipApplication's receiver, which
        // sets WIFI_SCAN_COMPLETED.
        shadowOf(Looper.getMainLooper()).idle();

        // Each result is SSID, signal level and capabilities, each followed by a separator;
        // calculateSignalLevel with 101 levels turns -70 dBm into a value from 0 to 100.
        int level = WifiManager.calculateSignalLevel(-70, 101);
        assertEquals("Home|" + level + "|[WPA2-PSK-CCMP][ESS]|", JavaProxy.getWifiScanResult());
        // A second read gives the asterisk again, because the first read cleared the completed
        // flag, so each scan is reported once.
        assertEquals("*", JavaProxy.getWifiScanResult());
    }

    @Test
    public void wifiConnectedFollowsTheNetworkState() {
        assertFalse(JavaProxy.isWifiConnected());

        ConnectivityManager connectivity = (ConnectivityManager) TvipApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The reply turns true once the shadow's TYPE_WIFI network info is CONNECTED.
        assertTrue(JavaProxy.isWifiConnected());
    }

    /**
     * Puts the SSID, unquoted, on the shadow's connection info; this is the network that
     * getWifiConfig reports as connected.
     */
    private void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }
}
