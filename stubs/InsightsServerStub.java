/*
 * Stand-in for the Insights server that the build-report uploader posts to; not the real server.
 * It listens on 127.0.0.1 at the given port and takes POST requests on api/builds/reports,
 * /bcc-reports and /raw-reports; other paths get 404. A request without an
 * "Authorization: license ..." header gets 401; any other gets 200, and its path, headers and body are printed and kept in received.
 * Run: java stubs/InsightsServerStub.java 8089
 */
package io.ralraro.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class InsightsServerStub {
    public record Received(String path, Map<String, List<String>> headers, String body) {}

    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public InsightsServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Set<String> paths = Set.of("/api/builds/reports", "/api/builds/bcc-reports", "/api/builds/raw-reports");
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            int status = !paths.contains(path) ? 404 : !"POST".equals(exchange.getRequestMethod()) ? 405
                    : authorization == null || !authorization.startsWith("license ") ? 401 : 200;
            if (status == 200) {
                received.add(new Received(path, exchange.getRequestHeaders(), body));
                System.out.println(path + " " + body);
            }
            byte[] answer = (status == 200 ? "{}" : "{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        InsightsServerStub stub = new InsightsServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Insights server stub listening on 127.0.0.1:" + stub.port());
    }
}
