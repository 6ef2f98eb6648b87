/* Stand-in for the DU SDK's online ad record (not in the tree): its fields, valid when it names an ad and a package. */
package com.calvanor.nill;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    public long id;
    public int sid;
    public String requestType;
    public String flags;
    public String channel;
    public String packageName;
    public String title;
    public String appName;
    public String logId;
    public String extra;
    public int type;
    public int adType;
    public int state;
    public int order;
    public int level;
    public int sourceType;
    public int targetId;
    public boolean clicked;

    public boolean isValid() {
        return id > 0 && !TextUtils.isEmpty(packageName);
    }

    public static JSONObject toJson(Request r) throws JSONException {
        return new JSONObject().put("id", r.id).put("sid", r.sid).put("channel", r.channel).put("pkg", r.packageName)
                .put("title", r.title).put("type", r.type).put("logId", r.logId);
    }

    public static Request fromJson(JSONObject json) {
        Request r = new Request();
        r.id = json.optLong("id");
        r.sid = json.optInt("sid");
        r.channel = json.optString("channel");
        r.packageName = json.optString("pkg");
        r.title = json.optString("title");
        r.type = json.optInt("type");
        r.logId = json.optString("logId");
        return r;
    }
}
