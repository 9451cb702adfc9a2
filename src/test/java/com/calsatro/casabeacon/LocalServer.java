/*
 * Serves the tests in place of the app's two endpoints by writing its own base URL into the system
 * properties. A single catch-all handler logs each path and body under a lock, because it runs on
 * the server's thread while tests read the log. The static await loop keeps the main looper
 * turning, so callbacks the app posts there run while a test waits on a condition.
 */
package com.calsatro.casabeacon;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The tests' own HTTP server on 127.0.0.1, set as both of the app's settings. It records every
 * request; the attachment path answers with two attachments for the namespace and instance it was
 * sent, /collect with an empty 200.
 */
class LocalServer {
    static final String ATTACHMENTS_PATH = "/web/beacons/listeddyattachments";

    private final HttpServer server;
    private final List<String[]> requests = new ArrayList<>();

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path reaches this handler, so requests to unexpected paths are still logged.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            synchronized (requests) {
                requests.add(new String[] {path, body});
            }
            // Paths other than the attachment path get no body.
            byte[] reply = new byte[0];
            try {
                if (path.equals(ATTACHMENTS_PATH)) {
                    JSONObject beacon = new JSONObject(body);
                    reply = new JSONObject().put("attachments", new JSONArray()
                            .put(attachment(beacon.getString("namespace"), beacon.getString("instance"), "Offer"))
                            .put(attachment(beacon.getString("namespace"), beacon.getString("instance"), "Second")))
                            .toString().getBytes(UTF_8);
                }
            } catch (Exception e) {
                // The handler may throw only IOException, so JSON errors are wrapped in one.
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // For HttpExchange, -1 means no response body; 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each new server overwrites both properties, so the app talks to the most recently built
        // instance.
        System.setProperty("casabeacon.api_url", base + ATTACHMENTS_PATH);
        System.setProperty("casabeacon.analytics_url", base + "/collect");
    }

    static JSONObject attachment(String namespace, String instance, String title) throws Exception {
        return new JSONObject().put("namespace", namespace).put("instance", instance)
                .put("title", title).put("text", "Inside " + instance)
                .put("sicon", "ic_launcher").put("licon", "ic_launcher").put("reminder", "10")
                .put("package_name", "com.android.chrome").put("package_extra", "https://shop.test/offer")
                .put("geoid", "geo-1").put("customer_id", "cust-9");
    }

    void stop() {
        server.stop(0);
    }

    /** Bodies of the requests received so far on one path. */
    List<String> bodies(String path) {
        List<String> bodies = new ArrayList<>();
        synchronized (requests) {
            for (String[] request : requests) {
                if (request[0].equals(path)) {
                    bodies.add(request[1]);
                }
            }
        }
        return bodies;
    }

    /** The analytics hits received so far, each form body decoded. */
    List<Map<String, String>> hits() throws Exception {
        List<Map<String, String>> hits = new ArrayList<>();
        for (String body : bodies("/collect")) {
            Map<String, String> hit = new HashMap<>();
            for (String pair : body.split("&")) {
                // The limit of 2 keeps any further '=' inside the value.
                String[] kv = pair.split("=", 2);
                hit.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            hits.add(hit);
        }
        return hits;
    }

    /** Runs the main looper, where the app's replies arrive, until done holds or 10 s pass. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        return await(done, 10000);
    }

    private static boolean await(BooleanSupplier done, int millis) throws InterruptedException {
        // Polls every 20 ms, so 10000 ms allows 500 rounds. Each round idles the main looper
        // before testing the condition, so a reply delivered in that round is seen at once.
        for (int i = 0; i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Gives a request that should not come a second to arrive. */
    static void settle() throws InterruptedException {
        // The condition never holds, so this always runs all 50 rounds, about one second plus
        // looper time.
        await(() -> false, 1000);
    }
}
