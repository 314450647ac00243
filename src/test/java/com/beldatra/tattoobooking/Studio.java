/*
 * Starts one HTTP server per run on the loopback address when the class is first used. Each
 * request goes to the handler a test has set, or otherwise to a StudioStub knowing session sid=s1.
 */
package com.beldatra.tattoobooking;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

import org.json.JSONObject;

import studio.StudioStub;

/** The stand-in Studio server, once a run, at studio.url; a test may set a handler in its place. */
final class Studio {
    /**
     * Volatile because tests write it while the server thread reads it on every request.
     */
    static volatile HttpHandler handler;
    static final String URL;

    static {
        try {
            HttpHandler stub = new StudioStub(Map.of("sid=s1", new JSONObject("{\"data\":{\"clients\":3},\"pocket\":true}")));
            // Port 0 lets the system choose a free port; the URL uses the port actually bound.
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/", x -> (handler != null ? handler : stub).handle(x));
            s.start();
            URL = "http://127.0.0.1:" + s.getAddress().getPort();
            System.setProperty("studio.url", URL);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
