/*
 * Stand-in for the set-top box framework's Ethernet service, absent from the Android SDK: it holds
 * the device's interface names, the saved EthernetDevInfo and whether Ethernet is enabled. Only
 * the members that JavaProxy calls. Like the device's service, which hands settings across a
 * process boundary, it keeps and gives out copies.
 */
package android.net.ethernet;

public class EthernetManager {
    public static final int ETH_STATE_DISABLED = 1;
    public static final int ETH_STATE_ENABLED = 2;

    private final String[] deviceNames;
    private EthernetDevInfo savedConfig;
    private int state = ETH_STATE_DISABLED;

    public EthernetManager(String... deviceNames) {
        this.deviceNames = deviceNames;
    }

    public String[] getDeviceNameList() {
        return deviceNames.clone();
    }

    public int getEthState() {
        return state;
    }

    public void setEthEnabled(boolean enabled) {
        state = enabled ? ETH_STATE_ENABLED : ETH_STATE_DISABLED;
    }

    public boolean isEthConfigured() {
        return savedConfig != null;
    }

    public EthernetDevInfo getSavedEthConfig() {
        return savedConfig == null ? null : copy(savedConfig);
    }

    public void updateEthDevInfo(EthernetDevInfo info) {
        savedConfig = copy(info);
    }

    private static EthernetDevInfo copy(EthernetDevInfo info) {
        EthernetDevInfo copy = new EthernetDevInfo();
        copy.setIfName(info.getIfName());
        copy.setConnectMode(info.getConnectMode());
        copy.setIpAddress(info.getIpAddress());
        copy.setNetMask(info.getNetMask());
        copy.setRouteAddr(info.getRouteAddr());
        copy.setDnsAddr(info.getDnsAddr());
        return copy;
    }
}
