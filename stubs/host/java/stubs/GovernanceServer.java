package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the governance platform's server: a small HTTP server on loopback that answers the
 * four requests of app.governance.GovernanceApi (app-maintenances, app-platform-update-authenticity,
 * app-platform-updates, app-checksum) from the data the host gives it. It checks the subscription-key
 * header and the Secret header (Base64 of "bundleId:secret"), answers 404 for an unknown bundle or
 * version, and accepts a posted checksum only when it equals the accepted one.
 */
public final class GovernanceServer implements AutoCloseable {

    public static final String BASE_PATH = "/governance/plugin/v1";

    private final HttpServer server;
    private final String bundleId;
    private final String version;
    private final String secret;
    private final String keyHeader;
    private final String key;

    /** JSON array of maintenance windows. */
    public volatile String maintenances = "[]";
    /** JSON of the authenticity settings. */
    public volatile String authenticity = "{\"authenticityEnabled\":false}";
    /** JSON of the published update; empty for none. */
    public volatile String update = "";
    /** The checksum the platform accepts for this version. */
    public volatile String acceptedChecksum = "";

    public GovernanceServer(String bundleId, String version, String secret, String keyHeader, String key) throws IOException {
        this.bundleId = bundleId;
        this.version = version;
        this.secret = secret;
        this.keyHeader = keyHeader;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(BASE_PATH, this::handle);
        server.start();
    }

    /** The base URL the library is given. */
    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + BASE_PATH;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(BASE_PATH.length()).split("/");
        String expectedSecret = Base64.getEncoder().encodeToString((bundleId + ":" + secret).getBytes(StandardCharsets.UTF_8));
        if (path.length < 2) {
            send(exchange, 200, "");
        } else if (!key.equals(exchange.getRequestHeaders().getFirst(keyHeader))
                || !expectedSecret.equals(exchange.getRequestHeaders().getFirst("Secret"))) {
            send(exchange, 401, "{\"message\":\"401 Unauthorized\"}");
        } else if (path[1].equals("app-maintenances")) {
            answer(exchange, path.length == 3 && path[2].equals(bundleId), maintenances);
        } else if (path[1].equals("app-platform-update-authenticity")) {
            answer(exchange, known(path), authenticity);
        } else if (path[1].equals("app-platform-updates")) {
            answer(exchange, known(path), update);
        } else if (path[1].equals("app-checksum") && exchange.getRequestMethod().equals("POST")) {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!bundleId.equals(body.get("bundleId").getAsString()) || !version.equals(body.get("version").getAsString())) {
                answer(exchange, false, null);
            } else if (acceptedChecksum.equals(body.get("checksum").getAsString())) {
                send(exchange, 200, "{\"error\":false,\"appIntegrity\":true}");
            } else {
                send(exchange, 409, "{\"message\":\"409 Checksum refused\"}");
            }
        } else {
            answer(exchange, false, null);
        }
    }

    /** {base}/{request}/ANDROID/{bundleId}/{version} */
    private boolean known(String[] path) {
        return path.length == 5 && path[2].equals("ANDROID") && path[3].equals(bundleId) && path[4].equals(version);
    }

    private static void answer(HttpExchange exchange, boolean known, String body) throws IOException {
        if (known) {
            send(exchange, 200, body);
        } else {
            send(exchange, 404, "{\"message\":\"404 Not Found\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
