package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All in-memory state of the stub server, seeded from one JSON file: the system property
 * {@code stubs.seed}, else {@code stubs/seed.json} relative to the working directory.
 * Endpoint calls hold the {@code State.class} lock; other code that reads or changes the
 * state should synchronize on {@code State.class} too.
 */
public final class State {
    public static final String SEED_PROPERTY = "stubs.seed";
    public static final String DEFAULT_SEED = "stubs/seed.json";

    private static State current;

    /** The seed file as read (top-level keys such as "areas"). */
    public final Map<String, Object> seed;
    /**
     * The area tree: provinces (level "1") with cities ("2") and districts ("3") in
     * subAreas. parentCode and level come from the nesting; all values are strings.
     */
    public final List<Map<String, Object>> areas;
    /** Files served under /files/ (see {@link Files}): path below /files/ to its bytes. */
    public final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();
    /** Users, classes, schools, subjects, sessions and relations (see {@link Accounts}). */
    public final Accounts accounts;
    /** Homework, notices and the files uploaded for them (see {@link Homework}). */
    public final Homework homework;

    private State(Map<String, Object> seed) {
        this.seed = seed;
        this.areas = areaNodes(seed.get("areas"), "", 1);
        this.accounts = new Accounts(seed, files);
        this.homework = new Homework(seed, accounts, files);
    }

    /** The current state, loaded from the seed file on first use. */
    public static synchronized State get() {
        if (current == null) {
            current = load(seedPath());
        }
        return current;
    }

    /** Throws the current state away and loads the seed file again. */
    public static synchronized State reset() {
        current = load(seedPath());
        return current;
    }

    public static Path seedPath() {
        return Paths.get(System.getProperty(SEED_PROPERTY, DEFAULT_SEED));
    }

    private static State load(Path path) {
        if (!Files.isRegularFile(path)) {
            throw new IllegalStateException("stub server seed file not found: " + path.toAbsolutePath()
                    + " (set -D" + SEED_PROPERTY + "=...)");
        }
        try {
            return new State(Json.readMap(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed file " + path.toAbsolutePath() + ": " + e, e);
        }
    }

    /** A list of JSON objects from the seed (a value that is not a list gives an empty list). */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> objects(Object value) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                if (item instanceof Map) {
                    list.add((Map<String, Object>) item);
                }
            }
        }
        return list;
    }

    /** A seed value as the app wants it: a string, "" for null. */
    static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static List<Map<String, Object>> areaNodes(Object value, String parentCode, int level) {
        List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> in : objects(value)) {
            Map<String, Object> node = new LinkedHashMap<String, Object>();
            String code = str(in.get("areaCode"));
            node.put("areaCode", code);
            node.put("areaName", str(in.get("areaName")));
            node.put("areaShortName", str(in.get("areaShortName")));
            node.put("parentCode", parentCode);
            node.put("spell", str(in.get("spell")).toLowerCase());
            node.put("letter", str(in.get("letter")).toLowerCase());
            node.put("level", String.valueOf(level));
            node.put("isMunicipality", in.get("isMunicipality") == null ? "0" : str(in.get("isMunicipality")));
            node.put("isSpecial", in.get("isSpecial") == null ? "0" : str(in.get("isSpecial")));
            List<Map<String, Object>> subAreas = areaNodes(in.get("subAreas"), code, level + 1);
            if (!subAreas.isEmpty()) {
                node.put("subAreas", subAreas);
            }
            nodes.add(node);
        }
        return nodes;
    }
}
