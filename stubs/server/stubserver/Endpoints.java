package stubserver;

/** The list of endpoints; Server.start() calls registerAll(). Add new endpoints here. */
final class Endpoints {
    private Endpoints() {
    }

    static void registerAll() {
        Server.register("/HYMIS/ClientBaseInfo/QueryArea", new QueryArea());
        Server.register("/HYMIS/ClientNews/QueryNews", Browse::queryNews);
        Server.register("/HYMIS/ClientActive/QueryActive", Browse::queryActive);
        Server.register("/HYMIS/ClientEduOrg/QueryEduOrg", Browse::queryEduOrg);
        Server.register("/HYMIS/ClientEduOrg/GetEduOrg", Browse::getEduOrg);
        Server.register("/HYMIS/ClientExpert/QueryExpert", Browse::queryExpert);
        Server.register("/HYMIS/ClientExpert/GetExpert", Browse::getExpert);
        Server.registerRaw("/HYMIS/images/", Browse::image);
        Server.registerRaw("/HYMIS/page/news/", Browse::newsPage);
    }
}
