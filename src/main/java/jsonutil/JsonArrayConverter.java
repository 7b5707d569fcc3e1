/*
 * Copies a Gson JsonArray of numbers into a primitive array of the same length, element by
 * element.
 */
package jsonutil;

import com.google.gson.JsonArray;

public final class JsonArrayConverter {
    private JsonArrayConverter() {
    }

    public static double[] toDoubleArray(JsonArray array) {
        double[] values = new double[array.size()];
        // An element that is not a number, such as JsonNull, makes Gson throw.
        for (int i = 0; i < values.length; i++) values[i] = array.get(i).getAsDouble();
        return values;
    }

    public static float[] toFloatArray(JsonArray array) {
        float[] values = new float[array.size()];
        for (int i = 0; i < values.length; i++) values[i] = array.get(i).getAsFloat();
        return values;
    }
}
