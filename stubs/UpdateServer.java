// Stand-in for the update server and for the platform's gateway, on the JDK's HTTP server alone.
// java stubs/UpdateServer.java RELEASE_FOLDER [PORT] serves one release as the release tool writes it,
// dist/jar/VERSION/ with list.txt and the jars, on localhost (port 8090 by default).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        String version = folder.getFileName().toString();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        String base = "http://localhost:" + port + "/update/" + version + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/taishan", ex -> {
            boolean known = ex.getRequestURI().getPath().matches("/taishan(/(transfer|schedule|finance))?/version");
            send(ex, known ? 200 : 404, known ? "{\"version\":\"1.0.0\"}".getBytes(StandardCharsets.UTF_8) : new byte[0]);
        });
        server.createContext("/update", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/update")) {
                Map<String, String> params = new TreeMap<>();
                String query = ex.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                System.out.println("report " + params);
                String answer = version.equals(params.get("basic")) ? "{\"status\":false}"
                        : "{\"status\":true,\"data\":\"" + base + "list.txt\"}";
                send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String prefix = "/update/" + version + "/";
            Path file = path.startsWith(prefix) ? folder.resolve(path.substring(prefix.length())).normalize() : null;
            if (file == null || !folder.equals(file.getParent()) || !Files.isRegularFile(file)) {
                send(ex, 404, new byte[0]);
            } else if (file.getFileName().toString().equals("list.txt")) {
                StringBuilder list = new StringBuilder();
                for (String line : Files.readAllLines(file)) {
                    String[] info = line.split(" ");
                    list.append(info.length == 4 ? info[0] + " " + info[1] + " " + info[2] + " " + base + info[1] : line).append("\n");
                }
                send(ex, 200, list.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, Files.readAllBytes(file));
            }
        });
        server.start();
        System.out.println("listening on " + base);
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
