/*
 * STAND-IN: a small local replacement for the art-sharing server and its sign-in page, which
 * cannot be had. It is not the real service.
 *
 *   java stubs/server/SharingServer.java [port] [dataDir]      (defaults: 8088, stubs/server/data)
 *
 * It listens on 127.0.0.1 (port 0 picks a free one) and prints "listening on http://127.0.0.1:PORT".
 * The app's system property sdk.server=http://127.0.0.1:PORT points the SDK at it.
 *
 * The artworks are the images in dataDir/<artist>/<title>.png: the artist and title come from the
 * folder and file names ("_" read as a space), the id from the file's CRC-32, the size and ratio
 * from the image itself.
 *   GET /v0/artworks/popular?count=N&after=K   the list, {"code","message","result":{...}}
 *   GET /files/<id>_medium, _large, .png        the image file
 *   GET /oauth/authorize?...                    a sign-in page; answer=allow redirects to the
 *                                               redirect_uri with a token and the state,
 *                                               answer=refuse to /error with code and message
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public class SharingServer {

    static File dataDir;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v0/artworks/popular", SharingServer::artworkList);
        server.createContext("/files/", SharingServer::file);
        server.createContext("/oauth/authorize", SharingServer::authorize);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    /** The image files under dataDir, ordered by artist and title. */
    static List<File> images() {
        List<File> images = new ArrayList<>();
        File[] artists = dataDir.listFiles(File::isDirectory);
        if (artists != null) {
            java.util.Arrays.sort(artists);
            for (File artist : artists) {
                File[] files = artist.listFiles((dir, name) -> name.endsWith(".png"));
                java.util.Arrays.sort(files);
                images.addAll(List.of(files));
            }
        }
        return images;
    }

    static String id(File image) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(image.toPath()));
        return String.format("%08x", crc.getValue());
    }

    static void artworkList(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        int count = Integer.parseInt(query.getOrDefault("count", "30"));
        int start = Integer.parseInt(query.getOrDefault("after", "0"));
        List<File> images = images();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        StringBuilder list = new StringBuilder();
        int end = Math.min(images.size(), start + count);
        for (int i = start; i < end; i++) {
            File image = images.get(i);
            BufferedImage pixels = ImageIO.read(image);
            String id = id(image);
            String artist = image.getParentFile().getName();
            list.append(i > start ? "," : "").append("{")
                .append(field("artworkId", id)).append(",")
                .append(field("title", image.getName().replaceFirst("\\.png$", "").replace('_', ' '))).append(",")
                .append(field("description", pixels.getWidth() + " x " + pixels.getHeight())).append(",")
                .append(field("userId", artist)).append(",")
                .append(field("userName", artist.replace('_', ' '))).append(",")
                .append(field("origUserId", artist)).append(",")
                .append(field("origArtworkId", id)).append(",")
                .append(field("collectionId", artist)).append(",")
                .append(field("fileUrl", base + id)).append(",")
                .append(field("fileType", "png")).append(",")
                .append("\"favoriteCount\":0,")
                .append("\"imageRatio\":").append((double) pixels.getWidth() / pixels.getHeight())
                .append("}");
        }
        String after = end < images.size() ? "\"" + end + "\"" : "null";
        send(exchange, 200, "application/json; charset=utf-8",
                "{\"code\":200,\"message\":\"OK\",\"result\":{\"artworkList\":[" + list
                        + "],\"pagination\":{\"after\":" + after + "}}}");
    }

    static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length())
                .replaceFirst("(_medium|_large|\\.png)$", "");
        for (File image : images()) {
            if (id(image).equals(name)) {
                send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", "no such image");
    }

    static void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String answer = query.get("answer");
        if ("allow".equals(answer)) {
            redirect(exchange, query.get("redirect_uri") + "#access_token=" + UUID.randomUUID()
                    + "&token_type=bearer&state=" + encode(query.get("state")));
        } else if ("refuse".equals(answer)) {
            redirect(exchange, "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/error?code=3001&message=" + encode("The access was refused."));
        } else {
            String self = exchange.getRequestURI().toString();
            send(exchange, 200, "text/html; charset=utf-8", "<html><body><p>Sign-in stand-in: allow "
                    + escape(query.get("client_id")) + " to use your account?</p>"
                    + "<p><a href=\"" + escape(self + "&answer=allow") + "\">Allow</a> "
                    + "<a href=\"" + escape(self + "&answer=refuse") + "\">Refuse</a></p></body></html>");
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static String field(String key, String value) {
        return "\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", location);
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
