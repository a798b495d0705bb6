// Stand-in for the TEOS Signage app's local status server (com.ixveza.manage) on localhost:6541, which
// TEOS Control calls for /getstatus (its watchdog) and /stopapp (StopApp's fallback). It answers both
// with 200 and prints each request. Run: java stubs/host/com/ixveza/teoscontrol/TeosSignage.java
package com.ixveza.teoscontrol;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class TeosSignage {
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 6541), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println("TEOS Signage: " + exchange.getRequestMethod() + " " + path);
            exchange.sendResponseHeaders(path.equals("/getstatus") || path.equals("/stopapp") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("TEOS Signage stand-in listening on http://localhost:6541");
    }
}
