// Stand-in for React Native's bridge (com.facebook.react.bridge): the real one runs through native
// libraries that no JVM here loads. Only the members the module and its JS-side player use.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context the modules live in: a ContextWrapper over the application Context. The host sets
 * the current Activity and delivers activity results and window focus changes; whoever plays the
 * JS side registers its JS modules (the event emitter) with setJSModule.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final List<WindowFocusChangeListener> windowFocusListeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> jsModules = new ConcurrentHashMap<>();
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.remove(listener);
    }

    public void addWindowFocusChangeListener(WindowFocusChangeListener listener) {
        windowFocusListeners.add(listener);
    }

    public void removeWindowFocusChangeListener(WindowFocusChangeListener listener) {
        windowFocusListeners.remove(listener);
    }

    /** Host side: an activity result reaches every listener (listeners may remove themselves). */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onWindowFocusChange(boolean hasFocus) {
        for (WindowFocusChangeListener listener : windowFocusListeners) {
            listener.onWindowFocusChange(hasFocus);
        }
    }

    /** JS side: the implementation of a JavaScript module, e.g. DeviceEventManagerModule.RCTDeviceEventEmitter. */
    public <T> void setJSModule(Class<T> type, T implementation) {
        jsModules.put(type, implementation);
    }

    public <T> T getJSModule(Class<T> type) {
        // Here a JS module is found only if it was first registered with setJSModule; React
        // Native's context instead returns a proxy that forwards calls into the JavaScript
        // runtime.
        Object module = jsModules.get(type);
        if (module == null) {
            throw new IllegalStateException("no JavaScript side registered for " + type.getSimpleName());
        }
        return type.cast(module);
    }
}
