package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small working replacement of the app's backend, on 127.0.0.1 port 80 (the app's host
 * names point there through stubs/hosts). Requests go by URL path alone (the host name and
 * query string are ignored) to an {@link Endpoint} (JSON in, JSON envelope out) or to a raw
 * {@link HttpHandler} (uploads, downloads). Every JSON reply is HTTP 200. A JSON request that
 * carries a user's replaced token answers flag "301" whatever its path ({@link Accounts#signedOut}).
 */
public final class Server {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 80;

    private static final Map<String, Endpoint> ENDPOINTS = new ConcurrentHashMap<String, Endpoint>();
    private static final Map<String, HttpHandler> RAW = new ConcurrentHashMap<String, HttpHandler>();

    private static HttpServer server;
    private static ExecutorService executor;

    private Server() {
    }

    public static void main(String[] args) {
        if (!start()) {
            log("not started: something already answers on " + HOST + ":" + PORT);
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(Server::stop));
        // The server's dispatcher thread keeps the JVM running.
    }

    /**
     * Loads the seed, registers the endpoints and starts listening. Returns false at once,
     * doing nothing, when a server is already running in this JVM or something already
     * answers on 127.0.0.1:80; true when this call started it.
     */
    public static synchronized boolean start() {
        if (server != null || answers()) {
            return false;
        }
        State.reset();
        Endpoints.registerAll();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 50);
            s.createContext("/", Server::handle);
            executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
        } catch (IOException e) {
            throw new UncheckedIOException("stub server cannot listen on " + HOST + ":" + PORT, e);
        }
        log("listening on http://" + HOST + ":" + PORT + "/, seed " + State.seedPath().toAbsolutePath());
        return true;
    }

    /** Stops the server this JVM started (nothing happens otherwise). */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
            log("stopped");
        }
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    /** Registers a JSON endpoint by full URL path, e.g. "/HYMIS/ClientBaseInfo/QueryArea". */
    public static void register(String path, Endpoint endpoint) {
        ENDPOINTS.put(path, endpoint);
    }

    /**
     * Registers a handler that gets the raw exchange and writes the whole response itself
     * (and closes it). A path ending in "/" also takes every path below it.
     */
    public static void registerRaw(String path, HttpHandler handler) {
        RAW.put(path, handler);
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, PORT), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        try {
            HttpHandler raw = rawHandler(path);
            if (raw != null) {
                log(exchange.getRequestMethod() + " " + path + " (raw)");
                raw.handle(exchange);
                return;
            }
            Endpoint endpoint = ENDPOINTS.get(path);
            String body;
            Map<String, Object> args;
            try {
                args = readArgs(exchange);
            } catch (Exception e) {
                args = null;
                log(exchange.getRequestMethod() + " " + path + ": cannot decode request: " + e);
            }
            Object signedOut;
            synchronized (State.class) {
                signedOut = args == null ? null : State.get().accounts.signedOut(path, args);
            }
            if (signedOut != null) {
                log(exchange.getRequestMethod() + " " + path + " " + args + ": token replaced, flag 301");
                body = Json.write(signedOut);
            } else if (endpoint == null) {
                log(exchange.getRequestMethod() + " " + path + ": unknown path");
                body = Json.write(Reply.fail("unknown path: " + path));
            } else {
                if (args == null) {
                    body = Json.write(Reply.fail("cannot decode request to " + path));
                } else {
                    log(exchange.getRequestMethod() + " " + path + " " + args);
                    synchronized (State.class) {
                        body = Json.write(endpoint.handle(args));
                    }
                }
            }
            sendText(exchange, body);
        } catch (Exception e) {
            log(path + ": " + e);
            e.printStackTrace();
            try {
                sendReply(exchange, Reply.fail("server error at " + path + ": " + e));
            } catch (Exception ignored) {
                // the response was already under way
            }
        } finally {
            exchange.close();
        }
    }

    private static HttpHandler rawHandler(String path) {
        HttpHandler handler = RAW.get(path);
        String best = null;
        if (handler == null) {
            for (String prefix : RAW.keySet()) {
                if (prefix.endsWith("/") && path.startsWith(prefix)
                        && (best == null || prefix.length() > best.length())) {
                    best = prefix;
                }
            }
            handler = best == null ? null : RAW.get(best);
        }
        return handler;
    }

    /**
     * The argument map of a request: empty for an empty body; for {"data":"<cipher text>"}
     * the decrypted JSON map (see {@link Crypto}).
     */
    public static Map<String, Object> readArgs(HttpExchange exchange) throws Exception {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new LinkedHashMap<String, Object>();
        }
        return Json.readMap(Crypto.decrypt((String) Json.readMap(text).get("data")));
    }

    /** Sends a reply (e.g. from {@link Reply}) as JSON with HTTP 200, for raw handlers. */
    public static void sendReply(HttpExchange exchange, Object reply) throws IOException {
        sendText(exchange, Json.write(reply));
    }

    private static void sendText(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void log(String line) {
        System.err.println("[stubserver] " + line);
    }
}
