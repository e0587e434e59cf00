// The web stand-in: answers, on this machine, the two outside services the plug-in calls:
// Discord's webhook API and the forge's latest-release API.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Runs a loopback HTTP server: webhook POSTs whose body is a JSON object holding content or embeds
 * are printed and get 204, and other webhook requests get a JSON error; requests to paths starting
 * with /releases/latest get a release tagged with the second argument.
 */
public final class WebStandIn {

    private WebStandIn() {
    }

    /** {@code java -cp paper-stand-in.jar standin.WebStandIn <port> <latest version>} */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String latest = args[1];
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/webhooks/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().matches("/api/webhooks/\\d+/[\\w-]+")) {
                answer(exchange, 404, "{\"message\": \"Unknown Webhook\", \"code\": 10015}");
                return;
            }
            JsonObject json;
            try {
                json = JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                answer(exchange, 400, "{\"message\": \"The request body contains invalid JSON.\", \"code\": 50109}");
                return;
            }
            if (!json.has("content") && !json.has("embeds")) {
                answer(exchange, 400, "{\"message\": \"Cannot send an empty message\", \"code\": 50006}");
                return;
            }
            System.out.println("[discord] " + exchange.getRequestURI().getPath() + " " + body);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.createContext("/releases/latest", exchange -> {
            JsonObject release = new JsonObject();
            release.addProperty("tag_name", latest);
            release.addProperty("html_url", "http://localhost:" + port + "/releases/" + latest);
            answer(exchange, 200, release.toString());
        });
        http.start();
        System.out.println("Web stand-in on http://localhost:" + port + " (latest release " + latest + ")");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
