package helpinfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Replacement for the app's help-info server, on this machine only (loopback). GET on any path with
 * {@code ?i=<code>} answers, with status 200, the lines of the file named {@code <code>} in the folder
 * given at start; a code with no file gets 404. Lines, in order: mode, consent country code
 * ({@code 1:CC} or {@code 0:CC}), more link, dialog title, dialog text, dialog link.
 * By hand: {@code java stubs/server/helpinfo/HelpInfoServer.java <folder> [port]}.
 */
public class HelpInfoServer {

    private final HttpServer server;

    public HelpInfoServer(int port, final Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String code = codeOf(exchange.getRequestURI().getRawQuery());
                Path file = code == null ? null : folder.resolve(code);
                byte[] answer = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
                exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
                if (answer != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(answer);
                    }
                }
                exchange.close();
            }
        });
    }

    private static String codeOf(String query) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith("i=") && pair.length() > 2) {
                return URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18086;
        new HelpInfoServer(port, Paths.get(args[0])).start();
        System.out.println("help-info server on http://localhost:" + port + "/ serving " + args[0]);
    }
}
