/*
 * Stand-in for the PVG upload server, which cannot be had here. It receives a packed delivery
 * for a destination, POST /pvg/<destination>/<zip name>, and stores it as
 * <folder>/<destination>/<zip name>.
 *
 * Start: PvgUploadServer [port, default 8090] [folder, default pvg-inbox]
 */
package nl.dorvolio.zorgttp.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PvgUploadServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(PvgUploadServer.class);

    private final HttpServer server;
    private final File folder;

    private PvgUploadServer(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File folder = new File(args.length > 1 ? args[1] : "pvg-inbox");
        start(port, folder);
        LOGGER.info("PVG upload server on http://localhost:{}/pvg, storing in {}", port, folder.getAbsolutePath());
    }

    /**
     * Starts the server on this machine's loopback address; port 0 takes a free port.
     */
    public static PvgUploadServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PvgUploadServer pvg = new PvgUploadServer(server, folder);
        server.createContext("/pvg/", pvg::handle);
        server.start();
        return pvg;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange; InputStream body = exchange.getRequestBody()) {
            String[] parts = exchange.getRequestURI().getRawPath().substring("/pvg/".length()).split("/");
            if (!"POST".equals(exchange.getRequestMethod()) || parts.length != 2) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            String destination = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
            String fileName = URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            Path target = new File(new File(folder, destination), fileName).toPath();
            Files.createDirectories(target.getParent());
            Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.info("Received {} for {} ({} bytes)", fileName, destination, Files.size(target));
            exchange.sendResponseHeaders(201, -1);
        }
    }
}
