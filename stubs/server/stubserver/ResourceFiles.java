package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The files the resources point to, under {@link #PATH}: {@code file/<item>.<ext>} the catalogue
 * item's file (its seed "size"; an mp4 is a small MP4 whose header gives the "len" seconds),
 * honouring {@code ?offset=} and {@code Range}, with a {@code file-size} header holding the whole
 * size; {@code img/<resource>-<n>.png} a small PNG; {@code show/<item>} the item's preview page.
 * Files go out at most {@link #bytesPerSecond} bytes a second, as over a phone's network, so a
 * download's progress can be watched and stopped.
 */
public final class ResourceFiles implements HttpHandler {
    static final String PATH = "/HYMIS/ResourceFiles/";
    public static volatile int bytesPerSecond = 256 * 1024;

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<String, byte[]>();

    static String url(String name) {
        return "http://www.school-platform.example" + PATH + name;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(PATH.length());
        Map<String, Object>[] item;
        synchronized (State.class) {
            item = Resources.item(name.replaceAll("^(file|show)/|\\..*$", ""));
        }
        if (name.startsWith("img/") && name.endsWith(".png")) {
            send(ex, 200, "image/png", Files.png(name), null);
        } else if (item != null && name.startsWith("show/")) {
            String page = "<html><head><meta charset=\"utf-8\"><title>" + item[0].get("name") + "</title></head><body><h3>"
                    + item[0].get("name") + "</h3><p>" + item[1].get("name") + "</p><p>共 " + item[0].get("len")
                    + ("mp4".equals(item[0].get("ext")) ? " 秒" : " 页") + "</p><div>" + item[1].get("intro") + "</div></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
        } else if (item != null && name.equals("file/" + item[0].get("id") + "." + item[0].get("ext"))) {
            byte[] bytes = bytes(item[0]);
            long from = 0;
            boolean part = false;
            Matcher offset = Pattern.compile("(?:^|&)offset=(\\d+)").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
            Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
            if (offset.find()) {
                from = Long.parseLong(offset.group(1));
            } else if (range.find()) {
                from = Long.parseLong(range.group(1));
                part = true;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            }
            if (from == 0) {
                synchronized (State.class) {
                    item[1].put("down", String.valueOf(Long.parseLong(State.str(item[1].get("down"))) + 1));
                }
            }
            ex.getResponseHeaders().set("file-size", String.valueOf(bytes.length));
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            int start = (int) Math.min(from, bytes.length);
            send(ex, part ? 206 : 200, "mp4".equals(item[0].get("ext")) ? "video/mp4"
                    : "application/octet-stream", bytes, start);
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), null);
        }
        ex.close();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes, Integer from) throws IOException {
        int start = from == null ? 0 : from;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length - start == 0 ? -1 : bytes.length - start);
        try (OutputStream out = ex.getResponseBody()) {
            int chunk = 8192;
            for (int i = start; i < bytes.length; i += chunk) {
                out.write(bytes, i, Math.min(chunk, bytes.length - i));
                if (from != null) {
                    out.flush();
                    sleep(1000L * chunk / Math.max(1, bytesPerSecond));
                }
            }
        } catch (IOException e) {
            Server.log(ex.getRequestURI().getPath() + ": the client stopped reading");
        }
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** The file of the catalogue item with that id, or null. */
    public static byte[] file(String itemId) {
        synchronized (State.class) {
            Map<String, Object>[] item = Resources.item(itemId);
            return item == null ? null : bytes(item[0]);
        }
    }

    /** The item's file: a header for its type, then filler from a generator seeded by its id. */
    static byte[] bytes(Map<String, Object> item) {
        return FILES.computeIfAbsent(State.str(item.get("id")), id -> {
            byte[] b = new byte[Integer.parseInt(State.str(item.get("size")))];
            new Random(id.hashCode()).nextBytes(b);
            String ext = State.str(item.get("ext"));
            byte[] head = "mp4".equals(ext) ? mp4Head(b.length, Integer.parseInt(State.str(item.get("len"))))
                    : ext.equals("pdf") ? "%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII)
                    : ext.endsWith("x") ? new byte[] {'P', 'K', 3, 4} : new byte[] {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0};
            System.arraycopy(head, 0, b, 0, head.length);
            return b;
        });
    }

    /** ftyp, then moov with an mvhd (time scale 1000, the duration), then the mdat header. */
    private static byte[] mp4Head(int size, int seconds) {
        ByteBuffer b = ByteBuffer.allocate(32 + 116 + 8);
        b.putInt(32).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isomiso2avc1mp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII));
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000).putInt(0x00010000).putShort((short) 0x0100);
        b.position(b.position() + 10);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) {
            b.putInt(m);
        }
        b.position(b.position() + 24);
        b.putInt(2);
        b.putInt(size - 148).put("mdat".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }
}
