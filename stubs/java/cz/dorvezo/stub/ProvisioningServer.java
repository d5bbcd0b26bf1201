/*
 * Stand-in for the cloud provisioning server, the sign-in service the app downloads its
 * provisioning from (not rebuilt). A small HTTP server on 127.0.0.1 that serves the provisioning
 * documents in stubs/provisioning, one file per cloud account in the format the app reads, read
 * again on each request: GET <any path>?cloudId=&username=&password= answers 200 with the document
 * whose provCode is the cloud id (in any case) and whose account has that cloud_username and
 * cloud_password, 401 when none has. Runs and tests start it on the port of the app's provisioning
 * URL setting (initialScreen.xml).
 */
package cz.dorvezo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.ali.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class ProvisioningServer {
    /** The documents served, one file per cloud account. */
    private static final File DOCUMENTS = new File("stubs/provisioning");

    private final HttpServer mServer;

    private ProvisioningServer(HttpServer server) {
        mServer = server;
    }

    public static ProvisioningServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ProvisioningServer provisioning = new ProvisioningServer(server);
        server.createContext("/", provisioning::handle);
        server.start();
        return provisioning;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = find(query.get("cloudId"), query.get("username"), query.get("password"));
        if (body == null) {
            exchange.sendResponseHeaders(401, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** @return the document of the cloud account with these credentials, null when none */
    private static byte[] find(String cloudId, String username, String password) throws IOException {
        File[] files = DOCUMENTS.listFiles((dir, name) -> name.endsWith(".xml"));
        for (File file : files != null ? files : new File[0]) {
            byte[] body = Files.readAllBytes(file.toPath());
            Xml xml = Xml.parse(new ByteArrayInputStream(body));
            Xml settings = xml != null ? xml.getChild("settings") : null;
            Xml accounts = xml != null ? xml.getChild("accounts") : null;
            Xml account = accounts != null ? accounts.getChild("account") : null;
            if (settings != null && account != null && String.valueOf(settings.getChildValue("provCode")).equalsIgnoreCase(cloudId)
                    && Objects.equals(account.getChildValue("cloud_username"), username)
                    && Objects.equals(account.getChildValue("cloud_password"), password))
                return body;
        }
        return null;
    }
}
