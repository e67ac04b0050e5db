import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the two web servers the game talks to: the game tracker (host.php, list.php,
 * host_remove.php) and the vendor's version page (/lux/version/). One JDK HTTP server on
 * 127.0.0.1 answers both; the game reaches it through the JVM proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), and routes on the request's path.
 *
 * Usage: java WebStandIn PORT LATEST_VERSION "CHANGE NOTES"   (a '~' in the notes is a line break)
 */
public class WebStandIn
{
    /** registered hosts by caller address, in registration order */
    private final Map<String, String> hosts = new LinkedHashMap<>();
    private final String latestVersion;
    private final String changes;

    public WebStandIn(String latestVersion, String changes)
    {
        this.latestVersion = latestVersion;
        this.changes = changes;
    }

    /** Starts the server on 127.0.0.1 at the given port (0 picks a free one) and returns it. */
    public HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/lux/host.php", this::host);
        server.createContext("/lux/list.php", this::list);
        server.createContext("/lux/host_remove.php", this::remove);
        server.createContext("/lux/version/", e -> answer(e,
                "<number>" + latestVersion + "</number><changes>" + changes + "</changes>"));
        server.start();
        return server;
    }

    private void host(HttpExchange e) throws IOException
    {
        Map<String, String> q = query(e);
        String ip = e.getRemoteAddress().getAddress().getHostAddress();
        synchronized (hosts)
        {
            hosts.put(ip, "<host><name>" + q.get("name") + "</name><ip>" + ip + "</ip><numberOfPlayers>"
                    + q.get("numberOfPlayers") + "</numberOfPlayers><boardSize>" + q.get("boardSize")
                    + "</boardSize><version>" + q.get("version") + "</version><timestamp>"
                    + new java.util.Date() + "</timestamp></host>");
        }
        answer(e, "<ip>" + ip + "</ip>");
    }

    private void list(HttpExchange e) throws IOException
    {
        StringBuilder all = new StringBuilder();
        synchronized (hosts)
        {
            for (String h : hosts.values()) all.append(h).append('\n');
        }
        answer(e, all.toString());
    }

    private void remove(HttpExchange e) throws IOException
    {
        synchronized (hosts)
        {
            hosts.remove(e.getRemoteAddress().getAddress().getHostAddress());
        }
        answer(e, "removed");
    }

    private static Map<String, String> query(HttpExchange e)
    {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = e.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void answer(HttpExchange e, String body) throws IOException
    {
        byte[] bytes = body.getBytes("UTF-8");
        e.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = e.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        new WebStandIn(args.length > 1 ? args[1] : "2.4", args.length > 2 ? args[2] : "").start(port);
        System.out.println("web stand-in listening on 127.0.0.1:" + port);
    }
}
