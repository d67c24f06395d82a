import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Gradle Enterprise server: access keys, build scans and build cache entries in memory.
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
            byte[] answer = stored.get(request);
            if (request.equals("POST /keys")) {
                answer = UUID.randomUUID().toString().getBytes();
                stored.put("Bearer " + new String(answer), answer);
            } else if (request.equals("POST /scans") && stored.containsKey(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
                String scan = "/s/" + UUID.randomUUID();
                stored.put("GET " + scan, body);
                answer = ("http://127.0.0.1:" + exchange.getLocalAddress().getPort() + scan).getBytes();
            } else if (request.startsWith("PUT /cache/")) {
                stored.put(request.replace("PUT", "GET"), body);
                answer = new byte[0];
            }
            exchange.sendResponseHeaders(answer != null ? 200 : request.equals("POST /scans") ? 401 : 404, answer == null || answer.length == 0 ? -1 : answer.length);
            if (answer != null) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

}
