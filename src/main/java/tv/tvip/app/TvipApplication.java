package tv.tvip.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/**
 * The app's Application; JavaProxy takes its Context from the running instance. It also notes each
 * completed Wi-Fi scan in WIFI_SCAN_COMPLETED, which JavaProxy.getWifiScanResult reads and clears.
 */
public class TvipApplication extends Application {
    private static TvipApplication instance;

    public volatile boolean WIFI_SCAN_COMPLETED = false;

    public static TvipApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WIFI_SCAN_COMPLETED = true;
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }
}
