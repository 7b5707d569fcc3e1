/*
 * Lists the two native modules a React Native host registers: the instrument module and the SDK
 * init module, both on the given context.
 */
package com.welnemex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** What the React Native host registers: the instrument module and the SDK init module. */
public class ColorInstrumentPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh module pair per call; JsSide looks them up by getName, not by position.
        return List.of(new ColorInstrumentModule(reactContext), new VariableColorModule(reactContext));
    }
}
