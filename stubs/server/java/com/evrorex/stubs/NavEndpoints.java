// Stand-in endpoints of the navigation area: a ping target for the app's executeUrl action.
// GET or POST /nav/ping/{appId}/{anything}[?query] records the request (method, path after the
// app id, query, body) and answers {"recorded":n,"path":"..."}; GET /nav/pings/{appId} returns the
// recorded requests of that app in order; DELETE /nav/pings/{appId} forgets them.
package com.evrorex.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NavEndpoints {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Recorded pings by app id. */
    private static final Map<String, List<ObjectNode>> PINGS = new ConcurrentHashMap<>();

    private NavEndpoints() {}

    public static void register(HttpServer server, Path data) {
        server.createContext("/nav/ping/", ex -> handle(ex, data, true));
        server.createContext("/nav/pings/", ex -> handle(ex, data, false));
    }

    private static void handle(HttpExchange ex, Path data, boolean ping) throws IOException {
        try {
            String prefix = ping ? "/nav/ping/" : "/nav/pings/";
            String rest = ex.getRequestURI().getPath().substring(prefix.length());
            int slash = rest.indexOf('/');
            String appId = slash < 0 ? rest : rest.substring(0, slash);
            String path = slash < 0 ? "" : rest.substring(slash + 1);
            if (appId.isEmpty() || appId.contains("..") || !Files.isDirectory(data.resolve(appId))) {
                send(ex, 404, "{\"error\":\"unknown app id\"}");
                return;
            }
            String method = ex.getRequestMethod();
            if (ping) {
                if (!"GET".equals(method) && !"POST".equals(method)) {
                    send(ex, 405, "{\"error\":\"GET or POST\"}");
                    return;
                }
                ObjectNode entry = MAPPER.createObjectNode();
                entry.put("method", method);
                entry.put("path", path);
                String query = ex.getRequestURI().getRawQuery();
                entry.put("query", query == null ? "" : query);
                entry.put("body", readBody(ex));
                List<ObjectNode> list = PINGS.computeIfAbsent(appId, k -> new ArrayList<>());
                int count;
                synchronized (list) {
                    list.add(entry);
                    count = list.size();
                }
                ObjectNode reply = MAPPER.createObjectNode();
                reply.put("recorded", count);
                reply.put("path", path);
                send(ex, 200, MAPPER.writeValueAsString(reply));
            } else if ("GET".equals(method)) {
                ArrayNode array = MAPPER.createArrayNode();
                List<ObjectNode> list = PINGS.getOrDefault(appId, new ArrayList<>());
                synchronized (list) {
                    array.addAll(list);
                }
                send(ex, 200, MAPPER.writeValueAsString(array));
            } else if ("DELETE".equals(method)) {
                PINGS.remove(appId);
                send(ex, 200, "{\"cleared\":true}");
            } else {
                send(ex, 405, "{\"error\":\"GET or DELETE\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 500, MAPPER.writeValueAsString(MAPPER.createObjectNode().put("error", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
