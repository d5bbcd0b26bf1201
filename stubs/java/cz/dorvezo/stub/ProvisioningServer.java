/*
 * Stand-in for the cloud provisioning server, the sign-in service the app downloads its
 * provisioning from (not rebuilt). A small HTTP server on 127.0.0.1 that holds cloud accounts
 * (cloud id + username + password): GET <any path>?cloudId=&username=&password= answers 200 with
 * the account's provisioning XML, 401 for credentials it does not hold. Runs and tests start it on
 * the port of the app's provisioning URL setting (initialScreen.xml).
 */
package cz.dorvezo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProvisioningServer {
    private final HttpServer mServer;
    private final Map<String, String> mAccounts = new ConcurrentHashMap<>();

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

    /** Holds a cloud account; its provisioning: provCode = cloud id, one account "acc1" for the user. */
    public void addAccount(String cloudId, String username, String password) {
        mAccounts.put(key(cloudId, username, password), "<provisioning><settings><provCode>" + escape(cloudId) + "</provCode></settings>"
                + "<accounts><account><id>acc1</id><title>" + escape(cloudId) + "</title>"
                + "<username>" + escape(username) + "</username><host>sip." + escape(cloudId) + ".test</host>"
                + "<enabled>1</enabled><default>1</default>"
                + "<cloud_username>" + escape(username) + "</cloud_username><cloud_password>" + escape(password) + "</cloud_password>"
                + "</account></accounts></provisioning>");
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
        String xml = mAccounts.get(key(query.get("cloudId"), query.get("username"), query.get("password")));
        if (xml == null) {
            exchange.sendResponseHeaders(401, -1);
        } else {
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Cloud ids match in any case. */
    private static String key(String cloudId, String username, String password) {
        return (cloudId == null ? "" : cloudId.toLowerCase(Locale.ROOT)) + '\n' + username + '\n' + password;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
