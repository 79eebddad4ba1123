/*
 * Serves fixed responses over HTTP on localhost port 8089 using the JDK's built-in HttpServer.
 * Tests register a body and content type per path with put(), and the single root context answers
 * every request from those maps. The server starts in the constructor and stops in close(), so
 * try-with-resources bounds its life.
 */
package com.torlaro.songs.ikhits;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the shipped playlist's remote hosts (files.example.com and stream.example.com,
 * pointed at this machine by src/test/resources/hosts) on port 8089. A path that was not put
 * answers 404.
 */
class WebServer implements AutoCloseable {
    static final String BASE = "http://files.example.com:8089";

    private final HttpServer server;
    /**
     * Concurrent maps, because put() runs on the test thread while the handler reads on the
     * server's thread.
     */
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    WebServer() throws IOException {
        // Backlog 0 means the system default; the constructor throws IOException if the port is
        // still bound, for example by a server that was never closed.
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                // The body length is sent as a fixed Content-Length before the bytes are written.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    WebServer put(String path, String contentType, byte[] body) {
        types.put(path, contentType);
        bodies.put(path, body);
        return this;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
