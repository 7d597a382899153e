/*
 * Stand-in for the phone gateway and the score site, which can't be had here: a small HTTP server
 * on this machine. The game sends its upload to the gateway with the real address in the
 * x-online-host header; this server reads the score path and its gameid, score, proc and mobile
 * parameters from that header, prints what it records, and answers 200 with a body naming it.
 * Any other path gets 404.
 *
 * Start: java stubs/ScoreGateway.java [port]   (port 8172 by default; 0 picks a free one)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreGateway {
    static final String SCORE_PATH = "/game/score/record.php";
    static final String[] FIELDS = {"gameid", "score", "proc", "mobile"};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8172;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ScoreGateway::handle);
        server.start();
        System.out.println("score gateway listening on port " + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("x-online-host");
        URI uri = URI.create(target != null ? target : exchange.getRequestURI().toString());
        int status = 404;
        String body = "not found: " + uri.getPath();
        if (SCORE_PATH.equals(uri.getPath())) {
            StringBuilder record = new StringBuilder("recorded");
            for (String field : FIELDS) {
                record.append(' ').append(field).append('=').append(param(uri.getRawQuery(), field));
            }
            body = record.toString();
            status = 200;
            System.out.println(body);
        }
        byte[] data = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static String param(String query, String name) throws UnsupportedEncodingException {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (key.equals(name)) {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return "";
    }
}
