/*
 * A small stand-in for the app's feedback server, which can't be had here.
 * It takes the app's multipart feedback upload (POST /feedback/new.php with the
 * parts imgdata, condata, platform, sysversion, appversion, elemtype), stores
 * what it accepts (in memory and, if a directory is given, on disk) and answers
 * with the one-line JSON the app expects. Uses only the JDK (17).
 */
package feedbackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedbackServer {
    public static final String PATH = "/feedback/new.php";
    static final List<String> TEXT_FIELDS = List.of("condata", "platform", "sysversion", "appversion", "elemtype");
    private static final Pattern BOUNDARY = Pattern.compile("(?i);\\s*boundary=(\"([^\"]+)\"|[^;\\s]+)");
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");

    /** One accepted feedback: the five text parts and the raw image bytes. */
    public static final class Feedback {
        public final Map<String, String> fields;
        public final byte[] image;

        Feedback(Map<String, String> fields, byte[] image) {
            this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
            this.image = image.clone();
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final long maxImageBytes;
    private final long minIntervalMillis;
    private final File storeDir;
    private final List<Feedback> received = new ArrayList<>();
    private long lastAcceptedNanos;
    private boolean anyAccepted;
    private int nextDirNumber = 1;

    public FeedbackServer(int port, long maxImageBytes, long minIntervalMillis, File storeDir) throws IOException {
        this.maxImageBytes = maxImageBytes;
        this.minIntervalMillis = minIntervalMillis;
        this.storeDir = storeDir;
        if (storeDir != null) {
            Files.createDirectories(storeDir.toPath());
            String[] names = storeDir.list();
            for (String n : names == null ? new String[0] : names) {
                if (n.matches("\\d{1,9}")) nextDirNumber = Math.max(nextDirNumber, Integer.parseInt(n) + 1);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + PATH; }

    public synchronized List<Feedback> received() { return new ArrayList<>(received); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!PATH.equals(ex.getRequestURI().getPath())) { send(ex, 404, "text/plain; charset=UTF-8", "not found"); return; }
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher b = BOUNDARY.matcher(type);
            if (!"POST".equals(ex.getRequestMethod()) || !type.toLowerCase().startsWith("multipart/form-data") || !b.find()) {
                send(ex, 400, "text/plain; charset=UTF-8", "expected a multipart/form-data POST");
                return;
            }
            Map<String, byte[]> parts;
            try (InputStream in = ex.getRequestBody()) {
                parts = parseMultipart(in.readAllBytes(), b.group(2) != null ? b.group(2) : b.group(1));
            }
            if (parts == null) { send(ex, 400, "text/plain; charset=UTF-8", "malformed multipart body"); return; }
            send(ex, 200, "application/json", answer(parts));
        }
    }

    /** Applies the rules in order: missing field, image too large, too frequent; else accepts and stores. */
    private String answer(Map<String, byte[]> parts) throws IOException {
        byte[] image = parts.get("imgdata");
        if (image == null || image.length == 0) return "{\"ret\":1,\"code\":1000}";
        Map<String, String> fields = new LinkedHashMap<>();
        for (String name : TEXT_FIELDS) {
            byte[] v = parts.get(name);
            if (v == null) return "{\"ret\":1,\"code\":1000}";
            fields.put(name, new String(v, StandardCharsets.UTF_8));
        }
        if (image.length > maxImageBytes) return "{\"ret\":1,\"code\":1006}";
        synchronized (this) {
            long now = System.nanoTime();
            if (anyAccepted && (now - lastAcceptedNanos) / 1_000_000L < minIntervalMillis) return "{\"ret\":1,\"code\":1004}";
            Feedback fb = new Feedback(fields, image);
            if (storeDir != null) store(fb, new File(storeDir, Integer.toString(nextDirNumber++)));
            received.add(fb);
            anyAccepted = true;
            lastAcceptedNanos = now;
        }
        return "{\"ret\":0,\"code\":0}";
    }

    private static void store(Feedback fb, File dir) throws IOException {
        Files.createDirectories(dir.toPath());
        Files.write(new File(dir, "image.png").toPath(), fb.image);
        Properties p = new Properties();
        p.putAll(fb.fields);
        try (Writer w = new OutputStreamWriter(Files.newOutputStream(new File(dir, "fields.properties").toPath()), StandardCharsets.UTF_8)) {
            p.store(w, "feedback fields");
        }
    }

    /** Splits the body on --boundary; returns part name to body bytes, or null if malformed. */
    static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int pos = indexOf(body, first, 0);
        if (pos < 0) return null;
        pos += first.length;
        while (true) {
            if (pos + 2 > body.length) return null;
            if (body[pos] == '-' && body[pos + 1] == '-') return parts; // closing delimiter
            int headersStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int headersEnd = headersStart < 0 ? -1 : indexOf(body, crlf2, headersStart);
            if (headersEnd < 0) return null;
            int next = indexOf(body, delim, headersEnd + 4);
            if (next < 0) return null;
            String headers = new String(body, headersStart + 2, headersEnd - headersStart - 2, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:")) continue;
                Matcher m = NAME.matcher(line.substring(line.indexOf(':') + 1));
                if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            pos = next + delim.length;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File dir = new File(args.length > 1 ? args[1] : "target/feedback-store");
        FeedbackServer s = new FeedbackServer(port, 1024 * 1024, 10_000, dir);
        System.out.println("Feedback server listening on " + s.url() + " (storing in " + dir.getAbsolutePath() + ")");
    }
}
