package com.calvanor.nill;

import android.content.Context;

import com.calvanor.nill.stats.ToolStatsCore;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class BehaviorReporter {
    static final String TAG = "bx";

    private static final String TYPE_BEHAVIOR = "behavior";

    /**
     * ame
     */
    public static void reportAmeEvent(Context c, int sid, int co, long tsi) {
        reportBehavior(c, sid, co, tsi, "ame");
    }


    /**
     * amgr
     */
    public static void reportAmgrEvent(Context context, String st, int sid) {
        reportBehaviorWithStr(context, "amgr", st, sid);
    }

    /**
     * dln
     */
    public static void reportDlnEvent(Context context, String st, int sid) {
        reportBehaviorWithStr(context, "dln", st, sid);
    }

    /**
     * dlhn
     */
    public static void reportDlhnEvent(Context context, int sid) {
        if (2 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        reportBehaviorWithStr(context, "dlhn", Integer.toString(0), sid);
    }

    /**
     * dlhgr
     */
    public static void reportDlhgrEvent(Context context, String st, int sid) {
        if (2 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        reportBehaviorWithStr(context, "dlhgr", st, sid);
    }

    /**
     * dlgr
     */
    public static void reportDlgrEvent(Context context, String st, int sid) {
        if (2 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        reportBehaviorWithStr(context, "dlgr", st, sid);
    }

    /**
     * dln
     */
    public static void reportDlnCount(Context context, int sid) {
        if (2 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        reportBehaviorWithStr(context, "dln", Integer.toString(0), sid);
    }

    /**
     * ole
     */
    public static void reportOleEvent(Context context, int sid, int co, long tsi) {
        reportBehavior(context, sid, co, tsi, "ole");
    }

    /**
     * olgr
     */
    public static void reportOlgrEvent(Context context, String st, int sid) {
        reportBehaviorWithStr(context, "olgr", st, sid);
    }

    /**
     * oln
     */
    public static void reportOlnEvent(Context context, int sid) {
        reportBehaviorWithStr(context, "oln", Integer.toString(0), sid);
    }

    /**
     * dle, dlhe
     */
    public static void reportDlEvent(Context context, String priority, int sid, int co, long tsi) {
        reportBehavior(context, sid, co, tsi, "high".equals(priority) ? "dlhe" : "dle");
    }

    /**
     * ent
     */
    public static void reportEntEvent(Context context, int routeType) {
        if (3 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value("ent")
                    .key("co").value(routeType).endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }

    /**
     * fbe
     */
    public static void reportFbeEvent(Context context, int sid, int co, long tsi) {
        if (3 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value("fbe")
                    .key("sid").value(sid)
                    .key("co").value(co)
                    .key("ts").value(System.currentTimeMillis())
                    .key("tsi").value(tsi).endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }

    /**
     * fbgr
     */
    public static void reportFbgrEvent(Context context, String st, int sid) {
        if (2 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value("fbgr")
                    .key("sid").value(sid)
                    .key("st").value(st)
                    .key("ts").value(System.currentTimeMillis()).endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }

    /**
     * irc
     */
    public static void reportIrcEvent(Context context, Request ad, int co) {
        if (3 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value("irc")
                    .key("id").value(ad.id)
                    .key("sid").value(ad.sid)
                    .key("co").value(co).endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }

    /**
     * srce
     */
    public static void reportSrceEvent(Context context, int co, long tsi) {
        if (3 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value("srce")
                    .key("co").value(co)
                    .key("ts").value(System.currentTimeMillis())
                    .key("tsi").value(tsi).endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }

    /**
     * tfe
     */
    public static void reportTfeEvent(Context context, int result, String pkgName, int co) {
        if (3 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value("tfe")
                    .key("ts").value(System.currentTimeMillis())
                    .key("result").value(result)
                    .key("pkg_name").value(UrlUtil.base64Encode(pkgName))
                    .key("co").value(co).endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }

    /**
     * efe
     */
    public static void reportEfeEvent(Context context, int result, String reason) {
        if (4 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value("efe")
                    .key("ts").value(System.currentTimeMillis())
                    .key("reason").value(reason)
                    .key("type").value(result)
                    .endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }

    /**
     * tdm
     */
    public static void reportTdmEvent(Context context, String pkgName, boolean isConsent, String dlPkg, String tl) {
        if (3 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value("tdm")
                    .key("ts").value(System.currentTimeMillis())
                    .key("pkg_name").value(UrlUtil.base64Encode(pkgName))
                    .key("co").value(isConsent ? -1L : 1L)
                    .key("dl_pkg").value(UrlUtil.base64Encode(dlPkg))
                    .key("tl").value(UrlUtil.base64Encode(tl)).endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }

    /**
     * tdme
     */
    public static void reportTdmeEvent(Context context, int st, boolean negate) {
        if (4 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value("tdme")
                    .key("ts").value(System.currentTimeMillis())
                    .key("st").value(st)
                    .key("co").value(negate ? -1L : 1L).endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }


    /**
     * rte
     */
    public static void reportRteEvent(Context context, TaskRecord record, boolean st) {
        if (3 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value("rte")
                    .key("ts").value(System.currentTimeMillis())
                    .key("pkg_name").value(UrlUtil.base64Encode(record.packageName))
                    .key("sid").value(record.sid)
                    .key("logId").value(record.logId)
                    .key("id").value(record.id)
                    .key("st").value(st ? 1L : 0L)
                    .key("pp").value(record.adInfo.level).endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }


    /**
     * no_consent, regain_consent
     */
    public static void reportConsentEvent(Context context, boolean isConsent) {
        if (3 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value(isConsent ? "regain_consent" : "no_consent")
                    .endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }


    private static void reportBehaviorWithStr(Context context, String eventName, String st, int sid) {
        if (2 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value(eventName)
                    .key("sid").value(sid)
                    .key("st").value(st)
                    .key("ts").value(System.currentTimeMillis()).endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }

    private static void reportBehavior(Context context, int sid, int co, long tsi, String eventCode) {
        if (3 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value(eventCode)
                    .key("sid").value(sid)
                    .key("co").value(co)
                    .key("ts").value(System.currentTimeMillis())
                    .key("tsi").value(tsi).endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }


    /**
     * re
     * 将记录以 JSON 数组的形式保存
     */
    public static void sendStackRecord(String action, int indexLength, Context context, int sid, long beginTime, String channel, String type, String requestType) {
        if (4 > NetworkUtil.getNetworkLevel(context))
            return;
        try {
            JSONStringer builder = new JSONStringer().object()
                    .key("key").value("re")
                    .key("sid").value(sid)
                    .key("co").value(indexLength)
                    .key("tsi").value(beginTime)
                    .key("stack").value(requestType)
                    .key("channel").value(action).endObject();
            JSONStringer array = new JSONStringer();
            array.array();
            array.value(new JSONObject(builder.toString()));
            array.endArray();
            ToolStatsCore.getInstance(context).saveRecord(type, channel, array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * gp_url_info
     *
     * @param resultUrl      传入的跳转地址
     * @param redirectedUrl  实际打开的应用商店地址
     */
    public static void reportGpUrlInfo(Context context, TaskRecord adRecord, String resultUrl, String redirectedUrl) {
        if (4 > NetworkUtil.getNetworkLevel(context))
            return;
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value("gp_url_info")
                    .key("ts").value(System.currentTimeMillis())
                    .key("pkg_name").value(UrlUtil.base64Encode(adRecord.packageName))
                    .key("logId").value(adRecord.logId)
                    .key("id").value(adRecord.id)
                    .key("sid").value(adRecord.sid)
                    .key("result_url").value(resultUrl)
                    .key("redirect_url").value(redirectedUrl)
                    .key("directgp").value(adRecord.hasSent).endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }

    /**
     * load_url_info
     */
    public static void reportLoadUrlInfo(Context context, TaskRecord record, String ldUrl) {
        if (1 > NetworkUtil.getNetworkLevel(context)) {
            return;
        }
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value("load_url_info")
                    .key("ts").value(System.currentTimeMillis())
                    .key("pkg_name").value(UrlUtil.base64Encode(record.packageName))
                    .key("logId").value(record.logId)
                    .key("id").value(record.id)
                    .key("sid").value(record.sid)
                    .key("ldUrl").value(ldUrl).endObject();
            ToolStatsCore.getInstance(context).reportEvent(TYPE_BEHAVIOR, json.toString(), 1);
        } catch (JSONException e) {
        }
    }

}
