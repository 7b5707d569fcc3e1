// Stand-in for the calibration server: a JDK HttpServer on 127.0.0.1 (ephemeral port) that serves
// each instrument's calibration package zip at GET /packages/<serial>.zip, counts the requests per
// serial and answers 404 for a serial it has no package for.
package stubs.calibration;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CalibrationServer implements AutoCloseable {
    private final Map<String, byte[]> packages = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private final HttpServer server;

    public CalibrationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/packages/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/packages/".length()).replaceFirst("\\.zip$", "");
            // The request is counted before the lookup, so a 404 for an unknown serial is counted
            // too.
            requests.computeIfAbsent(name, key -> new AtomicInteger()).incrementAndGet();
            byte[] body = packages.get(name);
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            // A length of −1 tells the JDK server to send no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    /** Serves zip for serial (null removes it, so the server answers 404). */
    public CalibrationServer put(String serial, byte[] zip) {
        if (zip == null) packages.remove(serial);
        else packages.put(serial, zip);
        return this;
    }

    /** The base URL the SDK gets as "calibration_url". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public int requests(String serial) {
        AtomicInteger count = requests.get(serial);
        return count == null ? 0 : count.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
