/*
 * Code sign-in stand-in for runs and tests on this machine (listens on 127.0.0.1).
 *   POST /link?user_code=..&cmsAddress=..&cmsKey=..   links a user code to a CMS address and key
 *   GET  /getDetails?user_code=..&device_code=..      {"cmsAddress":..,"cmsKey":..} when linked, {} otherwise
 * Run: java stubs/signin/SignInStub.java <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SignInStub {
    static final Map<String, String[]> links = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/link", exchange -> {
            Map<String, String> q = query(exchange);
            if (!"POST".equals(exchange.getRequestMethod()) || q.get("user_code") == null || q.get("cmsAddress") == null) {
                send(exchange, 400, "{\"error\":\"POST user_code and cmsAddress\"}");
                return;
            }
            links.put(q.get("user_code"), new String[]{q.get("cmsAddress"), q.getOrDefault("cmsKey", "")});
            send(exchange, 200, "{\"linked\":true}");
        });
        server.createContext("/getDetails", exchange -> {
            String[] link = links.get(String.valueOf(query(exchange).get("user_code")));
            send(exchange, 200, link == null ? "{}"
                    : "{\"cmsAddress\":" + quote(link[0]) + ",\"cmsKey\":" + quote(link[1]) + "}");
        });
        server.start();
        System.out.println("sign-in stand-in on 127.0.0.1:" + args[0]);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> out = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return out;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String json) throws java.io.IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
