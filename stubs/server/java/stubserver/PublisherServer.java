// Stand-in for the publisher's server (not the real one): serves the JSON documents of stubs/data and answers the
// authorization POST from the accounts in that data.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PublisherServer {
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dataDir = new File(System.getProperty("publisher.data", "stubs/data")).getAbsoluteFile();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final String base;

    private PublisherServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on the port (0 = any free port). */
    public static PublisherServer start(int port) {
        try {
            return new PublisherServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every request so far: method, path (+ "?" query) and, when there is one, a space and the body. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            requests.add(method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));

            if (method.equals("POST")) {
                send(exchange, 200, "application/json", (path.equals("/authorize") ? authorize(body) : "{}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(dataDir, path).getCanonicalFile();
            if (file.isFile() && file.toPath().startsWith(dataDir.getCanonicalFile().toPath())) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                String type = contentType(file.getName());
                if (type.startsWith("application/json") || type.startsWith("text/"))
                    bytes = new String(bytes, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, type, bytes);
            } else if (path.startsWith("/track/")) {
                send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** {"refresh_token": ...} checked against accounts.json. */
    private String authorize(String body) {
        String message;
        try {
            String token = new JSONObject(body).optString("refresh_token");
            JSONArray accounts = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "accounts.json").toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (!token.isEmpty() && token.equals(account.optString("refresh_token"))) {
                    return new JSONObject().put("result", 1)
                            .put("access_token", account.getString("access_token"))
                            .put("refresh_token", account.getString("refresh_token"))
                            .put("response", account.getJSONArray("products")).toString();
                }
            }
            message = "unknown refresh token";
        } catch (Exception e) {
            message = "bad request";
        }
        return "{\"result\":0,\"access_token\":\"\",\"refresh_token\":\"\",\"response\":[{}],\"message\":\"" + message + "\"}";
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        return "text/plain; charset=utf-8";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server until the process is stopped. Argument: the port (default 8765). */
    public static void main(String[] args) {
        PublisherServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Publisher server stand-in on " + server.base + ", data from " + server.dataDir);
    }
}
