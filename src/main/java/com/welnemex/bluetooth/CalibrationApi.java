/*
 * Fetches an instrument's calibration package zip by serial through a Retrofit client that is
 * cached statically. The client is rebuilt whenever the configured base URL changes between calls.
 */
package com.welnemex.bluetooth;

import com.welnemex.Variable;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;

/** The calibration server: one zip (info_v2.json and the model files) per instrument serial. */
public class CalibrationApi {
    interface Service {
        @GET("packages/{serial}.zip")
        Call<ResponseBody> getPackage(@Path("serial") String serial);
    }

    private static String baseUrl;
    private static Service service;

    /**
     * The base URL is read from the configuration on every call, so a changed configuration
     * applies to the next request. The returned Call has not been executed yet.
     */
    public static Call<ResponseBody> getCalibrationPackage(String deviceName) {
        return service(Variable.instance().getConfiguration().getCalibrationBaseUrl()).getPackage(deviceName);
    }

    /** One service per base URL; a new URL (a new init) builds a new one. */
    private static synchronized Service service(String url) {
        // Retrofit requires a base URL that ends in a slash. A base ending in /cal becomes /cal/,
        // so packages/{serial}.zip resolves beneath it.
        String base = url.endsWith("/") ? url : url + "/";
        // Synchronized together with the assignment below, so two threads with the same URL share
        // one client.
        if (service == null || !base.equals(baseUrl)) {
            service = new Retrofit.Builder().baseUrl(base).build().create(Service.class);
            baseUrl = base;
        }
        return service;
    }
}
