import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.welnemex.ColorInstrumentModule;
import com.welnemex.ColorInstrumentPackage;
import com.welnemex.VariableColorModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.calibration.CalibrationPackage;
import stubs.calibration.CalibrationServer;
import stubs.instrument.SpectroInstrument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the JavaScript side of the library under Robolectric: creates the package's modules on the
 * application, calls init, then runs the jobs in a row, printing each event and each promise or
 * callback result as one line. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final List<String> events = new ArrayList<>();

    @Test
    public void run() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            events.add(name);
            System.out.println("event " + name + " " + data);
        });
        Map<String, NativeModule> modules = new HashMap<>();
        for (NativeModule module : new ColorInstrumentPackage().createNativeModules(context)) {
            module.initialize();
            modules.put(module.getName(), module);
        }
        ColorInstrumentModule colorimeter = (ColorInstrumentModule) modules.get("Colorimeter");
        VariableColorModule sdk = (VariableColorModule) modules.get("VariableColor");

        // Before init every job answers didError 10 "sdk-not-initialized".
        colorimeter.discoverPeripherals(JavaOnlyMap.of("devices", new JavaOnlyArray()));
        idle();

        // The stand-ins: the calibration server (127.0.0.1, ephemeral port) and one instrument.
        SpectroInstrument instrument = new SpectroInstrument("C0:FF:EE:00:00:01", "SP100001");
        SpectroInstrument.enableBluetooth();
        try (CalibrationServer server = new CalibrationServer().put("SP100001", CalibrationPackage.zip("SP100001"))) {
            sdk.init(JavaOnlyMap.of("calibration_url", server.url()), promise("init"));
            idle();
            colorimeter.isConnected(callback("isConnected"));

            instrument.advertise();
            colorimeter.discoverPeripherals(JavaOnlyMap.of("devices", new JavaOnlyArray()));
            await(() -> events.contains("didDiscoverPeripheral"));
            colorimeter.stopDiscovery();

            // LEAD: the later jobs in a row, e.g.
            //   colorimeter.connectToWithAttempt(instrument.getDevice().getAddress(), "attempt-1");
            //   await(() -> events.contains("didPeripheralConnect"));
            //   colorimeter.requestColorScan(JavaOnlyMap.of(), promise("requestColorScan")); ...
        }
    }

    private Promise promise(String job) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println(job + " resolved " + value);
            }

            @Override
            public void reject(String code, String message) {
                System.out.println(job + " rejected " + code + " " + message);
            }

            @Override
            public void reject(String code, String message, Throwable throwable) {
                System.out.println(job + " rejected " + code + " " + message + " (" + throwable + ")");
            }
        };
    }

    private Callback callback(String job) {
        return args -> System.out.println(job + " called back " + java.util.Arrays.toString(args));
    }

    /** Runs what is due on the main looper (where the module keeps its state). */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until done holds. Bluetooth and HTTP work runs on other threads meanwhile,
     * so the looper's clock follows the real one (the module's timeouts keep their meaning).
     */
    private void await(BooleanSupplier done) {
        long start = System.currentTimeMillis(), last = start;
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now - start > 20000) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
            Thread.yield();
        }
    }
}
