// Stand-in for a network's server bidder (an OpenRTB endpoint), which is not in the tree.
// A small HTTP server on 127.0.0.1 that the SDK reaches through a network's "endpoint" setting:
// - POST with an OpenRTB bid request (plain or gzip JSON) answers one bid for the request's first
//   impression, with the markup set by setMarkup; the stand-in is unpaid, so the price is 0 (the
//   SDK accepts a zero price only in test mode);
// - with no markup set it answers 204, a no-bid.
// Every bid request is kept for inspection.
package stubs.bidding;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public final class BidServer implements AutoCloseable {

    private final HttpServer server;
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile String markup;

    public BidServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endpoint to put in a network's "endpoint" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/bid";
    }

    /** The ad markup of the next bids; null answers no bid. */
    public void setMarkup(String markup) {
        this.markup = markup;
    }

    public List<JSONObject> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            JSONObject request = new JSONObject(read(in));
            requests.add(request);
            String adm = markup;
            if (adm == null) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            int n = counter.incrementAndGet();
            JSONArray imps = request.optJSONArray("imp");
            JSONObject imp = imps != null ? imps.optJSONObject(0) : null;
            JSONObject bid = new JSONObject()
                    .put("id", String.valueOf(n))
                    .put("impid", imp != null ? imp.optString("id") : request.optString("id"))
                    .put("price", 0)
                    .put("adm", adm)
                    .put("crid", "creative-" + n);
            JSONObject answer = new JSONObject()
                    .put("id", request.optString("id"))
                    .put("bidid", "bid-" + n)
                    .put("cur", "USD")
                    .put("seatbid", new JSONArray().put(new JSONObject()
                            .put("seat", "stand-in")
                            .put("bid", new JSONArray().put(bid))));
            send(exchange, answer.toString());
        } catch (JSONException e) {
            send(exchange, 400, "{\"nbr\":2}");
        } finally {
            exchange.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, body);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
