package tv.tvip.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity, whose running instance JavaProxy uses to start activities and reach
 * system services.
 */
public class TvipNativeActivity extends Activity {
    private static TvipNativeActivity instance;

    public static TvipNativeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
