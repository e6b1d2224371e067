package com.landavia.lib.android.utils;

import android.util.Log;

/**
 * Static wrappers around android.util.Log with one tag; each message repeats the tag and adds the
 * calling class and method.
 */
public final class SunLog {
    protected static final String TAG = "Landavia : ";

    private SunLog() { /* cannot be instantiated */
    }

    /**
     * send a VERBOSE message.
     * 
     * @param msg The message you would like logged.
     */
    public static void v(String msg) {
        Log.v(TAG, TAG + buildMessage(msg));
    }
    
    /**
     * send a VERBOSE message.
     * 
     * @param msg The message you would like logged.
     */
    public static void v(String msg, Throwable thr) {
        Log.v(TAG, TAG + buildMessage(msg), thr);
    }

    /**
     * send a DEBUG message.
     * 
     * @param msg The message you would like logged.
     */
    public static void d(String msg) {
        Log.d(TAG, TAG + buildMessage(msg));
    }
    
    /**
     * send a DEBUG message.
     * 
     * @param msg The message you would like logged.
     */
    public static void d(String msg, Throwable thr) {
        Log.d(TAG, TAG + buildMessage(msg), thr);
    }

    /**
     * send an INFO message.
     * 
     * @param msg The message you would like logged.
     */
    public static void i(String msg) {
        Log.i(TAG, TAG + buildMessage(msg));
    }
    
    /**
     * send an INFO message.
     * 
     * @param msg The message you would like logged.
     */
    public static void i(String msg, Throwable thr) {
        Log.i(TAG, TAG + buildMessage(msg), thr);
    }

    /**
     * send an ERROR message.
     * 
     * @param msg The message you would like logged.
     */
    public static void e(String msg) {
        Log.e(TAG, TAG + buildMessage(msg));
    }

    /**
     * send a WARN message.
     * 
     * @param msg The message you would like logged.
     */
    public static void w(String msg) {
        Log.w(TAG, TAG + buildMessage(msg));
    }
    
    /**
     * send a WARN message.
     * 
     * @param msg The message you would like logged.
     */
    public static void w(String msg, Throwable thr) {
        Log.w(TAG, TAG + buildMessage(msg), thr);
    }
    
    /**
     * send a WARN message.
     * 
     * @param thr The throwable you would like logged.
     */
    public static void w(Throwable thr) {
        // An empty message means only the caller location and the throwable are logged.
        Log.w(TAG, TAG + buildMessage(""), thr);
    }

    /**
     * send an ERROR message.
     * 
     * @param msg The message you would like logged.
     */
    public static void e(String msg, Throwable thr) {
        Log.e(TAG, TAG + buildMessage(msg), thr);
    }

    /**
     * Building Message
     * 
     * @param msg The message you would like logged.
     * @return Message String
     */
    protected static String buildMessage(String msg) {
        // Frame 0 is buildMessage and frame 1 is the SunLog wrapper, so index 2 is the code that
        // called v/d/i/w/e. Calling buildMessage through any other path shifts which frame is
        // reported.
        StackTraceElement caller = new Throwable().fillInStackTrace().getStackTrace()[2];

        // For example "Foo.bar(): started" when Foo.bar called SunLog.d("started").
        return caller.getClassName() + "." + caller.getMethodName() + "(): " + msg;
    }
    
}
