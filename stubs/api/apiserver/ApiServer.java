/*
 * Answers the app's gif and video requests from stubs/api/catalog.txt, not from any real service's
 * content. Every listing, search and tag result is a slice of one item list sorted on its third
 * field, newest first, and every item's media is produced here.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small working replacement of the two web APIs that the app reads, which can't be reached here,
 * on 127.0.0.1. It answers from the catalog in stubs/api/catalog.txt:
 * - the gif API: /v1/gifs/trending and /v1/gifs/search (limit, offset, pagination.total_count)
 *   and /v1/gifs/categories; a request without api_key is refused;
 * - the video API: /v1/gfycats/trending (count, tagName), /v1/gfycats/search (search_text, count,
 *   cursor, which stays the same at the end), /v1/reactions/populated (tagName, gfyCount) and the
 *   token endpoint /v1/oauth/token. A request with no token is served, one whose token this server
 *   did not issue gets 401;
 * - each item's media: /media/ID.gif and /gifs/ID (a gif in the item's colour), /media/ID.png (its
 *   poster) and /media/ID.mp4 (stubs/api/sample.mp4).
 */
public class ApiServer {
    private static final Path DIR = Paths.get("stubs", "api");
    private final HttpServer server;
    private final String base;
    private final List<String[]> items = new ArrayList<>();
    private final Map<String, List<String>> categories = new LinkedHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final String mp4Size;

    private ApiServer(int port) throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("catalog.txt"))) {
            if (line.startsWith("category ")) {
                String[] parts = line.substring(9).split(":");
                categories.put(parts[0].trim(), Arrays.asList(parts[1].trim().split(",\\s*")));
            } else if (line.startsWith("item ")) {
                String[] item = line.substring(5).split("\\s*\\|\\s*");
                items.add(item);
            }
        }
        items.sort((a, b) -> b[2].compareTo(a[2]));
        mp4Size = String.valueOf(Files.size(DIR.resolve("sample.mp4")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Starts the server on the port, or on a free one for 0.
     */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    /**
     * The base URL of both APIs, for Constants.GIF_API and Constants.VIDEO_API.
     */
    public String url() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/media/") || path.startsWith("/gifs/")) {
                media(exchange, path.substring(path.indexOf('/', 1) + 1));
            } else if (path.startsWith("/v1/gifs/")) {
                gifApi(exchange, path, query);
            } else if (path.equals("/v1/oauth/token")) {
                // Issues a new token for any request to this path without reading a body or
                // checking client credentials, which a real OAuth token endpoint requires. Tokens
                // issued here are the only ones videoApi accepts.
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, 200, new JSONObject().put("token_type", "bearer").put("access_token", token).put("expires_in", 3600));
            } else if (path.startsWith("/v1/gfycats/") || path.startsWith("/v1/reactions/")) {
                videoApi(exchange, path, query);
            } else {
                send(exchange, 404, new JSONObject().put("message", "Not found"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void gifApi(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
        if (query.getOrDefault("api_key", "").isEmpty()) {
            send(exchange, 401, new JSONObject().put("message", "No API key found in request"));
            return;
        }
        if (path.equals("/v1/gifs/categories")) {
            JSONArray data = new JSONArray();
            for (Map.Entry<String, List<String>> category : categories.entrySet()) {
                JSONArray subcategories = new JSONArray();
                for (String name : category.getValue()) {
                    subcategories.put(new JSONObject().put("name", name).put("name_encoded", name));
                }
                data.put(new JSONObject().put("name", category.getKey()).put("name_encoded", category.getKey())
                        .put("subcategories", subcategories).put("gif", json(tagged(category.getKey()).get(0))));
            }
            send(exchange, 200, new JSONObject().put("data", data));
            return;
        }
        List<String[]> matches = path.equals("/v1/gifs/search") ? search(query.getOrDefault("q", "")) : items;
        int limit = number(query, "limit", 25);
        int offset = number(query, "offset", 0);
        List<String[]> page = matches.subList(Math.min(offset, matches.size()), Math.min(offset + limit, matches.size()));
        send(exchange, 200, new JSONObject().put("data", json(page)).put("pagination", new JSONObject()
                .put("total_count", matches.size()).put("count", page.size()).put("offset", offset)));
    }

    private void videoApi(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && !authorization.isEmpty()
                && !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, new JSONObject().put("errorMessage", "Unauthorized: the token was not issued here"));
            return;
        }
        String tag = query.get("tagName");
        List<String[]> matches;
        if (path.equals("/v1/gfycats/search")) {
            matches = search(query.getOrDefault("search_text", ""));
        } else if (tag == null || tag.equals("trending")) {
            matches = items;
        } else {
            matches = tagged(tag);
        }
        int count = number(query, path.equals("/v1/reactions/populated") ? "gfyCount" : "count", 10);
        String cursor = query.getOrDefault("cursor", "");
        int offset = cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        int end = Math.min(offset + count, matches.size());
        List<String[]> page = matches.subList(Math.min(offset, end), end);
        JSONObject answer = new JSONObject().put("gfycats", json(page))
                .put("cursor", end < matches.size() ? String.valueOf(end) : cursor);
        if (tag != null) {
            answer.put("tag", tag);
        }
        send(exchange, 200, answer);
    }

    /**
     * Items whose title or tags hold every word of the term, in any case.
     */
    private List<String[]> search(String term) {
        List<String> words = new ArrayList<>();
        for (String word : term.toLowerCase(Locale.ROOT).split("[^\\p{Alnum}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        List<String[]> matches = new ArrayList<>();
        for (String[] item : items) {
            String text = (item[1] + " " + item[3]).toLowerCase(Locale.ROOT);
            if (!words.isEmpty() && words.stream().allMatch(text::contains)) {
                matches.add(item);
            }
        }
        return matches;
    }

    private List<String[]> tagged(String tag) {
        List<String[]> matches = new ArrayList<>();
        for (String[] item : items) {
            if (Arrays.asList(item[3].split(",\\s*")).contains(tag.toLowerCase(Locale.ROOT))) {
                matches.add(item);
            }
        }
        return matches;
    }

    private JSONArray json(List<String[]> page) throws JSONException {
        JSONArray array = new JSONArray();
        for (String[] item : page) {
            array.put(json(item));
        }
        return array;
    }

    /**
     * One item in the shape both APIs' parsers read.
     */
    private JSONObject json(String[] item) throws JSONException {
        String media = base + "/media/" + item[0];
        return new JSONObject().put("id", item[0]).put("title", item[1]).put("import_datetime", item[2])
                .put("url", base + "/gifs/" + item[0])
                .put("images", new JSONObject()
                        .put("original", new JSONObject().put("url", media + ".gif").put("mp4", media + ".mp4")
                                .put("mp4_Size", mp4Size))
                        .put("480w_still", new JSONObject().put("url", media + ".png")));
    }

    private void media(HttpExchange exchange, String name) throws IOException {
        String id = name.replaceFirst("\\.(gif|png|mp4)$", "");
        String[] item = items.stream().filter(i -> i[0].equals(id)).findFirst().orElse(null);
        if (item == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body;
        String type;
        if (name.endsWith(".mp4")) {
            // Every item's mp4 is the same sample file, not a clip of that item.
            body = Files.readAllBytes(DIR.resolve("sample.mp4"));
            type = "video/mp4";
        } else {
            type = name.endsWith(".png") ? "png" : "gif";
            // Images are drawn, not fetched: a 160 by 120 still in a colour taken from the id's
            // hash, with a white disc, so each .gif has a single frame.
            BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
            graphics.fillRect(0, 0, 160, 120);
            graphics.setColor(Color.WHITE);
            graphics.fillOval(55, 35, 50, 50);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, type, out);
            body = out.toByteArray();
            type = "image/" + type;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static int number(Map<String, String> query, String name, int fallback) {
        return query.containsKey(name) ? Integer.parseInt(query.get(name)) : fallback;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
