// Stand-in for the app's backend server: an HTTP server on a loopback port that answers the
// endpoints the app calls (interfaces/WebService.kt, WebServiceAma.kt) from in-memory state and
// the operator data in stubs/backend/seed.json. This file holds the HTTP plumbing; the endpoints
// are in Backend.java.
//
// Run:   mvn -o -q compile exec:java -Dexec.mainClass=backend.BackendServer [-Dbackend.port=8080]
// (the port goes as a property: -Dexec.args would also reach the build's aapt exec step).
// Point the app at it with -Dtriptraka.baseUrl=http://127.0.0.1:8080/ (BuildConfig.baseUrl()).
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public final class BackendServer {
    private final HttpServer http;
    private final Backend backend;
    private final boolean log;

    private BackendServer(int port, Path seed, boolean log) throws IOException {
        this.backend = new Backend(seed);
        this.log = log;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts on port (0 picks a free one) with the seed file from defaultSeed(). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, defaultSeed(), false);
    }

    public static BackendServer start(int port, Path seed) throws IOException {
        return new BackendServer(port, seed, false);
    }

    /** The seed named by -Dbackend.seed, else stubs/backend/seed.json under the working directory. */
    public static Path defaultSeed() {
        return Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json"));
    }

    /** Arguments: [port, default -Dbackend.port or 8080] [seed file]. Serves until the process is stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8080);
        Path seed = args.length > 1 ? Paths.get(args[1]) : defaultSeed();
        BackendServer server = new BackendServer(port, seed, true);
        System.out.println("Backend stand-in serving " + seed + " at " + server.baseUrl());
        System.out.println("Start the app with -Dtriptraka.baseUrl=" + server.baseUrl());
        new CountDownLatch(1).await();
    }

    /** The value for the app's base-URL setting (system property triptraka.baseUrl). */
    public String baseUrl() {
        String host = http.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port() + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Lifetime of the tokens issued from now on; a short one lets a test see an expired token (-91). */
    public void setTokenLifetimeSeconds(long seconds) {
        synchronized (backend) {
            backend.tokenLifetime = seconds;
        }
    }

    /** Sets one flag of an account's status (e.g. CanPreview), as the operator does for that account. */
    public void setAccountFlag(String email, String key, boolean value) {
        synchronized (backend) {
            backend.accountStatus(email).addProperty(key, value);
        }
    }

    /** Revokes the account's sessions, as the operator does: its tokens are refused from now on. */
    public void revokeTokens(String email) {
        synchronized (backend) {
            backend.revokeTokens(email);
        }
    }

    /** Answers the account's next call with -40 and the id of a seeded message (Messages), which message/{id} serves. */
    public void holdWithMessage(String email, String messageId) {
        synchronized (backend) {
            backend.holdWithMessage(email, messageId);
        }
    }

    /** The email the social network reports for the holder of a social access token. */
    public void setSocialEmail(String accessToken, String email) {
        synchronized (backend) {
            backend.socialEmails.put(accessToken, email);
        }
    }

    /** The feedback received so far (Feedback/Submit, each with the logs Feedback/Log added), as JSON. */
    public String feedback() {
        synchronized (backend) {
            return Backend.GSON.toJson(backend.feedback);
        }
    }

    /** Acts as the operator while serving: edits the seeded data (e.g. withdraws a document). */
    public void editSeed(java.util.function.Consumer<JsonObject> edit) {
        synchronized (backend) {
            edit.accept(backend.seed);
        }
    }

    public void stop() {
        http.stop(0);
    }

    // ---------------------------------------------------------------- request plumbing

    /** A request as the handlers see it: path, query, form and multipart text fields in one map. */
    static final class Req {
        final String method;
        final String origin;
        final Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        JsonObject json;
        Backend.Account account;

        Req(String method, String origin) {
            this.method = method;
            this.origin = origin;
        }

        String get(String key) {
            return p.get(key);
        }

        String need(String key) {
            String value = p.get(key);
            if (value == null || value.isEmpty()) throw new ApiError(400, Backend.INVALID, key + " is required.");
            return value;
        }

        boolean flag(String key) {
            return "true".equalsIgnoreCase(p.get(key));
        }

        int num(String key) {
            try {
                return Integer.parseInt(need(key));
            } catch (NumberFormatException e) {
                throw new ApiError(400, Backend.INVALID, key + " must be a whole number.");
            }
        }

        double dbl(String key) {
            try {
                return p.get(key) == null || p.get(key).isEmpty() ? 0 : Double.parseDouble(p.get(key));
            } catch (NumberFormatException e) {
                throw new ApiError(400, Backend.INVALID, key + " must be a number.");
            }
        }
    }

    /** An answer in the app's error envelope: {"Success":false,"Code":..,"Message":..[,"MessageId":..]}. */
    static final class ApiError extends RuntimeException {
        final int status;
        final int code;
        final String messageId;

        ApiError(int status, int code, String message) {
            this(status, code, message, null);
        }

        ApiError(int status, int code, String message, String messageId) {
            super(message);
            this.status = status;
            this.code = code;
            this.messageId = messageId;
        }
    }

    /** A non-JSON answer (PDF, image, page, text). */
    record Raw(String type, byte[] bytes) {}

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        String origin = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        try {
            Req req = new Req(ex.getRequestMethod(), origin);
            ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k, v.get(0)));
            parseQuery(ex.getRequestURI().getRawQuery(), req.p);
            readBody(ex, req);
            List<String> segments = new ArrayList<>(Arrays.asList(ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/")));
            Object out;
            synchronized (backend) {
                out = backend.dispatch(req, segments);
            }
            if (out instanceof Raw raw) {
                type = raw.type();
                body = raw.bytes();
            } else {
                // "~/" in seed and computed values stands for this server's own address.
                String json = Backend.GSON.toJson(out == null ? Backend.o("Success", true) : out);
                body = json.replace("\"~/", "\"" + origin).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            body = Backend.GSON.toJson(Backend.o("Success", false, "Code", e.code, "Message", e.getMessage(), "MessageId", e.messageId))
                    .getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            body = Backend.GSON.toJson(Backend.o("Success", false, "Code", -500, "Message", "Server error: " + e))
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (log) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void readBody(HttpExchange ex, Req req) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.UTF_8), req.p);
        } else if (type.startsWith("application/json")) {
            req.json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } else if (type.startsWith("multipart/")) {
            parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), req);
        }
    }

    /** Text parts go into the field map; parts with a filename go into files under their name. */
    private static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) req.files.put(name, data);
            else req.p.put(name, new String(data, StandardCharsets.UTF_8));
            at = next;
        }
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (haystack[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
