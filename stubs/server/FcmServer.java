// Stand-in for Firebase Cloud Messaging's legacy HTTP send (not served here): POST /fcm/send.
// A JSON message with a "to" is accepted, answered with success and printed; one without is refused.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class FcmServer {
    public static final int DEFAULT_PORT = 8091;
    private static final Pattern TO = Pattern.compile("\"to\"\\s*:\\s*\"[^\"]+\"");
    private static final AtomicLong ids = new AtomicLong();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("FcmServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/fcm/send");
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) until the returned server is stopped. */
    public static HttpServer start(int port) throws IOException {
        return Http.serve(port, "/fcm/send", FcmServer::send);
    }

    /**
     * No Authorization header is checked, though FCM's legacy send answers 401 without a valid
     * key.
     */
    private static void send(HttpExchange exchange) throws IOException {
        String body = Http.postBody(exchange);
        if (body == null)
            return;
        if (!TO.matcher(body).find()) {
            Http.reply(exchange, 400, "{\"error\":\"Missing \\\"to\\\"\"}");
            return;
        }
        System.out.println("FcmServer got: " + body);
        long id = ids.incrementAndGet();
        Http.reply(exchange, 200, "{\"multicast_id\":" + id + ",\"success\":1,\"failure\":0,\"canonical_ids\":0,"
                + "\"results\":[{\"message_id\":\"0:" + id + "\"}]}");
    }
}
