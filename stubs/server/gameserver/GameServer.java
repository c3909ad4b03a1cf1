/*
 * Stand-in for the game's web server (the server is not rebuilt here): a plain HTTP server on a
 * loopback port that serves the files under stubs/server/files. A request for <name>.zip with no
 * such file gets the folder <name> zipped; "VAR_HOST" in a .php file becomes the host the request
 * was sent to, so the replies carry absolute loopback URLs; a Range request gets 206 (416 past the
 * end). The app finds it through the server_domain and data_url settings; tests that find the
 * port taken point server_domain at the port it took.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameServer
{
    public static final int PORT = 18765;
    private static final File ROOT = new File("stubs/server/files");
    private static HttpServer s_Server;
    /** The requests served, as "METHOD /path?query status", in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<String>();

    public static void main(String[] args) throws IOException
    {
        System.out.println("game server stand-in on " + start() + "/ serving " + ROOT);
    }

    /**
     * Starts the server once, on PORT, or on a free port when PORT is taken (by another run), and
     * returns its address, "http://host:port".
     */
    public static synchronized String start() throws IOException
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (s_Server == null)
        {
            try
            {
                s_Server = HttpServer.create(new InetSocketAddress(loopback, PORT), 0);
            }
            catch (BindException e)
            {
                s_Server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
                System.err.println("game server stand-in: port " + PORT + " in use, on " + s_Server.getAddress().getPort() + " instead");
            }
            s_Server.createContext("/", GameServer::handle);
            s_Server.start();
        }
        return "http://" + loopback.getHostAddress() + ":" + s_Server.getAddress().getPort();
    }

    private static void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        File file = new File(ROOT, path);
        byte[] body = null;
        if (path.contains(".."))
            body = null;
        else if (file.isFile())
            body = Files.readAllBytes(file.toPath());
        else if (path.endsWith(".zip") && new File(ROOT, path.substring(0, path.length() - 4)).isDirectory())
            body = zip(new File(ROOT, path.substring(0, path.length() - 4)));
        if (body == null)
        {
            send(ex, 404, new byte[0]);
            return;
        }
        if (path.endsWith(".php"))
            body = new String(body, StandardCharsets.UTF_8).replace("VAR_HOST", ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes="))
        {
            String[] r = range.substring(6).split("-", -1);
            int from = Integer.parseInt(r[0].trim());
            int to = r[1].trim().isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(r[1].trim()), body.length - 1);
            if (from >= body.length)
            {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(ex, 416, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(body, from, part, 0, part.length);
            send(ex, 206, part);
            return;
        }
        send(ex, 200, body);
    }

    private static byte[] zip(File dir) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (File f : dir.listFiles())
            {
                if (!f.isFile())
                    continue;
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException
    {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status);
        System.err.println("game server: " + requests.get(requests.size() - 1));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }
}
