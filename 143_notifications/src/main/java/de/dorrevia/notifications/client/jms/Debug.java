/*
 * Gives the classes of this JMS client package a place to log debug messages and exception
 * reports. Each call, with or without a priority, is passed unchanged to the same-named base debug
 * class.
 */
package de.dorrevia.notifications.client.jms;

public class Debug extends de.dorrevia.notifications.client.Debug {
    Debug() {
        // nichts zu tun.
    }

    protected static void message(String message, int priority) {
        de.dorrevia.notifications.client.Debug.message(message, priority);
    }

    protected static void reportException(String message, Throwable e) {
        de.dorrevia.notifications.client.Debug.reportException(message, e);
    }

    protected static void reportException(String message, Throwable e, int priority) {
        de.dorrevia.notifications.client.Debug.reportException(message, e, priority);
    }
}
