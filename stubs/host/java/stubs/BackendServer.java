/*
 * handle routes every request under BASE_PATH. It first serves any body a test set with answer for
 * that exact path, and otherwise tries the fixed routes in order. It answers 404 when no route
 * matches, and 400 with the exception's message when a route throws a RuntimeException. users
 * keeps each posted body in arrival order, and a new id is numbered by that count.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's backend: a small HTTP server on loopback serving the data folder
 * stubs/host/data. The app is pointed at it through the "backend_url" preference.
 *
 * POST /users                      keeps the user's analytics JSON, answers {"_id"}
 * GET  /levels?country=XX          the vehicle catalogue (catalogue.json, images/*.png as Base64)
 * GET  /vehicles/{vin}             the vehicle and manuals of a VIN (vehicles/{vin}.json), else 404
 * GET  /manuals/path?pubNumber=..  where a manual's zip is, for a manual with a folder, else 404
 * GET  /files/{pubNumber}_{language}_{version}.zip  the manual's folder (manuals/{prefix}) as a zip
 */
public final class BackendServer implements AutoCloseable {

    public static final String BASE_PATH = "/manuals/v1";
    private static final File DATA = new File("stubs/host/data");

    private final HttpServer server;
    private final List<String> users = Collections.synchronizedList(new ArrayList<>());
    /** Answers a test puts in place of the data folder's, by request path. */
    private final Map<String, String> answers = Collections.synchronizedMap(new HashMap<>());

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(BASE_PATH, this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + BASE_PATH;
    }

    /** The analytics JSON bodies received, oldest first. */
    public List<String> users() {
        return new ArrayList<>(users);
    }

    /** Serves body at path (e.g. "/vehicles/VIN") instead of the data folder's answer. */
    public void answer(String path, String body) {
        answers.put(path, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (answers.containsKey(path)) {
                send(exchange, 200, answers.get(path).getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.equals("/users") && exchange.getRequestMethod().equals("POST")) {
                JsonObject user = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                users.add(user.toString());
                String id = user.has("_id") && !user.get("_id").isJsonNull() ? user.get("_id").getAsString() : "user-" + users.size();
                json(exchange, 200, "{\"_id\":\"" + id + "\"}");
            } else if (path.equals("/levels") && query.containsKey("country")) {
                JsonObject catalogue = JsonParser.parseString(read(new File(DATA, "catalogue.json"))).getAsJsonObject();
                JsonObject images = new JsonObject();
                for (File image : new File(DATA, "images").listFiles()) {
                    images.addProperty(image.getName().replace(".png", ""), Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath())));
                }
                catalogue.add("images", images);
                json(exchange, 200, catalogue.toString());
            } else if (path.startsWith("/vehicles/") && new File(DATA, "vehicles/" + path.substring(10) + ".json").isFile()) {
                json(exchange, 200, read(new File(DATA, "vehicles/" + path.substring(10) + ".json")));
            } else if (path.equals("/manuals/path") && manualFolder(query.get("pubNumber")).isDirectory()) {
                String name = query.get("pubNumber") + "_" + query.get("language") + "_" + query.get("version") + ".zip";
                json(exchange, 200, "{\"path\":\"" + baseUrl() + "/files/" + name + "\"}");
            } else if (path.startsWith("/files/") && path.endsWith(".zip") && manualFolder(path.substring(7).split("_")[0]).isDirectory()) {
                send(exchange, 200, zip(manualFolder(path.substring(7).split("_")[0])), "application/zip");
            } else {
                json(exchange, 404, "{\"message\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            json(exchange, 400, "{\"message\":\"" + e.getMessage() + "\"}");
        }
    }

    /** UM-LGT is in the folder manuals/UM. */
    private static File manualFolder(String pubNumber) {
        return new File(DATA, "manuals/" + (pubNumber == null ? "" : pubNumber.split("-")[0]));
    }

    /** The folder's files, each folder's entry before its files. */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
                zip.closeEntry();
                add(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
