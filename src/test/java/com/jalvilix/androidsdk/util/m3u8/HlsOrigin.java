/*
 * Serves bodies held in a map from path to bytes over HTTP on a loopback port chosen by the
 * system, so tests can stand up playlists, segments and ad documents and count how often each is
 * fetched. put and remove change the map while the server runs; the concurrent maps are read from
 * the pool's handler threads. The constructor starts serving and stop ends it.
 */
package com.jalvilix.androidsdk.util.m3u8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HLS origin on 127.0.0.1: serves the playlists and segments put into it by path (the query,
 * such as the proxy's t=, is ignored), answers HEAD, and counts the GETs of each path. A path
 * not held gives 404.
 */
public final class HlsOrigin {

    private final HttpServer server;
    /**
     * Keyed by path alone: getPath drops the query, so a.ts?t=1 and a.ts share one body.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, AtomicInteger> gets = new ConcurrentHashMap<String, AtomicInteger>();

    public HlsOrigin() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (!head) {
                // Only GETs are counted, so a HEAD probe does not change what gets reports.
                gets.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            }
            if (body == null) {
                // A length of -1 means no body, for both GET and HEAD of a path that is not held.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith(".ts") ? "video/MP2T" : "application/vnd.apple.mpegurl");
                // HEAD gets the 200 and the headers, with length -1 and no body.
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) {
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(body);
                    }
                }
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * Stores the text as UTF-8 bytes and returns this, so puts can be chained.
     */
    public HlsOrigin put(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public HlsOrigin put(String path, byte[] data) {
        files.put(path, data);
        return this;
    }

    public void remove(String path) {
        files.remove(path);
    }

    /**
     * An empty path gives the bare origin, which tests use as a base URL.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** How many GETs reached the path. */
    public int gets(String path) {
        AtomicInteger n = gets.get(path);
        return n == null ? 0 : n.get();
    }

    public void stop() {
        server.stop(0);
    }
}
