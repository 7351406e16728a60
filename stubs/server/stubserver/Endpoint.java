package stubserver;

import java.util.Map;

/**
 * One JSON endpoint of the stub server. It gets the decoded argument map (empty when the
 * request has no body) and returns the reply, normally built with {@link Reply}. Calls run
 * one at a time while holding the {@code State.class} lock, so an endpoint may read and
 * change {@link State} freely.
 */
public interface Endpoint {
    Object handle(Map<String, Object> args) throws Exception;
}
