package stubserver;

import java.util.Map;

/**
 * ClientBaseInfo/QueryArea (HttpService.areaList): the whole area tree. The app posts no
 * body and stores every node (AreaTable.recursionInsertArea).
 */
public class QueryArea implements Endpoint {
    @Override
    public Object handle(Map<String, Object> args) {
        return Reply.ok(State.get().areas);
    }
}
