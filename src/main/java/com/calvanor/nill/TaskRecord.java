/*
 * Wraps one ad Request as a task record, copying its fields at construction so callers read them
 * directly while the Request is kept for serialization. markClicked sets the clicked flag on both
 * the record and the wrapped Request. toJson and fromJson round-trip only the Request, stored
 * under a "data" key, and fromJson returns null unless that data's "channel" is "download".
 */
package com.calvanor.nill;

import org.json.JSONException;
import org.json.JSONObject;

public final class TaskRecord extends BaseResult {
    /**
     * 是否被点击
     */
    public boolean clicked;
    public int index;
    public int count;
    boolean hasSent;
    Result status;
    /**
     * ID
     */
    public long id;
    private int order;
    /**
     * 包名
     */
    public String packageName;
    /**
     * 广告数据类型，2 表示直接下载
     */
    int type;
    String appName;
    int adType;

    public String logId;
    public String extra;
    private int level;
    int sourceType;
    private final int targetId;

    /**
     * 原始广告数据
     */
    public Request adInfo;

    public String tag;

    public final boolean isDirectDownload() {
        return type == 2;
    }

    public TaskRecord(Request adInfo) {
        this(adInfo, "");
    }

    /**
     * adInfo must be non-null because the super call reads from it; tag is the only value not
     * taken from adInfo, and the public constructor passes an empty string.
     */
    private TaskRecord(Request adInfo, String tag) {
        super(adInfo.requestType, adInfo.sid, adInfo.flags);
        this.adInfo = adInfo;
        id = adInfo.id;
        order = adInfo.order;
        packageName = adInfo.packageName;
        type = adInfo.type;
        appName = adInfo.appName;
        adType = adInfo.adType;
        logId = adInfo.logId;
        extra = adInfo.extra;
        level = adInfo.level;
        sourceType = adInfo.sourceType;
        targetId = adInfo.targetId;
        this.tag = tag;
    }


    /**
     * Setting adInfo.clicked as well keeps the flag after a toJson/fromJson round trip, since only
     * the Request is serialized.
     */
    public final void markClicked() {
        this.clicked = true;
        adInfo.clicked = true;
    }

    public static JSONObject toJson(TaskRecord record) throws JSONException {
        JSONObject json = new JSONObject();
        Request request = record.adInfo;
        if (request != null) {
            json.put("data", Request.toJson(request));
        }
        return json;
    }

    /**
     * root must hold a "data" object or getJSONObject throws; a missing or different channel
     * returns null, so callers must check the result, and fields such as index, count and tag are
     * not restored.
     */
    public static TaskRecord fromJson(JSONObject root) throws JSONException {
        JSONObject data = root.getJSONObject("data");
        String channel = data.optString("channel");
        if ("download".equals(channel)) {
            final Request request = Request.fromJson(data);
            return new TaskRecord(request);
        }
        return null;
    }

}
