package tv.tvip.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadow.api.Shadow;

/** Starts the app and serves system services the way the set-top box does. */
final class Device {
    private Device() {
    }

    /** Opens the package's launcher intent, as the device's launcher does, and gives the activity. */
    static Activity startApp() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("tv.tvip.app");
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Makes the service answer getSystemService(name) in this context, as the device's framework would. */
    static void serve(Context context, String name, Object service) {
        ShadowContextImpl contextImpl = Shadow.extract(((ContextWrapper) context).getBaseContext());
        contextImpl.setSystemService(name, service);
    }
}
