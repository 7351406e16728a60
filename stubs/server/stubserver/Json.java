package stubserver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.codehaus.jackson.map.ObjectMapper;

/** JSON reading and writing with Jackson 1.9 (the app's own JSON library). */
public final class Json {
    public static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    public static String write(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    /** Parses a JSON object; JSON null gives an empty map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> readMap(String json) throws IOException {
        Map<String, Object> map = MAPPER.readValue(json, LinkedHashMap.class);
        return map == null ? new LinkedHashMap<String, Object>() : map;
    }
}
