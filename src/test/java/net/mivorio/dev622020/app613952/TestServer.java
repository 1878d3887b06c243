package net.mivorio.dev622020.app613952;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The local HTTP server that stands in for the network: the app's remote addresses point at
 * http://localhost:8089/.
 */
final class TestServer implements AutoCloseable {

    static final String BASE = "http://localhost:8089";

    private final HttpServer server;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.start();
    }

    /** Serves body with contentType and status at path (and below it), instead of what it served there. */
    TestServer serve(String path, int status, String contentType, byte[] body) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException none) {
            // nothing served there yet
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    TestServer serve(String path, String contentType, String body) {
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves what the screens' track lists point at: for each screen its stream, the stream's
     * status page, its remote files and its remote playlist (one track, "Listed tone").
     */
    TestServer serveApp() {
        serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        byte[] audio = "RIFF....WAVEfmt ".getBytes(StandardCharsets.US_ASCII);
        for (int screen = 148894; screen <= 148899; screen++) {
            serve("/stream/Audio" + screen, 200, "audio/mpeg", audio);
            serve("/audio/Audio" + screen + "/", 200, "audio/wav", audio);
            serve("/playlists/Audio" + screen + ".m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:1,Listed tone\n/audio/Audio" + screen + "/listed.wav\n");
        }
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
