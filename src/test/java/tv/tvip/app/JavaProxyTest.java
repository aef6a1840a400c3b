/*
 * Checks JavaProxy's Android-only jobs under Robolectric, reading their effects back from shadows:
 * broadcasts and started intents from the Application's shadow, time from ShadowSystemClock and
 * ShadowSystem, provisioning from Settings.Global and screen state from the PowerManager shadow.
 * Setup starts the app and then empties the started-activity queue, so that getNextStartedActivity
 * gives only intents that JavaProxy started.
 */
package tv.tvip.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import tv.tvip.browser.Browser;

/** The jobs that need nothing but Android itself: broadcasts, clock, settings, launching, power and audio. */
@RunWith(RobolectricTestRunner.class)
public class JavaProxyTest {
    /**
     * The Application's shadow; the asserts below show that JavaProxy's broadcasts and activity
     * starts are recorded there.
     */
    private ShadowApplication application;

    @Before
    public void startApp() throws Exception {
        Device.startApp();
        application = shadowOf(TvipApplication.getInstance());
        application.clearNextStartedActivities();
    }

    @Test
    public void timeZoneUpdatedBroadcastsTheZone() {
        JavaProxy.timeZoneUpdated("Europe/Riga");

        // Only the last broadcast is checked, so any broadcast sent earlier during app start
        // doesn't matter.
        List<Intent> broadcasts = application.getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_TIMEZONE_CHANGED, last.getAction());
        // The zone travels in the time-zone extra, the key that Android's own
        // ACTION_TIMEZONE_CHANGED broadcast uses.
        assertEquals("Europe/Riga", last.getStringExtra("time-zone"));
    }

    @Test
    public void readsUptimeAndSetsTheWallClock() {
        long uptime = JavaProxy.getUptimeMSec();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        // Uptime follows the shadow clock exactly: advancing it by 1500 ms raises the reply by
        // 1500, so the reply is in milliseconds, unrounded.
        assertEquals(uptime + 1500, JavaProxy.getUptimeMSec());

        // One hour ahead of the shadow wall clock; setCurrentTimeMsec has to move
        // ShadowSystem.currentTimeMillis to exactly this value.
        long time = ShadowSystem.currentTimeMillis() + 3_600_000;
        JavaProxy.setCurrentTimeMsec(time);
        assertEquals(time, ShadowSystem.currentTimeMillis());
    }

    @Test
    public void ntpServerIsEmptyUntilSet() {
        // An NTP server that was never set reads back as an empty string, not as null.
        assertEquals("", JavaProxy.getNtpServer());
        JavaProxy.setNtpServer("ntp.example.com");
        assertEquals("ntp.example.com", JavaProxy.getNtpServer());
    }

    @Test
    public void runActivityTakesAClassOrPackageAndClass() {
        // A bare class name is enough for a class in this app, while a name with a slash gives the
        // package before it and the class after it.
        JavaProxy.runActivity(Browser.class.getName());
        assertEquals(Browser.class.getName(), application.getNextStartedActivity().getComponent().getClassName());

        JavaProxy.runActivity("com.example.player/com.example.player.Main");
        Intent started = application.getNextStartedActivity();
        assertEquals("com.example.player", started.getComponent().getPackageName());
        assertEquals("com.example.player.Main", started.getComponent().getClassName());

        // A class that doesn't resolve starts nothing: the queue stays empty and no exception
        // escapes.
        JavaProxy.runActivity("tv.tvip.app.Missing");
        assertNull(application.getNextStartedActivity());
    }

    @Test
    public void runApplicationStartsTheLauncherActivity() {
        // Given a package name, the started component is that package's launcher activity, here
        // TvipNativeActivity.
        JavaProxy.runApplication("tv.tvip.app");

        assertEquals(TvipNativeActivity.class.getName(), application.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void developerSettingsAndLocaleOpenTheirActivities() {
        JavaProxy.runDeveloperSettings();
        Intent settings = application.getNextStartedActivity();
        assertEquals("com.android.settings.Settings", settings.getComponent().getClassName());
        // Developer settings opens the system Settings class with tvip_extra set to true.
        assertTrue(settings.getBooleanExtra("tvip_extra", false));

        JavaProxy.changeLocale("lv_LV");
        Intent locale = application.getNextStartedActivity();
        assertEquals("tv.tvip.localesetup.LocaleSetup", locale.getComponent().getClassName());
        // The locale code, here lv_LV, goes to LocaleSetup in the locale extra.
        assertEquals("lv_LV", locale.getStringExtra("locale"));
    }

    @Test
    public void setProvisionFlagMarksTheDeviceProvisioned() {
        JavaProxy.setProvisionFlag();

        // The flag is read back with a default of 0, so a 1 proves that setProvisionFlag wrote it.
        assertEquals(1, Settings.Global.getInt(TvipApplication.getInstance().getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0));
    }

    @Test
    public void isScreenOnFollowsThePowerManager() {
        PowerManager power = (PowerManager) TvipApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        // Both screen states are set in turn, so a reply that never changes can't pass.
        shadowOf(power).setIsScreenOn(false);
        assertFalse(JavaProxy.isScreenOn());
        shadowOf(power).setIsScreenOn(true);
        assertTrue(JavaProxy.isScreenOn());
    }

    @Test
    public void audioVolumeReadsBackWithinTheMaximum() {
        long max = JavaProxy.getMaxAudioVolume();
        // max - 1 lies inside the range, so reading the same value back shows the volume was
        // stored as given.
        JavaProxy.setAudioVolume(max - 1);

        assertEquals(max - 1, JavaProxy.getAudioVolume());
    }
}
