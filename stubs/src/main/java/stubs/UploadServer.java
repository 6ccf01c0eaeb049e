/*
 * Stand-in for the web application's upload server. It receives the multipart/form-data upload of
 * a scanned document (MyUtil.uploadScannedFlux), stores the file in a folder and answers what it
 * stored, one "name=value" a line: "fichier" (the file's name), "taille" (its size), "cookie" (the
 * Cookie header it got), then each field.
 * Run: java -cp stubs/target/classes stubs.UploadServer <port> <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] HEADERS_END = {'\r', '\n', '\r', '\n'};

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        start(port, folder);
        System.out.println("Serveur d'envoi sur http://localhost:" + port + "/ - fichiers reçus dans " + folder.getAbsolutePath());
    }

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> receive(exchange, folder));
        server.start();
        return server;
    }

    private static void receive(HttpExchange exchange, File folder) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!"POST".equals(exchange.getRequestMethod()) || boundary == null || !boundary.find()) {
            answer(exchange, 400, "Envoi multipart/form-data attendu\n");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        StringBuilder stored = new StringBuilder();
        Map<String, String> fields = new TreeMap<>();
        int part = indexOf(body, delimiter, 0);
        while (part >= 0) {
            int start = part + delimiter.length + CRLF.length;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, HEADERS_END, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + HEADERS_END.length, next - CRLF.length);
            String filename = parameter(headers, "filename");
            if (filename != null) {
                File file = new File(folder, new File(filename).getName());
                Files.write(file.toPath(), data);
                stored.append("fichier=").append(file.getName()).append('\n');
                stored.append("taille=").append(data.length).append('\n');
            } else {
                fields.put(parameter(headers, "name"), new String(data, StandardCharsets.UTF_8));
            }
            part = next;
        }
        if (stored.length() == 0) {
            answer(exchange, 400, "Aucun fichier reçu\n");
            return;
        }
        stored.append("cookie=").append(exchange.getRequestHeaders().getFirst("Cookie")).append('\n');
        fields.forEach((name, value) -> stored.append(name).append('=').append(value).append('\n'));
        answer(exchange, 200, stored.toString());
    }

    private static String parameter(String headers, String name) {
        Matcher matcher = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] searched, int from) {
        for (int i = from; i <= data.length - searched.length; i++) {
            int j = 0;
            while (j < searched.length && data[i + j] == searched[j]) {
                j++;
            }
            if (j == searched.length) {
                return i;
            }
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
