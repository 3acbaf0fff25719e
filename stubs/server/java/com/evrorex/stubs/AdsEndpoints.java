// Stand-in endpoints of the ads/analytics area: a Piwik (Matomo) tracking endpoint that records every
// hit it accepts, and the list of recorded hits for tests. The sites and their token_auth come from
// the app's analytics settings in data/<appId>/parts/ads.json (read on each request); hits are kept in
// memory for the life of the JVM. The ad creatives (images, pages) are plain files under
// data/<appId>/files/ads/, served by StandInServer's /files/.
//
//   GET|POST /ads/<appId>/piwik.php   idsite, rec=1, _id, url, action_name | e_c,e_a[,e_n,e_v] | download | ping,
//                                     token_auth (must be the site's apiKey when given), ...
//                                     -> 204 (send_image=0) or a 1x1 GIF; 400 for rec!=1 or an unknown idsite,
//                                        403 for a wrong token_auth
//   GET      /ads/<appId>/hits[?name=value...]   -> [{"method","received","params":{...}}...] oldest first,
//                                                 only hits whose params hold every given name=value
//   DELETE   /ads/<appId>/hits                   -> {"cleared":n}
package com.evrorex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdsEndpoints {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** The 1x1 transparent GIF a Piwik server answers with unless send_image=0. */
    private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

    private static volatile Path dataDir;
    /** appId -> recorded hits, oldest first. */
    private static final Map<String, List<Hit>> hits = new ConcurrentHashMap<>();

    private AdsEndpoints() {}

    public static void register(HttpServer server, Path data) {
        dataDir = data.toAbsolutePath().normalize();
        server.createContext("/ads/", AdsEndpoints::handle);
    }

    private static final class Hit {
        final String method;
        final long received;
        final Map<String, String> params;

        Hit(String method, long received, Map<String, String> params) {
            this.method = method;
            this.received = received;
            this.params = params;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String[] seg = ex.getRequestURI().getPath().replaceFirst("^/+", "").split("/");
            String method = ex.getRequestMethod();
            if (seg.length != 3 || seg[1].isEmpty() || seg[1].contains("..") || !Files.isDirectory(dataDir.resolve(seg[1]))) {
                sendJson(ex, 404, error("unknown app or path"));
                return;
            }
            String appId = seg[1];
            if ("piwik.php".equals(seg[2]) && ("GET".equals(method) || "POST".equals(method))) {
                track(ex, appId);
            } else if ("hits".equals(seg[2]) && "GET".equals(method)) {
                listHits(ex, appId);
            } else if ("hits".equals(seg[2]) && "DELETE".equals(method)) {
                List<Hit> list = hitsOf(appId);
                int cleared;
                synchronized (list) {
                    cleared = list.size();
                    list.clear();
                }
                ObjectNode body = MAPPER.createObjectNode();
                body.put("cleared", cleared);
                sendJson(ex, 200, body);
            } else {
                sendJson(ex, 404, error("not found"));
            }
        } catch (RuntimeException | IOException e) {
            sendJson(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** Checks the hit against the app's Piwik sites, then records it. */
    private static void track(HttpExchange ex, String appId) throws IOException {
        Map<String, String> params = StandInServer.parseForm(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            params.putAll(StandInServer.parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (!"1".equals(params.get("rec"))) {
            sendJson(ex, 400, error("rec=1 is required"));
            return;
        }
        Map<String, String> sites = piwikSites(appId);
        String siteId = params.get("idsite");
        if (siteId == null || !sites.containsKey(siteId)) {
            sendJson(ex, 400, error("unknown idsite " + siteId));
            return;
        }
        String token = params.get("token_auth");
        if (token != null && !token.equals(sites.get(siteId))) {
            sendJson(ex, 403, error("token_auth does not match site " + siteId));
            return;
        }
        List<Hit> list = hitsOf(appId);
        synchronized (list) {
            list.add(new Hit(ex.getRequestMethod(), System.currentTimeMillis(), params));
        }
        if ("0".equals(params.get("send_image"))) {
            ex.sendResponseHeaders(204, -1);
        } else {
            StandInServer.send(ex, 200, "image/gif", GIF);
        }
    }

    private static void listHits(HttpExchange ex, String appId) throws IOException {
        Map<String, String> filter = StandInServer.parseForm(ex.getRequestURI().getRawQuery());
        ArrayNode result = MAPPER.createArrayNode();
        List<Hit> list = hitsOf(appId);
        synchronized (list) {
            for (Hit hit : list) {
                if (!hit.params.entrySet().containsAll(filter.entrySet())) continue;
                ObjectNode node = result.addObject();
                node.put("method", hit.method);
                node.put("received", hit.received);
                ObjectNode params = node.putObject("params");
                hit.params.forEach(params::put);
            }
        }
        sendJson(ex, 200, result);
    }

    /** idsite -> token_auth of the "piwik" entries of the app's analytics settings. */
    private static Map<String, String> piwikSites(String appId) throws IOException {
        Map<String, String> sites = new LinkedHashMap<>();
        Path part = dataDir.resolve(appId).resolve("parts").resolve("ads.json");
        if (Files.isRegularFile(part)) {
            for (JsonNode entry : MAPPER.readTree(part.toFile()).path("analytics")) {
                if ("piwik".equals(entry.path("type").asText())) {
                    sites.put(entry.path("apiSiteId").asText(), entry.path("apiKey").asText());
                }
            }
        }
        return sites;
    }

    private static List<Hit> hitsOf(String appId) {
        return hits.computeIfAbsent(appId, k -> new ArrayList<>());
    }

    private static ObjectNode error(String message) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("error", message);
        return node;
    }

    private static void sendJson(HttpExchange ex, int status, JsonNode body) throws IOException {
        StandInServer.send(ex, status, "application/json", MAPPER.writeValueAsBytes(body));
    }
}
