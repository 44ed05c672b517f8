package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend (onez.php and its neighbours), serving a data folder:
 * <ul>
 * <li>onez.php?action=A answers the folder's A.json; with page=N (N&gt;1) A.N.json, or {"record":[]} when there is none.</li>
 * <li>onez.php?action=submit-A appends the request's parameters (query, then an urlencoded body) to submitted.log,
 * one line per request, decoded, as k=v joined by &amp;; it answers submit-A.json, or an "error" reply naming the missing file.</li>
 * <li>onez.php?action=submit-upload (POST, multipart) stores the file under uploads/ and answers {"success":"1","url":…}
 * (plus the fields of submit-upload.json, if the folder has one).</li>
 * <li>ui.php answers ui.json or an empty body; qrcode.php answers a PNG of its "text" parameter.</li>
 * <li>any other path serves the file of that name (index.php serves index.html).</li>
 * </ul>
 * Usage: java stubs.StubServer DATA_DIR [PORT] (127.0.0.1, port 8765 by default).
 * Tests: HttpServer s = StubServer.start(dir, 0); s.getAddress().getPort(); s.stop(0).
 */
public class StubServer {

    /** Every request answered, as "METHOD uri", for tests to read. */
    public static final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args.length > 0 ? args[0] : "stubs/data"), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("stub server: " + new File(args.length > 0 ? args[0] : "stubs/data").getAbsolutePath() + " on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves dataDir on 127.0.0.1:port (0 takes a free port) until stop(0). */
    public static HttpServer start(final File dataDir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(dataDir, ex);
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(File dir, HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        List<String[]> params = new ArrayList<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), params);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.length > 0 ? " (" + body.length + " bytes)" : ""));
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());

        if (path.equals("/onez.php")) {
            String action = param(params, "action");
            if (action.equals("submit-upload")) {
                File file = new File(new File(dir, "uploads"), upload(body, type, dir));
                String json = read(new File(dir, "submit-upload.json"), "{}");
                json = json.substring(0, json.lastIndexOf('}')).trim();
                json += (json.endsWith("{") ? "" : ",") + "\"success\":\"1\",\"url\":\"http://" + ex.getRequestHeaders().getFirst("Host") + "/uploads/" + file.getName() + "\"}";
                reply(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (action.startsWith("submit-")) {
                StringBuilder line = new StringBuilder();
                for (String[] p : params) line.append(line.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
                Files.writeString(new File(dir, "submitted.log").toPath(), line + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                String name = action + ".json";
                reply(ex, 200, "application/json", read(new File(dir, name), "{\"error\":\"stub server: no " + name + " in the data folder\"}").getBytes(StandardCharsets.UTF_8));
            } else {
                String page = param(params, "page");
                File file = new File(dir, page.equals("") || page.equals("1") ? action + ".json" : action + "." + page + ".json");
                if (file.exists() || !file.getName().equals(action + ".json")) {
                    reply(ex, 200, "application/json", read(file, "{\"record\":[]}").getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(ex, 404, "text/plain", ("stub server: no " + file.getName()).getBytes(StandardCharsets.UTF_8));
                }
            }
        } else if (path.equals("/ui.php")) {
            reply(ex, 200, "application/json", read(new File(dir, "ui.json"), "").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/qrcode.php")) {
            BitMatrix m = new QRCodeWriter().encode(param(params, "text"), BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < m.getWidth(); x++)
                for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            reply(ex, 200, "image/png", png.toByteArray());
        } else {
            File file = new File(dir, path.equals("/index.php") ? "index.html" : path);
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) || !file.isFile()) {
                reply(ex, 404, "text/plain", ("stub server: no " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                String ct = Files.probeContentType(file.toPath());
                reply(ex, 200, ct == null ? "application/octet-stream" : ct, Files.readAllBytes(file.toPath()));
            }
        }
    }

    /** Stores the first part that has a filename under dir/uploads and gives the stored name. */
    private static String upload(byte[] body, String type, File dir) throws IOException {
        String data = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : data.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int fn = part.indexOf("filename=\"");
            if (head < 0 || fn < 0 || fn > head) continue;
            String name = new File(part.substring(fn + 10, part.indexOf('"', fn + 10))).getName();
            if (name.equals("")) name = "upload.bin";
            name = System.currentTimeMillis() + "-" + name;
            File out = new File(dir, "uploads");
            out.mkdirs();
            byte[] content = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Files.write(new File(out, name).toPath(), content);
            return name;
        }
        throw new IOException("no file part in the upload");
    }

    private static void parse(String query, List<String[]> params) {
        if (query == null || query.equals("")) return;
        for (String pair : query.split("&")) {
            if (pair.equals("")) continue;
            int eq = pair.indexOf('=');
            params.add(new String[]{decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1))});
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String param(List<String[]> params, String key) {
        for (String[] p : params) if (p[0].equals(key)) return p[1];
        return "";
    }

    private static String read(File file, String otherwise) throws IOException {
        return file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : otherwise;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
