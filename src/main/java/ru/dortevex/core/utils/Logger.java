/*
 * Prefixes each message with a level tag: info and warn go to standard output, and error goes to
 * standard error.
 */
package ru.dortevex.core.utils;

public class Logger {
    public static void info(String message) {
        System.out.println("[INFO] " + message);
    }

    public static void warn(String message) {
        System.out.println("[WARN] " + message);
    }

    public static void error(String message) {
        System.err.println("[ERROR] " + message);
    }
}
