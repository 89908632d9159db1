// Stand-in for the paste site (rentry.co), which can't be reached here. It serves the files of a folder,
// a file per paste named by its id: GET /<id> answers the paste as a small HTML page (&, < and > escaped,
// each line in its own <p>), GET /<id>/raw the file's bytes as they are; a missing file answers 404.
package com.melvenor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PasteSite {
    public static HttpServer start(final File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String path = x.getRequestURI().getPath();
                boolean raw = path.endsWith("/raw");
                String id = path.substring(1, raw ? path.length() - 4 : path.length());
                File f = new File(dir, id);
                if (id.isEmpty() || id.contains("/") || !f.isFile()) {
                    answer(x, 404, new byte[0]);
                    return;
                }
                byte[] body = Files.readAllBytes(f.toPath());
                if (!raw) {
                    StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><article>\n");
                    for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                        page.append("<p>").append(line.replace("&", "&amp;").replace("<", "&lt;")
                                .replace(">", "&gt;")).append("</p>\n");
                    }
                    body = page.append("</article></body></html>").toString().getBytes(StandardCharsets.UTF_8);
                }
                answer(x, 200, body);
            }
        });
        server.start();
        return server;
    }

    static void answer(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
