/*
 * Stand-in for the feed app's server, which can't be had here: a small HTTP server on localhost
 * that serves the cards of a data file (one JSON card a line), takes actions, files and upload
 * requests, and answers from what it was sent.
 *
 *   GET  /cards?count=N      the next N cards of the file not yet served, as a JSON array
 *   POST /actions            a JSON array of actions; answers {"received": n, "total": all so far}
 *   GET  /actions            every action received so far
 *   POST /upload?name=F      the file's bytes; answers {"link": url of the file, "size": bytes}
 *   GET  /files/F            a file sent before
 *   POST /request            {"count", "reason", "uploads": [{"link", ...}]}; answers
 *                            {"cards": one new card for each upload's link}
 */
package com.solvevia.pool.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {
    private final Gson gson = new Gson();
    private final List<String> cards;
    private final JsonArray actions = new JsonArray();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;
    private int served = 0;
    private int posts = 0;

    public AppServer(String cardFile, int port) throws IOException {
        cards = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(cardFile), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                cards.add(line.trim());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        boolean post = "POST".equals(exchange.getRequestMethod());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            if (path.equals("/cards") && !post) {
                int count = Integer.parseInt(param(query, "count", "10"));
                List<String> next = cards.subList(served, Math.min(cards.size(), served + count));
                served += next.size();
                reply(exchange, 200, "[" + String.join(",", next) + "]");
            } else if (path.equals("/actions")) {
                if (post) {
                    JsonArray received = gson.fromJson(text, JsonArray.class);
                    actions.addAll(received);
                    reply(exchange, 200, "{\"received\":" + received.size() + ",\"total\":" + actions.size() + "}");
                } else {
                    reply(exchange, 200, actions.toString());
                }
            } else if (path.equals("/upload") && post) {
                String name = param(query, "name", "file" + files.size());
                files.put(name, body);
                JsonObject answer = new JsonObject();
                answer.addProperty("link", url() + "/files/" + name);
                answer.addProperty("size", body.length);
                reply(exchange, 200, answer.toString());
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                send(exchange, 200, files.get(path.substring(7)));
            } else if (path.equals("/request") && post) {
                JsonObject request = gson.fromJson(text, JsonObject.class);
                JsonArray made = new JsonArray();
                for (JsonElement upload : request.getAsJsonArray("uploads")) {
                    JsonObject card = new JsonObject();
                    card.addProperty("id", "post-" + (++posts));
                    card.addProperty("type", 1);
                    card.addProperty("publishDate", System.currentTimeMillis() / 1000);
                    card.addProperty("baseScore", 1);
                    card.addProperty("domain", upload.getAsJsonObject().get("link").getAsString());
                    made.add(card);
                }
                JsonObject answer = new JsonObject();
                answer.add("cards", made);
                reply(exchange, 200, answer.toString());
            } else {
                reply(exchange, 404, "{\"error\":\"no " + exchange.getRequestMethod() + " " + path + "\"}");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"error\":" + gson.toJson(String.valueOf(e.getMessage())) + "}");
        }
    }

    private static String param(String query, String name, String fallback) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return fallback;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(args.length > 0 ? args[0] : "stubs/cards.jsonl",
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("app server stand-in at " + server.url());
    }
}
