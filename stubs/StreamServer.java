// Stand-in for a Shoutcast stream server, on this machine: serves /7.html (the status line built
// from stream-server.properties), a live stream at /stream, and the files of stubs/audio at
// /audio/NAME. Start it from the project folder with: java stubs/StreamServer.java [port]
// (8765 by default, the port of the screens' playlist arrays).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Answers on the loopback address only, with status counts and title that are fixed values read
 * once from stream-server.properties, unlike a real Shoutcast server, whose status line reports
 * live figures; its stream also ends each listener after thirty seconds, where a real server keeps
 * sending until the listener leaves.
 */
public class StreamServer
{
    /** How long one listener hears the stream before the server ends it. */
    private static final long STREAM_MILLIS = 30000;

    private final Path dir;
    private final Properties settings = new Properties();
    private HttpServer server;

    public StreamServer(Path dir) throws IOException
    {
        this.dir = dir;
        try (InputStream in = new FileInputStream(dir.resolve("stream-server.properties").toFile()))
        {
            settings.load(in);
        }
    }

    public static void main(String[] args) throws IOException
    {
        StreamServer s = new StreamServer(Paths.get("stubs"));
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stream server on http://localhost:" + s.server.getAddress().getPort() + "/");
    }

    public void start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/7.html", this::status);
        server.createContext("/stream", this::stream);
        server.createContext("/audio/", this::file);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** "current listeners,status,peak,max,unique listeners,bitrate,song title" */
    private void status(HttpExchange exchange) throws IOException
    {
        String line = String.join(",", settings.getProperty("currentListeners"), settings.getProperty("status"),
                settings.getProperty("peakListeners"), settings.getProperty("maxListeners"),
                settings.getProperty("uniqueListeners"), settings.getProperty("bitrate"), settings.getProperty("songTitle"));
        send(exchange, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The stream's file over and over at the bitrate of the settings, until the listener leaves
     * or its time is up.
     */
    private void stream(HttpExchange exchange) throws IOException
    {
        byte[] audio = Files.readAllBytes(dir.resolve("audio").resolve(settings.getProperty("streamFile")));
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.sendResponseHeaders(200, 0);
        int chunk = Integer.parseInt(settings.getProperty("bitrate")) * 1000 / 8 / 10;
        long end = System.currentTimeMillis() + STREAM_MILLIS;
        try (OutputStream out = exchange.getResponseBody())
        {
            for (int at = 0; System.currentTimeMillis() < end; at = (at + chunk) % audio.length)
            {
                out.write(audio, at, Math.min(chunk, audio.length - at));
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The listener left.
        }
    }

    private void file(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        Path file = dir.resolve("audio").resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(dir.resolve("audio")) || !Files.isRegularFile(file))
        {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, "audio/ogg", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        send(exchange, 200, type, body);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
