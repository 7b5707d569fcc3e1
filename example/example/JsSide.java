/*
 * Gives tests a JavaScript-like caller: it creates the package's modules on a Robolectric
 * application, replaces the device event emitter with a lambda that records every event, and hands
 * out Result objects that serve as both promise and callback. Events land in a shared list guarded
 * by its own monitor; mark, last and await(name, mark) read that list while the module adds to it
 * from other threads. await(BooleanSupplier) is the one loop that advances the main looper in step
 * with wall-clock time, so work the module posts there (and its timeouts) runs while the test
 * waits.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.welnemex.ColorInstrumentModule;
import com.welnemex.ColorInstrumentPackage;
import com.welnemex.VariableColorModule;

import org.robolectric.RuntimeEnvironment;

import stubs.instrument.SpectroInstrument;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the JavaScript side does with the library, for the example and the job tests: creates the
 * package's modules on the application, hears every event, and hands each job a promise or callback
 * that keeps (and, when printing, prints) its result as one line.
 */
public class JsSide {
    /**
     * Built on the Robolectric application, so the modules see a real application Context.
     */
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    public final ColorInstrumentModule colorimeter;
    public final VariableColorModule sdk;
    /** Every event as {name, data}, in order. */
    public final List<Object[]> events = new ArrayList<>();
    /**
     * When false, say prints nothing and results are only kept.
     */
    private final boolean print;

    public JsSide(boolean print) {
        this.print = print;
        // Sending an event through this context ends up in this lambda, which records {name, data}
        // before printing it.
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            synchronized (events) {
                events.add(new Object[]{name, data});
            }
            say("event " + name + " " + data);
        });
        Map<String, NativeModule> modules = new HashMap<>();
        // Each module is initialized as a host would do before use, then indexed by the name it
        // reports.
        for (NativeModule module : new ColorInstrumentPackage().createNativeModules(context)) {
            module.initialize();
            modules.put(module.getName(), module);
        }
        colorimeter = (ColorInstrumentModule) modules.get("Colorimeter");
        sdk = (VariableColorModule) modules.get("VariableColor");
    }

    /** A promise's outcome: the resolved value, or the rejection's code and message. */
    public class Result implements Promise, Callback {
        public final String job;
        public volatile boolean done;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        Result(String job) {
            this.job = job;
        }

        @Override
        public void resolve(Object value) {
            this.value = value;
            finish(" resolved " + value);
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            this.message = message;
            finish(" rejected " + code + " " + message);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            // The throwable is folded into the message, so callers read one code and one message
            // whatever overload the module used.
            reject(code, message + " (" + throwable + ")");
        }

        @Override
        public void invoke(Object... args) {
            // A single argument is kept as is; any other count keeps the whole array, so a
            // callback with no arguments stores an empty Object[].
            this.value = args.length == 1 ? args[0] : args;
            finish(" called back " + java.util.Arrays.toString(args));
        }

        /**
         * Casts the stored value; call it only on results that resolved or called back with a map.
         */
        public JavaOnlyMap map() {
            return (JavaOnlyMap) value;
        }

        private void finish(String line) {
            say(job + line);
            done = true;
        }

        /** Waits for the outcome and gives this result back. */
        public Result await() {
            // Runs the main looper until this result settles, or fails after the shared 20 s
            // limit.
            JsSide.this.await(() -> done);
            return this;
        }
    }

    public Result result(String job) {
        return new Result(job);
    }

    /** The init call with the calibration server's base URL. */
    public Result init(String calibrationUrl) {
        Result init = result("init");
        // Init needs the calibration server's base URL; the result is awaited here so callers get
        // it already settled.
        sdk.init(JavaOnlyMap.of("calibration_url", calibrationUrl), init);
        return init.await();
    }

    /** The data of the last event of that name, or null. */
    public JavaOnlyMap last(String name) {
        synchronized (events) {
            // Walks from the end so the newest event with that name wins.
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i)[0].equals(name)) return (JavaOnlyMap) events.get(i)[1];
            }
        }
        return null;
    }

    /** Where the event list stands now, for {@link #await(String, int)}. */
    /** Lets the instrument advertise, connects it and gives its didPeripheralConnect. */
    public JavaOnlyMap connect(SpectroInstrument instrument, String attemptToken) {
        // The mark is taken before advertising and connecting, so a didPeripheralConnect emitted
        // at once is still after it.
        int mark = mark();
        instrument.advertise();
        colorimeter.connectToWithAttempt(instrument.getDevice().getAddress(), attemptToken);
        return await("didPeripheralConnect", mark);
    }

    /** Leaves nothing connected, so the next SDK (a new init) starts alone. */
    public void close() {
        Result done = result("disconnect");
        // Halting first stops a connect still in progress, so the disconnect that follows leaves
        // nothing linked.
        colorimeter.haltConnect();
        colorimeter.disconnect(done);
        done.await();
    }

    /**
     * The count of events so far; await(name, mark) looks only at positions from this index on.
     */
    public int mark() {
        synchronized (events) {
            return events.size();
        }
    }

    /** Waits for an event of that name after the mark and gives the first one's data. */
    public JavaOnlyMap await(String name, int mark) {
        // One-slot array, since the lambda below can only write to an effectively final holder.
        JavaOnlyMap[] found = new JavaOnlyMap[1];
        await(() -> {
            synchronized (events) {
                // Scans forward from the mark and stops at the first match, so the earliest
                // matching event after the mark is returned.
                for (int i = mark; i < events.size() && found[0] == null; i++) {
                    if (events.get(i)[0].equals(name)) found[0] = (JavaOnlyMap) events.get(i)[1];
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    public void say(String line) {
        if (print) System.out.println(line);
    }

    /** Runs what is due on the main looper (where the module keeps its state). */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until done holds. Bluetooth and HTTP work runs on other threads
     * meanwhile, so the looper's clock follows the real one (the module's timeouts keep their
     * meaning).
     */
    public void await(BooleanSupplier done) {
        // last holds the time of the previous pass, so each pass advances the looper by exactly
        // the real time elapsed since then; for example 150 ms between passes moves the looper's
        // clock 150 ms and runs whatever fell due in that span.
        long start = System.currentTimeMillis(), last = start;
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            // A condition that never holds fails the test with "timed out" after 20 s of real
            // time.
            if (now - start > 20000) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // Gives the Bluetooth and HTTP threads a chance to run before the condition is checked
            // again.
            Thread.yield();
        }
    }
}
