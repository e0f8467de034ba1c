// Stand-in for the download and streaming servers the library reaches (ambient sound pack,
// dictionary archive, HLS audiobook chapters, covers): serves stubs/server/files/ on this machine.
package co.ixtara.reader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Static HTTP server bound to 127.0.0.1 on a free port. A GET of /PATH answers the file
 * FILES/PATH with its Content-Length and a Content-Type taken from its extension, or 404.
 */
public class StubServer {
    /** The served folder, relative to the project folder (the working directory of Maven's tests). */
    public static final File FILES = new File("stubs/server/files");

    private final File mRoot;
    private HttpServer mServer;

    public StubServer() {
        this(FILES);
    }

    public StubServer(File root) {
        mRoot = root;
    }

    public void start() throws IOException {
        // Unlike the remote servers, the address changes on each start: port 0 takes a free port,
        // so URLs must come from getBaseUrl after start.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** For example http://127.0.0.1:41234/ ; a file's URL is this plus its path under FILES. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(mRoot, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "ts": return "video/mp2t";
            case "ogg": return "audio/ogg";
            case "png": return "image/png";
            case "json": return "application/json";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }
}
