package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;

/**
 * GET /files/PATH: the bytes {@link State#files} holds under PATH (images named by the seed,
 * uploads, release packages), or HTTP 404. Images the seed names there are drawn at start.
 */
public final class Files {
    public static final String PREFIX = "/files/";

    private Files() {
    }

    public static void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
        byte[] bytes = State.get().files.get(name);
        send(exchange, bytes == null ? 404 : 200, type(name), bytes == null ? new byte[0] : bytes);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String type(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".jpg")) {
            return "image/jpeg";
        }
        if (name.endsWith(".html")) {
            return "text/html; charset=UTF-8";
        }
        return name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    /** Draws the PNG a seed URL under /files/ names, unless it is there already. */
    static void image(Map<String, byte[]> files, String url) {
        int at = url.indexOf(PREFIX);
        if (at >= 0 && url.endsWith(".png")) {
            files.computeIfAbsent(url.substring(at + PREFIX.length()), Files::png);
        }
    }

    /** A 96x96 picture: a colour picked by the name, with grain (a few kilobytes). */
    static byte[] png(String name) {
        Random random = new Random(name.hashCode());
        int base = 0x404040 + random.nextInt(0xa0a0a0);
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, base + random.nextInt(0x202020));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
