// Stand-in for the Madex ad server (the DSP, tracking and analytics hosts), which is not in the tree.
// A small HTTP server on 127.0.0.1 that the SDK reaches through its PUBLISHER_URL setting:
// - GET /init?publisherID=... answers 200, or 400 for an empty publisher id;
// - POST /dsp/ad answers a creative built from the request for a placement added with
//   addPlacement: its format, type and duration, the number of creatives that follow it, and the
//   requestData and payload that the follow-up requests carry back; a follow-up answers the next
//   creative of that drum. An unknown placement gets a no-fill ("No content", HTTP 404);
// - the tracking URLs it hands out (/track/view, /track/click), /analytics/event and
//   /ssp_mediation/* are accepted with 200.
// Every request is kept (method, path, query, body) for inspection.
package stubs.madex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MadexAdServer implements AutoCloseable {

    /** One request as the server received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Received(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    private static final class Placement {
        final String type;
        final long durationMs;
        final int followUps;
        final JSONObject extra;

        Placement(String type, long durationMs, int followUps, JSONObject extra) {
            this.type = type;
            this.durationMs = durationMs;
            this.followUps = followUps;
            this.extra = extra;
        }
    }

    private final HttpServer server;
    private final Map<String, Placement> placements = new ConcurrentHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile int eventStatus = 200;

    public MadexAdServer() throws IOException {
        this(0);
    }

    public MadexAdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * A placement that fills: creatives of the given type ("banner" for a page, "video") shown
     * for durationMs, followed by followUps more creatives. Extra keys go into every creative.
     */
    public void addPlacement(String unitId, String type, long durationMs, int followUps, JSONObject extra) {
        placements.put(unitId, new Placement(type, durationMs, followUps, extra == null ? new JSONObject() : extra));
    }

    /** HTTP status of the answer to analytics events (200 by default). */
    public void setEventStatus(int status) {
        this.eventStatus = status;
    }

    public List<Received> received(String pathPrefix) {
        List<Received> result = new ArrayList<>();
        for (Received r : received) {
            if (r.path.startsWith(pathPrefix)) {
                result.add(r);
            }
        }
        return result;
    }

    /** Names of the analytics events received, in order. */
    public List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (Received r : received("/analytics/event")) {
            names.add(r.json().optString("eventName"));
        }
        return names;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(new Received(exchange.getRequestMethod(), path, query, body));
        try {
            if (path.equals("/init")) {
                boolean known = query != null && query.matches("(.*&)?publisherID=[^&]+.*");
                answer(exchange, known ? 200 : 400, new JSONObject().put(known ? "status" : "error", known ? "ok" : "Invalid application id"));
            } else if (path.equals("/dsp/ad")) {
                answerAd(exchange, new JSONObject(body));
            } else if (path.startsWith("/analytics/")) {
                answer(exchange, eventStatus, new JSONObject().put("status", eventStatus == 200 ? "ok" : "error"));
            } else if (path.startsWith("/track/") || path.startsWith("/ssp_mediation/") || path.startsWith("/landing")) {
                answer(exchange, 200, new JSONObject().put("status", "ok"));
            } else {
                answer(exchange, 404, new JSONObject().put("error", "Unknown path " + path));
            }
        } catch (JSONException e) {
            answer(exchange, 400, new JSONObject());
        }
    }

    private void answerAd(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String unitId = request.optString("unitID");
        Placement placement = placements.get(unitId);
        String requestId = String.format("%024x", counter.incrementAndGet());
        if (placement == null) {
            answer(exchange, 404, new JSONObject()
                    .put("error", "No content")
                    .put("requestID", requestId)
                    .put("drumRequestID", ""));
            return;
        }
        boolean followUp = request.has("payload");
        // The root's payload names its drum; each follow-up answers the next creative of it.
        String drum = followUp ? request.getString("payload") : requestId;
        String adId = unitId + "-" + (followUp ? "drum-" : "root-") + counter.incrementAndGet();
        JSONObject creative = new JSONObject()
                .put("requestID", requestId)
                .put("drumRequestID", followUp ? drum : "")
                .put("adId", adId)
                .put("networkName", request.optString("cabinet", "madex"))
                .put("totalCount", followUp ? 0 : placement.followUps)
                .put("type", placement.type)
                .put("duration", placement.durationMs)
                .put("markup", markup(adId, request.optString("format")))
                .put("viewTrackingUrl", url() + "/track/view?ad=" + adId)
                .put("clickUrl", url() + "/track/click?ad=" + adId)
                .put("requestData", request.has("requestData") ? request.getString("requestData") : "unit=" + unitId)
                .put("payload", drum);
        for (java.util.Iterator<String> keys = placement.extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            creative.put(key, placement.extra.get(key));
        }
        answer(exchange, 200, creative);
    }

    private String markup(String adId, String format) {
        return "<html><body><a id=\"cta\" href=\"" + url() + "/landing?ad=" + adId + "\">"
                + format + " " + adId + "</a></body></html>";
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
