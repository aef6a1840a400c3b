/*
 * Gives the rest of the program one set of static entry points to Android device features:
 * resource unpacking, clock and NTP, launching activities and apps, Ethernet and Wi-Fi setup,
 * audio volume, display mode and the framebuffer window, update, factory reset and reboot. Every
 * method gets its Context from the TvipApplication or TvipNativeActivity singleton, so those
 * instances must exist before any call. Network settings cross this boundary as pipe-separated
 * strings, and each getter's layout mirrors what the matching setter splits. Most methods catch
 * and log exceptions, so callers see failure only as an unchanged state or an empty result. The
 * only shared mutable state is the two padding percentages and the application's scan-completed
 * flag.
 */
package tv.tvip.app;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.IpConfiguration.IpAssignment;
import android.net.LinkAddress;
import android.net.NetworkInfo;
import android.net.StaticIpConfiguration;
import android.net.Uri;
import android.net.ethernet.EthernetDevInfo;
import android.net.ethernet.EthernetManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import tv.tvip.browser.Browser;

@SuppressLint("NewApi")
public class JavaProxy {
    public static String TAG="JavaProxy";
    
    /**
     * Last horizontal padding percentage passed to setAndroidPadding; 100 gives a zero margin, so
     * the window covers the full mode.
     */
    public static int androidPaddingPercentX = 100;
    /**
     * Vertical counterpart of androidPaddingPercentX, with the same 100 meaning no margin.
     */
    public static int androidPaddingPercentY = 100;
    
    /**
     * Unpacks the bundled resources.tgz into the cache directory once per APK versionCode, with a
     * lastversion marker file recording which version was unpacked.
     */
    public static void installResources() {
        Context context = TvipApplication.getInstance();
        String versionFile = context.getCacheDir()+"/lastversion";
        
        // Stays -1 if the package lookup fails, so a marker holding -1 matches only another failed
        // lookup.
        int versionCode=-1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(  
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }  
        
        // A missing marker file, a read error or a marker that is not a number falls through to a
        // full reinstall instead of returning.
        try {
            //check last installed version
            FileInputStream fis = new FileInputStream(versionFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line = br.readLine();
            fis.close();
            //if read OK check version
            int cachedVersion = Integer.parseInt(line);
            // Same version means the extracted files are already in place, so the copy and
            // extraction are skipped entirely.
            if (cachedVersion == versionCode) {
                Log.i(TAG, "Cached resources are the same version");
                return; //cache is ok
            }
        } catch (FileNotFoundException e) {
            // nothing to do
        } catch (IOException e) {
            // nothing to do
        } catch (NumberFormatException e) {
            // nothing to do
        }
        
        //not the same version or not cached, go ahead
        
        String fileName = "resources.tgz";
        String outFile = context.getCacheDir()+"/"+fileName;       
        
        try {
            // The cache is emptied before copying so files from an older resource set do not
            // survive next to the new ones.
            Runtime.getRuntime().exec(new String[] {"sh", "-c", "rm -rf " + context.getCacheDir() + "/*"}).waitFor();
        } catch (IOException | InterruptedException e1) {
            e1.printStackTrace();
        }
        
        //copy resources archive
        AssetManager assets = context.getAssets();
        // Assets cannot be read by the external tar binary, so the archive is first streamed into
        // a real file in the cache directory.
        File of = new File(outFile);
        try (InputStream is = assets.open(fileName); OutputStream os = new FileOutputStream(of)) {
            // A buffer of about 1 MB, so a multi-megabyte archive is copied in a few read/write
            // rounds.
            byte []buffer = new byte[1024*1000];
            int count;
            Log.d(TAG, "Copying resources.");
            while((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
        } catch (IOException e1) {
            Log.e(TAG, "Can not open resources!");
            e1.printStackTrace();
            // Returning here leaves no marker written, so the next call tries the whole install
            // again.
            return;
        }
        
        Log.d(TAG, "Installing resources.");
        Process process;
        //untar resources
        try {
            // tar runs as a separate process with -z for gzip and -C so files land in the cache
            // directory rather than the working directory.
            process = Runtime.getRuntime().exec("/system/xbin/tar -zxf "+outFile+" -C "+context.getCacheDir());
        } catch (IOException e) {
            Log.e(TAG, "Can not open resources!");
            e.printStackTrace();
            return;
        }
             
        try {
            // Waiting for tar to finish keeps the archive from being removed below while it is
            // still being read.
            process.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        try {
            Runtime.getRuntime().exec("rm "+outFile);
        } catch (IOException e) {
            Log.e(TAG, "Can not open resources!");
            e.printStackTrace();
            return;
        }
        
        //write current version
        FileOutputStream fos;
        // The marker is written last, so it is only present after copy and extraction have been
        // started successfully.
        try {
            fos = new FileOutputStream(versionFile);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(Integer.toString(versionCode));
            bw.close();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Can not open resources!");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "Can not open resources!");
            e.printStackTrace();
        }
    }
    
    /**
     * Broadcasts ACTION_TIMEZONE_CHANGED with the zone under the "time-zone" extra; the platform
     * may refuse this protected broadcast from a non-system app, which surfaces as the
     * SecurityException caught here.
     */
    public static void timeZoneUpdated(String tz) {
        Intent intent = new Intent(Intent.ACTION_TIMEZONE_CHANGED);
        intent.putExtra("time-zone", tz);
        try {
            TvipNativeActivity.getInstance().sendBroadcast(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Milliseconds since boot, not counting deep sleep, so it keeps running forward when the wall
     * clock is changed by setCurrentTimeMsec.
     */
    public static long getUptimeMSec() {
        return SystemClock.uptimeMillis();
    }
    
    /* In msec */
    public static void setCurrentTimeMsec(long time) {
        SystemClock.setCurrentTimeMillis(time);
    }
    
    /**
     * Stores the server name in the global NTP_SERVER setting; write failures such as a missing
     * permission are only logged.
     */
    public static void setNtpServer(String server) {
        try {
           Context context = TvipNativeActivity.getInstance();
           Settings.Global.putString(context.getContentResolver(), Settings.Global.NTP_SERVER, server);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Never returns null: an unset setting or any failure yields an empty string.
     */
    public static String getNtpServer() {
        String res = "";
        try {
           Context context = TvipNativeActivity.getInstance();
           res = Settings.Global.getString(context.getContentResolver(), Settings.Global.NTP_SERVER);
           if (res == null) res = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    
    /**
     * Accepts either a fully qualified class name in this APK or "package/class"; for example
     * "a.b/a.b.Main" splits at the slash into package "a.b" and class "a.b.Main".
     */
    public static void runActivity(String activity) {
        try {
            Log.d(TAG, "Starting activity: "+activity);
            int pos = activity.indexOf('/');
            
            // Without a slash the name is resolved with Class.forName, so only classes loadable by
            // this app can be started this way.
            if (pos == -1) {
                //use Class
                Intent intent = new Intent(TvipNativeActivity.getInstance(), Class.forName(activity));                
                TvipNativeActivity.getInstance().startActivity(intent);
            } else {
                //use pkg/activity
                String pkg = activity.substring(0,pos);
                String act = activity.substring(pos+1);
                Intent it=new Intent(); 
                it.setComponent(new ComponentName(pkg, act)); 
                TvipNativeActivity.getInstance().startActivity(it);
            }            
        } catch (Exception e) { 
            e.printStackTrace();
        }
    }
    
    /**
     * Starts the package's launcher entry; a package with no launcher activity gives a null
     * intent, and the resulting exception is swallowed below.
     */
    public static void runApplication(String pkgName) {
        try {
            Log.d(TAG, "Starting application: "+pkgName);           
            TvipNativeActivity.getInstance().startActivity(TvipNativeActivity.getInstance().getPackageManager().getLaunchIntentForPackage(pkgName));
        } catch (Exception e) { 
            e.printStackTrace();
        }
    }
    
    /**
     * Opens the given URL in the app's own Browser activity, not an external browser.
     */
    public static void runBrowser(String url) {
        try {           
            Intent intent = new Intent(TvipNativeActivity.getInstance(), Browser.class);
            intent.setData(Uri.parse(url));
            TvipNativeActivity.getInstance().startActivity(intent);
            // Passing 0 and 0 turns off the enter and exit animations for this switch.
            TvipNativeActivity.getInstance().overridePendingTransition(0, 0);
        } catch (Exception e) { 
            e.printStackTrace();
        }
    }
    
    /**
     * Opens the system Settings activity directly with the extra "tvip_extra" set to true; unlike
     * the launchers above, exceptions are not caught here.
     */
    public static void runDeveloperSettings() {
        Intent it=new Intent(); 
        it.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings")); 
        it.putExtra("tvip_extra", true);
        TvipNativeActivity.getInstance().startActivity(it);
    }
    
    /**
     * Delegates the locale change to the LocaleSetup activity of package tv.tvip.localesetup,
     * passing the locale string unchanged in the "locale" extra.
     */
    public static void changeLocale(String locale) {
        Intent it=new Intent();
        it.setComponent(new ComponentName("tv.tvip.localesetup", "tv.tvip.localesetup.LocaleSetup"));
        it.putExtra("locale", locale);
        TvipNativeActivity.getInstance().startActivity(it);
    }
    
    /**
     * Marks the device as provisioned by writing 1 to the global DEVICE_PROVISIONED setting; a
     * permission failure propagates to the caller.
     */
    public static void setProvisionFlag() {
        Settings.Global.putInt(TvipNativeActivity.getInstance().getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
    }
    
    public static boolean isScreenOn() {
        Context context = TvipNativeActivity.getInstance();
        PowerManager pm;
        pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }
    
    /**
     * Hands the OTA file to recovery; on success the device reboots and this call does not return,
     * and any failure is only logged.
     */
    public static void installUpdate(String otaPackageFile) {
        Context context = TvipNativeActivity.getInstance();
        try {
            RecoverySystem.installPackage(context, new File(otaPackageFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Empties the four ubootenv display properties before wiping, so the display settings are
     * cleared along with user data.
     */
    public static void factoryReset() {
        Context context = TvipNativeActivity.getInstance();
        //reset display mode
        SystemProperties.set("ubootenv.var.outputmode", "");
        SystemProperties.set("ubootenv.var.hdmimode", "");
        SystemProperties.set("ubootenv.var.cvbsmode", "");
        SystemProperties.set("ubootenv.var.standbymode", "");
        try {
            // Reboots into recovery to wipe user data; any failure is ignored without a log entry.
            RecoverySystem.rebootWipeUserData(context);
        } catch (Exception e) {
        }
    }
    
    /**
     * Returns interface names each followed by a space, for example "eth0 " for one device, or ""
     * when none are listed.
     */
    public static String getNetworkAdaptersList() {
        String res = "";
        EthernetManager em = (EthernetManager)TvipNativeActivity.getInstance().getSystemService(Context.ETHERNET_SERVICE);
        String devs[] = em.getDeviceNameList();
        for (String d : devs ) {
            res += d + " ";
        }
        return res;
    }
    
    /**
     * Builds "on|ifname|mode|ip|mask|route|dns" from the saved config; without a saved config the
     * result is "on|eth0|dhcp|" or "off|eth0|dhcp|".
     */
    public static String getEthernetConfig() {
        String res = "";
        EthernetManager em = (EthernetManager)TvipNativeActivity.getInstance().getSystemService(Context.ETHERNET_SERVICE);

        if (em.getEthState() == EthernetManager.ETH_STATE_ENABLED) {
            res += "on|";
        } else {
            res += "off|";
        }
        
        boolean configured = em.isEthConfigured();
        if (configured) {  
            EthernetDevInfo info = em.getSavedEthConfig();
            res += info.getIfName()+"|";
            res += info.getConnectMode() + "|";
            res += info.getIpAddress() + "|";
            res += info.getNetMask() + "|";
            res += info.getRouteAddr() + "|";
            res += info.getDnsAddr();
            Log.d(TAG, "Ethernet configured: "+res);
        } else {
            res += "eth0|dhcp|";
            Log.d(TAG, "Ethernet not configured");
        }
        return res;
    }
    
    /**
     * Applies a string in the getEthernetConfig layout: field 0 "on" or anything else, then
     * interface, "dhcp" or another mode, and for a static setup address, mask, gateway and DNS in
     * fields 3 to 6.
     */
    public static void setEthernetConfig(String configStr) {
        try {
            Log.d(TAG, "Set Ethernet config: "+configStr);
            EthernetManager em = (EthernetManager)TvipNativeActivity.getInstance().getSystemService(Context.ETHERNET_SERVICE);
            // Too few fields make the indexing below throw, which the outer catch logs, leaving
            // the Ethernet settings untouched.
            String []settings = configStr.split("\\|");
            
            boolean enabled = settings[0].equals("on");
            if (enabled) {
                Log.d(TAG, "Enable ethernet");
                EthernetDevInfo info;
                boolean configured = em.isEthConfigured();
                // A saved config is edited in place, so fields not set below keep their stored
                // values.
                if (configured) {  
                    info = em.getSavedEthConfig();
                } else {
                    info = new EthernetDevInfo();
                }
                info.setIfName(settings[1]);
                
                boolean dhcp = settings[2].equals("dhcp");
                if (dhcp) {
                    info.setConnectMode("dhcp");
                } else {
                    info.setConnectMode("manual");
                    info.setIpAddress(settings[3]);
                    info.setNetMask(settings[4]);
                    info.setRouteAddr(settings[5]);
                    info.setDnsAddr(settings[6]);
                }              
                em.updateEthDevInfo(info);
                // Enabling only when Ethernet is not already enabled avoids toggling a running
                // interface; the new settings are pushed by updateEthDevInfo first.
                if (em.getEthState() != EthernetManager.ETH_STATE_ENABLED) {
                    em.setEthEnabled(true);
                }
            } else {
                if (em.getEthState() == EthernetManager.ETH_STATE_ENABLED) {
                    em.setEthEnabled(false);
                }
            }            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds "on|wlan0|ssid|manual|ip|mask|gateway|dns|" for a static network or
     * "on|wlan0|ssid|dhcp|" for DHCP; with Wi-Fi off the result is just "off|wlan0|".
     */
    public static String getWifiConfig() {
        String res = "";
        Context context = TvipNativeActivity.getInstance();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm.isWifiEnabled()) {
            res += "on|";
        } else {
            res = "off|";
        }
        res += "wlan0|";
        
        //get current ssid
        if (wm.isWifiEnabled()) {
            WifiInfo winfo = wm.getConnectionInfo();
            String currentSsid = winfo.getSSID();
            //remove " symbols in ssid
            if (currentSsid != null && currentSsid.length() > 0 && currentSsid.charAt(0)=='"') {
                currentSsid = currentSsid.substring(1);
                if (currentSsid.length() > 0 && currentSsid.charAt(currentSsid.length()-1)=='"') {
                    currentSsid = currentSsid.substring(0, currentSsid.length()-1);
                }
            }
            
            if (currentSsid!=null) {
                //find this ssid in configured networks
                List<WifiConfiguration> nets = wm.getConfiguredNetworks();
                boolean found = false;
                for (WifiConfiguration conf : nets) {
                    //remove " symbols in ssid
                    String ssid = conf.SSID;
                    if (ssid.length() > 0 && ssid.charAt(0)=='"') {
                        ssid = ssid.substring(1);
                        if (ssid.length() > 0 && ssid.charAt(ssid.length()-1)=='"') {
                            ssid = ssid.substring(0, ssid.length()-1);
                        }
                    }
                    if (ssid.equals(currentSsid)) {     
                        found = true;
                        res += currentSsid+"|";
                        
                        StaticIpConfiguration staticIpConfiguration = conf.getStaticIpConfiguration();
                        
                        IpAssignment ipAssignment = conf.getIpAssignment();
                        
                        //check if static
                        if (ipAssignment.equals(IpAssignment.STATIC)) {
                            res += "manual|";
                            if (staticIpConfiguration.ipAddress != null) {
                                LinkAddress addr = staticIpConfiguration.ipAddress;
                                res += addr.getAddress().getHostAddress()+"|";
                                //get mask address
                                int prefixLength = addr.getNetworkPrefixLength();
                                int prefix = 0xFFFFFFFF;
                                prefix = prefix << (32 - prefixLength);
                                byte[] prefixData = new byte[4];
                                prefixData[0] = (byte) (prefix>>>24);
                                prefixData[1] = (byte) ((prefix>>16)&255);
                                prefixData[2] = (byte) ((prefix>>8)&255);
                                prefixData[3] = (byte) (prefix&255);
                                try {
                                    final InetAddress inetAddressPrefix = InetAddress.getByAddress(prefixData);
                                    res += inetAddressPrefix.getHostAddress();
                                } catch (UnknownHostException e) {
                                    e.printStackTrace();
                                }
                                res += "|";
                            } else {
                                res += "0.0.0.0|0.0.0.0|";
                            }
                            
                            //get gateway
                            if (staticIpConfiguration.gateway != null) {
                                res += staticIpConfiguration.gateway.getHostAddress();
                            }
                            res += "|";
                            //get dnses
                            Collection<InetAddress> dnses = staticIpConfiguration.dnsServers;
                            if (dnses.size() > 0) {
                                res += dnses.iterator().next().getHostAddress()+"|";
                            } else {
                                res += "0.0.0.0|";
                            }                          
                        } else {
                            res += "dhcp|";                         
                        } 
                        break;
                    }
                }
                // A connected SSID that no configured network holds leaves its field empty.
                if (!found) {
                    res += "|";
                }
            } else {
                //not connected
                res += "|";
            }
        }      
        Log.i(TAG, "Wifi: "+res);
        return res;
    }
    
    /**
     * Applies a pipe-separated string: on/off, interface (not read), SSID, security "wep", "wpa"
     * or other, password, "dhcp" or static, then address, mask, gateway and DNS in fields 6 to 9.
     */
    public static void setWifiConfig(String configStr) {
        Log.i(TAG, "Set Wifi config");
        Context context = TvipNativeActivity.getInstance();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String []settings = configStr.split("\\|");
        
        List <WifiConfiguration> nets = wm.getConfiguredNetworks();
        // The platform can return null here, for example while Wi-Fi is off, so an empty list
        // stands in for it.
        if (nets == null) nets = new ArrayList<WifiConfiguration>();
        
        Log.i(TAG, "Wifi: total configured nets:"+nets.size());
        boolean enabled = settings[0].equals("on");
        if (enabled) {
            // Configured SSIDs are stored in quotes, so the match below and any new config use the
            // quoted form.
            String ssid = "\""+settings[2]+"\"";
            String secType = settings[3];
            String passwd = settings[4];
            
            WifiConfiguration conf = null;
            
            Log.i(TAG, "Wifi: Check configured nets");
            for (Iterator<WifiConfiguration> i = nets.iterator(); i.hasNext(); ) {
                WifiConfiguration c = i.next();
                if (c.SSID!=null && c.SSID.equals(ssid)) {
                    conf = c;
                    break;
                }
            }
            
            //new network only if not configured
            boolean add = false;
            // An already known SSID is reused so its stored network id and settings are kept.
            if (conf != null) {
                Log.i(TAG, "Wifi: this ssid already configured: "+ssid);
            } else {
                Log.i(TAG, "Wifi: creating new ssid config: "+ssid);
                add = true;
                //remove all nets
                for (Iterator<WifiConfiguration> i = nets.iterator(); i.hasNext(); ) {
                    WifiConfiguration c = i.next();
                    wm.removeNetwork(c.networkId);
                }
                
                //create configuration object
                conf = new  WifiConfiguration();
                conf.SSID = ssid;
            }
            
            // Security is rewritten for a new network, an open one, or when a password is given;
            // an existing network sent with an empty password keeps its stored key.
            if (add || secType.length() == 0 || passwd.length() > 0) {
                if (secType.equals("wep")) {
                    // Both WEP key and WPA passphrase are quoted, which tells the platform they
                    // are ASCII text rather than hex.
                    conf.wepKeys[0] = "\"" + passwd + "\"";
                    conf.wepTxKeyIndex = 0;
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                } else if (secType.equals("wpa")) {
                    conf.preSharedKey = "\"" + passwd + "\"";
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                } else {
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }           
            }
            
            // Any field 5 other than "dhcp" selects a static setup and needs all of fields 6 to 9.
            boolean dhcp = settings[5].equals("dhcp");
            conf.setIpAssignment(dhcp ? IpAssignment.DHCP : IpAssignment.STATIC);
            if (conf.getIpAssignment() == IpAssignment.STATIC) {
                StaticIpConfiguration staticIpConfiguration = new StaticIpConfiguration();
                conf.setStaticIpConfiguration(staticIpConfiguration);
                String smask = settings[7];
                
                //calculate prefix
                String m[] = smask.split("\\.");
                //for each octet calculate bit count
                int prefixLength = 0;
                prefixLength += Integer.bitCount(Integer.parseInt(m[0]));
                prefixLength += Integer.bitCount(Integer.parseInt(m[1]));
                prefixLength += Integer.bitCount(Integer.parseInt(m[2]));
                prefixLength += Integer.bitCount(Integer.parseInt(m[3]));
                
                Log.i(TAG, "Prefix is: "+prefixLength);
                try {
                    // If the address does not parse, the gateway and DNS below are not set either,
                    // because they share this try block.
                    staticIpConfiguration.ipAddress = new LinkAddress(InetAddress.getByName(settings[6]), prefixLength);
                    staticIpConfiguration.gateway = InetAddress.getByName(settings[8]);
                    staticIpConfiguration.dnsServers.add(InetAddress.getByName(settings[9]));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
            
            if (add) {  
                // addNetwork returns -1 on failure; the method then returns before saving or
                // connecting, so the networks removed above stay removed.
                conf.networkId = wm.addNetwork(conf);
                if (conf.networkId == -1) {
                    Log.e(TAG, "Can not add wifi network!");
                    return;
                }
            } else {
                wm.updateNetwork(conf);
            }
            // Saving persists the list, enableNetwork with true disables the other networks, and
            // the disconnect and reconnect make the device associate again using the new settings.
            wm.saveConfiguration();
            wm.enableNetwork(conf.networkId, true);
            wm.disconnect();
            wm.reconnect();
        } else {
            // Turning Wi-Fi off also forgets every configured network, so a later "on" always
            // creates a fresh configuration.
            Log.i(TAG, "Wifi: Remove all wifi nets");
            //remove all nets
            for (Iterator<WifiConfiguration> i = nets.iterator(); i.hasNext(); ) {
                WifiConfiguration c = i.next();
                wm.removeNetwork(c.networkId);
            }
            wm.disconnect();
            wm.setWifiEnabled(false);
        }
    }
    
    public static void setWifiEnabled(boolean enabled) {
        WifiManager wm;
        wm = (WifiManager)TvipApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(enabled);
    }
    
    /**
     * Only requests a scan; results are collected later by polling getWifiScanResult.
     */
    public static boolean startWifiScan() {
        WifiManager wm;
        wm = (WifiManager)TvipApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        return wm.startScan();
    }
    
    /**
     * Returns "*" until the application's WIFI_SCAN_COMPLETED flag is set, then clears the flag so
     * each completed scan is reported only once.
     */
    public static String getWifiScanResult() {
        if (!TvipApplication.getInstance().WIFI_SCAN_COMPLETED) {
            return "*";
        }
        TvipApplication.getInstance().WIFI_SCAN_COMPLETED = false;
        WifiManager wm;
        wm = (WifiManager)TvipApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        StringBuilder res = new StringBuilder();
        List<ScanResult> list = wm.getScanResults();
        for (ScanResult result : list) {
            // Each network adds three fields, "ssid|level|capabilities|", with no separator
            // between entries beyond the trailing pipe.
            res.append(result.SSID).append("|");
            // Asking for 101 levels maps the RSSI in dBm onto a 0 to 100 scale.
            res.append(WifiManager.calculateSignalLevel(result.level, 101)).append("|");
            res.append(result.capabilities).append("|");
        }
        return res.toString();
    }
    
    public static boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager)TvipApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }
    
    /**
     * Sets the music stream level, which must lie between 0 and getMaxAudioVolume; flag 0 changes
     * it without showing the volume UI.
     */
    public static void setAudioVolume(long volume) {
        AudioManager audio = (AudioManager)TvipApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int)volume, 0);
    }
    
    public static long getAudioVolume() {        
        AudioManager audio = (AudioManager)TvipApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    
    public static long getMaxAudioVolume() {        
        AudioManager audio = (AudioManager)TvipApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        return audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    
    /**
     * Switches the HDMI/CVBS output mode through the "mbox_outputmode_service" system service,
     * calling its setOutputMode(String) by reflection with the mode string unchanged.
     */
    public static void setDisplayMode(String mode) {
        Log.d(TAG, "Setting display mode to: "+mode);
        Object mbox_outputmode_manager = null;         
        try {  
            mbox_outputmode_manager = TvipApplication.getInstance().getSystemService( "mbox_outputmode_service" );
        } catch(Exception e) {
            e.printStackTrace();
        }  
        // A missing service, as on a device that lacks it, is only logged and no mode change is
        // tried.
        if(null == mbox_outputmode_manager) Log.d( "outputModeManage","Failed" ); 
        else {
            try {
                Method setOutputModeMethod = mbox_outputmode_manager.getClass().getMethod( "setOutputMode", new Class<?>[] { String.class }  );
                setOutputModeMethod.invoke( mbox_outputmode_manager, new Object[] { mode } );
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            Log.d(TAG, "Setting display mode to: "+mode+" success!");
        }
    }
    
    /**
     * Mutable int holder so initStep can return two values through its parameters.
     */
    static public class MutableInteger {
        public int value = 0;
    }
    
    /**
     * Sets right and bottom to the highest pixel column and row of the mode, width minus one and
     * height minus one; the first matching substring wins, so "720p50hz" gives 1279 by 719.
     */
    static public void initStep(String mode, MutableInteger right, MutableInteger bottom) {
        if (mode.contains("480")) {
            right.value = 719;
            bottom.value = 479;
        } else if (mode.contains("576")) {
            right.value = 719;
            bottom.value = 575;
        } else if (mode.contains("720")) {
            right.value = 1279;
            bottom.value = 719;
        } else if (mode.contains("1080")) {
            right.value = 1919;
            bottom.value = 1079;
        } else if (mode.contains("4k")) {
            // Among 4k modes, "4k2ksmpte" is 4096 wide (4095) and any other is 3840 wide (3839),
            // both 2160 tall.
            if (mode.contains("4k2ksmpte")) {
                right.value = 4095;
                bottom.value = 2159;
            } else {
                right.value = 3839;
                bottom.value = 2159;
            }
        } else {
            right.value = 1919;
            bottom.value = 1079;
        }
    }
    
    /**
     * Clamps the window to start at or after 0,0 and end at or before right0,bottom0, then writes
     * "left top right bottom" to the fb0 window_axis sysfs node.
     */
    static public void setPosition(int left,int top,int right,int bottom, int step, int right0, int bottom0) {
        if (left < 0) left = 0;
        if (top < 0) top = 0;      
        right = Math.min(right, right0);
        bottom = Math.min(bottom, bottom0);
        
        try {
            FileOutputStream fos = new FileOutputStream("/sys/class/graphics/fb0/window_axis");
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(""+left+" "+top+" "+right+" "+bottom);
            bw.newLine();
            bw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } 
    }
    
    /**
     * Stores the padding percentages, reads the current mode from /sys/class/display/mode, and
     * shrinks the framebuffer window equally on each side around its center.
     */
    public static void setAndroidPadding(long percentX, long percentY) {
        androidPaddingPercentX = (int)percentX;
        androidPaddingPercentY = (int)percentY;
              
        //read current mode
        String line = null;
        try {
            FileInputStream fis = new FileInputStream("/sys/class/display/mode");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            line =  br.readLine();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        MutableInteger right = new MutableInteger();
        MutableInteger bottom = new MutableInteger();
        initStep(line, right, bottom);
        
        // With 90 percent on a 1080 mode, (100-90)*1919/200 is 95 in integer math and /2 gives
        // x=47, so the window spans columns 47 to 1872.
        int x = (100-androidPaddingPercentX) * right.value / 200 / 2;               
        int y = (100-androidPaddingPercentY) * bottom.value / 200 / 2;
        int x2 = right.value - x;
        int y2 = bottom.value - y;
                   
        // right.value and bottom.value are passed as the limits, so the computed window can never
        // extend past the mode.
        setPosition(x, y, x2, y2, 0, right.value, bottom.value);
    }
    
    /**
     * Reboots the device with no reason string; on success the call does not return.
     */
    public static void restartDevice() {
        PowerManager pm;
        pm = (PowerManager)TvipApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        pm.reboot(null);
    }
}
