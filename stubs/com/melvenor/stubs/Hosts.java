// The run's setting that points the app's two fixed hosts at their stand-ins on this machine:
// https://rentry.co/... and https://abacus.jasoncameron.dev/... go to http://127.0.0.1:<port>/...;
// any other host is refused. The factory can be set once per JVM and Robolectric may load this class
// more than once, so the mark and the ports live in System properties.
package com.melvenor.stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class Hosts {
    public static void point(int pastePort, int counterPort) {
        System.setProperty("stub.rentry.co", String.valueOf(pastePort));
        System.setProperty("stub.abacus.jasoncameron.dev", String.valueOf(counterPort));
        if (System.getProperty("stub.hosts") != null) return;
        System.setProperty("stub.hosts", "set");
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            public URLStreamHandler createURLStreamHandler(String protocol) {
                if (!"https".equals(protocol)) return null;
                return new URLStreamHandler() {
                    protected URLConnection openConnection(URL u) throws IOException {
                        String port = System.getProperty("stub." + u.getHost());
                        if (port == null) throw new IOException("no stand-in for " + u.getHost());
                        return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection();
                    }
                };
            }
        });
    }
}
