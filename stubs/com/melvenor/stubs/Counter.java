// Stand-in for the counter service (abacus.jasoncameron.dev), which can't be reached here:
// GET /hit/<namespace>/<key> adds one to that key's count and answers {"value":N}.
// The counts live in memory for the run.
package com.melvenor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class Counter {
    public final Map<String, Integer> counts = new TreeMap<String, Integer>();

    public HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hit/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String key = x.getRequestURI().getPath().substring("/hit/".length());
                if (key.split("/").length != 2) {
                    PasteSite.answer(x, 404, new byte[0]);
                    return;
                }
                int value;
                synchronized (counts) {
                    value = counts.containsKey(key) ? counts.get(key) + 1 : 1;
                    counts.put(key, value);
                }
                PasteSite.answer(x, 200, ("{\"value\":" + value + "}").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }
}
