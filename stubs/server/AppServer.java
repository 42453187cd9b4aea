// Stand-in for the app's backend, which can't be had here. It listens on localhost:8080, the port
// that app_url names, and answers POST /updateGPSnotificationData with the JSON reply in the file
// named on its command line, read anew for each request so that an edit reaches the next poll.
// Start: java stubs/server/AppServer.java stubs/server/reply.json
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AppServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/updateGPSnotificationData", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] reply = Files.readAllBytes(Paths.get(args[0]));
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
    }
}
