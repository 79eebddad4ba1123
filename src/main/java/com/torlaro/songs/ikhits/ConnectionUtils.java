package com.torlaro.songs.ikhits;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Connection state read from the network interfaces that are up, as its callers have no Context.
 */
public final class ConnectionUtils {

    private ConnectionUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        return hasInterfaceUp(null);
    }

    /**
     * True when a Wi-Fi interface (named wlan...) is up.
     */
    public static boolean isWifiConnected() {
        return hasInterfaceUp("wlan");
    }

    private static boolean hasInterfaceUp(String namePrefix) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback is always up, so counting it would make every device look connected.
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && (namePrefix == null || networkInterface.getName().startsWith(namePrefix))) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        // A SocketException while listing interfaces counts as not connected.
        return false;
    }
}
