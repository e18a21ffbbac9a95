// Stand-in for the configuration service of CAS ids, which is not in the tree.
// A small HTTP server on 127.0.0.1 that the SDK reaches through its "cas_config_url" setting
// (CAS.buildManager().withMediationExtras("cas_config_url", server.getUrl())):
// - GET /<cas id> answers 200 with the JSON kept for that id in <dir>/<cas id>.json, in the format
//   the SDK's AdPriorityConfig reads ("units", "prices", "flags", "adapters", "settings", ...);
// - an id without a file answers 404 with {"error": "Not registered ID", "code": 10}, which the
//   SDK reports as a configuration error.
// - "${name}" in a file is replaced by the value given for name (the URL of another stand-in).
// Every requested id is kept for inspection.
package stubs.config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class ConfigServer implements AutoCloseable {

    private final HttpServer server;
    private final File dir;
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private final Map<String, String> values;

    /** Serves the files of dir on a free port of 127.0.0.1. */
    public ConfigServer(File dir) throws IOException {
        this(dir, Collections.emptyMap());
    }

    /** Serves the files of dir with each "${name}" replaced by values' value of name. */
    public ConfigServer(File dir, Map<String, String> values) throws IOException {
        this.dir = dir;
        this.values = values;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "config-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL of the service; the SDK appends the CAS id. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The CAS ids asked for so far, in order. */
    public List<String> getRequested() {
        return requested;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String casId = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
        requested.add(casId);
        File file = new File(dir, casId + ".json");
        boolean known = !casId.isEmpty() && !casId.contains("..") && file.isFile()
                && "GET".equals(exchange.getRequestMethod());
        String text = known ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                : "{\"error\":\"Not registered ID\",\"code\":10}";
        for (Map.Entry<String, String> value : values.entrySet()) {
            text = text.replace("${" + value.getKey() + "}", value.getValue());
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(known ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
