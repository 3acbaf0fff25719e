// Stand-in for the app's backend server, loopback only: config, localization, packages, version and files here,
// each area's other endpoints in the *Endpoints classes beside it.
// Tests and the start command call start(); it serves everything from its data folder (stubs/server/data),
// reading the files again on each request, and stops with the JVM (daemon threads).
package com.evrorex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandInServer {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final String RUNNING = "standin.server.running";
    private static HttpServer server;
    private static volatile Path dataDir;

    private StandInServer() {}

    /** Starts the server once per JVM on the default data folder (system property standin.data, else stubs/server/data). */
    public static synchronized void start() {
        if (server == null) start(defaultDataDir());
    }

    /** (Re)starts the server on the given data folder; a running one is stopped first. */
    public static synchronized void start(Path data) {
        // Robolectric loads this class once per sandbox: the running server is kept JVM-wide (the HttpServer type
        // is the JDK's, shared by all sandboxes), so a new sandbox's start replaces it instead of failing to bind.
        Object running = System.getProperties().get(RUNNING);
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        server = null;
        dataDir = data.toAbsolutePath().normalize();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", StandInServer::handle);
            // each area's endpoints, under paths of their own
            NavEndpoints.register(s, dataDir);
            FeedsEndpoints.register(s, dataDir);
            AuthEndpoints.register(s, dataDir);
            AdsEndpoints.register(s, dataDir);
            MapsEndpoints.register(s, dataDir);
            // The JDK's dispatcher thread takes its daemon flag from the thread that calls start(): use a daemon one.
            Thread starter = new Thread(s::start, "stand-in-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            System.getProperties().put(RUNNING, s);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-in server could not start on port " + port(), e);
        }
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private static int port() {
        return Integer.getInteger("standin.port", 18080);
    }

    private static Path defaultDataDir() {
        String prop = System.getProperty("standin.data");
        if (prop != null) return Paths.get(prop);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve("stubs/server/data");
            if (Files.isDirectory(candidate)) return candidate;
        }
        return Paths.get("stubs/server/data");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] seg = path.replaceFirst("^/+", "").split("/", 3);
            if (!"GET".equals(ex.getRequestMethod()) || path.contains("..") || seg.length < 2 || seg[1].isEmpty()) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path app = dataDir.resolve(seg[1]);
            if (!Files.isDirectory(app)) {
                send(ex, 404, "text/plain", ("unknown app id " + seg[1]).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String rest = seg.length > 2 ? seg[2] : "";
            switch (seg[0]) {
                case "config": sendConfig(ex, app); break;
                case "localization": sendFile(ex, app.resolve("localization.json")); break;
                case "version": sendVersion(ex, app); break;
                case "packages": sendPackageList(ex, seg[1], app.resolve("packages")); break;
                case "package":
                    Path pkg = inside(app.resolve("packages"), rest.replaceFirst("\\.zip$", ""));
                    if (!rest.endsWith(".zip") || rest.contains("/") || pkg == null || !Files.isDirectory(pkg)) {
                        send(ex, 404, "text/plain", "no such package".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(ex, 200, "application/zip", zip(pkg));
                    }
                    break;
                case "files": sendFile(ex, inside(app.resolve("files"), rest)); break;
                default: send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | IOException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** dir/relative, or null when that would lead outside dir. */
    private static Path inside(Path dir, String relative) {
        Path p = dir.resolve(relative).normalize();
        return p.startsWith(dir) ? p : null;
    }

    private static void sendFile(HttpExchange ex, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    private static void sendVersion(HttpExchange ex, Path app) throws IOException {
        JsonNode config = config(app);
        String body = "{\"version\":" + config.path("version").asInt() + ",\"minVersion\":" + config.path("minVersion").asInt() + "}";
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendConfig(HttpExchange ex, Path app) throws IOException {
        send(ex, 200, "application/json", JSON.writeValueAsBytes(config(app)));
    }

    /**
     * The app's configuration: config.json with each parts/*.json merged in (in name order): "modules" join the
     * sub-modules of the first module, "topModules" the top-level modules, "settings" is merged field by field
     * (objects within it too), other objects are merged by key and other arrays appended.
     */
    static ObjectNode config(Path app) throws IOException {
        ObjectNode config = (ObjectNode) JSON.readTree(app.resolve("config.json").toFile());
        Path parts = app.resolve("parts");
        if (!Files.isDirectory(parts)) return config;
        List<Path> files;
        try (Stream<Path> list = Files.list(parts)) {
            files = list.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            JsonNode part = JSON.readTree(file.toFile());
            part.fields().forEachRemaining(e -> {
                String key = e.getKey();
                JsonNode value = e.getValue();
                if (key.equals("modules")) {
                    ((ArrayNode) config.withArray("modules").get(0).withArray("subModules")).addAll((ArrayNode) value);
                } else if (key.equals("topModules")) {
                    config.withArray("modules").addAll((ArrayNode) value);
                } else if (value.isArray()) {
                    config.withArray(key).addAll((ArrayNode) value);
                } else if (value.isObject()) {
                    merge(config.with(key), (ObjectNode) value);
                }
            });
        }
        return config;
    }

    private static void merge(ObjectNode into, ObjectNode from) {
        from.fields().forEachRemaining(e -> {
            JsonNode old = into.get(e.getKey());
            if (old != null && old.isObject() && e.getValue().isObject()) merge((ObjectNode) old, (ObjectNode) e.getValue());
            else into.set(e.getKey(), e.getValue());
        });
    }

    private static void sendPackageList(HttpExchange ex, String appId, Path packages) throws IOException {
        List<String> items = new ArrayList<>();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + port();
        if (Files.isDirectory(packages)) {
            List<Path> dirs;
            try (Stream<Path> s = Files.list(packages)) {
                dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList());
            }
            for (Path dir : dirs) {
                String name = dir.getFileName().toString();
                Path versionFile = dir.resolve("version");
                String version = Files.isRegularFile(versionFile)
                        ? new String(Files.readAllBytes(versionFile), StandardCharsets.UTF_8).trim() : "1";
                String url = "http://" + host + "/package/" + appId + "/" + name + ".zip";
                items.add("{\"name\":" + quote(name) + ",\"url\":" + quote(url) + ",\"version\":" + quote(version)
                        + ",\"size\":" + zip(dir).length + "}");
            }
        }
        String body = "{\"packages\":[" + String.join(",", items) + "]}";
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Zips all files under dir (names relative to dir, '/' separators), leaving out the "version" file. */
    private static byte[] zip(Path dir) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir)) {
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : files) {
                String name = dir.relativize(f).toString().replace('\\', '/');
                if (name.equals("version")) continue;
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(0L); // same bytes for the same files, so the listed size matches the download
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    /** The name=value pairs of a query string or a url-encoded form body. */
    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(key, value);
        }
        return form;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
