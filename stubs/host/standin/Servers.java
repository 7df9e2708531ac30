/*
 * STAND-IN for the app's servers. It is not part of the app. The real update, car-data, sound, support,
 * privacy and manual servers cannot be reached, so the tests and the start example run this instead:
 * one in-process HTTP (port 80) and HTTPS (port 443) server on 127.0.0.1 (com.sun.net.httpserver)
 * that serves the app's endpoints (listed below) from the data files in stubs/data/ and records
 * every request. The app's URLs stay as written: -Djdk.net.hosts.file=stubs/hosts maps its host
 * names to 127.0.0.1, and the self-signed key pair target/standin.jks (made by
 * build/android-resources.sh) serves HTTPS and is trusted through -Djavax.net.ssl.trustStore.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Endpoints (the host name is ignored, the path decides; repeated slashes are collapsed, so
 * {@code .../firmware//revision.txt} is {@code stubs/data/.../firmware/revision.txt}):
 * <ul>
 * <li>any path ending in {@code app.php}: {@code online_version=android&app_name=<name>} answers
 *     {@link #appVersion}, or else {@code <name>} from stubs/data/app_versions.properties; empty
 *     body otherwise;</li>
 * <li>{@code content.php}: the JSON list {@code ["./<name>",…]} of the folders beside it that
 *     hold {@code <name>/<name>.bin} (404 if listed in {@link #missing});</li>
 * <li>{@code pincode_recovery.php}: parses the form, adds it to {@link #pinRecoveries}, answers
 *     "1" if email, pass, carName and sender are present and {@link #failPinRecovery} is false,
 *     else "0", after {@link #answerDelay} ms;</li>
 * <li>{@code diagnostics.php}: {@link #relayHost}, after {@link #answerDelay} ms;
 *     {@code developer_mode_validation.php}: {@link #developerHours};</li>
 * <li>anything else: the file under stubs/data/ for GET and HEAD (Content-Length, Last-Modified),
 *     404 if missing or listed in {@link #missing}, 405 for other methods.</li>
 * </ul>
 */
public final class Servers {

    /** One request as the server received it. */
    public static final class Request {
        public final String scheme, method, host, path, query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String scheme, String method, String host, String path, String query,
                Map<String, List<String>> headers, byte[] body) {
            this.scheme = scheme; this.method = method; this.host = host; this.path = path;
            this.query = query; this.headers = headers; this.body = body;
        }

        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }

        /** The URL as the app wrote it, e.g. https://sm.updates.example/car_data/Data.csv. */
        public String url() { return scheme + "://" + host + path + (query == null ? "" : "?" + query); }

        @Override public String toString() { return method + " " + url() + (body.length > 0 ? " body=" + bodyText() : ""); }
    }

    /** Every request, in arrival order. */
    public static final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Forms of pincode_recovery.php requests (field name → URL-decoded value). */
    public static final List<Map<String, String>> pinRecoveries = new CopyOnWriteArrayList<>();

    /** Answer of app.php; null = the data file's entry for app_name. */
    public static volatile String appVersion = null;
    /** Answer of developer_mode_validation.php (hours of developer mode). */
    public static volatile int developerHours = 2;
    /** Makes pincode_recovery.php answer "0" even for a complete form. */
    public static volatile boolean failPinRecovery = false;
    /** Answer of diagnostics.php: the relay host. */
    public static volatile String relayHost = "127.0.0.1";
    /** Milliseconds pincode_recovery.php and diagnostics.php wait before they answer (a slow server). */
    public static volatile long answerDelay = 0;
    /** Last-Modified of every file in ms since the epoch; 0 = the file's mtime. */
    public static volatile long lastModified = 0;
    /** Request paths (slashes collapsed, e.g. "/app/Maxhaust/privacy/privacy.pdf") that answer 404. */
    public static final Set<String> missing = ConcurrentHashMap.newKeySet();
    /** Request paths (as for missing) that get no answer: the server closes the connection. */
    public static final Set<String> unanswered = ConcurrentHashMap.newKeySet();

    /** Folder of the data files; -Dstandin.data or <basedir>/stubs/data. */
    public static final Path data = Paths.get(System.getProperty("standin.data",
            Paths.get(System.getProperty("basedir", "."), "stubs", "data").toString())).toAbsolutePath().normalize();

    private Servers() { }

    /**
     * Starts both servers once per JVM and makes this copy of the class answer them; call it in
     * every test (it is cheap after the first time). Robolectric loads test-side classes once per
     * sandbox (one per SDK, graphics mode, …), so a JVM can hold several copies of this class, each
     * with its own fields; the servers run once and their requests go to the copy whose start()
     * ran last. The route is kept in the platform MBean server, the one JVM-wide registry that
     * every copy sees. Server threads are daemons, so they never keep the JVM alive. The key store
     * is javax.net.ssl.trustStore (default target/standin.jks) with
     * javax.net.ssl.trustStorePassword (default "standin").
     */
    @SuppressWarnings("unchecked")
    public static void start() {
        try {
            MBeanServer registry = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("standin:type=Servers");
            synchronized (registry) {
                AtomicReference<HttpHandler> route;
                if (registry.isRegistered(name)) {
                    route = (AtomicReference<HttpHandler>) registry.getAttribute(name, "Route");
                } else {
                    route = new AtomicReference<>();
                    bind(route);
                    registry.registerMBean(new StandardMBean(new Route(route), RouteMBean.class), name);
                }
                route.set(Servers::handle);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers: " + e, e);
        }
    }

    /** The JVM-wide route: the handler of the copy of this class that answers. */
    public interface RouteMBean { AtomicReference<HttpHandler> getRoute(); }

    private static final class Route implements RouteMBean {
        private final AtomicReference<HttpHandler> route;
        Route(AtomicReference<HttpHandler> route) { this.route = route; }
        @Override public AtomicReference<HttpHandler> getRoute() { return route; }
    }

    private static void bind(AtomicReference<HttpHandler> route) {
        Exception[] failure = new Exception[1];
        // Threads inherit the daemon flag from the thread that makes them, the dispatchers too.
        Thread starter = new Thread(() -> {
            HttpServer[] servers = new HttpServer[2];
            try {
                InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
                servers[0] = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
                HttpsServer secure = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                servers[1] = secure;
                secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                for (HttpServer server : servers) {
                    server.createContext("/", ex -> route.get().handle(ex));
                    server.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "standin-servers");
                        t.setDaemon(true);
                        return t;
                    }));
                    server.start();
                }
            } catch (Exception e) {
                failure[0] = e;
                for (HttpServer server : servers) if (server != null) server.stop(0);
            }
        }, "standin-servers-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw new IllegalStateException("stand-in servers did not start (ports 80/443 on 127.0.0.1)", failure[0]);
        }
    }

    /** Clears the recorded requests and puts every settable field back to its default. */
    public static void reset() {
        requests.clear();
        pinRecoveries.clear();
        missing.clear();
        unanswered.clear();
        appVersion = null;
        developerHours = 2;
        failPinRecovery = false;
        relayHost = "127.0.0.1";
        answerDelay = 0;
        lastModified = 0;
    }

    /** The recorded requests whose path ends with the given text. */
    public static List<Request> requestsTo(String pathEnd) {
        return requests.stream().filter(r -> r.path.endsWith(pathEnd)).collect(Collectors.toList());
    }

    /** Waits up to timeoutMs for a recorded request that matches; null if none came. */
    public static Request await(Predicate<Request> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Request r : requests) if (match.test(r)) return r;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("javax.net.ssl.trustStore", "target/standin.jks");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(file), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            String rawPath = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String method = ex.getRequestMethod();
            requests.add(new Request(ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http", method,
                    ex.getRequestHeaders().getFirst("Host"), rawPath, query,
                    Collections.unmodifiableMap(new LinkedHashMap<>(ex.getRequestHeaders())), body));

            String path = URLDecoder.decode(rawPath.replaceAll("/+", "/"), StandardCharsets.UTF_8);
            if (unanswered.contains(path)) return;
            String name = path.substring(path.lastIndexOf('/') + 1);
            switch (name) {
                case "app.php": {
                    Map<String, String> q = form(query);
                    String version = "";
                    if ("android".equals(q.get("online_version")) && q.get("app_name") != null) {
                        version = appVersion != null ? appVersion : versions().getProperty(q.get("app_name"), "");
                    }
                    text(ex, 200, version);
                    return;
                }
                case "content.php": {
                    Path here = file(path);
                    text(ex, missing.contains(path) ? 404 : 200, soundList(here == null ? null : here.getParent()));
                    return;
                }
                case "pincode_recovery.php": {
                    Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
                    pinRecoveries.add(f);
                    slowAnswer();
                    boolean complete = Stream.of("email", "pass", "carName", "sender")
                            .allMatch(k -> f.get(k) != null && !f.get(k).isEmpty());
                    text(ex, 200, complete && !failPinRecovery ? "1" : "0");
                    return;
                }
                case "diagnostics.php":
                    slowAnswer();
                    text(ex, 200, relayHost);
                    return;
                case "developer_mode_validation.php":
                    text(ex, 200, String.valueOf(developerHours));
                    return;
                default:
                    serveFile(ex, method, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private static void serveFile(HttpExchange ex, String method, String path) throws IOException {
        Path file = file(path);
        if (file == null || !Files.isRegularFile(file) || missing.contains(path)) {
            text(ex, 404, "not found: " + path);
            return;
        }
        if (!method.equals("GET") && !method.equals("HEAD")) {
            ex.getResponseHeaders().set("Allow", "GET, HEAD");
            text(ex, 405, "method not allowed");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        long modified = lastModified != 0 ? lastModified : Files.getLastModifiedTime(file).toMillis();
        ex.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atOffset(ZoneOffset.UTC)));
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".pdf") ? "application/pdf"
                : path.endsWith(".txt") || path.endsWith(".csv") ? "text/plain; charset=utf-8" : "application/octet-stream");
        send(ex, 200, bytes);
    }

    /** The data file for a request path, or null if the path leaves the data folder. */
    private static Path file(String path) {
        Path file = data.resolve(path.replaceFirst("^/+", "")).normalize();
        return file.startsWith(data) ? file : null;
    }

    private static String soundList(Path folder) throws IOException {
        List<String> names = new ArrayList<>();
        if (folder != null && Files.isDirectory(folder)) {
            try (Stream<Path> dirs = Files.list(folder)) {
                dirs.map(d -> d.getFileName().toString())
                        .filter(n -> Files.isRegularFile(folder.resolve(n).resolve(n + ".bin")))
                        .sorted().forEach(n -> names.add("\"./" + n + "\""));
            }
        }
        return "[" + String.join(",", names) + "]";
    }

    private static Properties versions() throws IOException {
        Properties p = new Properties();
        Path file = data.resolve("app_versions.properties");
        if (Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file)) { p.load(r); }
        }
        return p;
    }

    /** Parses a=b&c=d (URL-encoded) into a map. */
    private static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void slowAnswer() {
        try {
            Thread.sleep(answerDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void text(HttpExchange ex, int code, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the body with its Content-Length. HEAD gets the same Content-Length and no body, as
     * from a file server (the app reads a sound file's size that way).
     */
    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head || bytes.length == 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(head ? bytes.length : 0));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
