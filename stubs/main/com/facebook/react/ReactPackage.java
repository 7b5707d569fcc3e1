// Stand-in for React Native's ReactPackage: the real bridge runs through native libraries that no
// JVM here loads. The host asks a package for its native modules.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
