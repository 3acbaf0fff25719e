// Stand-in endpoints of the feeds area: a remote search over the feed documents in
// data/<appId>/files/feeds/ and the bookmark sync. Loopback only; synced bookmarks are kept in memory
// for the life of the JVM (the data files are only read). Feeds, detail feeds, images and pages are
// plain files, served by StandInServer under /files/<appId>/feeds/...
//
//   GET  /feeds/<appId>/search/<feed>?q=<words>&near=(<lat>,<lng>)&radius=<km>
//        -> the document files/feeds/<feed>.json with every array of objects narrowed to the items
//           that contain all words of q (any string value, ignoring case) and, with near, lie
//           within radius km (default 25) of the point by their "lat"/"lng", nearest first.
//   POST /feeds/<appId>/bookmarks   form: userName, token, bookmarks (JSON array of BookmarkInfo)
//        -> {"success":true,"bookmarks":[...]}: the user's stored bookmarks merged with the posted
//           ones (same contentType and storyId: the posted one wins), which are then stored.
//           Without a user name and token: 401 {"success":false,"message":...}.
package com.evrorex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedsEndpoints {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern POINT = Pattern.compile("\\(?\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*\\)?");
    private static final double DEFAULT_RADIUS_KM = 25;

    private static volatile Path dataDir;
    /** appId + "/" + user name -> bookmarks by contentType|storyId, in the order they were first stored. */
    private static final Map<String, Map<String, JsonNode>> bookmarks = new ConcurrentHashMap<>();

    private FeedsEndpoints() {}

    public static void register(HttpServer server, Path data) {
        dataDir = data.toAbsolutePath().normalize();
        server.createContext("/feeds/", FeedsEndpoints::handle);
    }

    /** The bookmarks stored for a user (for tests); empty when none. */
    public static List<JsonNode> storedBookmarks(String appId, String userName) {
        Map<String, JsonNode> stored = bookmarks.get(appId + "/" + userName);
        return stored == null ? new ArrayList<>() : new ArrayList<>(stored.values());
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] seg = path.replaceFirst("^/+", "").split("/");
            // feeds, appId, action, [name]
            if (seg.length < 3 || path.contains("..") || !Files.isDirectory(dataDir.resolve(seg[1]))) {
                sendJson(ex, 404, error("not found"));
                return;
            }
            String appId = seg[1];
            if ("search".equals(seg[2]) && seg.length == 4) {
                if (!"GET".equals(ex.getRequestMethod())) {
                    sendJson(ex, 405, error("GET only"));
                    return;
                }
                search(ex, appId, seg[3]);
            } else if ("bookmarks".equals(seg[2]) && seg.length == 3) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    sendJson(ex, 405, error("POST only"));
                    return;
                }
                syncBookmarks(ex, appId);
            } else {
                sendJson(ex, 404, error("not found"));
            }
        } catch (RuntimeException | IOException e) {
            sendJson(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---- search --------------------------------------------------------------------------------

    private static void search(HttpExchange ex, String appId, String feed) throws IOException {
        Path dir = dataDir.resolve(appId).resolve("files").resolve("feeds");
        Path file = dir.resolve(feed + ".json").normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            sendJson(ex, 404, error("no feed " + feed));
            return;
        }
        Map<String, String> query = StandInServer.parseForm(ex.getRequestURI().getRawQuery());
        List<String> words = new ArrayList<>();
        for (String word : query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty()) words.add(word);
        }
        double[] near = null;
        String nearText = query.get("near");
        if (nearText != null && !nearText.trim().isEmpty()) {
            Matcher m = POINT.matcher(nearText);
            if (!m.matches()) {
                sendJson(ex, 400, error("near must be (lat,lng)"));
                return;
            }
            near = new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
        }
        double radius = DEFAULT_RADIUS_KM;
        if (query.containsKey("radius")) {
            try {
                radius = Double.parseDouble(query.get("radius"));
            } catch (NumberFormatException e) {
                sendJson(ex, 400, error("radius must be a number"));
                return;
            }
        }
        JsonNode doc = MAPPER.readTree(Files.readAllBytes(file));
        narrow(doc, words, near, radius);
        sendJson(ex, 200, doc);
    }

    /** Narrows, in place, every array of objects in the document to the matching items. */
    private static void narrow(JsonNode node, List<String> words, double[] near, double radius) {
        if (node.isArray()) {
            ArrayNode array = (ArrayNode) node;
            boolean items = array.size() > 0;
            for (JsonNode element : array) {
                if (!element.isObject()) items = false;
            }
            if (!items) {
                for (JsonNode element : array) narrow(element, words, near, radius);
                return;
            }
            List<JsonNode> kept = new ArrayList<>();
            for (JsonNode item : array) {
                if (!containsAll(item, words)) continue;
                if (near != null) {
                    Double distance = distanceKm(item, near);
                    if (distance == null || distance > radius) continue;
                }
                kept.add(item);
            }
            if (near != null) {
                kept.sort(Comparator.comparingDouble(item -> distanceKm(item, near)));
            }
            array.removeAll();
            array.addAll(kept);
        } else if (node.isObject()) {
            Iterator<JsonNode> it = node.elements();
            while (it.hasNext()) narrow(it.next(), words, near, radius);
        }
    }

    private static boolean containsAll(JsonNode item, List<String> words) {
        for (String word : words) {
            if (!contains(item, word)) return false;
        }
        return true;
    }

    private static boolean contains(JsonNode node, String word) {
        if (node.isTextual()) return node.asText().toLowerCase(Locale.ROOT).contains(word);
        if (node.isContainerNode()) {
            for (JsonNode child : node) {
                if (contains(child, word)) return true;
            }
        }
        return false;
    }

    /** Great-circle distance from the point to the item's lat/lng; null when it has none. */
    private static Double distanceKm(JsonNode item, double[] point) {
        Double lat = number(item.get("lat"));
        Double lng = number(item.get("lng"));
        if (lat == null || lng == null) return null;
        double dLat = Math.toRadians(lat - point[0]);
        double dLng = Math.toRadians(lng - point[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(point[0])) * Math.cos(Math.toRadians(lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Double number(JsonNode node) {
        if (node == null || node.isNull()) return null;
        if (node.isNumber()) return node.asDouble();
        try {
            return Double.parseDouble(node.asText().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- bookmark sync -------------------------------------------------------------------------

    private static void syncBookmarks(HttpExchange ex, String appId) throws IOException {
        Map<String, String> form = StandInServer.parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String userName = form.getOrDefault("userName", "").trim();
        String token = form.getOrDefault("token", "").trim();
        if (userName.isEmpty() || token.isEmpty()) {
            sendJson(ex, 401, error("Sign in to sync bookmarks."));
            return;
        }
        JsonNode posted;
        try {
            posted = MAPPER.readTree(form.getOrDefault("bookmarks", "[]"));
        } catch (IOException e) {
            sendJson(ex, 400, error("bookmarks must be a JSON array"));
            return;
        }
        if (posted == null || !posted.isArray()) {
            sendJson(ex, 400, error("bookmarks must be a JSON array"));
            return;
        }
        for (JsonNode bookmark : posted) {
            if (!bookmark.isObject() || !bookmark.hasNonNull("storyId")) {
                sendJson(ex, 400, error("every bookmark needs a storyId"));
                return;
            }
        }
        Map<String, JsonNode> stored = bookmarks.computeIfAbsent(appId + "/" + userName, k -> new LinkedHashMap<>());
        ArrayNode merged = MAPPER.createArrayNode();
        synchronized (stored) {
            for (JsonNode bookmark : posted) {
                stored.put(bookmark.path("contentType").asText("") + "|" + bookmark.get("storyId").asText(), bookmark);
            }
            merged.addAll(stored.values());
        }
        ObjectNode body = MAPPER.createObjectNode();
        body.put("success", true);
        body.set("bookmarks", merged);
        sendJson(ex, 200, body);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static ObjectNode error(String message) {
        ObjectNode body = MAPPER.createObjectNode();
        body.put("success", false);
        body.put("message", message);
        return body;
    }

    private static void sendJson(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
