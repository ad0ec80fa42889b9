/*
 * Stand-in for the platform server that ZIP_URL and REG_URL name (it can't be had here), written
 * from the app's calls alone. ZIP_URL: Mode=Auth checks hash = md5(uuid + ut + appKey) and gives a
 * session id; Mode=Info gives {"Version","ZIPFile"}; Mode=Download (GET, or HEAD for the size)
 * gives a zip of the content folder it is given, its files under web/. REG_URL records the
 * device token and answers OK. It listens on localhost:18080, where the string resources point.
 */
package jp.co.seltazo.html5app.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PlatformServer {
    public static final int PORT = 18080;

    private final String appKey;
    private final HttpServer server;
    private final Set<String> sessions = new HashSet<String>();
    /** Device tokens that REG_URL recorded, in order. */
    public final List<String> deviceTokens = new ArrayList<String>();
    /** Offered by Mode=Info; a later version makes the app ask to update. */
    public volatile int version = 1;
    /** The folder zipped for Mode=Download. */
    public volatile File content;
    /** From 0 up, Mode=Download (GET) sends that many bytes of the zip and drops the connection, as a lost network does. */
    public volatile int breakAfter = -1;

    public PlatformServer(String appKey, File content) throws IOException {
        this.appKey = appKey;
        this.content = content;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/platform/zip", this::zip);
        server.createContext("/platform/reg", this::reg);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void zip(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String mode = q.get("Mode");
        if ("Auth".equals(mode)) {
            if (!md5(q.get("uuid") + q.get("ut") + appKey).equals(q.get("hash"))) {
                send(ex, 403, new byte[0], "text/plain");
                return;
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            synchronized (sessions) {
                sessions.add(session);
            }
            send(ex, 200, session.getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        boolean known;
        synchronized (sessions) {
            known = sessions.contains(q.get("sesid"));
        }
        if (!known) {
            send(ex, 403, new byte[0], "text/plain");
        } else if ("Info".equals(mode)) {
            String info = "{\"Version\":\"" + version + "\",\"ZIPFile\":\"web.zip\"}";
            send(ex, 200, info.getBytes(StandardCharsets.UTF_8), "application/json");
        } else if ("Download".equals(mode)) {
            byte[] zip = zip(content);
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Type", "application/zip");
                ex.getResponseHeaders().set("Content-Length", String.valueOf(zip.length));
                ex.sendResponseHeaders(200, -1);
                ex.close();
            } else if (breakAfter >= 0) {
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(zip, 0, Math.min(breakAfter, zip.length));
                ex.getResponseBody().flush();
                throw new IOException("connection dropped"); // the server closes it without the body's end
            } else {
                send(ex, 200, zip, "application/zip");
            }
        } else {
            send(ex, 400, new byte[0], "text/plain");
        }
    }

    private void reg(HttpExchange ex) throws IOException {
        String token = query(ex).get("device_token");
        if (token == null || token.isEmpty()) {
            send(ex, 200, "NG".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        synchronized (deviceTokens) {
            deviceTokens.add(token);
        }
        send(ex, 200, "OK".getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            addTo(out, folder, "web/");
        }
        return bytes.toByteArray();
    }

    private static void addTo(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                addTo(out, f, prefix + f.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
