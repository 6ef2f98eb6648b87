/*
 * Posts a caller-built ping-result JSON payload to the server as a LOW-priority runnable, first
 * adding the cached user's id and logging both request and response; any failure is only logged.
 */
package co.mellevel.lib.net;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import co.mellevel.lib.net.auth.HttpClient;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.b.Prioritized;
import co.mellevel.lib.stat.b.TaskPriority;
import co.mellevel.lib.stat.util.StatLogger;

public class SendPingResultTask implements Runnable, Prioritized {

    private Context context;
    private JSONObject payload;
    private TaskPriority priority = TaskPriority.LOW;

    /**
     * Package-private: keeps the application context and the caller's payload object itself.
     */
    SendPingResultTask(Context context, JSONObject payload) {
        this.context = context.getApplicationContext();
        this.payload = payload;
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    @Override
    public void run() {
        try {
            // Writes user_id into the caller's payload object; with no cached user this throws and
            // the catch below only logs it.
            payload.put("user_id", ServerCache.userInfo.userId);

            StatLogger.d("SendPingResultTask", "Send ping result:" + payload);
            final Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("User-Agent", VpnUtils.buildUserAgent(this.context));
            String response = HttpClient.sendPingResult(context, requestHeaders, payload.toString());
            StatLogger.d("SendPingResultTask", "Send ping result resp:" + response);
        } catch (Throwable e) {
            StatLogger.d("SendPingResultTask", "sendPingResult Exception:" + e.getMessage());
        }
    }
}
