/*
 * Stand-in for the directory server that the app talks to (R.string.endpoint_url =
 * http://127.0.0.1:8089/service, see PAClient). The real server can't be had, so this small
 * server answers the same JSON API from stubs/server/directory.json, serves the placeholder
 * images and the details web page. Test/development use only; listens on 127.0.0.1.
 *
 * Settings (system properties): directory.port (8089), directory.data
 * (stubs/server/directory.json), directory.images (stubs/server/images); paths are relative to
 * the working directory, the project root.
 */
package directoryserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Start with {@link #start(int)}, stop with {@link #stop()}; every start reloads the data file. */
public final class DirectoryServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_DATA = "stubs/server/directory.json";
    public static final String DEFAULT_IMAGES = "stubs/server/images";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final AtomicInteger THREADS = new AtomicInteger();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Directory directory;
    private final Path images;
    private final String base;
    private volatile boolean stopped;

    private DirectoryServer(HttpServer http, ExecutorService pool, JsonObject data, Path images) {
        this.http = http;
        this.pool = pool;
        this.images = images;
        this.base = "http://127.0.0.1:" + http.getAddress().getPort();
        this.directory = new Directory(data, base);
    }

    /** Port from the system property directory.port, else 8089. */
    public static int configuredPort() {
        return Integer.getInteger("directory.port", DEFAULT_PORT);
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the configured data file and images dir. */
    public static DirectoryServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("directory.data", DEFAULT_DATA)),
                Paths.get(System.getProperty("directory.images", DEFAULT_IMAGES)));
    }

    public static DirectoryServer start(int port, Path dataFile, Path imagesDir) throws IOException {
        JsonObject data;
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Bad data file " + dataFile.toAbsolutePath() + ": " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "directory-server-" + THREADS.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        final DirectoryServer server;
        try {
            server = new DirectoryServer(http, pool, data, imagesDir);
        } catch (RuntimeException e) {
            http.stop(0);
            pool.shutdownNow();
            throw new IOException("Bad data file " + dataFile.toAbsolutePath() + ": " + e, e);
        }
        http.setExecutor(pool);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    /** Stops the server at once and frees the port; calling it again does nothing. */
    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            http.stop(0);
            pool.shutdownNow();
        }
    }

    public static void main(String[] args) throws IOException {
        final DirectoryServer server = start(configuredPort());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Directory server stand-in listening on " + server.base + " (API: " + server.base
                + "/service, details page: " + server.base + "/details?id=<id>&bd=<pa|pb>&lang=<pt|en>)");
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/service/")) {
                service(ex, path.substring("/service/".length()), method);
            } else if (path.startsWith("/images/") && isGet(method)) {
                image(ex, path.substring("/images/".length()));
            } else if (path.equals("/details") && isGet(method)) {
                detailsPage(ex);
            } else if (path.startsWith("/promo/") && isGet(method)) {
                String name = html(path.substring("/promo/".length()));
                send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<title>" + name + "</title></head><body><h1>Promo " + name + "</h1>"
                        + "<p>Placeholder page of the directory server stand-in.</p></body></html>");
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found: " + method + " " + path);
            }
        } catch (Throwable t) {
            try {
                send(ex, 500, "text/plain; charset=utf-8", "Internal error: " + t);
            } catch (IOException | RuntimeException ignored) {
                // the answer could not be written any more
            }
        } finally {
            ex.close();
        }
    }

    private void service(HttpExchange ex, String op, String method) throws IOException {
        if (!Directory.OPERATIONS.contains(op)) {
            send(ex, 404, "text/plain; charset=utf-8", "Unknown service path: /service/" + op);
            return;
        }
        if (!method.equals("POST")) {
            ex.getResponseHeaders().set("Allow", "POST");
            send(ex, 405, "text/plain; charset=utf-8", "Use POST with a JSON body for /service/" + op);
            return;
        }
        JsonElement body;
        try {
            body = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            send(ex, 400, "text/plain; charset=utf-8", "Body is not valid JSON: " + e.getMessage());
            return;
        }
        if (!body.isJsonObject()) {
            send(ex, 400, "text/plain; charset=utf-8", "Body must be a JSON object");
            return;
        }
        try {
            JsonObject answer = new JsonObject();
            answer.add("d", directory.answer(op, body.getAsJsonObject()));
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer));
        } catch (Directory.Failure f) {
            send(ex, f.status, "text/plain; charset=utf-8", f.getMessage());
        }
    }

    private void image(HttpExchange ex, String name) throws IOException {
        Path file = images.resolve(name.isEmpty() ? "-" : name);
        if (name.contains("..") || name.contains("/") || name.contains("\\") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "No such image: " + name);
            return;
        }
        ex.getResponseHeaders().set("Content-Type",
                name.toLowerCase().endsWith(".png") ? "image/png" : "application/octet-stream");
        sendBytes(ex, 200, Files.readAllBytes(file));
    }

    private void detailsPage(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String lang = q.containsKey("lang") && q.get("lang").toLowerCase().startsWith("en") ? "en" : "pt";
        boolean en = lang.equals("en");
        Directory.Listing l = q.containsKey("id") ? directory.listing(q.get("id").trim()) : null;
        if (l == null) {
            send(ex, 404, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<title>404</title></head><body><h1>" + (en ? "Listing not found" : "Registo não encontrado")
                    + "</h1></body></html>");
            return;
        }
        String colour = "pb".equals(q.get("bd")) ? "#ffffff" : "#fff6c0";
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + html(l.s("name"))
                + "</title></head><body style=\"background:" + colour + "\"><h1>" + html(l.s("name")) + "</h1>"
                + "<p>" + html(l.s("address")) + "</p><h2>" + (en ? "More information" : "Mais informação")
                + "</h2>");
        List<String> extras = directory.extras(l, lang);
        if (extras.isEmpty()) {
            sb.append("<p>").append(en ? "No further information." : "Sem informação adicional.").append("</p>");
        } else {
            sb.append("<ul>");
            for (String e : extras) {
                sb.append("<li>").append(html(e)).append("</li>");
            }
            sb.append("</ul>");
        }
        sb.append("<p><a href=\"app://cache/update/start\">").append(en ? "Map" : "Mapa").append("</a></p>");
        send(ex, 200, "text/html; charset=utf-8", sb.append("</body></html>").toString());
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static boolean isGet(String method) {
        return method.equals("GET");
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        sendBytes(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> out = new HashMap<String, String>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    out.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return out;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
