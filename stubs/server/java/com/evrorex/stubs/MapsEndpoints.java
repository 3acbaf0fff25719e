// Stand-in endpoints of the maps/media area: continent control data, the voice service (channel
// list, channel feed, and the voice server the Vivox stand-in talks to), and a DVR device. Loopback
// only. The data files are read on each request; voice sessions and DVR sessions live in memory.
// Floor-plan exhibitors, map configs, GeoJSON regions, the camera picture and the other feeds are
// plain files, served by StandInServer under /files/<appId>/maps/...
//
//   GET  /maps/<appId>/ps2/control?world=<id>&zone=<continent>
//        -> {"regions":[{"regionId":"2201","factionId":1},...]} from files/maps/ps2/control.json
//           ({"worlds":{"<id>":{"<zone>":[...]}}}); 404 for an unknown world or continent.
//   GET  /maps/<appId>/voice/channels[?group=<g>]
//        -> {"vchats":[{"account":{"server","username","password"},"channels":[{"uri","title"}]}]},
//           one entry per account, from files/maps/voice/voice.json, only the group's channels when
//           a group is given; "server" is this service's voice URL.
//   GET  /maps/<appId>/voice/feed[?group=<g>]
//        -> the same channels as a feed: [{"id","title","channel","server","username","password"}]
//   POST /maps/<appId>/voice/login        form: username, password -> {"session","displayName"}; 401
//   POST /maps/<appId>/voice/join         form: session, channel, speaking -> {"participants":[...]}
//   POST /maps/<appId>/voice/state        form: session, channel, speaking -> {"participants":[...]}
//   POST /maps/<appId>/voice/participants form: session, channel -> {"participants":[...]}
//   POST /maps/<appId>/voice/leave        form: session, channel -> {"participants":[...]}
//   POST /maps/<appId>/voice/logout       form: session -> {"success":true}
//        participants: {"uri","name","speaking"} of the channel's residents (from the data) and of
//        the logged-in users who joined it. An unknown session gives 401, an unknown channel 404.
//   GET  /maps/dvr/login?user=<u>&password=<p>          -> {"session":"..."}; 401 on a bad login
//   GET  /maps/dvr/frame?session=<s>&channel=<n>        -> the channel's next frame (PNG), in turn;
//        401 for an unknown session, 404 for an unknown channel. The device is
//        files/maps/dvr/device.json ({"users":[{"user","password"}],"channels":[[frame files]]}) of
//        the first app folder that has one.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MapsEndpoints {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static volatile Path dataDir;

    /** A logged-in voice user. */
    private static final class VoiceSession {
        final String appId;
        final String username;
        final String displayName;

        VoiceSession(String appId, String username, String displayName) {
            this.appId = appId;
            this.username = username;
            this.displayName = displayName;
        }
    }

    /** voice session id -> user */
    private static final Map<String, VoiceSession> voiceSessions = new ConcurrentHashMap<>();
    /** appId + " " + channel uri -> session id -> speaking, in join order */
    private static final Map<String, Map<String, Boolean>> channelMembers = new ConcurrentHashMap<>();
    /** DVR session id -> frame counter */
    private static final Map<String, AtomicInteger> dvrSessions = new ConcurrentHashMap<>();

    private MapsEndpoints() {}

    public static void register(HttpServer server, Path data) {
        dataDir = data.toAbsolutePath().normalize();
        server.createContext("/maps/", MapsEndpoints::handle);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] seg = path.replaceFirst("^/+", "").split("/");
            if (path.contains("..") || seg.length < 3) {
                sendJson(ex, 404, error("not found"));
                return;
            }
            Map<String, String> query = StandInServer.parseForm(ex.getRequestURI().getRawQuery());
            if ("dvr".equals(seg[1]) && seg.length == 3) {
                dvr(ex, seg[2], query);
                return;
            }
            String appId = seg[1];
            Path files = dataDir.resolve(appId).resolve("files").resolve("maps");
            if (seg.length != 4 || !Files.isDirectory(files)) {
                sendJson(ex, 404, error("not found"));
                return;
            }
            if ("ps2".equals(seg[2]) && "control".equals(seg[3])) {
                control(ex, files, query);
            } else if ("voice".equals(seg[2])) {
                voice(ex, appId, files, seg[3], query);
            } else {
                sendJson(ex, 404, error("not found"));
            }
        } catch (RuntimeException | IOException e) {
            sendJson(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- continent control data

    private static void control(HttpExchange ex, Path files, Map<String, String> query) throws IOException {
        JsonNode data = MAPPER.readTree(files.resolve("ps2").resolve("control.json").toFile());
        JsonNode regions = data.path("worlds").path(query.getOrDefault("world", "")).path(query.getOrDefault("zone", ""));
        if (!regions.isArray()) {
            sendJson(ex, 404, error("unknown world or continent"));
            return;
        }
        ObjectNode body = MAPPER.createObjectNode();
        body.set("regions", regions);
        sendJson(ex, 200, body);
    }

    // ---------------------------------------------------------------- voice

    private static void voice(HttpExchange ex, String appId, Path files, String action, Map<String, String> query) throws IOException {
        JsonNode data = MAPPER.readTree(files.resolve("voice").resolve("voice.json").toFile());
        if ("channels".equals(action) || "feed".equals(action)) {
            if (!"GET".equals(ex.getRequestMethod())) {
                sendJson(ex, 405, error("GET only"));
                return;
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String server = "http://" + (host == null ? "127.0.0.1:18080" : host) + "/maps/" + appId + "/voice";
            sendJson(ex, 200, "channels".equals(action) ? channelList(data, server, query.get("group")) : channelFeed(data, server, query.get("group")));
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            sendJson(ex, 405, error("POST only"));
            return;
        }
        Map<String, String> form = StandInServer.parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if ("login".equals(action)) {
            JsonNode account = account(data, form.get("username"));
            if (account == null || !account.path("password").asText().equals(form.get("password"))) {
                sendJson(ex, 401, error("bad user name or password"));
                return;
            }
            String session = UUID.randomUUID().toString();
            String displayName = account.path("displayName").asText(account.path("username").asText());
            voiceSessions.put(session, new VoiceSession(appId, account.path("username").asText(), displayName));
            ObjectNode body = MAPPER.createObjectNode();
            body.put("session", session);
            body.put("displayName", displayName);
            sendJson(ex, 200, body);
            return;
        }
        String sessionId = form.getOrDefault("session", "");
        VoiceSession session = voiceSessions.get(sessionId);
        if (session == null || !session.appId.equals(appId)) {
            sendJson(ex, 401, error("not logged in"));
            return;
        }
        if ("logout".equals(action)) {
            voiceSessions.remove(sessionId);
            for (Map<String, Boolean> members : channelMembers.values()) {
                members.remove(sessionId);
            }
            ObjectNode body = MAPPER.createObjectNode();
            body.put("success", true);
            sendJson(ex, 200, body);
            return;
        }
        String uri = form.getOrDefault("channel", "");
        JsonNode channel = channel(data, uri);
        if (channel == null) {
            sendJson(ex, 404, error("unknown channel"));
            return;
        }
        Map<String, Boolean> members = channelMembers.computeIfAbsent(appId + " " + uri, k -> new ConcurrentHashMap<>());
        switch (action) {
            case "join":
            case "state":
                if ("state".equals(action) && !members.containsKey(sessionId)) {
                    sendJson(ex, 409, error("not in the channel"));
                    return;
                }
                members.put(sessionId, Boolean.parseBoolean(form.get("speaking")));
                break;
            case "leave":
                members.remove(sessionId);
                break;
            case "participants":
                if (!members.containsKey(sessionId)) {
                    sendJson(ex, 409, error("not in the channel"));
                    return;
                }
                break;
            default:
                sendJson(ex, 404, error("not found"));
                return;
        }
        ObjectNode body = MAPPER.createObjectNode();
        ArrayNode participants = body.putArray("participants");
        for (JsonNode resident : channel.path("residents")) {
            ObjectNode p = participants.addObject();
            p.put("uri", "sip:" + resident.path("name").asText().replace(' ', '.').toLowerCase() + "@resident");
            p.put("name", resident.path("name").asText());
            p.put("speaking", resident.path("speaking").asBoolean());
        }
        for (Map.Entry<String, Boolean> member : members.entrySet()) {
            VoiceSession user = voiceSessions.get(member.getKey());
            if (user != null) {
                ObjectNode p = participants.addObject();
                p.put("uri", "sip:" + user.username + "@" + appId);
                p.put("name", user.displayName);
                p.put("speaking", member.getValue());
            }
        }
        sendJson(ex, 200, body);
    }

    private static JsonNode channelList(JsonNode data, String server, String group) {
        Map<String, ArrayNode> byAccount = new LinkedHashMap<>();
        for (JsonNode channel : data.path("channels")) {
            if (group != null && !group.isEmpty() && !group.equals(channel.path("group").asText())) {
                continue;
            }
            ObjectNode entry = MAPPER.createObjectNode();
            entry.put("uri", channel.path("uri").asText());
            entry.put("title", channel.path("title").asText());
            byAccount.computeIfAbsent(channel.path("account").asText(), k -> MAPPER.createArrayNode()).add(entry);
        }
        ObjectNode body = MAPPER.createObjectNode();
        ArrayNode vchats = body.putArray("vchats");
        for (Map.Entry<String, ArrayNode> entry : byAccount.entrySet()) {
            JsonNode account = account(data, entry.getKey());
            if (account == null) {
                continue;
            }
            ObjectNode vchat = vchats.addObject();
            ObjectNode login = vchat.putObject("account");
            login.put("server", server);
            login.put("username", account.path("username").asText());
            login.put("password", account.path("password").asText());
            vchat.set("channels", entry.getValue());
        }
        return body;
    }

    private static JsonNode channelFeed(JsonNode data, String server, String group) {
        ArrayNode feed = MAPPER.createArrayNode();
        for (JsonNode channel : data.path("channels")) {
            JsonNode account = account(data, channel.path("account").asText());
            if (account == null || (group != null && !group.isEmpty() && !group.equals(channel.path("group").asText()))) {
                continue;
            }
            ObjectNode story = feed.addObject();
            story.put("id", channel.path("uri").asText());
            story.put("title", channel.path("title").asText());
            story.put("channel", channel.path("uri").asText());
            story.put("server", server);
            story.put("username", account.path("username").asText());
            story.put("password", account.path("password").asText());
        }
        return feed;
    }

    private static JsonNode account(JsonNode data, String username) {
        for (JsonNode account : data.path("accounts")) {
            if (account.path("username").asText().equals(username)) {
                return account;
            }
        }
        return null;
    }

    private static JsonNode channel(JsonNode data, String uri) {
        for (JsonNode channel : data.path("channels")) {
            if (channel.path("uri").asText().equals(uri)) {
                return channel;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- DVR

    private static void dvr(HttpExchange ex, String action, Map<String, String> query) throws IOException {
        Path device = dvrDevice();
        if (device == null) {
            sendJson(ex, 404, error("no DVR"));
            return;
        }
        JsonNode data = MAPPER.readTree(device.toFile());
        if ("login".equals(action)) {
            for (JsonNode user : data.path("users")) {
                if (user.path("user").asText().equals(query.get("user")) && user.path("password").asText().equals(query.get("password"))) {
                    String session = UUID.randomUUID().toString();
                    dvrSessions.put(session, new AtomicInteger());
                    ObjectNode body = MAPPER.createObjectNode();
                    body.put("session", session);
                    sendJson(ex, 200, body);
                    return;
                }
            }
            sendJson(ex, 401, error("authentication failed"));
        } else if ("frame".equals(action)) {
            AtomicInteger counter = dvrSessions.get(query.getOrDefault("session", ""));
            if (counter == null) {
                sendJson(ex, 401, error("not logged in"));
                return;
            }
            JsonNode frames = data.path("channels").path(parseInt(query.get("channel")));
            if (!frames.isArray() || frames.size() == 0) {
                sendJson(ex, 404, error("unknown channel"));
                return;
            }
            Path frame = device.getParent().getParent().resolve(frames.get(counter.getAndIncrement() % frames.size()).asText()).normalize();
            if (!frame.startsWith(device.getParent().getParent()) || !Files.isRegularFile(frame)) {
                sendJson(ex, 404, error("no frame"));
                return;
            }
            StandInServer.send(ex, 200, "image/png", Files.readAllBytes(frame));
        } else {
            sendJson(ex, 404, error("not found"));
        }
    }

    /** files/maps/dvr/device.json of the first app folder (by name) that has one. */
    private static Path dvrDevice() throws IOException {
        List<Path> apps;
        try (Stream<Path> s = Files.list(dataDir)) {
            apps = s.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
        for (Path app : apps) {
            Path device = app.resolve("files").resolve("maps").resolve("dvr").resolve("device.json");
            if (Files.isRegularFile(device)) {
                return device;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static ObjectNode error(String message) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("success", false);
        node.put("message", message);
        return node;
    }

    private static void sendJson(HttpExchange ex, int status, JsonNode body) throws IOException {
        StandInServer.send(ex, status, "application/json", MAPPER.writeValueAsBytes(body));
    }
}
