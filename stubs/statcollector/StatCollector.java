/*
 * Stand-in for the statistics collector (the Sentry server the server's --enable-statistics sends to),
 * which cannot be had here. Not part of the build; run it with
 *
 *     java stubs/statcollector/StatCollector.java [port, default 8480] [file, default stat-envelopes.log]
 *
 * It listens on 127.0.0.1:<port>, answers the server's probe (GET on the base URI) and stores each
 * envelope the Sentry SDK posts to /api/<project>/envelope/ (gunzipped when sent gzipped): appended
 * to the file, followed by an empty line, and printed. Point the server at it with
 * FLOWIX_STAT_HOST=http://127.0.0.1:<port>/ and FLOWIX_STAT_DSN=http://<any key>@127.0.0.1:<port>/<project>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.GZIPInputStream;

public final class StatCollector {

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        final Path file = Path.of(args.length > 1 ? args[1] : "stat-envelopes.log");
        final var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                final String path = exchange.getRequestURI().getPath();
                if (exchange.getRequestMethod().equals("POST") && path.matches("/api/[^/]+/envelope/?")) {
                    InputStream body = exchange.getRequestBody();
                    if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                        body = new GZIPInputStream(body);
                    }
                    final String envelope = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                    synchronized (StatCollector.class) {
                        Files.writeString(file, envelope.strip() + "\n\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    System.out.println("envelope on " + path + ":\n" + envelope.strip());
                    reply(exchange, 200, "");
                } else if (exchange.getRequestMethod().equals("GET") && path.equals("/")) {
                    reply(exchange, 200, "statistics collector stand-in\n");
                } else {
                    reply(exchange, 404, "");
                }
            }
        });
        server.start();
        System.out.println("statistics collector stand-in on http://127.0.0.1:" + port + "/, envelopes to " + file.toAbsolutePath());
    }

    private static void reply(final HttpExchange exchange, final int status, final String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
