/*
 * Decides, for each named scene, whether an app-rating dialog may be shown, and builds the dialog
 * fragment when it may. loadConfig parses a JSON string from FirebaseConfigManager into one
 * RateParam per scene, merging the scene's named condition with the shared common block. It must
 * run before any check, because the scene map starts empty and every check then returns false or
 * null. shouldShowRate and createRateRequest both go through canShowRateDialog. That method reads
 * counters kept in RatePrefs and applies, in order, the star-rating, maximum-count, new-user,
 * time-interval and round-schedule rules.
 */
package co.mellevel.lib.rate;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import co.mellevel.lib.rate.anim.RatePrefs;
import co.mellevel.lib.rate.anim.RateUtils;
import co.mellevel.lib.rate.param.RateParam;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

public class RateManager {

    /**
     * Last JSON parsed by loadConfig; while it is still empty, parseScenes returns an empty map.
     */
    private static JSONObject config = new JSONObject();
    // rate config param
    private static HashMap<String, RateParam> scenes = new HashMap<>();
    /**
     * These three schedule fields are shared by all scenes: canShowRateDialog overwrites each one
     * with the current scene's value only when that value is nonzero, so a scene that leaves one
     * at zero inherits whatever an earlier scene set.
     */
    private static int newUserShowTimes = 5;    // new users always see the attempts up to this count
    private static int showEvery = 5;           // attempts skipped in each round
    private static int cycleShowTimes = 1;      // attempts shown at the end of each round
    /**
     * Set from common rate_interval_mins on every parse; -1 turns the interval check off, and 0,
     * which optInt gives for a missing key, imposes no wait.
     */
    private static int ratingIntervalMins = 5;  // minimum minutes between prompts
    /**
     * Copied from the scene last checked by canShowRateDialog, and read by getMarketHint.
     */
    private static boolean marketHint;

    public static void loadDefaultConfig() {
        loadConfig("rating_config.json");
    }

    /**
     * Preview check: passes isTry true, so the stored attempt counter is read but not advanced,
     * and calling this does not use up an attempt.
     */
    public static boolean shouldShowRate(Context context, String scene) {
        return canShowRateDialog(context, scene, true);
    }

    /**
     * Counts an attempt, because buildRateRequest calls canShowRateDialog with isTry false;
     * returns null when the scene is unknown or the rules say no.
     */
    public static RateDialogFragment createRateRequest(Context context, String scene) {
        return buildRateRequest(context, scene, "", false);
    }


    public static void loadConfig(String name) {
        String ratingConfig = FirebaseConfigManager.getStringValue(name);
        // An empty or missing value leaves both config and scenes as they were; if the text is not
        // valid JSON, config keeps its earlier value and scenes is rebuilt from that.
        if (!TextUtils.isEmpty(ratingConfig)) {
            try {
                config = new JSONObject(ratingConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            scenes = parseScenes();
        }
    }

    /**
     * Reflects only the most recent canShowRateDialog call that reached an enabled scene.
     */
    static boolean getMarketHint() {
        return marketHint;
    }

    /**
     * Expected shape: a scene object maps each scene name to {enable, condition}; condition names
     * an entry of conditions that holds the schedule numbers; the values of the common object are
     * copied into every scene.
     */
    private static HashMap<String, RateParam> parseScenes() {
        if (config == null || config.length() == 0) {
            return new HashMap<>();
        }
        JSONObject common = config.optJSONObject("common");
        JSONObject scene = config.optJSONObject("scene");
        JSONObject conditions = config.optJSONObject("conditions");
        HashMap<String, RateParam> scenesMap = new HashMap<>();
        if (scene == null) {
            return scenesMap;
        }


        // A JSONException, raised when conditions exists but a scene has no condition key, ends
        // the loop; scenes put before it are still returned.
        Iterator<String> iterator = scene.keys();
        try {
            while (iterator.hasNext()) {
                String sceneName = iterator.next();
                RateParam param = new RateParam();
                JSONObject sceneParam = scene.optJSONObject(sceneName);
                // optBoolean gives false when enable is missing, overriding RateParam's default of
                // true.
                param.setEnable(sceneParam.optBoolean("enable"));
                if (conditions != null) {
                    JSONObject condition = conditions.optJSONObject(sceneParam.getString("condition"));
                    if (condition != null) {
                        param.setTemplate(condition.optInt("template"));
                        param.setNewShowTimes(condition.optInt("new_show_times"));
                        param.setRateInterval(condition.optInt("rate_cycle"));
                        param.setTimesAfterCycle(condition.optInt("show_times_after_cycle"));
                    }
                }


                if (common != null) {
                    // A static shared by all scenes, written again with the same value on each
                    // pass.
                    ratingIntervalMins = common.optInt("rate_interval_mins");
                    param.setMinStarToMarket(common.optInt("go_market_min_rate"));
                    param.setDayMaxShow(common.optInt("max_rate_count"));
                    param.setRateDelayLowStar(common.optInt("rate_delay_low_star"));
                    param.setBackSecondsLimit(common.optInt("back_seconds_limit"));
                    JSONArray countries = common.optJSONArray("low_star_rate_country");
                    if (countries != null) {
                        ArrayList<String> list = new ArrayList<>();
                        for (int i = 0; i < countries.length(); i++) {
                            list.add(countries.optString(i));
                        }
                        // "??" stands for an unknown country
                        if (list.size() != 0) {
                            list.add("??");
                        }
                        param.setAllowLowStarRateCountry(list);
                    }
                    param.setTimesAfterLowStar(common.optInt("times_after_low_star"));
                    param.setNewUserDayMaxShow(common.optInt("new_max_rate_count"));
                    param.setRatingIntervalMins(common.optInt("rate_interval_mins"));
                    param.setNeedFbPage(common.optBoolean("need_feedback_page"));
                    param.setShowMarketHint(common.optBoolean("show_market_hint"));

                    // rating page
                    param.setRateTitle(common.optString("rate_title"));
                    param.setRateDesc(common.optString("rate_desc"));
                    param.setCancelText(common.optString("cancel_text"));
                    param.setRateText(common.optString("rate_text"));
                    // feedback page
                    param.setFbTitle(common.optString("fb_title"));
                    param.setFbDesc(common.optString("fb_desc"));
                    param.setFbText(common.optString("fb_text"));
                }

                scenesMap.put(sceneName, param);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RateUtils.log("parseParam=" + scenesMap);
        return scenesMap;
    }


    /**
     * First clears a stored star rating below the scene's minimum when the app version differs
     * from the stored one. Then it either skips the rules when force is true, or asks
     * canShowRateDialog with isTry false. The fragment gets the scene name as its source.
     */
    private static RateDialogFragment buildRateRequest(Context context, String scene, String source, boolean force) {
        if (scenes == null || scenes.get(scene) == null) {
            // An unknown scene is reported as a stat event that tells whether the whole map or
            // just this scene was missing.
            StatAgent.logEvent(context, "rate_debug_rateParam",
                    scene + "/" + (scenes == null ? "param null" : "getRateScene null"));
            return null;
        }

        // Runs once per version because the new code is stored. Example: minStar 3, a stored
        // rating of 2 and a new version code reset the rating to 0, ending low-star blocking; a
        // stored rating of 4 is kept and still blocks.
        if (RateUtils.getVersionCode(context) != RatePrefs.getInt(context, "version_code")) {
            int minStar = scenes.get(scene) != null ? scenes.get(scene).getMinStarToMarket(): 0;
            if (RatePrefs.getInt(context, "click_star_num") < minStar) {
                RatePrefs.putInt(context, "click_star_num", 0);
            }
            RatePrefs.putInt(context, "version_code", RateUtils.getVersionCode(context));
        }

        if (force || canShowRateDialog(context, scene, false)) {
            RateDialogFragment fragment = new RateDialogFragment();
            fragment.setSource(scene);
            return fragment;
        }
        return null;
    }


    /**
     * Decides whether the rating prompt should be shown for the scene.
     * When isTry is true the stored attempt counter is left untouched.
     */
    private static boolean canShowRateDialog(Context context, String scene, boolean isTry) {
        // A missing or disabled scene returns false before any counter is touched.
        RateParam param = scenes.get(scene);
        if (param != null && param.isEnable()) {
            marketHint = param.isShowMarketHint();
            if (param.getNewShowTimes() != 0) {
                newUserShowTimes = param.getNewShowTimes();
            }
            if (param.getRateInterval() != 0) {
                showEvery = param.getRateInterval();
            }
            if (param.getTimesAfterCycle() != 0) {
                cycleShowTimes = param.getTimesAfterCycle();
            }

            // The attempt number is the stored count plus one; it is saved only for real attempts,
            // so a preview and the following real request see the same number.
            int showTimes = RatePrefs.getInt(context, "rate_try_show_times") + 1;
            if (!isTry) {
                RatePrefs.putInt(context, "rate_try_show_times", showTimes);
            }
            RateUtils.log(">>\u5f53\u524d\u7b2c" + showTimes + "\u6b21");

            int clickStarNum = RatePrefs.getInt(context, "click_star_num");
            // A stored rating above minStarToMarket stops all prompts, and the version check in
            // buildRateRequest never clears it; a rating equal to the minimum falls through to the
            // low-star block.
            if (clickStarNum > param.getMinStarToMarket()) {
                RateUtils.log("\u5df2\u7ecf\u8bc4\u661f");
                return false;
            }

            // a low star rating was given: stay hidden until the counters are reset
            if (clickStarNum > 0) {
                RateUtils.log("\u70b9\u51fb\u8fc71~3\u661f\uff0c\u5c4f\u853d20\u6b21");
                // The reset happens only on the attempt exactly 19 past count_click_star, and that
                // attempt still returns false. Example: count_click_star 10 resets at attempt 29,
                // and prompts can resume from the next attempt. A preview can also trigger the
                // reset.
                if (showTimes - RatePrefs.getInt(context, "count_click_star") == 19) {
                    RatePrefs.putInt(context, "click_star_num", 0);
                    RatePrefs.putInt(context, "count_click_star", 0);
                }
                return false;
            }

            // maximum number of prompts
            int maxShow;
            if (RateUtils.isNewUser(context)) {
                maxShow = param.getNewUserDayMaxShow();
            } else {
                maxShow = param.getDayMaxShow();
            }

            // The stored count must exceed maxShow to block, so 0, the value for a missing key,
            // blocks as soon as the count is above 0; -1 removes the limit.
            if (maxShow != -1 && RatePrefs.getInt(context, "rate_show_times") > maxShow) {
                RateUtils.log("\u4e0d\u7b26\u6761\u4ef6\uff0c\u8d85\u8fc7\u6700\u591a\u6b21\u6570:" + maxShow
                        + "\u6b21");
                return false;
            }

            // new users are not bound by the time interval
            if (RateUtils.isNewUser(context) && showTimes <= newUserShowTimes) {
                RateUtils.log("\u65b0\u7528\u6237\u524d" + newUserShowTimes + "\u6b21\u4e00\u5b9a\u5c55\u793a");
                return true;
            }

            if (!RateUtils.isNewUser(context) && ratingIntervalMins != -1) {
                // still within the configured rate_interval_mins
                if (ratingIntervalMins > (System.currentTimeMillis() - RatePrefs.getLong(context, "last_show_millis")) / 60000L) {
                    RateUtils.log("\u4e0d\u7b26\u6761\u4ef6\uff0c\u5728\u65f6\u95f4\u95f4\u9694" + ratingIntervalMins
                            + "\u5206\u949f\u4e4b\u5185");
                    return false;
                }
            }

            // An existing user past the interval, or a new user beyond the first newUserShowTimes
            // attempts, is shown only on scheduled attempts.
            if (isScheduledShowTime(showTimes)) {
                return true;
            } else {
                RateUtils.log("\u4e0d\u7b26\u5408\uff1a\u6bcf" + showEvery + "\u6b21\u5c55\u793a" + cycleShowTimes
                        + "\u6b21");
                return false;
            }
        }
        return false;
    }

    /**
     * Returns false only for an enabled scene with no stored star rating, a new user and a stored
     * attempt count at or below newUserShowTimes. It also updates the shared newUserShowTimes.
     * Unlike canShowRateDialog, it reads the counter without adding one.
     */
    public static boolean canPromptRate(Context context, String scene) {
        if (RatePrefs.getInt(context, "click_star_num") > 0) {
            return true;
        }
        RateParam param = scenes.get(scene);
        if (param != null && param.isEnable()) {

            if (param.getNewShowTimes() != 0) {
                newUserShowTimes = param.getNewShowTimes();
            }
            int showTimes = RatePrefs.getInt(context, "rate_try_show_times");
            if (RateUtils.isNewUser(context) && showTimes <= newUserShowTimes) {
                RateUtils.log("\u65b0\u7528\u6237\u524d" + newUserShowTimes + "\u6b21\u4e00\u5b9a\u5c55\u793a");
                return false;
            }
        }
        return true;
    }

    /**
     * After the first newUserShowTimes attempts, attempts are grouped in rounds of
     * showEvery + cycleShowTimes; the last cycleShowTimes attempts of each round are shown.
     *
     * @param showTimes current attempt number
     * @return whether this attempt is a scheduled showing
     */
    private static boolean isScheduledShowTime(int showTimes) {
        // Example with defaults 5, 5, 1: round is 6, so rounds end at attempts 11, 17, 23. Attempt
        // 11 shows; attempt 12 checks 11, then 17, and returns false. With cycleShowTimes 2, round
        // is 7, and attempts 11 and 12 show.
        int round = cycleShowTimes;
        int every = showEvery;
        // showEvery -1 leaves only the shown attempts in a round, so with cycleShowTimes 1 every
        // attempt after newUserShowTimes is scheduled.
        if (every != -1) {
            round = round + every;
        }
        int endDay = 0;
        int cycle = 1;
        boolean show = false;

        // Checks the last cycleShowTimes attempts of each round in turn, stopping at the first
        // round whose end reaches or passes showTimes.
        while (endDay < showTimes) {
            endDay = round * cycle + newUserShowTimes;

            for (int i = 0; i < cycleShowTimes; i++) {
                if (showTimes == endDay - i) {
                    show = true;
                    break;
                }
            }

            if (show) {
                break;
            }
            cycle += 1;
        }

        return show;
    }

}
