package com.lanmerix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's four HTTPS servers (update, evaluation, statistics, rewarded video),
 * which are not part of this project: one HTTPS server on 127.0.0.1:443 with the self-signed
 * certificate of stubs/server.p12. The game's host names reach it through stubs/hosts; both are
 * set in surefire's argLine (jdk.net.hosts.file, javax.net.ssl.trustStore). The evaluation is a
 * licence check, and this stand-in of its server always refuses.
 */
public class GameServer {
    /** The update reply and the rewarded-video reply, read at each request. */
    public static Path updateReply = Paths.get("stubs/server/update.json");
    public static Path adVideoReply = Paths.get("stubs/server/advideo.json");

    /** The query of each statistics report received. */
    public static final List<String> statistics = new CopyOnWriteArrayList<>();

    private static HttpsServer server;

    public static void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/Games/Rome/Upgrade/Google/", ex -> reply(ex, Files.readAllBytes(updateReply)));
        server.createContext("/Evaluation/GooglePlay/Rome/", ex -> reply(ex, "TIME_OUT".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/Games/Rome/Statistics/Google/", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            statistics.add(query);
            System.out.println("[statistics server] " + query);
            reply(ex, new byte[0]);
        });
        server.createContext("/Games/Rome/AdVideoSupport/", ex -> reply(ex, Files.readAllBytes(adVideoReply)));
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
