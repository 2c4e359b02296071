package fitnessapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the fitness upload API, the company server at the SDK's endPoint (it can't be had
 * here). Plain JDK, on 127.0.0.1: it takes the SDK's POST of a list of records at any path,
 * refuses one without the expected API key (401), keeps and prints each list it receives, and
 * answers 200 with the JSON that FitnessDataDAO reads.
 *
 * <p>Run: {@code java stubs/server/fitnessapi/FitnessApiServer.java PORT API_KEY}
 */
public final class FitnessApiServer {
    /** The header that StepDistanceService.createForFitnessData sends the API key in. */
    public static final String API_KEY_HEADER = "x-api-key";

    /** One list of records as received. */
    public static final class Upload {
        public final String path;
        public final String apiKey;
        public final String body;

        Upload(String path, String apiKey, String body) {
            this.path = path;
            this.apiKey = apiKey;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final String apiKey;
    private final List<Upload> uploads = new ArrayList<>();

    private FitnessApiServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on the given port of 127.0.0.1; port 0 takes a free one. */
    public static FitnessApiServer start(int port, String apiKey) throws IOException {
        FitnessApiServer api = new FitnessApiServer(port, apiKey);
        api.server.start();
        return api;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst(API_KEY_HEADER);
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"status\":\"error\",\"message\":\"POST only\"}");
        } else if (!apiKey.equals(key)) {
            answer(exchange, 401, "{\"status\":\"error\",\"message\":\"invalid API key\"}");
        } else {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                uploads.add(new Upload(path, key, body));
            }
            System.out.println("POST " + path + " key=" + key + "\n" + body);
            answer(exchange, 200, "{\"status\":\"success\",\"message\":\"saved\"}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        FitnessApiServer api = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Fitness API stand-in on http://127.0.0.1:" + api.port() + "/ (API key " + args[1] + ")");
    }
}
