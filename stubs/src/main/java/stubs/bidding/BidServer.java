// Stand-in for a network's server bidder (an OpenRTB endpoint), which is not in the tree.
// A small HTTP server on 127.0.0.1 that the SDK reaches through a network's "endpoint" setting:
// - POST with an OpenRTB bid request (plain or gzip JSON) answers one bid for the request's first
//   impression id, at the price set by setPrice (0 by default: the stand-in is unpaid, and the SDK
//   accepts a zero price only in test mode) with the markup set by setMarkup, and with win (nurl),
//   billing (burl) and loss (lurl) notice URLs on this server carrying the auction macros;
// - setNoBid(reason) answers a no-bid with that OpenRTB reason code ({"id":..,"nbr":reason});
//   with no markup set it answers 204, a no-bid without a reason;
// - GET /win, /bill and /loss (the notice URLs) answer 200.
// Every bid request and every notice is kept for inspection and printed as one line.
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
    private final String name;
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final List<String> notices = new CopyOnWriteArrayList<>();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile String markup;
    private volatile double price;
    private volatile int noBidReason = -1;

    public BidServer() throws IOException {
        this("bidder");
    }

    /** A bidder whose log lines start with name. */
    public BidServer(String name) throws IOException {
        this.name = name;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "bid-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endpoint to put in a network's "endpoint" setting. */
    public String url() {
        return base() + "/bid";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The ad markup of the next bids; null answers no bid (204). */
    public void setMarkup(String markup) {
        this.markup = markup;
    }

    /** The price (CPM, USD) of the next bids. */
    public void setPrice(double price) {
        this.price = price;
    }

    /** Answers the next requests with a no-bid of this OpenRTB reason; a negative reason bids again. */
    public void setNoBid(int reason) {
        this.noBidReason = reason;
    }

    public List<JSONObject> requests() {
        return requests;
    }

    /** The notices received, as "win price=2.0", "bill price=2.0" or "loss reason=102&price=2.5". */
    public List<String> notices() {
        return notices;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                String notice = path.substring(path.lastIndexOf('/') + 1) + " "
                        + exchange.getRequestURI().getRawQuery();
                notices.add(notice);
                System.out.println(name + ": notice " + notice);
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            JSONObject request = new JSONObject(read(in));
            requests.add(request);
            JSONArray imps = request.optJSONArray("imp");
            JSONObject imp = imps != null ? imps.optJSONObject(0) : null;
            String impId = imp != null ? imp.optString("id") : request.optString("id");
            JSONObject user = request.optJSONObject("user");
            System.out.println(name + ": bid request " + request.optString("id") + " imp " + impId
                    + " tagid " + (imp != null ? imp.optString("tagid") : "")
                    + " bidfloor " + (imp != null ? imp.optDouble("bidfloor") : 0.0)
                    + " buyeruid " + (user != null ? user.optString("buyeruid") : "")
                    + " bundle " + optPath(request, "app", "bundle")
                    + " os " + optPath(request, "device", "os"));
            int reason = noBidReason;
            if (reason >= 0) {
                send(exchange, 200, new JSONObject()
                        .put("id", request.optString("id")).put("nbr", reason).toString());
                return;
            }
            String adm = markup;
            if (adm == null) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            int n = counter.incrementAndGet();
            // The price ignores the impression's bidfloor, so this stub can bid below it; an
            // OpenRTB bidder bids at or above the floor.
            JSONObject bid = new JSONObject()
                    .put("id", String.valueOf(n))
                    .put("impid", impId)
                    .put("price", price)
                    .put("adm", adm)
                    .put("crid", "creative-" + n)
                    .put("nurl", base() + "/win?price=${AUCTION_PRICE}")
                    .put("burl", base() + "/bill?price=${AUCTION_PRICE}")
                    .put("lurl", base() + "/loss?reason=${AUCTION_LOSS}&price=${AUCTION_PRICE}");
            JSONObject answer = new JSONObject()
                    .put("id", request.optString("id"))
                    .put("bidid", "bid-" + n)
                    .put("cur", "USD")
                    .put("seatbid", new JSONArray().put(new JSONObject()
                            .put("seat", name)
                            .put("bid", new JSONArray().put(bid))));
            send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            send(exchange, 400, "{\"nbr\":2}");
        } finally {
            exchange.close();
        }
    }

    private static String optPath(JSONObject root, String object, String field) {
        JSONObject child = root.optJSONObject(object);
        return child != null ? child.optString(field) : "";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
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
