/*
 * Static helpers that move sense values between float and double arrays, clamp and round them, and
 * give PerfTrace an alias inside this package.
 */
package com.welnemex.bluetooth;

public class SdkUtils {

  public static class MatrixMath {
    public static float[] toFloats(double[] values) {
      float[] result = new float[values.length];
      // Narrowing to float rounds each value to the nearest float; a value beyond float range
      // becomes infinity.
      for (int i = 0; i < values.length; i++) result[i] = (float) values[i];
      return result;
    }

    public static double[] toDoubles(float[] values) {
      double[] result = new double[values.length];
      for (int i = 0; i < values.length; i++) result[i] = values[i];
      return result;
    }

    /**
     * Raises every value below floor (and NaN) to floor, e.g. a predicted reflectance of -0.01
     * becomes 0.0 with floor 0.
     */
    public static void normalizeInPlace(float[] values, float floor) {
      for (int i = 0; i < values.length; i++) {
        // Written as !(v >= floor) instead of v < floor because every comparison with NaN is
        // false, so NaN is replaced as well.
        if (!(values[i] >= floor)) values[i] = floor;
      }
    }

    /** Rounds half up to digits decimals, e.g. 0.123456789 to 8 gives 0.12345679; NaN and infinities stay. */
    public static double[] roundDoubles(double[] values, int digits) {
      double[] result = new double[values.length];
      for (int i = 0; i < values.length; i++) {
        // BigDecimal.valueOf works from the double's shortest decimal string, so 2.675 to 2 digits
        // gives 2.68 instead of the 2.67 its binary value would round to. Non-finite values are
        // skipped because BigDecimal cannot hold them.
        result[i] = !Double.isFinite(values[i]) ? values[i] : java.math.BigDecimal.valueOf(values[i]).setScale(digits, java.math.RoundingMode.HALF_UP).doubleValue();
      }
      return result;
    }
  }

  /** The SDK's trace under its older name: the same facility (and TraceException) as perf.PerfTrace. */
  public static class PerfTrace extends perf.PerfTrace {
    /**
     * The private constructor keeps the alias from being instantiated.
     */
    private PerfTrace() {
    }
  }
}
