/*
 * Stand-in for the app's web server: a small HTTP server on 127.0.0.1 that answers only the calls
 * the app makes, keeping real state seeded from a JSON data file:
 *   /balancing.ashx               the data file's "servers" list and "turn" host
 *   GET  /events?from&to&since&first  events changed after "since" (ordered by modification),
 *                                 {"count", "events": the [from, to) range}; 304 when none changed
 *   POST /events/update           deletes, stars, unstars and thread archive states
 *   POST /events/setRead          marks events read
 *   GET  /threads?since           threads changed after "since"
 *   /voicemail/greeting           POST stores the uploaded file, GET streams it, DELETE removes it
 * Every change moves a modification clock on; Last-Modified and X-Threads-Last-Modified carry it.
 * Calls other than /balancing.ashx need Basic credentials; "log" lists the requests served. Run: java -cp gson.jar WebStub.java DATA [PORT]
 */
package webstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebStub {

    public final List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final JsonObject data;
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, JsonObject> threads = new LinkedHashMap<>();
    private long clock;
    private byte[] greeting;
    private String greetingType;

    public WebStub(String dataJson, int port) throws IOException {
        data = JsonParser.parseString(dataJson).getAsJsonObject();
        for (String list : new String[]{"events", "threads"}) {
            if (data.has(list)) {
                for (JsonElement element : data.getAsJsonArray(list)) {
                    JsonObject item = element.getAsJsonObject().deepCopy();
                    if (item.has("modified")) {
                        clock = Math.max(clock, item.get("modified").getAsLong());
                    }
                    if (list.equals("events")) {
                        events.add(item);
                    } else {
                        threads.put(threadKey(item), item);
                    }
                }
            }
        }
        for (JsonObject item : all()) {
            if (!item.has("modified")) {
                item.addProperty("modified", ++clock);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        WebStub stub = new WebStub(json, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("web stub on " + stub.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private List<JsonObject> all() {
        List<JsonObject> items = new ArrayList<>(events);
        items.addAll(threads.values());
        return items;
    }

    private static String threadKey(JsonObject thread) {
        return thread.get("number").getAsString() + ":" + thread.get("type").getAsInt();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String method = exchange.getRequestMethod();
        log.add(method + " " + exchange.getRequestURI());
        exchange.getResponseHeaders().set("Last-Modified", String.valueOf(lastModified(events)));
        exchange.getResponseHeaders().set("X-Threads-Last-Modified", String.valueOf(lastModified(threads.values())));
        if (path.equals("/balancing.ashx")) {
            JsonObject answer = new JsonObject();
            answer.add("servers", data.has("servers") ? data.get("servers") : new JsonArray());
            if (data.has("turn")) {
                answer.add("turn", data.get("turn"));
            }
            send(exchange, 200, answer);
        } else if (!exchange.getRequestHeaders().containsKey("Authorization")) {
            send(exchange, 401, new JsonObject());
        } else if (path.equals("/events") && method.equals("GET")) {
            downloadEvents(exchange, query);
        } else if (path.equals("/events/update") && method.equals("POST")) {
            update(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            send(exchange, 200, new JsonObject());
        } else if (path.equals("/events/setRead") && method.equals("POST")) {
            for (JsonElement id : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("id")) {
                change(findEvent(id.getAsLong()), "state", 2);
            }
            send(exchange, 200, new JsonObject());
        } else if (path.equals("/threads") && method.equals("GET")) {
            JsonArray changed = new JsonArray();
            for (JsonObject thread : threads.values()) {
                if (isChangedSince(thread, query.get("since"))) {
                    changed.add(thread);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("threads", changed);
            send(exchange, 200, answer);
        } else if (path.equals("/voicemail/greeting")) {
            greeting(exchange, method, body);
        } else {
            send(exchange, 404, new JsonObject());
        }
    }

    private void downloadEvents(HttpExchange exchange, Map<String, String> query) throws IOException {
        String since = query.get("since");
        boolean first = "1".equals(query.get("first"));
        List<JsonObject> changed = new ArrayList<>();
        for (JsonObject event : events) {
            if (isChangedSince(event, since) && !(first && event.has("deleted") && event.get("deleted").getAsInt() > 0)) {
                changed.add(event);
            }
        }
        if (since != null && changed.isEmpty()) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        changed.sort(Comparator.comparingLong((JsonObject event) -> event.get("modified").getAsLong())
                .thenComparingLong(event -> event.get("id").getAsLong()));
        int from = Math.max(0, Math.min(changed.size(), Integer.parseInt(query.getOrDefault("from", "0"))));
        int to = Math.max(from, Math.min(changed.size(), Integer.parseInt(query.getOrDefault("to", "500"))));
        JsonArray page = new JsonArray();
        changed.subList(from, to).forEach(page::add);
        JsonObject answer = new JsonObject();
        answer.addProperty("count", changed.size());
        answer.add("events", page);
        send(exchange, 200, answer);
    }

    private void update(JsonObject request) {
        String[][] changes = {{"delete", "deleted", "1"}, {"star", "starred", "1"}, {"unstar", "starred", "0"}};
        for (String[] change : changes) {
            if (request.has(change[0])) {
                for (JsonElement id : request.getAsJsonArray(change[0])) {
                    change(findEvent(id.getAsLong()), change[1], Integer.parseInt(change[2]));
                }
            }
        }
        if (request.has("threads")) {
            for (JsonElement element : request.getAsJsonArray("threads")) {
                JsonObject item = element.getAsJsonObject();
                JsonObject thread = threads.get(threadKey(item));
                if (thread == null) {
                    thread = new JsonObject();
                    thread.add("number", item.get("number"));
                    thread.add("type", item.get("type"));
                    threads.put(threadKey(item), thread);
                }
                change(thread, "archived", item.get("state").getAsInt() == 1 ? 1 : 0);
            }
        }
    }

    private void greeting(HttpExchange exchange, String method, byte[] body) throws IOException {
        if (method.equals("POST")) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int headersEnd = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
            int partEnd = text.indexOf("\r\n" + boundary, headersEnd);
            String headers = text.substring(text.indexOf(boundary), headersEnd).toLowerCase();
            int typeStart = headers.indexOf("content-type:");
            greetingType = typeStart < 0 ? "application/octet-stream"
                    : headers.substring(typeStart + 13, headers.indexOf("\r\n", typeStart)).trim();
            greeting = text.substring(headersEnd, partEnd).getBytes(StandardCharsets.ISO_8859_1);
            send(exchange, 200, new JsonObject());
        } else if (greeting == null) {
            send(exchange, 404, new JsonObject());
        } else if (method.equals("DELETE")) {
            greeting = null;
            send(exchange, 200, new JsonObject());
        } else {
            exchange.getResponseHeaders().set("Content-Type", greetingType);
            exchange.sendResponseHeaders(200, greeting.length);
            exchange.getResponseBody().write(greeting);
            exchange.close();
        }
    }

    private JsonObject findEvent(long id) {
        for (JsonObject event : events) {
            if (event.get("id").getAsLong() == id) {
                return event;
            }
        }
        return null;
    }

    private void change(JsonObject item, String key, int value) {
        if (item != null) {
            item.addProperty(key, value);
            item.addProperty("modified", ++clock);
        }
    }

    private static boolean isChangedSince(JsonObject item, String since) {
        return since == null || item.get("modified").getAsLong() > Long.parseLong(since);
    }

    private static long lastModified(Iterable<JsonObject> items) {
        long last = 0;
        for (JsonObject item : items) {
            last = Math.max(last, item.get("modified").getAsLong());
        }
        return last;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
