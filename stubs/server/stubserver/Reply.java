package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The reply envelope the app reads: success, flag (never null), message, msg, data.
 * The returned map is mutable, so an endpoint can add more top-level fields.
 */
public final class Reply {
    private Reply() {
    }

    public static Map<String, Object> ok(Object data) {
        return envelope(true, "", "", data);
    }

    public static Map<String, Object> ok(Object data, String message) {
        return envelope(true, "", message, data);
    }

    public static Map<String, Object> fail(String message) {
        return envelope(false, "", message, null);
    }

    public static Map<String, Object> fail(String flag, String message) {
        return envelope(false, flag, message, null);
    }

    public static Map<String, Object> envelope(boolean success, String flag, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("success", success);
        reply.put("flag", flag == null ? "" : flag);
        reply.put("message", message == null ? "" : message);
        reply.put("msg", message == null ? "" : message);
        reply.put("data", data);
        return reply;
    }
}
