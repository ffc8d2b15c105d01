/*
 * Stand-in for the RatinAds ad server, for runs and tests on this machine. It serves the ads of
 * a JSON file (an array of ads in the init response's shape), chosen by type, counts the views
 * and clicks reported for each ad, and serves the files beside the JSON file (the covers).
 * Usage: AdServer <port> <ads.json>
 */
package adserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer {
    private final Gson gson = new Gson();
    private final JsonObject[] ads;
    private final File folder;
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private HttpServer server;

    public AdServer(File adsFile) throws IOException {
        ads = gson.fromJson(new String(Files.readAllBytes(adsFile.toPath()), StandardCharsets.UTF_8), JsonObject[].class);
        folder = adsFile.getAbsoluteFile().getParentFile();
    }

    public static void main(String[] args) throws IOException {
        AdServer adServer = new AdServer(new File(args[1]));
        adServer.start(Integer.parseInt(args[0]));
        System.out.println("Ad server stand-in on http://localhost:" + adServer.port() + "/");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/public/adpod/ads/init", this::init);
        server.createContext("/public/adpod/ads/view", e -> count(e, "view"));
        server.createContext("/public/adpod/ads/click", e -> count(e, "click"));
        server.createContext("/files/", this::file);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many reports of this action ("view" or "click") the ad with this id has had. */
    public int count(String action, int adId) {
        return counts.getOrDefault(action + " " + adId, 0);
    }

    private void init(HttpExchange exchange) throws IOException {
        String type = body(exchange).get("type").getAsString();
        for (JsonObject ad : ads) {
            if (type.equals(ad.get("advertiseType").getAsString())) {
                send(exchange, 200, gson.toJson(ad));
                return;
            }
        }
        send(exchange, 404, "{\"error\":{\"code\":8100,\"message\":\"No ad of type " + type + "\"}}");
    }

    private void count(HttpExchange exchange, String action) throws IOException {
        int adId = body(exchange).get("advertise").getAsInt();
        int n = counts.merge(action + " " + adId, 1, Integer::sum);
        System.out.println("ad " + adId + ": " + action + " #" + n);
        send(exchange, 200, "{\"success\":true,\"identifier\":" + adId + ",\"message\":\"" + action + " " + n + "\"}");
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile()) {
            send(exchange, 404, "{}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject body(HttpExchange exchange) {
        return gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
    }

    private void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
