package com.calridor.languagenavi.helper;

/**
 * A logger that drops every message.
 */
public final class NullLogger {

    /**
     * Accepts any message, including null. Nothing is stored or printed.
     */
    public static void log(String message) {

    }
}
