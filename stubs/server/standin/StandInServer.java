/*
 * Stand-in: the app's remote services (LeapCentral, the level back office and chat services,
 * the payment gateways) answered by one small HTTP server on 127.0.0.1 for the start and the
 * tests. Each part registers its routes from its own install(); state is kept in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** The one port setting; the app's URL strings name http://127.0.0.1:18080. */
    public static final int PORT = Integer.getInteger("standin.port", 18080);

    /** The parts' installers, each a class with a static install(). */
    private static final String[] PARTS = {
            "standin.leap.LeapCentral",
            "standin.level.LevelServices",
            "standin.nb.Gateways",
            "standin.pp.PartyPlanningMessages",
    };

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** Form fields of an application/x-www-form-urlencoded body. */
        public Map<String, String> form() {
            return parse(body);
        }
    }

    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(byte[] data, String contentType) {
            return new Reply(200, contentType, data);
        }
    }

    private static final class Route {
        final String prefix;
        final Handler handler;

        Route(String prefix, Handler handler) {
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    private static final List<Route> ROUTES = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private StandInServer() {
    }

    /** Registers a handler for every path that starts with prefix; the longest prefix wins. */
    public static void route(String prefix, Handler handler) {
        ROUTES.add(new Route(prefix, handler));
    }

    /** http://127.0.0.1:PORT + path. */
    public static String url(String path) {
        return "http://127.0.0.1:" + PORT + path;
    }

    /**
     * Starts the server with every part installed. Robolectric may load this class again in
     * another sandbox of the same JVM: the copy that starts last serves, with its own routes and
     * state, and a copy whose server gave way starts it again when asked.
     */
    public static synchronized void start() {
        Object serving = System.getProperties().get(StandInServer.class.getName());
        if (server != null && serving == server) {
            return;
        }
        try {
            if (server == null) {
                for (String part : PARTS) {
                    Class.forName(part).getMethod("install").invoke(null);
                }
            }
            if (serving != null) {
                ((HttpServer) serving).stop(0);
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            System.getProperties().put(StandInServer.class.getName(), server);
            server.createContext("/", StandInServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
    }

    private static void serve(HttpExchange exchange) throws java.io.IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Route best = null;
            for (Route route : ROUTES) {
                if (path.startsWith(route.prefix) && (best == null || route.prefix.length() > best.prefix.length())) {
                    best = route;
                }
            }
            if (best == null) {
                reply = Reply.text(404, "no stand-in route for " + path);
            } else {
                Map<String, String> headers = new LinkedHashMap<>();
                exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                reply = best.handler.handle(new Request(exchange.getRequestMethod(), path,
                        parse(exchange.getRequestURI().getRawQuery()), headers, body));
            }
        } catch (Exception e) {
            reply = Reply.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> out = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return out;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
