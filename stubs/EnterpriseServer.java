import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Gradle Enterprise server: `java stubs/EnterpriseServer.java <port>` serves, on
 * 127.0.0.1, access keys, build scans and build cache entries, all kept in memory.
 */
public final class EnterpriseServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] answer = null;
            if (request.equals("POST /keys")) {
                answer = UUID.randomUUID().toString().getBytes();
                stored.put("key " + new String(answer), answer);
            } else if (request.equals("POST /scans") && stored.containsKey(authorization.replace("Bearer ", "key "))) {
                String scan = "/s/" + UUID.randomUUID();
                stored.put("GET " + scan, body);
                answer = ("http://127.0.0.1:" + exchange.getLocalAddress().getPort() + scan).getBytes();
            } else if (request.startsWith("PUT /cache/")) {
                stored.put(request.replace("PUT", "GET"), body);
                answer = new byte[0];
            } else if (request.startsWith("GET ")) {
                answer = stored.get(request);
            }
            int status = answer != null ? 200 : request.startsWith("POST") ? 401 : 404;
            exchange.sendResponseHeaders(status, answer == null || answer.length == 0 ? -1 : answer.length);
            if (answer != null) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

}
