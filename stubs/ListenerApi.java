// Stand-in for the hawk web application (PHP), which is not to be had here. It serves only the two
// listener_api endpoints that ClientThread posts to, on localhost:9090: it decodes the form fields,
// prints a line a request and answers with what it received. Start it with: java stubs/ListenerApi.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ListenerApi {

    private static final String BASE = "/hawk/index.php/listener_api/";

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 9090), 0);
        server.createContext(BASE + "listen", ListenerApi::answer);
        server.createContext(BASE + "send_message", ListenerApi::answer);
        server.start();
        System.out.println("listener_api stand-in on http://localhost:9090" + BASE);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        String line = exchange.getRequestURI().getPath().substring(BASE.length()) + " " + fields;
        System.out.println(line);
        byte[] reply = ("received " + line).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
