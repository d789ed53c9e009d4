/*
 * Stand-in for the YouTube service that the NewPipe extractor stand-in (org.schabi.newpipe.extractor) reads:
 * an HTTP server on localhost answering from a catalog file
 *   {"videos": [{"id", "title", "author", "duration" (seconds), "thumbnail", "related": [ids], "audio": [names]}]}
 * "thumbnail" and "audio" entries that are not http(s) URLs name files beside the catalog, served under /files/.
 * Endpoints (GET, JSON; video = {"id", "title", "author", "duration", "thumbnail"}):
 *   /search?q=QUERY[&page=N]  videos whose title or author contains QUERY (any case), in catalog order,
 *                             PAGE_SIZE a page: {"items": [video], "nextPage": "N+1"}, nextPage only if more are left
 *   /suggestions?q=PREFIX     ["title", ...]: lower-case titles with a word starting with PREFIX, at most 10
 *   /stream?id=ID             video + {"audioStreams": [{"url"}], "related": [video]}; 404 for an unknown id
 *   /files/NAME               the file NAME beside the catalog
 * start(port, catalogFile) serves on localhost:port (0 takes a free port) and returns the port; stop() ends it.
 */
package com.lanbefen.youtubeservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * start loads the catalog into a static map keyed by id before the server opens, and every handler
 * reads that map and the folder set beside it; a repeated id keeps its first position but takes
 * the last entry's data. Unlike YouTube, answers come only from this local catalog, with search
 * matched by plain substring and paged three at a time: with seven matches, pages 1 and 2 carry
 * nextPage, and page 3 holds the last match without it.
 */
public final class YoutubeStandInServer {
    public static final int PAGE_SIZE = 3;
    private static final int MAX_SUGGESTIONS = 10;

    private static HttpServer server;
    private static File folder;
    private static final Map<String, JSONObject> videos = new LinkedHashMap<>();

    private YoutubeStandInServer() {
    }

    public static synchronized int start(int port, File catalogFile) throws IOException {
        try {
            JSONArray list = new JSONObject(new String(Files.readAllBytes(catalogFile.toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("videos");
            videos.clear();
            for (int i = 0; i < list.length(); i++) {
                videos.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException("Unreadable catalog " + catalogFile, e);
        }
        folder = catalogFile.getAbsoluteFile().getParentFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/search", exchange -> answer(exchange, () -> search(exchange)));
        server.createContext("/suggestions", exchange -> answer(exchange, () -> suggestions(query(exchange))));
        server.createContext("/stream", exchange -> answer(exchange, () -> stream(exchange)));
        server.createContext("/files/", YoutubeStandInServer::file);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private interface Answer {
        Object get() throws JSONException;
    }

    private static void answer(HttpExchange exchange, Answer answer) throws IOException {
        Object body;
        int status;
        try {
            body = answer.get();
            status = body == null ? 404 : 200;
        } catch (JSONException e) {
            body = e.getMessage();
            status = 500;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, (body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static JSONObject search(HttpExchange exchange) throws JSONException {
        Map<String, String> params = query(exchange);
        String q = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject video : videos.values()) {
            if (video.getString("title").toLowerCase(Locale.ROOT).contains(q)
                    || video.optString("author").toLowerCase(Locale.ROOT).contains(q)) {
                found.add(video);
            }
        }
        int page = Integer.parseInt(params.getOrDefault("page", "1"));
        int from = Math.min((page - 1) * PAGE_SIZE, found.size());
        int to = Math.min(from + PAGE_SIZE, found.size());
        JSONArray items = new JSONArray();
        for (JSONObject video : found.subList(from, to)) {
            items.put(item(exchange, video));
        }
        JSONObject result = new JSONObject().put("items", items);
        return to < found.size() ? result.put("nextPage", String.valueOf(page + 1)) : result;
    }

    private static JSONArray suggestions(Map<String, String> params) throws JSONException {
        String prefix = " " + params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        Set<String> titles = new LinkedHashSet<>();
        for (JSONObject video : videos.values()) {
            String title = video.getString("title").toLowerCase(Locale.ROOT);
            if (titles.size() < MAX_SUGGESTIONS && (" " + title).contains(prefix)) {
                titles.add(title);
            }
        }
        return new JSONArray(titles);
    }

    private static JSONObject stream(HttpExchange exchange) throws JSONException {
        JSONObject video = videos.get(query(exchange).get("id"));
        if (video == null) {
            return null;
        }
        JSONArray audio = new JSONArray();
        JSONArray names = video.optJSONArray("audio");
        for (int i = 0; names != null && i < names.length(); i++) {
            audio.put(new JSONObject().put("url", address(exchange, names.getString(i))));
        }
        JSONArray related = new JSONArray();
        JSONArray ids = video.optJSONArray("related");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject relatedVideo = videos.get(ids.getString(i));
            if (relatedVideo != null) {
                related.put(item(exchange, relatedVideo));
            }
        }
        return item(exchange, video).put("audioStreams", audio).put("related", related);
    }

    private static JSONObject item(HttpExchange exchange, JSONObject video) throws JSONException {
        return new JSONObject().put("id", video.getString("id")).put("title", video.getString("title"))
                .put("author", video.optString("author")).put("duration", video.optLong("duration"))
                .put("thumbnail", address(exchange, video.optString("thumbnail")));
    }

    private static String address(HttpExchange exchange, String name) {
        return name.isEmpty() || name.startsWith("http://") || name.startsWith("https://") ? name
                : "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + name;
    }

    private static void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }
}
