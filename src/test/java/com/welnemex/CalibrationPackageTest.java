/*
 * Exercises the calibration package lifecycle against a local package server. Each test loads the
 * server with a zipped package per serial and drives SpectroPredictor to download, fetch, migrate
 * or self-test it. It then inspects the per-serial model directory, the Realm CalibrationData row
 * or the compiled runtime's results. setUp installs a global VariableColorModule.variable built
 * from the server URL. tearDown closes the server and clears that global, so no test sees
 * another's configuration.
 */
package com.welnemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.bluetooth.CalibrationData;
import com.welnemex.bluetooth.ColorScanUtility;
import com.welnemex.bluetooth.SpectroInfo;
import com.welnemex.bluetooth.spectro.CompiledPredictionRuntime;
import com.welnemex.bluetooth.spectro.SpectroPredictor;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.calibration.CalibrationPackage;
import stubs.calibration.CalibrationServer;

/** The calibration package jobs: download, install, migration, self-test and the prediction runtime. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationPackageTest {
  private static final String SERIAL = "SP100001";
  private CalibrationServer server;
  private Context context;

  @Before
  public void setUp() throws IOException {
    context = RuntimeEnvironment.getApplication();
    server = new CalibrationServer().put(SERIAL, CalibrationPackage.zip(SERIAL));
    // The static field is shared by all tests and must be set before any SpectroPredictor call, so
    // that the code under test is configured with this test's server URL.
    VariableColorModule.variable = new Variable(new Configuration(context, server.url()));
  }

  @After
  public void tearDown() {
    server.close();
    VariableColorModule.variable = null;
  }

  private File packageDir() {
    return SpectroPredictor.getModelDir(context, SERIAL);
  }

  /**
   * Reads info_v2.json out of an in-memory package as UTF-8 and parses it, so tests can edit the
   * metadata and zip the package again.
   */
  private JsonObject metadata(Map<String, byte[]> files) {
    return JsonParser.parseString(new String(files.get("info_v2.json"), StandardCharsets.UTF_8)).getAsJsonObject();
  }

  @Test
  public void downloadPackageBlocksUntilInstalled() throws Exception {
    List<Integer> progress = new ArrayList<>();
    // Collects every progress value reported; the assertions below run after downloadPackage
    // returns, so they see the finished install.
    SpectroPredictor.downloadPackage(context, SERIAL, progress::add);

    CalibrationData data;
    // Realm is opened in try-with-resources and the row is copied out, because a managed Realm
    // object cannot be used once its Realm is closed.
    try (Realm realm = Realm.getInstance(RealmManager.getRealmConfiguration())) {
      data = realm.copyFromRealm(realm.where(CalibrationData.class).equalTo("serialNumber", SERIAL).findFirst());
    }
    assertTrue(SpectroPredictor.verifyInstalled(context, SERIAL, data));
    // The last progress value reported must be exactly 100.
    assertEquals(100, (int) progress.get(progress.size() - 1));
    assertEquals("1.0.0", SpectroInfo.parseAnnVersion(SERIAL).getVersion());
  }

  @Test
  public void downloadPackageThrowsWhenServerHasNone() {
    // With null stored for the serial, the download must fail with IOException rather than return
    // normally.
    server.put(SERIAL, null);
    assertThrows(IOException.class, () -> SpectroPredictor.downloadPackage(context, SERIAL, p -> { }));
  }

  @Test
  public void failedFetchesLeaveNoStagingFolder() throws IOException {
    Map<String, byte[]> headerless = CalibrationPackage.files(SERIAL);
    // Overwrites byte 5 of the lab_d65 model so that serial's package is damaged.
    headerless.get("lab_d65.tflite")[5] = 'X';
    // SP100002 is served a package built for SP100001, and SP100003 has nothing on the server,
    // giving three different ways for a fetch to fail.
    server.put(SERIAL, CalibrationPackage.zip(headerless))
        .put("SP100002", CalibrationPackage.zip(SERIAL));
    for (String serial : new String[]{SERIAL, "SP100002", "SP100003"}) {
      assertThrows(serial, IOException.class,
          () -> SpectroPredictor.fetchCalibration(context, serial, p -> { }, call -> { }, () -> false));
      File dir = SpectroPredictor.getModelDir(context, serial);
      // File.list() is null when the path is not a directory, so this needs the model directory to
      // exist yet hold nothing: a failed fetch must leave no partial or staged files.
      assertEquals(serial, 0, dir.list().length);
    }
  }

  @Test
  public void migrateLegacyCacheMovesFolder() throws IOException {
    // The legacy location is cacheDir/spectro/<serial>.
    File legacy = new File(new File(context.getCacheDir(), "spectro"), SERIAL);
    CalibrationPackage.writeTo(legacy, CalibrationPackage.files(SERIAL));
    SpectroPredictor.migrateLegacyCache(context, SERIAL);
    // The whole folder moves: the old path disappears and its model file shows up in the model
    // directory.
    assertFalse(legacy.exists());
    assertTrue(new File(packageDir(), "spectro_native.tflite").isFile());
  }

  @Test
  public void migrateLegacyCacheLeavesExistingTargetAlone() throws IOException {
    File legacy = new File(new File(context.getCacheDir(), "spectro"), SERIAL);
    CalibrationPackage.writeTo(legacy, CalibrationPackage.files(SERIAL));
    // An existing model directory, even an empty one, blocks migration: the legacy files stay
    // where they are and the target stays empty.
    assertTrue(packageDir().mkdirs());
    SpectroPredictor.migrateLegacyCache(context, SERIAL);
    assertTrue(new File(legacy, "info_v2.json").isFile());
    assertEquals(0, packageDir().list().length);
  }

  @Test
  public void selfTestPassesOnSamplesAndFailsWhenOutputIsOff() throws IOException {
    Map<String, byte[]> files = CalibrationPackage.files(SERIAL);
    CalibrationPackage.writeTo(packageDir(), files);
    JsonObject info = metadata(files);
    // Every calibration space in the unedited metadata must pass; runSelfTest reports failure by
    // throwing.
    for (SpectroPredictor.CalibrationInfo space : SpectroInfo.parseCalibrationInfos(info)) space.runSelfTest();

    JsonObject sample = info.getAsJsonObject("ann_structure").getAsJsonObject("lab_d65")
        .getAsJsonArray("samples").get(1).getAsJsonObject();
    float first = sample.getAsJsonArray("output_value").get(0).getAsFloat();
    // Shifting one expected output of the second lab_d65 sample by 0.001 is enough to fail, so the
    // self-test tolerance is tighter than 0.001.
    sample.getAsJsonArray("output_value").set(0, new com.google.gson.JsonPrimitive(first + 0.001f));
    // The metadata is parsed again so the edit is picked up; the test relies on index 1 being the
    // lab_d65 space.
    SpectroPredictor.CalibrationInfo lab = SpectroInfo.parseCalibrationInfos(info).get(1);
    assertThrows(RuntimeException.class, lab::runSelfTest);
  }

  @Test
  public void selfTestFailureFailsTheDownload() {
    Map<String, byte[]> files = CalibrationPackage.files(SERIAL);
    JsonObject info = metadata(files);
    info.getAsJsonObject("ann_structure").getAsJsonObject("spectro_native").getAsJsonArray("samples")
        .get(0).getAsJsonObject().getAsJsonArray("output_value").set(3, new com.google.gson.JsonPrimitive(2));
    files.put("info_v2.json", info.toString().getBytes(StandardCharsets.UTF_8));
    server.put(SERIAL, CalibrationPackage.zip(files));
    assertThrows(IOException.class, () -> SpectroPredictor.downloadPackage(context, SERIAL, p -> { }));
    // The failed self-test must also undo the install and leave the model directory empty.
    assertEquals(0, packageDir().list().length);
  }

  @Test
  public void predictRunsDenseLayerCachesAndReloads() throws Exception {
    File model = new File(context.getFilesDir(), "m.tflite");
    float[][] weights = {{1, 2, 3}, {0, -1, 0.5f}};
    // One dense layer, where output j = sum of weights[j][i]*input[i] + bias[j]. With input
    // {1,1,2}: 1+2+6+0.5 = 9.5 and 0-1+1+1 = 1.
    Files.write(model.toPath(), CalibrationPackage.model(weights, new float[]{0.5f, 1}));
    float[] input = {1, 1, 2};
    long[] shape = {1, 3};
    CompiledPredictionRuntime runtime = CompiledPredictionRuntime.shared();

    CompiledPredictionRuntime.Result first = runtime.predict(model, input, shape, 2);
    assertArrayEquals(new float[]{9.5f, 1f}, first.output, 0f);
    assertFalse(first.cacheHit);
    // A second call with the same file must be served from the cache.
    assertTrue(runtime.predict(model, input, shape, 2).cacheHit);

    Files.write(model.toPath(), CalibrationPackage.model(weights, new float[]{0, 0}));
    // A rewrite within the same second may leave the modification time unchanged, so it is pushed
    // 2 s ahead to make the runtime see a different file.
    assertTrue(model.setLastModified(model.lastModified() + 2000));
    CompiledPredictionRuntime.Result reloaded = runtime.predict(model, input, shape, 2);
    assertFalse(reloaded.cacheHit);
    // With zero bias the same input gives 9 and 0, which shows the new weights were loaded.
    assertArrayEquals(new float[]{9f, 0f}, reloaded.output, 0f);

    // A two-value input with shape {1,2} does not fit the three-input layer and must fail with
    // IOException.
    assertThrows(IOException.class, () -> runtime.predict(model, new float[]{1, 1}, new long[]{1, 2}, 2));
  }
}
