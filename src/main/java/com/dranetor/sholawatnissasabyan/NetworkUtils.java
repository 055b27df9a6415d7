/*
 * Checks whether any non-loopback network interface is up; an interface being up does not prove a
 * route to the internet.
 */
package com.dranetor.sholawatnissasabyan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network state checks.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Returns whether a network interface other than loopback is up
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces =
                NetworkInterface.getNetworkInterfaces();
            // A null enumeration, or one with no matching interface, falls through to false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A SocketException is printed and also yields false.
            e.printStackTrace();
        }
        return false;
    }
}
