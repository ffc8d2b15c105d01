/*
 * Stand-in for the photo service that the app signs in to, for runs and tests on this machine.
 * Everything comes from a JSON data file: accounts with passwords and whom each follows, posts
 * with their media, highlights with their items. "{base}" in the file stands for this server's
 * address, and the files beside the data file are served under /media/.
 * Usage: PhotoServer <port> <data.json>
 */
package photoservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PhotoServer {
    private final Gson gson = new Gson();
    private final File dataFile;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private JsonObject data;
    private HttpServer server;

    public PhotoServer(File dataFile) {
        this.dataFile = dataFile.getAbsoluteFile();
    }

    public static void main(String[] args) throws IOException {
        PhotoServer photoServer = new PhotoServer(new File(args[1]));
        photoServer.start(Integer.parseInt(args[0]));
        System.out.println("Photo service stand-in on " + photoServer.url());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        data = gson.fromJson(text.replace("{base}", "http://localhost:" + server.getAddress().getPort()), JsonObject.class);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        if (path[0].equals("media")) {
            File file = new File(dataFile.getParentFile(), path[1]);
            if (!file.isFile()) {
                send(exchange, 404, "{}");
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        if (path[0].equals("accounts")) {
            Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonObject user = find("users", "username", form.get("username"));
            if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
                send(exchange, 400, "{\"message\":\"" + (user == null ? "That user name doesn't belong to an account." : "The password you entered is incorrect.") + "\"}");
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            JsonObject answer = new JsonObject();
            answer.add("user", account(user));
            answer.addProperty("cookies", "sessionid=" + session);
            send(exchange, 200, answer);
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        JsonObject me = cookie == null ? null : sessions.get(cookie.replace("sessionid=", ""));
        if (me == null) {
            send(exchange, 401, "{\"message\":\"Sign in first.\"}");
            return;
        }
        JsonElement answer = null;
        if (path[1].equals("me") && path.length == 2) {
            answer = account(me);
        } else if (path[1].equals("me")) {
            JsonArray following = new JsonArray();
            for (JsonElement id : me.getAsJsonArray("following")) following.add(account(find("users", "id", id.getAsString())));
            answer = following;
        } else if (path[1].equals("search")) {
            JsonArray found = new JsonArray();
            String text = query.getOrDefault("query", "").toLowerCase();
            for (JsonElement user : data.getAsJsonArray("users")) {
                JsonObject u = user.getAsJsonObject();
                if ((u.get("username").getAsString() + " " + u.get("fullName").getAsString()).toLowerCase().contains(text)) found.add(account(u));
            }
            answer = found;
        } else if (path[1].equals("users")) {
            JsonObject owner = find("users", "id", path[2]);
            if (owner == null) owner = find("users", "username", path[2]);
            answer = path[3].equals("posts") ? page(owner, Integer.parseInt(query.getOrDefault("after", "0"))) : owned("highlights", owner);
        } else if (path[1].equals("posts")) {
            answer = find("posts", "shortcode", path[2]);
            if (answer != null) answer = post(answer.getAsJsonObject());
        } else if (path[1].equals("highlights")) {
            JsonObject highlight = find("highlights", "id", path[2]);
            if (highlight != null) answer = highlight.getAsJsonArray("items");
        }
        if (answer == null) send(exchange, 404, "{\"message\":\"Not found.\"}");
        else send(exchange, 200, answer);
    }

    /** One page of an owner's posts, newest first as listed, from the index given as cursor. */
    private JsonObject page(JsonObject owner, int from) {
        JsonArray all = owned("posts", owner);
        int size = data.get("pageSize").getAsInt();
        JsonArray posts = new JsonArray();
        for (int i = from; i < Math.min(from + size, all.size()); i++) posts.add(post(all.get(i).getAsJsonObject()));
        JsonObject page = new JsonObject();
        page.add("posts", posts);
        boolean more = from + size < all.size();
        page.addProperty("hasNextPage", more);
        if (more) page.addProperty("endCursor", String.valueOf(from + size));
        return page;
    }

    /** A post with its owner's names and picture. */
    private JsonObject post(JsonObject post) {
        JsonObject owner = find("users", "id", post.get("ownerId").getAsString());
        JsonObject full = post.deepCopy();
        full.addProperty("username", owner.get("username").getAsString());
        full.addProperty("ownerUsername", owner.get("username").getAsString());
        full.addProperty("ownerFullName", owner.get("fullName").getAsString());
        full.addProperty("profilePicUrl", owner.get("profilePicUrl").getAsString());
        return full;
    }

    private JsonArray owned(String kind, JsonObject owner) {
        JsonArray owned = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(kind)) {
            if (owner != null && e.getAsJsonObject().get("ownerId").equals(owner.get("id"))) owned.add(e);
        }
        return owned;
    }

    private JsonObject account(JsonObject user) {
        JsonObject account = user.deepCopy();
        account.remove("password");
        account.remove("following");
        return account;
    }

    private JsonObject find(String kind, String field, String value) {
        for (JsonElement e : data.getAsJsonArray(kind)) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && v.getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static Map<String, String> params(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = (body instanceof String ? (String) body : gson.toJson(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
