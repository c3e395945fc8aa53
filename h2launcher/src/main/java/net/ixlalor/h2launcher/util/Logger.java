package net.ixlalor.h2launcher.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Format-style logging over android.util.Log: the message is a String.format pattern of the
 * arguments that follow; a Throwable given as the last argument is logged as one.
 */
public class Logger {

    public static void d(String tag, String msg, Object... args) {
        Throwable tr = lastThrowable(args);
        Log.d(tag, format(msg, args), tr);
    }

    public static void i(String tag, String msg, Object... args) {
        Throwable tr = lastThrowable(args);
        Log.i(tag, format(msg, args), tr);
    }

    public static void w(String tag, String msg, Object... args) {
        Throwable tr = lastThrowable(args);
        Log.w(tag, format(msg, args), tr);
    }

    public static void e(String tag, String msg, Object... args) {
        Throwable tr = lastThrowable(args);
        Log.e(tag, format(msg, args), tr);
    }

    /** The methods that called the caller, innermost first, at most {@code level} of them. */
    public static String getCallStack(int level) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < stack.length && i < level + 2; i++) {
            sb.append("\n    at ").append(stack[i]);
        }
        return sb.toString();
    }

    public static void showCallStack(String tag, int level) {
        Log.d(tag, "call stack:" + getCallStack(level));
    }

    private static Throwable lastThrowable(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static String format(String msg, Object[] args) {
        if (msg == null || args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            return msg;
        }
    }
}
