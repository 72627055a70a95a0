/*
 * Reports whether the device has any network interface that is up and is not loopback.
 */
package mana.telugu.sad.love.songs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    // True when a network interface other than loopback is up
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the machine has no interfaces, which
            // counts as offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // An error while listing or querying interfaces is also treated as offline.
            return false;
        }
        return false;
    }
}
