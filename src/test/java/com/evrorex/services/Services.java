package com.evrorex.services;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import com.evrorex.Host;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.stubs.StandInServer;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** What the ads/analytics tests share: a temp copy of the server data, the Piwik hits the server recorded, waits. */
final class Services {
    static final ObjectMapper JSON = new ObjectMapper();
    static final String HITS = StandInServer.baseUrl() + "ads/EVRX0033/hits";

    private Services() {}

    /** The ad zone of that key in ads.json. */
    static ObjectNode zone(ObjectNode ads, String key) {
        for (JsonNode z : ads.path("adZones")) if (key.equals(z.path("zoneKey").asText())) return (ObjectNode) z;
        throw new IllegalArgumentException(key);
    }

    /** A unit as ads.json gives them. */
    static ObjectNode unit(String id, String provider, String url, int tier, int frequency) {
        ObjectNode u = JSON.createObjectNode();
        u.put("unitId", id).put("title", "U" + id).put("provider", provider).put("providerId", url)
                .put("width", "320").put("height", "50").put("frequency", frequency).put("tier", tier)
                .put("enabled", true).put("actionUrl", StandInServer.baseUrl() + "files/EVRX0033/ads/landing.html");
        return u;
    }

    static String file(String name) {
        return StandInServer.baseUrl() + "files/EVRX0033/ads/" + name;
    }

    /** The Piwik hits recorded so far whose params hold every given name=value pair (query form). */
    static List<JsonNode> hits(String query) {
        StringBuilder q = new StringBuilder();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            String[] nv = pair.split("=", 2);
            q.append(q.length() == 0 ? "?" : "&").append(nv[0]).append('=').append(URLEncoder.encode(nv[1], StandardCharsets.UTF_8));
        }
        try (InputStream in = new URL(HITS + q).openStream()) {
            List<JsonNode> out = new ArrayList<>();
            JSON.readTree(in).forEach(h -> out.add(h.path("params")));
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void clearHits() {
        StandInServer.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(HITS).openConnection();
            c.setRequestMethod("DELETE");
            c.getInputStream().close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the app until hits of the query have arrived, and returns them. */
    static List<JsonNode> awaitHits(Host host, String query) {
        host.runUntil(a -> !hits(query).isEmpty(), 20_000);
        return hits(query);
    }

    /** Opens a module the way the app's own listeners do. */
    static void open(Activity activity, String routeId, SLNavigationLocation where) {
        RequestProcessor.getInstance().request(activity, new RequestInfo(Session.getInstance().getModuleByRouteId(routeId), where));
    }

    static boolean shown(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    static View child(Activity a, int id) {
        ViewGroup g = a.findViewById(id);
        return g == null || g.getChildCount() == 0 ? null : g.getChildAt(g.getChildCount() - 1);
    }

    /** The user leaves the app: every activity of the host finishes and stops. */
    static void close(Host host) {
        if (host == null) return;
        for (Activity a; (a = host.front()) != null; host.step()) a.finish();
        host.step();
    }
}
