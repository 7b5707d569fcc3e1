/*
 * Robolectric tests that drive the module's connect flow through JsSide against a
 * SpectroInstrument and a CalibrationServer, then check the emitted events, the stored Realm data
 * and how many package requests reached the server. setUp gives each test fresh objects: it
 * registers a package for SP100001 and initialises the module with the server's URL, and tearDown
 * closes both. connect turns the event log into short strings through describe, so assertions
 * compare texts such as "5>6" and "didError 9002".
 */
package com.welnemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;
import com.welnemex.bluetooth.CalibrationData;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stubs.calibration.CalibrationPackage;
import stubs.calibration.CalibrationServer;
import stubs.instrument.SpectroInstrument;
import example.JsSide;

/** The calibration package as a connect's initialization, through the module. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationJobsTest {
  private static final String SERIAL = "SP100001";
  private JsSide js;
  private CalibrationServer server;

  @Before
  public void setUp() throws Exception {
    js = new JsSide(false);
    SpectroInstrument.enableBluetooth();
    server = new CalibrationServer().put(SERIAL, CalibrationPackage.zip(SERIAL));
    js.init(server.url());
  }

  @After
  public void tearDown() {
    js.close();
    server.close();
  }

  private void disconnect() {
    JsSide.Result done = js.result("disconnect");
    js.colorimeter.disconnect(done);
    done.await();
  }

  /** Connects until didPeripheralConnect or didError; gives the events since, as describe puts them. */
  private List<String> connect(SpectroInstrument instrument) {
    instrument.advertise();
    // Events before this index belong to earlier steps and are left out of the returned trace.
    int mark = js.mark();
    js.colorimeter.connectToWithAttempt(instrument.getDevice().getAddress(), "attempt");
    List<String> trace = new ArrayList<>();
    js.await(() -> {
      // The list is rebuilt each time the condition is checked, under the events lock, because
      // events may be appended meanwhile.
      trace.clear();
      synchronized (js.events) {
        for (Object[] event : js.events.subList(mark, js.events.size())) trace.add(describe(event));
      }
      return trace.contains("didPeripheralConnect") || trace.stream().anyMatch(e -> e.startsWith("didError"));
    });
    return trace;
  }

  /** "p>c" or "5>5 percent" for a state change, "didError code", else the event's name. */
  private static String describe(Object[] event) {
    ReadableMap data = (ReadableMap) event[1];
    if (event[0].equals("didError")) return "didError " + data.getString("code");
    if (!event[0].equals("connectionDidChangeState")) return (String) event[0];
    String state = data.getInt("previous_state") + ">" + data.getInt("current_state");
    // Example: previous 5, current 5 with progress 40 gives "5>5 40"; without the progress key it
    // gives "5>5".
    return data.hasKey("calibrationFetchProgress") ? state + " " + data.getInt("calibrationFetchProgress") : state;
  }

  /** CalibrationData's scan count getters are package-private. */
  private static Object call(Object target, String name) throws Exception {
    Method method = target.getClass().getDeclaredMethod(name);
    method.setAccessible(true);
    return method.invoke(target);
  }

  @Test
  public void firstConnectDownloadsPackageAndStoresInstrumentCalibration() throws Exception {
    var instrument = new SpectroInstrument("C0:FF:EE:00:00:01", SERIAL);
    // The scan counts 300 and 250 are the values the stored CalibrationData is checked for below.
    instrument.setCalibration(CalibrationPackage.WHITE.sense, CalibrationPackage.WHITE.ambient, 500, new int[8]);
    instrument.setScanCounts(300, 250);
    List<String> trace = connect(instrument);

    int ready = trace.indexOf("5>6");
    var progress = trace.stream().filter(e -> e.startsWith("5>5 ")).toList();
    assertFalse(trace.toString(), progress.isEmpty());
    // Every progress value must end in 0, such as 0, 40 or 100.
    assertTrue(progress.toString(), progress.stream().allMatch(e -> e.matches("5>5 \\d*0")));
    // The last progress event must come before 5>6, and 5>6 must come before didPeripheralConnect.
    assertTrue(trace.toString(), trace.lastIndexOf(progress.get(progress.size() - 1)) < ready
        && ready < trace.indexOf("didPeripheralConnect"));

    try (Realm realm = Realm.getInstance(RealmManager.getRealmConfiguration())) {
      var data = realm.where(CalibrationData.class).equalTo("serialNumber", SERIAL).findFirst();
      assertArrayEquals(CalibrationPackage.WHITE.sense, data.getSenseValues(), 1e-4f);
      assertEquals(300, call(data, "getLifetimeScanCount"));
      assertEquals(250, call(data, "getLastCalibrationScanCount"));
    }
  }

  @Test
  public void secondConnectDownloadsNothing() {
    var instrument = new SpectroInstrument("C0:FF:EE:00:00:01", SERIAL);
    assertTrue(connect(instrument).contains("didPeripheralConnect"));
    disconnect();

    List<String> trace = connect(instrument);
    assertTrue(trace.toString(), trace.contains("5>6") && trace.contains("didPeripheralConnect"));
    // A single request over two connects shows that the second connect used what the first stored.
    assertEquals(1, server.requests(SERIAL));
  }

  @Test
  public void badPackageOrMissingPackageEndsConnectInError9002() {
    var headerless = CalibrationPackage.files("SP100003");
    // Byte 5 of lab_d65.tflite is replaced with 'X' before zipping.
    headerless.get("lab_d65.tflite")[5] = 'X';
    // SP100002 gets the package made for SP100001, SP100003 gets the altered one and SP100004 gets
    // none, so each fails in a different way.
    server.put("SP100002", CalibrationPackage.zip(SERIAL)).put("SP100003", CalibrationPackage.zip(headerless));
    int n = 2;
    for (String serial : new String[]{"SP100002", "SP100003", "SP100004"}) {
      // n++ gives each instrument its own address, ending 02, 03 and 04.
      var instrument = new SpectroInstrument("C0:FF:EE:00:00:0" + n++, serial);
      List<String> trace = connect(instrument);
      // Each connect must end in error 9002 without reaching setup-ready, leave the module
      // disconnected and the instrument unlinked, and make exactly one request.
      assertTrue(serial + trace, trace.contains("didError 9002") && !trace.contains("5>6"));
      JsSide.Result connected = js.result("isConnected");
      js.colorimeter.isConnected(connected);
      assertEquals(serial, false, connected.value);
      assertFalse(serial, instrument.isLinked());
      assertEquals(serial, 1, server.requests(serial));
    }
  }
}
