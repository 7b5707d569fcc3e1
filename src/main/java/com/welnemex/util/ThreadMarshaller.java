/*
 * Holds one main-looper Handler, created when the class loads, and posts runnables to it without
 * any queue of its own.
 */
package com.welnemex.util;

import android.os.Handler;
import android.os.Looper;

/** Moves SDK callbacks onto the main thread, where the module keeps its state. */
public final class ThreadMarshaller {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadMarshaller() {
    }

    /** Posts r to the main looper, also when called on it, so callbacks never run inside the caller. */
    public static void dispatch(Runnable r) {
        MAIN.post(r);
    }
}
