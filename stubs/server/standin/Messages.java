/*
 * Stand-in: the back-end answers to the app's typed messages (LeapCentral's sendMessage and the
 * MessengerTask types). Each part registers the message types it answers; the LeapCentral
 * stand-in hands every sent message here.
 */
package standin;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Messages {

    public interface Handler {
        /** The reply JSON (a JSONObject, JSONArray or String) for one message's content. */
        Object reply(JSONObject content) throws Exception;
    }

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    private Messages() {
    }

    public static void handle(String messageType, Handler handler) {
        HANDLERS.put(messageType, handler);
    }

    /** The reply for messageType, or null when no part answers it. */
    public static Object reply(String messageType, JSONObject content) throws Exception {
        Handler handler = HANDLERS.get(messageType);
        return handler == null ? null : handler.reply(content);
    }
}
