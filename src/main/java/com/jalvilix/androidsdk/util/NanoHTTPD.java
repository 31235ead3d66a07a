package com.jalvilix.androidsdk.util;

import com.jalvilix.androidsdk.player.BaseComponent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1 that is also a player component. The HTTP work is done by
 * fi.iki.elonen.NanoHTTPD, which this class drives; each connection is served on its own thread.
 */
public abstract class NanoHTTPD extends BaseComponent {

    /**
     * The part of a request that the server's users read.
     */
    public interface IHTTPSession {
        /** The decoded query parameters, first value of each; the map may be changed. */
        Map<String, String> getParms();

        String getUri();
    }

    /**
     * A response with a known length: the UTF-8 bytes of a text (null is empty), or the bytes
     * left in a ByteArrayInputStream. Other streams are sent chunked.
     */
    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

        public Response(Status status, String mimeType, String text) {
            // The length is the UTF-8 byte count, not the character count: "é" gives a body of 2
            // bytes.
            this(status, mimeType, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
        }

        public Response(Status status, String mimeType, InputStream data) {
            super(status, mimeType, data, lengthOf(data));
        }

        private Response(Status status, String mimeType, byte[] bytes) {
            super(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
        }

        private static long lengthOf(InputStream data) {
            if (data instanceof ByteArrayInputStream) {
                // available() counts only the bytes not yet read: a 100-byte array stream with 10
                // bytes already read sends 90, and the length says 90.
                return ((ByteArrayInputStream) data).available();
            }
            return -1;
        }
    }

    /**
     * One library server per instance, created with the port in the constructor.
     */
    private final Engine engine;

    public NanoHTTPD(int port) {
        super();
        engine = new Engine(port);
    }

    /**
     * Binds to the port and starts serving; throws if the port can't be bound.
     */
    public void start() throws IOException {
        engine.start();
    }

    public void stop() {
        engine.stop();
    }

    /**
     * Closes the open connections; the server goes on accepting new ones.
     */
    public void closeAllConnections() {
        engine.closeConnections();
    }

    public abstract Response serve(IHTTPSession session);

    /**
     * The library server, bound to the loopback address that every proxy URL names.
     */
    private class Engine extends fi.iki.elonen.NanoHTTPD {

        Engine(int port) {
            super("127.0.0.1", port);
        }

        // The library's closeAllConnections also closes the server socket; this closes only the
        // clients'.
        void closeConnections() {
            asyncRunner.closeAll();
        }

        @Override
        public fi.iki.elonen.NanoHTTPD.Response serve(final fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
            return NanoHTTPD.this.serve(new NanoHTTPD.IHTTPSession() {
                // The map is read once per request, so every getParms call in serve returns the
                // same object, and changes to it persist for that request.
                private final Map<String, String> parms = session.getParms();

                @Override
                public Map<String, String> getParms() {
                    return parms;
                }

                @Override
                public String getUri() {
                    // The URI is read from the library session on each call.
                    return session.getUri();
                }
            });
        }
    }
}
