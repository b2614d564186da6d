// A plain stand-in for the one-key sign-in SDK's network layer (the project's code names it in its own package), written for this project from its callers; not the vendor's code.
package cn.m4399.operate;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class NetUtils {

    /**
     * The device's addresses: index 0 its first IPv4 address, index 1 its first IPv6 address
     * (link-local ones passed over, without the scope), "" where it has none. Loopback
     * interfaces are passed over when skipLoopback is true.
     */
    public static String[] getIpAddresses(boolean skipLoopback) {
        String[] ips = {"", ""};
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nif : nifs == null ? Collections.<NetworkInterface>emptyList() : Collections.list(nifs)) {
                if (!nif.isUp() || (skipLoopback && nif.isLoopback())) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && ips[0].isEmpty()) {
                        ips[0] = address.getHostAddress();
                    } else if (address instanceof Inet6Address && ips[1].isEmpty() && !address.isLinkLocalAddress()) {
                        String ip = address.getHostAddress();
                        int scope = ip.indexOf('%');
                        ips[1] = scope < 0 ? ip : ip.substring(0, scope);
                    }
                }
            }
        } catch (SocketException e) {
            NetLogger.log("NetUtils", "no addresses: " + e);
        }
        return ips;
    }
}
