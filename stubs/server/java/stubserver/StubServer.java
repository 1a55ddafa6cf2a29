/*
 * Reads stations.json once on construction and builds a StreamServer from the stations whose url
 * has an entry under "streams", taking each one's first tag name. The init data is then serialised
 * once, and the first 16 hex digits of its SHA-256 become the sequence. Every request passes
 * through handle: while down it gets 503; otherwise it is recorded and dispatched by path and
 * method. An IllegalArgumentException from parsing or a check becomes a 400 with its message. The
 * record lists are copy-on-write because the HttpServer appends to them on its own threads while
 * callers read copies through the accessors.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's server (ServiceManager's BASE_URL, Station's IMAGES_BASE_URL) and the
 * stations' stream servers, which can't be had. It listens on 127.0.0.1 at a free port and serves,
 * from the data file stations.json and the request:
 * <ul>
 * <li>get.php?act=init&amp;seq=S: the init data as {"seq","movealong","data": Base64 of the
 * InitResponse JSON}; the sequence is a hash of that JSON; a client that sends it gets a movealong.
 * <li>get.php?act=reg, get.php?act=fail, POST bag.php: checked (400 when a parameter is missing or
 * bad), kept for the accessors below, answered {"status":"ok"}.
 * <li>POST ia.php, the licence verdict: always refuses (proposed_enf RESTRICT), echoing the request.
 * <li>img/&lt;id&gt;/&lt;format&gt; and external_image.php: a plain PNG placeholder.
 * <li>metaurl.php?k=KEY: a plain page naming the link key it was asked for (the key is not decoded).
 * </ul>
 * The stations' stream urls point at a {@link StreamServer}. Point the app at baseUrl() with the
 * system property radyokulesi.server. Run alone: main() prints the addresses.
 */
public final class StubServer {
    public record Hit(String date, int stationId) {
    }

    private static final List<String> REG_FIELDS = List.of("i", "appver", "sysver", "device", "scr", "arch", "dist");
    private static final List<String> FAIL_FIELDS = List.of("url", "station", "msg");
    private static final List<String> VERDICT_FIELDS = List.of("request_hash", "package_name", "app_brand", "app_version", "system_version", "device_model", "device_id");
    private static final String OK = "{\"status\":\"ok\"}";

    private final HttpServer http;
    private final StreamServer streams;
    private final Set<Integer> stationIds = new HashSet<>();
    private final String initJson;
    private final String sequence;
    private final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> failReports = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> verdictRequests = new CopyOnWriteArrayList<>();
    private final List<Hit> hits = new CopyOnWriteArrayList<>();
    private final List<String> refused = new CopyOnWriteArrayList<>();
    private final List<String> answered = new CopyOnWriteArrayList<>();
    private volatile boolean down;

    /** Starts both servers with the data of stations.json (next to this class on the class path). */
    public static StubServer start() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("stations.json")) {
            return new StubServer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    private StubServer(String dataText) throws IOException {
        Map<String, Object> data = (Map<String, Object>) Json.parse(dataText);
        Map<String, Object> init = (Map<String, Object>) data.get("init");
        Map<String, Object> streamData = (Map<String, Object>) data.get("streams");
        List<Map<String, Object>> stations = (List<Map<String, Object>>) init.get("stations");

        Map<Object, Object> tagNames = new HashMap<>();
        for (Map<String, Object> tag : (List<Map<String, Object>>) init.get("tags"))
            tagNames.put(tag.get("id"), tag.get("name"));
        Map<String, StreamServer.Stream> byPath = new HashMap<>();
        for (Map<String, Object> station : stations) {
            stationIds.add(((Long) station.get("id")).intValue());
            Map<String, Object> s = (Map<String, Object>) streamData.get(station.get("url"));
            if (s != null)
                byPath.put((String) station.get("url"), new StreamServer.Stream((String) station.get("name"),
                        (String) tagNames.get(((List<?>) station.get("tags")).get(0)), ((Long) s.get("hz")).intValue(), (List<String>) s.get("titles")));
        }
        streams = new StreamServer(byPath);
        // Paths become addresses on the stream server, so the sequence changes with its port.
        for (Map<String, Object> station : stations) {
            String url = (String) station.get("url");
            if (url.startsWith("/"))
                station.put("url", streams.baseUrl() + url);
        }
        initJson = Json.write(init);
        sequence = sha256(initJson).substring(0, 16);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** e.g. http://127.0.0.1:40123/ (ends with /), the value for radyokulesi.server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String streamBaseUrl() {
        return streams.baseUrl();
    }

    public String sequence() {
        return sequence;
    }

    public List<Map<String, String>> registrations() {
        return List.copyOf(registrations);
    }

    public List<Map<String, String>> failReports() {
        return List.copyOf(failReports);
    }

    public List<Map<String, String>> verdictRequests() {
        return List.copyOf(verdictRequests);
    }

    public List<Hit> hits() {
        return List.copyOf(hits);
    }

    /** While down, every request is answered 503 and only noted in refused() (path?query). */
    public void setDown(boolean down) {
        this.down = down;
    }

    public List<String> refused() {
        return List.copyOf(refused);
    }

    /** Each request answered while up, in order: method, path and its parameters (query, then form). */
    public List<String> answered() {
        return List.copyOf(answered);
    }

    public void stop() {
        http.stop(0);
        streams.stop();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (down) {
                refused.add(path + (rawQuery == null ? "" : "?" + rawQuery));
                send(ex, 503, "text/plain", "down\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> query = params(rawQuery, false);
            boolean post = ex.getRequestMethod().equals("POST");
            Map<String, String> form = post ? params(body(ex), true) : Map.of();
            Map<String, String> all = new LinkedHashMap<>(query);
            all.putAll(form);
            answered.add(ex.getRequestMethod() + " " + path + " " + all);
            if (path.equals("/get.php") && !post)
                getPhp(ex, query);
            else if (path.equals("/bag.php") && post)
                bag(ex, form);
            else if (path.equals("/ia.php") && post)
                verdict(ex, require(form, VERDICT_FIELDS));
            else if (path.equals("/external_image.php")) {
                int id = Integer.parseInt(require(query, List.of("stid", "mn")).get("stid"));
                if (Integer.parseInt(query.get("mn")) != 2 * (id + 7500) - 2257)
                    throw new IllegalArgumentException("mn does not match stid");
                image(ex, id);
            } else if (path.equals("/metaurl.php"))
                send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Station link</title></head><body>"
                        + "<h1>Station link</h1><p>This page stands in for the link with key <code>" + html(require(query, List.of("k")).get("k"))
                        + "</code>.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            else if (path.matches("/img/\\d+/\\w+"))
                image(ex, Integer.parseInt(path.split("/")[2]));
            else
                send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) { // missing or bad parameters, bad JSON, bad numbers
            send(ex, 400, "text/plain", (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void getPhp(HttpExchange ex, Map<String, String> query) throws IOException {
        String act = String.valueOf(query.get("act"));
        switch (act) {
            case "init" -> {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("seq", sequence);
                answer.put("movealong", sequence.equals(query.get("seq")));
                if (!sequence.equals(query.get("seq")))
                    answer.put("data", Base64.getEncoder().encodeToString(initJson.getBytes(StandardCharsets.UTF_8)));
                sendJson(ex, Json.write(answer));
            }
            case "reg" -> {
                Map<String, String> reg = require(query, REG_FIELDS);
                if (!reg.get("scr").matches("\\d+x\\d+"))
                    throw new IllegalArgumentException("scr is not WIDTHxHEIGHT");
                registrations.add(reg);
                sendJson(ex, OK);
            }
            case "fail" -> {
                failReports.add(require(query, FAIL_FIELDS));
                sendJson(ex, OK);
            }
            default -> throw new IllegalArgumentException("unknown act " + act);
        }
    }

    /** data = {"hits":[{"d":"date","s":stationId}, ...]}, at least one hit. */
    private void bag(HttpExchange ex, Map<String, String> form) throws IOException {
        Object data = Json.parse(require(form, List.of("data")).get("data"));
        if (!(data instanceof Map<?, ?> map) || !(map.get("hits") instanceof List<?> list) || list.isEmpty())
            throw new IllegalArgumentException("data is not {\"hits\":[...]}");
        List<Hit> got = new ArrayList<>();
        for (Object o : list) {
            if (!(o instanceof Map<?, ?> hit) || !(hit.get("d") instanceof String d) || d.isBlank() || !(hit.get("s") instanceof Long s))
                throw new IllegalArgumentException("bad hit " + Json.write(o));
            got.add(new Hit(d, s.intValue()));
        }
        hits.addAll(got);
        sendJson(ex, OK);
    }

    /** The licence verdict: always RESTRICT, a valid LawfulnessApiResponse echoing the request. */
    private void verdict(HttpExchange ex, Map<String, String> form) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("package_name", form.get("package_name"));
        answer.put("proposed_enf", "RESTRICT");
        answer.put("request_hash", form.get("request_hash"));
        answer.put("purpose", form.get("purpose"));
        answer.put("times_retried", form.containsKey("times_retried") ? Long.valueOf(form.get("times_retried")) : null);
        for (String field : List.of("app_brand", "app_version", "system_version", "device_model", "device_id"))
            answer.put(field, form.get(field));
        answer.put("timestamp", Instant.now().toString());
        verdictRequests.add(form);
        sendJson(ex, Json.write(answer));
    }

    /** A 64x64 PNG of one colour, picked by station id; 404 for a station not in the data. */
    private void image(HttpExchange ex, int stationId) throws IOException {
        if (!stationIds.contains(stationId)) {
            send(ex, 404, "text/plain", "no such station\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(stationId * 0.13f, 0.5f, 0.9f);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static Map<String, String> require(Map<String, String> params, List<String> fields) {
        for (String field : fields) {
            if (params.get(field) == null || params.get(field).isBlank())
                throw new IllegalArgumentException("missing " + field);
        }
        return Collections.unmodifiableMap(params);
    }

    /** Query strings keep '+' (the metadata key is Base64); form bodies read '+' as a space. */
    private static Map<String, String> params(String raw, boolean plusIsSpace) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key, plusIsSpace), decode(value, plusIsSpace));
        }
        return map;
    }

    private static String decode(String s, boolean plusIsSpace) {
        return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start();
        System.out.println("Stand-in server: " + server.baseUrl() + "  (streams: " + server.streamBaseUrl() + ")");
        System.out.println("Run the app with -Dradyokulesi.server=" + server.baseUrl() + "   Stop with Ctrl-C.");
        Thread.currentThread().join();
    }
}
