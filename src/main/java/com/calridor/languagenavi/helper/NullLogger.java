package com.calridor.languagenavi.helper;

/**
 * Класс-заглушка.
 */
public final class NullLogger {

    public static void log(String message) {

    }
}
