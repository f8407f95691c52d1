/*
 * Stand-in for the manual server: a small working replacement, not the real server, on the JDK's own HTTP server.
 * It answers /camapp/ProductManual.get.php (GET or POST) with {"data":{"pageList":[...]}}, one URL a page image
 * of the folder it is given (sorted by name, on the address the request came to), serves those images, answers
 * 404 to anything else, and prints one line a request.
 *
 *   java stubs/manual/ManualServer.java PORT FOLDER
 */
package manual;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManualServer {
    private final HttpServer server;
    private final File folder;

    public ManualServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private List<String> images() {
        List<String> names = new ArrayList<>();
        String[] all = folder.list();
        for (String name : all == null ? new String[0] : all) {
            if (name.toLowerCase().matches(".*\\.(png|jpe?g|gif|bmp|webp)") && new File(folder, name).isFile()) {
                names.add(name);
            }
        }
        Collections.sort(names);
        return names;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        if (path.equals("/camapp/ProductManual.get.php")) {
            List<String> urls = new ArrayList<>();
            for (String name : images()) {
                String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
                urls.add("\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + encoded + "\"");
            }
            body = ("{\"data\":{\"pageList\":[" + String.join(",", urls) + "]}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (images().contains(path.substring(1))) {
            body = Files.readAllBytes(new File(folder, path.substring(1)).toPath());
        } else {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ManualServer server = new ManualServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("manual server stand-in on port " + server.getPort() + ", pages from " + args[1]);
    }
}
