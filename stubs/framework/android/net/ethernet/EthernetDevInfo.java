/*
 * Stand-in for the set-top box framework's Ethernet settings holder, absent from the Android SDK:
 * only the members that JavaProxy calls.
 */
package android.net.ethernet;

/**
 * Holds an interface's Ethernet settings as six unchecked strings, each null until set;
 * EthernetManager copies them field by field.
 */
public class EthernetDevInfo {
    private String ifName;
    private String connectMode;
    private String ipAddress;
    private String netMask;
    private String routeAddr;
    private String dnsAddr;

    public String getIfName() { return ifName; }
    public void setIfName(String ifName) { this.ifName = ifName; }

    public String getConnectMode() { return connectMode; }
    public void setConnectMode(String connectMode) { this.connectMode = connectMode; }

    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }

    public String getNetMask() { return netMask; }
    public void setNetMask(String netMask) { this.netMask = netMask; }

    public String getRouteAddr() { return routeAddr; }
    public void setRouteAddr(String routeAddr) { this.routeAddr = routeAddr; }

    public String getDnsAddr() { return dnsAddr; }
    public void setDnsAddr(String dnsAddr) { this.dnsAddr = dnsAddr; }
}
