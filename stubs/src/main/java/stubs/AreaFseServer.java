/*
 * Stand-in for the AreaFse server, the local SESAM-Vitale server. It answers
 * GET /areafse/fermerSession with 200 on the port it is given: the portHTTP of AreaFse's
 * conf\areafse.properties. Running, AreaFse is seen as started; stopped, as not started.
 * Run: java -cp stubs/target/classes stubs.AreaFseServer <port>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AreaFseServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("Serveur AreaFse sur http://localhost:" + port + "/areafse/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/areafse/fermerSession", exchange -> {
            byte[] bytes = "Session fermée\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("GET".equals(exchange.getRequestMethod()) ? 200 : 405, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
