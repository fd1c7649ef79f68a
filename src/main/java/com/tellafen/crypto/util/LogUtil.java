/*
 * Writes each message to Android Log and to every registered LogOutput, prefixed with a severity
 * label and the tag. A message passes only when the shared level is at or below its own level. The
 * level starts at LEVEL_NONE, so nothing is logged until setLevel lowers it.
 */
package com.tellafen.crypto.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LogUtil {
    /**
     * Lower values are more verbose: LEVEL_ALWAYS lets debug, info and error through, while
     * LEVEL_NONE blocks all three.
     */
    public static final int LEVEL_ALWAYS = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_ERROR = 3;
    public static final int LEVEL_NONE = 100;

    private static List<LogOutput> outputs = new ArrayList<>();

    private static int level = LEVEL_NONE;

    static public int getLevel() {
        return level;
    }

    static public void setLevel(int level) {
        LogUtil.level = level;
    }

    /**
     * Outputs already in the list (compared by reference) are skipped, so no output receives a
     * message twice.
     */
    public static void addOutput(LogOutput output) {
        for (LogOutput o : outputs) {
            if (o == output) return;
        }
        outputs.add(output);
    }

    /**
     * With the level set to LEVEL_INFO (2), checkLevel(LEVEL_DEBUG) is false and
     * checkLevel(LEVEL_ERROR) is true.
     */
    static public boolean checkLevel(int level) {
        return LogUtil.level <= level;
    }

    public static void info(String TAG, String msg) {
        if (checkLevel(LEVEL_INFO)) {
            Log.i(TAG, msg);
            for (LogOutput out : outputs) {
                out.Output("信息： " + TAG + " - " + msg + "\n");
            }
        }
    }

    public static void error(String TAG, String msg) {
        if (checkLevel(LEVEL_ERROR)) {
            Log.e(TAG, msg);
            for (LogOutput out : outputs) {
                out.Output("错误： " + TAG + " - " + msg + "\n");
            }
        }
    }

    public static void error(String TAG, String msg, Throwable tr) {
        if (checkLevel(LEVEL_ERROR)) {
            Log.e(TAG, msg, tr);
            for (LogOutput out : outputs) {
                // Outputs receive only tr.getMessage(); the stack trace goes to Log.e alone.
                out.Output("错误： " + TAG + " - " + msg + ",异常：" + tr.getMessage() + "\n");
            }
        }
    }

    public static void debug(String TAG, String msg) {
        if (checkLevel(LEVEL_DEBUG)) {
            Log.d(TAG, msg);
            for (LogOutput out : outputs) {
                out.Output("调试： " + TAG + " - " + msg + "\n");
            }
        }
    }

    public interface LogOutput {
        void Output(String msgAll);
    }

}
