// Stand-in for the school's back-end (the real server cannot be had here): a small working server on this
// machine, built on the JDK's HTTP server and Gson, its state in memory, seeded from stubs/server/seed.json.
// It serves the endpoints the app calls, with the request fields and JSON shapes the app's code uses.
// Tests and the launcher start it in-process; `java standin.SchoolServer` runs it alone.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SchoolServer {
    public static final int HTTP_PORT = 8480;
    public static final int HTTPS_PORT = 8443;
    static final String STORE_PASSWORD = "standin";

    /** One request as the handlers see it. */
    public static class Request {
        public String method, path, body;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        /** The file name and content type of each file part. */
        public final Map<String, String> fileNames = new HashMap<>(), fileTypes = new HashMap<>();

        public String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public int intParam(String name) {
            String value = param(name);
            return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
        }

        public List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<>() : values;
        }
    }

    /** A handler's answer: a status and a JSON or text body. */
    public static class Response {
        final int status;
        final byte[] body;
        final String type;

        Response(int status, String body, String type) {
            this(status, body.getBytes(StandardCharsets.UTF_8), type);
        }

        Response(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static Response json(JsonElement body) {
        return new Response(200, body.toString(), "application/json; charset=utf-8");
    }

    public static Response success(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (data != null) o.add("data", data);
        return json(o);
    }

    public static Response failure(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        return json(o);
    }

    public static Response text(String body) {
        return new Response(200, body, "text/plain; charset=utf-8");
    }

    public static Response status(int status) {
        return new Response(status, "{}", "application/json");
    }

    final Gson gson = new Gson();
    /** The whole state: the seed's collections, changed by the requests. */
    public final JsonObject db;
    /** Every request served, newest last, so a run can see what the app sent. */
    public final List<Request> log = new CopyOnWriteArrayList<>();
    private final Map<String, Handler> routes = new java.util.concurrent.ConcurrentHashMap<>();
    /** Uploaded files by the path they are served at. */
    private final Map<String, Response> uploads = new java.util.concurrent.ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;
    private ServerSocket front;

    public SchoolServer() throws IOException {
        db = new JsonObject();
        File[] seeds = seedDir().listFiles((dir, name) -> name.startsWith("seed") && name.endsWith(".json"));
        java.util.Arrays.sort(seeds);
        for (File seed : seeds) {
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(seed), StandardCharsets.UTF_8)) {
                new JsonParser().parse(in).getAsJsonObject().entrySet().forEach(e -> db.add(e.getKey(), e.getValue()));
            }
        }
        route("GET /uploads/*", r -> uploads.getOrDefault(r.path, status(404)));
        route("GET /images/*", r -> new Response(200, PLACEHOLDER_PNG, "image/png"));
        CoreApi.register(this);
        MessagesApi.register(this);
        ChatApi.register(this);
        AttendanceApi.register(this);
        BookingApi.register(this);
        PortfolioApi.register(this);
    }

    /** stubs/server, where the seed files are (seed.json and one seed-AREA.json per part). */
    static File seedDir() {
        File dir = new File("stubs/server");
        return dir.isDirectory() ? dir : new File(System.getProperty("standin.seeds", "."));
    }

    public void route(String methodAndPath, Handler handler) {
        routes.put(methodAndPath, handler);
    }

    /** Keeps an uploaded file part and returns the path it is served at. */
    public String upload(String folder, Request r, String part) {
        String name = r.fileNames.getOrDefault(part, part);
        String path = "/uploads/" + folder + "/" + java.util.UUID.randomUUID() + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(path, new Response(200, r.files.get(part), r.fileTypes.getOrDefault(part, "application/octet-stream")));
        return path;
    }

    public JsonArray table(String name) {
        if (!db.has(name)) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    /** The rows of a table whose field equals the value. */
    public List<JsonObject> where(String table, String field, Object value) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : table(table)) {
            JsonObject row = e.getAsJsonObject();
            if (row.has(field) && !row.get(field).isJsonNull() && row.get(field).getAsString().equals(String.valueOf(value))) rows.add(row);
        }
        return rows;
    }

    public JsonObject first(String table, String field, Object value) {
        List<JsonObject> rows = where(table, field, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The next free id of a table's id field. */
    public int nextId(String table, String field) {
        int max = 0;
        for (JsonElement e : table(table)) {
            JsonObject row = e.getAsJsonObject();
            if (row.has(field)) max = Math.max(max, row.get(field).getAsInt());
        }
        return max + 1;
    }

    public synchronized SchoolServer start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        // one thread an exchange, so that a slow answer holds up no other request
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        startFront(http.getAddress().getPort());
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::serve);
        https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        https.start();
        return this;
    }

    /** Not synchronized: a request still being served holds the lock, and the HTTP server's stop waits for it. */
    public void stop() {
        try {
            if (front != null) front.close();
        } catch (IOException ignored) {
        }
        front = null;
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
    }

    /**
     * The app's client sends [ ] { } unencoded in query strings (the filters of /rest requests), which the JDK's
     * server refuses. A front on the HTTP port percent-encodes them in the request line and hands the connection on;
     * every answer closes its connection, so each connection carries one request.
     */
    private void startFront(int backendPort) throws IOException {
        front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress("127.0.0.1", HTTP_PORT));
        ServerSocket socket = front;
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> relay(client, backendPort)).start();
                } catch (IOException ignored) {
                }
            }
        }, "standin-front");
        accept.setDaemon(true);
        accept.start();
    }

    private static void relay(Socket client, int backendPort) {
        try (Socket c = client; Socket backend = new Socket("127.0.0.1", backendPort)) {
            InputStream in = c.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int ch = in.read(); ch != -1 && ch != '\n'; ch = in.read()) {
                line.append("[]{}|^`\"<>\\".indexOf(ch) >= 0 ? String.format("%%%02X", ch) : String.valueOf((char) ch));
            }
            OutputStream out = backend.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(out);
                } catch (IOException ignored) {
                }
            });
            up.setDaemon(true);
            up.start();
            backend.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    /** A self-signed certificate for 127.0.0.1, made by the JDK's keytool once; clients trust it through javax.net.ssl.trustStore. */
    public static SSLContext sslContext() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "standin-school-server.p12");
        if (!store.exists()) {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = parse(exchange);
            log.add(request);
            Handler handler = routes.get(request.method + " " + request.path);
            if (handler == null) handler = routes.get("* " + request.path);
            if (handler == null && request.path.indexOf('/', 1) > 0) {
                handler = routes.get(request.method + " " + request.path.substring(0, request.path.indexOf('/', 1)) + "/*");
            }
            if (handler == null) {
                response = new Response(404, "{}", "application/json");
            } else if (!CoreApi.authorized(request)) {
                response = new Response(401, "{}", "application/json");
            } else {
                synchronized (this) {
                    response = handler.handle(request);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = new Response(500, "{}", "application/json");
        }
        byte[] body = response.body;
        exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        exchange.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
        addForm(r, exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        r.body = new String(body, StandardCharsets.UTF_8);
        String type = r.headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data")) {
            addMultipart(r, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (body.length > 0 && !type.contains("json")) {
            addForm(r, new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private static void addForm(Request r, String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            r.params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static void addMultipart(Request r, byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            java.util.regex.Matcher type = java.util.regex.Pattern.compile("(?i)content-type: *([^\r\n]+)").matcher(head);
            if (file.find()) {
                // a repeated part (attachments[]) is kept as attachments[], attachments[]#2, ...
                String key = name.group(1);
                for (int n = 2; r.files.containsKey(key); n++) key = name.group(1) + "#" + n;
                r.files.put(key, content.getBytes(StandardCharsets.ISO_8859_1));
                r.fileNames.put(key, file.group(1));
                if (type.find()) r.fileTypes.put(key, type.group(1));
            } else {
                String value = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                r.params.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(value);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** What every /images/ path serves: a small solid placeholder picture. */
    static final byte[] PLACEHOLDER_PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOYcOonSYhhVMOohuGrAQDnYlMfVgGw3gAAAABJRU5ErkJggg==");

    public static void main(String[] args) throws Exception {
        new SchoolServer().start();
        System.out.println("Stand-in school server on http://127.0.0.1:" + HTTP_PORT + " and https://127.0.0.1:" + HTTPS_PORT);
    }
}
