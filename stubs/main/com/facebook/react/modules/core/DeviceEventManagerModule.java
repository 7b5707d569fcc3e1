// Stand-in for React Native's DeviceEventManagerModule: the real bridge runs through native
// libraries that no JVM here loads. Only the JavaScript emitter interface that native code calls;
// whoever plays the JS side implements it and registers it with ReactApplicationContext.setJSModule.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
