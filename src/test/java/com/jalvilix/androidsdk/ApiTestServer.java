/*
 * Runs an in-process HTTP server for tests. One handler on "/" records every request in arrival
 * order, with its method, raw path and query, and UTF-8 body. It then replies 200 with the text
 * registered for the decoded path, or 404. Both collections are concurrent, so answer can change
 * replies while the server thread is handling requests. url builds addresses from the port chosen
 * at start, and last and count scan the recorded requests by raw path; stop frees the port.
 */
package com.jalvilix.androidsdk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server on 127.0.0.1 for the data tests. It answers each path with the text set
 * for it, or 404 if none, and keeps every request it receives.
 */
public class ApiTestServer {

    /** One received request, with the raw path and query. */
    public static class Request {
        public final String method, path, query, body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    public ApiTestServer() throws IOException {
        // Port 0 lets the system pick a free port, so no fixed port can collide; the backlog of 0
        // takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(exchange.getRequestMethod(), uri.getRawPath(), uri.getRawQuery(), body));
            // Answers are keyed by the decoded path while requests keep the raw one, so a path
            // with percent escapes is registered decoded but must be passed to last and count as
            // it was sent.
            String answer = answers.get(uri.getPath());
            if (answer == null) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers path with text; null makes the path answer 404. */
    public void answer(String path, String text) {
        if (text == null) answers.remove(path);
        else answers.put(path, text);
    }

    /** The last request to path, or null. */
    public Request last(String path) {
        Request found = null;
        for (Request request : requests) {
            if (request.path.equals(path)) found = request;
        }
        return found;
    }

    public int count(String path) {
        int n = 0;
        for (Request request : requests) {
            if (request.path.equals(path)) n++;
        }
        return n;
    }

    public void stop() {
        server.stop(0);
    }
}
