package stubserver;

/** The list of endpoints; Server.start() calls registerAll(). Add new endpoints here. */
final class Endpoints {
    private Endpoints() {
    }

    static void registerAll() {
        Server.register("/HYMIS/ClientBaseInfo/QueryArea", new QueryArea());
        Resources.register();
    }
}
