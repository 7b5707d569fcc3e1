/*
 * Checks that the package's modules refuse work until the SDK is initialised. A connect before
 * init emits a didError event with code 10 that carries the attempt id. An init without
 * calibration_url rejects with 11 and leaves no Variable instance, while an init with one resolves
 * and lets discovery run without that error. Events are captured by replacing the device event
 * emitter on a fresh ReactApplicationContext, and promise outcomes are recorded in results as
 * strings.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final List<String> results = new ArrayList<>();
    private final List<ReadableMap> errors = new ArrayList<>();

    @Test
    public void jobsAnswerNotInitializedUntilInitResolves() {
        // Resets the static field so a value left by an earlier test cannot make the SDK look
        // initialised.
        VariableColorModule.variable = null;
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            if (name.equals("didError")) errors.add((ReadableMap) data);
        });
        List<NativeModule> modules = new ColorInstrumentPackage().createNativeModules(context);
        // The casts rely on the colorimeter module being first in the created list and the SDK
        // module second.
        ColorInstrumentModule colorimeter = (ColorInstrumentModule) modules.get(0);
        VariableColorModule sdk = (VariableColorModule) modules.get(1);

        colorimeter.connectToWithAttempt("00:11:22:33:44:55", "attempt-1");
        // The error event is checked only after the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors.size());
        assertEquals("10", errors.get(0).getString("code"));
        assertEquals("sdk-not-initialized", errors.get(0).getString("message"));
        assertEquals("attempt-1", errors.get(0).getString("connection_attempt"));

        sdk.init(JavaOnlyMap.of(), promise());
        assertEquals("rejected 11", results.get(0));
        assertNull(Variable.instance());

        sdk.init(JavaOnlyMap.of("calibration_url", "http://localhost/calibration/"), promise());
        assertEquals("resolved null", results.get(1));
        // The Variable configuration must hold the application itself, not the
        // ReactApplicationContext wrapper.
        assertSame(RuntimeEnvironment.getApplication(), Variable.instance().getConfiguration().getApplicationContext());
        errors.clear();
        // An empty devices list is enough to show that discovery no longer fails with code 10.
        colorimeter.discoverPeripherals(JavaOnlyMap.of("devices", new JavaOnlyArray()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errors.stream().noneMatch(error -> "10".equals(error.getString("code"))));
    }

    /**
     * Outcomes are appended in call order, so results.get(0) and results.get(1) belong to the
     * first and second init.
     */
    private Promise promise() {
        return new Promise() {
            @Override public void resolve(Object value) { results.add("resolved " + value); }
            @Override public void reject(String code, String message) { results.add("rejected " + code); }
            @Override public void reject(String code, String message, Throwable error) { results.add("rejected " + code); }
        };
    }
}
