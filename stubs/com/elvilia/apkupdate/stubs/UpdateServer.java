// Stand-in for the update server: serves a folder of files (config JSONs, zips, APKs, images)
// over HTTP on 127.0.0.1. The query (?t=...) is ignored; a missing file is a 404.
// Run: java stubs/com/elvilia/apkupdate/stubs/UpdateServer.java DIR PORT
package com.elvilia.apkupdate.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(dir, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (body == null ? 404 : 200));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on http://127.0.0.1:" + args[1]);
    }
}
