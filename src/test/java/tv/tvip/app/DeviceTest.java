/*
 * Drives JavaProxy's hardware jobs against test doubles: a fresh EthernetManager served as the
 * Ethernet system service, the stb OutputModeService for display modes, and ShadowRecoverySystem,
 * which records the recovery command, with Robolectric's PowerManager shadow keeping each reboot
 * reason. The app is started before anything is served, so the static Application and activity
 * instances exist when Device.serve registers on their contexts. Ethernet settings travel as
 * pipe-separated strings: on or off, interface, mode, then four addresses.
 */
package tv.tvip.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ethernet.EthernetManager;
import android.os.PowerManager;
import android.os.SystemProperties;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stb.OutputModeService;
import stb.ShadowRecoverySystem;

/** The jobs that reach the set-top box's own parts: Ethernet, output mode, framebuffer, recovery and power. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * A new stub for each test, so it starts with no saved settings and in ETH_STATE_DISABLED.
     */
    private EthernetManager ethernet;

    @Before
    public void startApp() throws Exception {
        Device.startApp();
        ethernet = new EthernetManager("eth0", "eth1");
        // The Ethernet manager is registered on the activity's base context, which is where
        // JavaProxy's Ethernet calls must find it, while the output-mode service below goes on the
        // Application's.
        Device.serve(TvipNativeActivity.getInstance(), Context.ETHERNET_SERVICE, ethernet);
    }

    @Test
    public void listsEthernetAdapters() {
        // Each name from getDeviceNameList is followed by one space, the last one included, so two
        // names give "eth0 eth1 ".
        assertEquals("eth0 eth1 ", JavaProxy.getNetworkAdaptersList());
    }

    @Test
    public void appliesAndReadsEthernetSettings() {
        // Before anything is saved, the stub holds no EthernetDevInfo and is disabled, and the
        // expected reply is off, eth0 and dhcp with no addresses.
        assertEquals("off|eth0|dhcp|", JavaProxy.getEthernetConfig());

        // Seven fields: state, interface, mode, then IP address, net mask, route and DNS, in the
        // order of the EthernetDevInfo fields.
        JavaProxy.setEthernetConfig("on|eth1|manual|192.168.7.20|255.255.255.0|192.168.7.1|192.168.7.2");
        assertEquals("on|eth1|manual|192.168.7.20|255.255.255.0|192.168.7.1|192.168.7.2", JavaProxy.getEthernetConfig());

        // dhcp edits the saved settings in place, so the static fields stay stored.
        JavaProxy.setEthernetConfig("on|eth1|dhcp");
        assertEquals("on|eth1|dhcp|192.168.7.20|255.255.255.0|192.168.7.1|192.168.7.2", JavaProxy.getEthernetConfig());

        JavaProxy.setEthernetConfig("off");
        // Off is checked through the stub's state, because setEthEnabled(false) leaves
        // ETH_STATE_DISABLED.
        assertEquals(EthernetManager.ETH_STATE_DISABLED, ethernet.getEthState());
    }

    @Test
    public void ethernetSettingsWithTooFewFieldsChangeNothing() {
        JavaProxy.setEthernetConfig("on|eth0|manual|192.168.7.20|255.255.255.0|192.168.7.1|192.168.7.2");

        // A manual setting with only four of its seven fields is dropped as a whole: the earlier
        // interface and addresses both stay.
        JavaProxy.setEthernetConfig("on|eth1|manual|10.1.1.5");

        assertEquals("on|eth0|manual|192.168.7.20|255.255.255.0|192.168.7.1|192.168.7.2", JavaProxy.getEthernetConfig());
    }

    @Test
    public void displayModeSetsTheFramebufferWindowForPadding() throws Exception {
        // This is registered before the mode is set; the stub's setOutputMode writes
        // /sys/class/display/mode, so setDisplayMode has to run before setAndroidPadding.
        Device.serve(TvipApplication.getInstance(), "mbox_outputmode_service", new OutputModeService());

        JavaProxy.setDisplayMode("720p50hz");
        JavaProxy.setAndroidPadding(90, 90);

        // The expected four numbers pin what setAndroidPadding writes for 720p50hz with padding
        // 90, 90, so any change to that arithmetic fails here.
        assertEquals("31 17 1248 702", read("/sys/class/graphics/fb0/window_axis"));
    }

    @Test
    public void installUpdateRebootsIntoRecoveryWithThePackage() {
        // The update goes through RecoverySystem.installPackage, so the shadow records the
        // package's canonical path and reboots with reason recovery.
        JavaProxy.installUpdate("/cache/update.zip");

        assertEquals("--update_package=/cache/update.zip", ShadowRecoverySystem.getCommand());
        assertEquals(Arrays.asList("recovery"), shadowOf(powerManager()).getRebootReasons());
    }

    @Test
    public void factoryResetClearsDisplayModesAndWipesData() {
        // Each display-mode key gets a value first, so an empty read afterwards shows that the
        // reset cleared it, not that it was never set.
        String[] keys = {"ubootenv.var.outputmode", "ubootenv.var.hdmimode", "ubootenv.var.cvbsmode", "ubootenv.var.standbymode"};
        for (String key : keys) {
            SystemProperties.set(key, "1080p60hz");
        }

        JavaProxy.factoryReset();

        for (String key : keys) {
            assertEquals("", SystemProperties.get(key));
        }
        // The wipe goes through rebootWipeUserData, which the shadow records as --wipe_data before
        // the same recovery reboot.
        assertEquals("--wipe_data", ShadowRecoverySystem.getCommand());
        assertEquals(Arrays.asList("recovery"), shadowOf(powerManager()).getRebootReasons());
    }

    @Test
    public void restartDeviceReboots() {
        JavaProxy.restartDevice();

        // A plain restart reboots exactly once, with a null reason, unlike the two recovery jobs.
        assertEquals(1, shadowOf(powerManager()).getRebootReasons().size());
        assertNull(shadowOf(powerManager()).getRebootReasons().get(0));
    }

    /**
     * ShadowRecoverySystem also reboots through this service, so reboots from both recovery and
     * JavaProxy land in one reason list.
     */
    private static PowerManager powerManager() {
        return (PowerManager) TvipApplication.getInstance().getSystemService(Context.POWER_SERVICE);
    }

    private static String read(String path) throws Exception {
        // trim drops surrounding whitespace, such as a trailing newline, so only the numbers are
        // compared.
        return new String(Files.readAllBytes(Paths.get(path))).trim();
    }
}
