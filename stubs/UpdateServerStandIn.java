/*
 * STAND-IN for the update server, an outside web server that the app browses and downloads update
 * packages from. It serves a folder of this machine, for real, on 127.0.0.1, so that the app's
 * download screen runs through whole in tests and tries here. Point the app at it with the system
 * properties updatesUrl=http://127.0.0.1:<port>, internetCheckHost=127.0.0.1 and
 * internetCheckPort=<port> (the app's internet check is a TCP connect, which this port takes).
 *
 *   java stubs/UpdateServerStandIn.java <port> <folder>
 *
 * POST /listFiles.php, form field targetDir ("/" or "/a/b/"): {"directories":[...],"files":[...]},
 *      the names in that folder, sorted
 * GET /<path>: the file's bytes
 * A folder or file that is missing or would leave <folder> answers 404. It prints one line for
 * each request it answers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class UpdateServerStandIn {

    private final HttpServer server;
    private final Path root;

    /** Starts serving folder on 127.0.0.1:port (0 picks a free port). */
    public UpdateServerStandIn(int port, File folder) throws IOException {
        root = folder.toPath().toRealPath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        if (exchange.getRequestMethod().equals("POST") && path.equals("/listFiles.php")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = listing(inside(formField(body, "targetDir")));
        } else {
            Path file = inside(path);
            answer = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
        int status = answer == null ? 404 : 200;
        if (answer == null) answer = "not found".getBytes(StandardCharsets.UTF_8);
        System.out.println("update server: " + exchange.getRequestMethod() + " " + path + " -> " + status
                + " (" + answer.length + " bytes)");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(answer);
        }
    }

    private static String formField(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The path under the served folder, or null when it is missing or would leave the folder. */
    private Path inside(String relative) {
        if (relative == null) return null;
        Path path = root.resolve(relative.replaceFirst("^/+", "")).normalize();
        return path.startsWith(root) ? path : null;
    }

    private static byte[] listing(Path dir) throws IOException {
        if (dir == null || !Files.isDirectory(dir)) return null;
        List<String> directories = new ArrayList<>();
        List<String> files = new ArrayList<>();
        try (Stream<Path> entries = Files.list(dir)) {
            entries.sorted().forEach(p -> (Files.isDirectory(p) ? directories : files).add(p.getFileName().toString()));
        }
        String json = "{\"directories\":" + jsonArray(directories) + ",\"files\":" + jsonArray(files) + "}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static String jsonArray(List<String> names) {
        StringBuilder json = new StringBuilder("[");
        for (String name : names) {
            if (json.length() > 1) json.append(',');
            json.append('"').append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append(']').toString();
    }

    public static void main(String[] args) throws IOException {
        UpdateServerStandIn server = new UpdateServerStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server stand-in on http://127.0.0.1:" + server.port());
    }
}
