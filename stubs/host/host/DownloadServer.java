package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game's download server: serves the files put on it over HTTP on 127.0.0.1,
 * with their length, in 16 KB pieces a few milliseconds apart; any other path answers 404.
 */
public final class DownloadServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public DownloadServer(int millisPerPiece) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            byte[] file = files.get(exchange.getRequestURI().getPath());
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int offset = 0; offset < file.length; offset += 16384) {
                    body.write(file, offset, Math.min(16384, file.length - offset));
                    body.flush();
                    Thread.sleep(millisPerPiece);
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
        });
        server.start();
    }

    /** Puts a file of size bytes at path and returns its URL. */
    public String put(String path, int size) {
        byte[] file = new byte[size];
        for (int i = 0; i < size; i++) file[i] = (byte) (i * 31 + path.length());
        files.put(path, file);
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public byte[] file(String path) {
        return files.get(path);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
