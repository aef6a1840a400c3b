/*
 * Checks, under Robolectric, that the package's launcher intent brings up TvipNativeActivity with
 * both static instances set, and that JavaProxy.runBrowser ends in a Browser activity whose
 * WebView loads the given URL. Each test calls Device.startApp first, because the static instances
 * are only filled once onCreate has run.
 */
package tv.tvip.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.tvip.browser.Browser;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void launcherIntentStartsTheApp() throws Exception {
        // Going through the package manager's launcher intent, rather than naming the class, also
        // checks that the manifest marks TvipNativeActivity as the launcher.
        Activity activity = Device.startApp();

        assertTrue(activity instanceof TvipNativeActivity);
        // getInstance is only set in onCreate, so these two asserts show that setup ran the full
        // create path for both the activity and the Application.
        assertSame(activity, TvipNativeActivity.getInstance());
        assertSame(activity.getApplication(), TvipApplication.getInstance());
    }

    @Test
    public void runBrowserOpensTheUrlInTheAppsBrowser() throws Exception {
        Device.startApp();
        String url = "http://localhost:8080/portal/index.html";

        JavaProxy.runBrowser(url);

        // Robolectric records started intents instead of launching them, so the test reads the
        // intent back and then builds Browser from it by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Browser.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getDataString());
        Browser browser = Robolectric.buildActivity(Browser.class, started).setup().get();
        // Browser hands a bare WebView to setContentView, so the WebView is the first child of the
        // content frame.
        ViewGroup content = browser.findViewById(android.R.id.content);
        assertEquals(url, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
