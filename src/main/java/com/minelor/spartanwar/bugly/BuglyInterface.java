/*
 * Keeps two on/off switches for crash reporting in shared preferences and pulls a file name and
 * line number out of stack-trace text with regular expressions. Each setter writes the same key
 * its getter reads, so a value stays set for later calls and reads false until it is first saved.
 */
package com.minelor.spartanwar.bugly;

import android.content.Context;
import android.util.Log;

import com.minelor.spartanwar.utils.data.DataUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuglyInterface {
    /**
     * Throwable whose toString returns only the tag, so printing it shows the tag in place of the
     * class name and message; the message is still kept by the superclass.
     */
    static class MyThrowable extends Throwable {
        private String tag = "Throwable";

        @Override
        public String toString() {
            return this.tag;
        }

        public MyThrowable(String tag, String msg) {
            super(msg);
            this.tag = tag;
        }
    }

    static class ExceptionTag {
        public String lineNum;
        public String tag;

        public ExceptionTag(String tag, String lineNum) {
            this.tag = "Throwable";
            this.lineNum = "0";
            this.tag = tag;
            this.lineNum = lineNum;
        }
    }

    public static boolean isOpen() {
        return DataUtils.getSharedPreferences().getBoolean("bugly", false);
    }

    public static boolean isLuaErrorOpen() {
        return DataUtils.getSharedPreferences().getBoolean("buglylua", false);
    }

    public static void setOpen(boolean open) {
        Log.v("bugly", "set bugly by server:" + open);
        DataUtils.saveBooleanValue("bugly", open);
    }

    public static void setLuaErrorOpen(boolean open) {
        Log.v("bugly", "set bugly luaerror open::" + open);
        DataUtils.saveBooleanValue("buglylua", open);
    }

    public static void BuglyLuaError(String name, String stackTrace) {
    }

    // Returns the text after the last path separator, or the input if there is none
    public static String extraException(String stackTrace) {
        // Because '.' stops at line breaks, multi-line text is matched on the first line holding a
        // separator; for "a/b/c.lua:12: err" the greedy prefix runs to the last '/' and group 1 is
        // "c.lua:12: err".
        Matcher m = Pattern.compile(".*[\\\\/](.*)").matcher(stackTrace);
        if (m.find()) {
            return m.group(1);
        }
        return stackTrace;
    }

    // Extracts the lua file name and line number from a lua stack trace
    public static ExceptionTag extraTag(String stackTrace) {
        String tag = "Throwable";
        String line = "0";
        // The greedy prefix backtracks to the last separator that still has a later "lua" after
        // it; for "scripts/ui/main.lua:42: bad" group 1 is "main", giving the tag "main.lua".
        Matcher fileMatcher = Pattern.compile(".*[\\\\/](.*).lua").matcher(stackTrace);
        if (fileMatcher.find()) {
            tag = fileMatcher.group(1) + ".lua";
        }
        // Takes the first colon followed by digits anywhere in the text ("42" above); with no
        // match the defaults "Throwable" and "0" are returned.
        Matcher lineMatcher = Pattern.compile(":([0-9]+)").matcher(stackTrace);
        if (lineMatcher.find()) {
            line = lineMatcher.group(1);
        }
        return new ExceptionTag(tag, line);
    }

    public static void LogE(String name, String msg) {
    }

    public static void LogD(String name, String msg) {
    }

    public static void start(Context context) {
    }
}
