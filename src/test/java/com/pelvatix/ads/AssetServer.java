/*
 * Local HTTP server for the tests, with one handler for every path. A "/hang" request blocks on
 * the closed latch, and tests wait on hangRequested to know that such a request has arrived and a
 * load is in progress. close releases every held request before stopping the server.
 */
package com.pelvatix.ads;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves the assets of the tests on 127.0.0.1: a PNG under any path ending in ".png", a request
 * to "/hang" held until close, and 404 for the rest.
 */
public class AssetServer implements AutoCloseable {
    public final byte[] image;
    public final CountDownLatch hangRequested = new CountDownLatch(1);
    private final CountDownLatch closed = new CountDownLatch(1);
    private final HttpServer server;

    public AssetServer() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        image = png.toByteArray();
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/hang")) {
                hangRequested.countDown();
                try {
                    // Waits until close; the request then falls through and, since "/hang" does
                    // not end in ".png", gets a 404.
                    closed.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            boolean found = path.endsWith(".png");
            // A length of -1 sends the 404 with no body; the 200 gets the exact PNG length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
            if (found) {
                exchange.getResponseBody().write(image);
            }
            exchange.close();
        });
        // A cached pool keeps a held "/hang" request from blocking the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Releases held handler threads first so they do not stay blocked after the server stops.
        closed.countDown();
        server.stop(0);
    }
}
