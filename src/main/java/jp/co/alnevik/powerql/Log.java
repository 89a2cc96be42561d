/*
 * Sends messages to the log4j category named PowerQL at debug level; println and debug behave the
 * same.
 */
package jp.co.alnevik.powerql;

import org.apache.log4j.Category;

public final class Log {

    private static Category cat;

    static {
        cat = Category.getInstance("PowerQL");
    }

    public static void println(String message) {
    	cat.debug(message);
    }

    public static void debug(String message) {
        cat.debug(message);
    }
}
