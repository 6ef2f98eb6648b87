/*
 * Holds one scene's rating settings, as RateManager.parseScenes fills them from the scene's
 * condition entry and the common block. RateManager reads the schedule, limit, star and
 * market-hint values through getters. The other fields have only setters here and appear in
 * toString for the parse log.
 */
package co.mellevel.lib.rate.param;

import java.util.ArrayList;

public class RateParam {

    /**
     * True by default, but the parser sets it for every scene from optBoolean, which gives false
     * for a missing key.
     */
    private boolean enable = true;          // whether the scene is enabled
    private int template;                   // dialog template
    /**
     * For this field and the next two, zero means RateManager keeps its current shared value
     * instead.
     */
    private int newShowTimes;               // attempts always shown to new users
    /**
     * Filled from the rate_cycle key and counted in attempts, not time; -1 drops the skipped
     * attempts from each round.
     */
    private int rateInterval;               // attempts skipped in each round
    private int timesAfterCycle;            // attempts shown in each round
    /**
     * A stored rating above this stops prompts; a rating from 1 up to this value blocks them until
     * the attempt counter is 19 past count_click_star.
     */
    private int minStarToMarket;            // minimum stars that lead to the market
    /**
     * Holds the configured codes plus ?? whenever any are configured; stays empty when the key is
     * missing.
     */
    private ArrayList<String> allowLowStarRateCountry = new ArrayList<>();  // countries where low ratings may go to the market
    /**
     * Copied from the common key rate_delay_low_star.
     */
    private int rateDelayLowStar;
    /**
     * Copied from the common key back_seconds_limit.
     */
    private int backSecondsLimit;
    /**
     * Copied from the common key times_after_low_star.
     */
    private int timesAfterLowStar;
    /**
     * Like dayMaxShow, -1 means no limit, and the stored prompt count must exceed the value to
     * block, so 3 allows a count of up to 3.
     */
    private int newUserDayMaxShow;          // maximum prompts for new users
    private int dayMaxShow;                 // maximum prompts
    /**
     * Copied from common rate_interval_mins; RateManager checks its own static copy of the same
     * value.
     */
    private int ratingIntervalMins;         // minutes between prompts
    /**
     * Defaults to true, but is replaced by optBoolean, false when the key is missing, whenever a
     * common block exists.
     */
    private boolean needFbPage = true;      // whether the feedback page is shown
    private boolean showMarketHint = false; // whether a hint is shown before going to the market

    // rating page
    private String rateTitle;
    private String rateDesc;
    private String cancelText;
    private String rateText;
    // feedback page
    private String fbTitle;
    private String fbDesc;
    private String fbText;

    public RateParam() {
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setDayMaxShow(int dayMaxShow) {
        this.dayMaxShow = dayMaxShow;
    }

    public void setFbText(String fbText) {
        this.fbText = fbText;
    }

    public void setFbTitle(String fbTitle) {
        this.fbTitle = fbTitle;
    }

    public int getRateInterval() {
        return rateInterval;
    }

    public void setRateText(String rateText) {
        this.rateText = rateText;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setRatingIntervalMins(int ratingIntervalMins) {
        this.ratingIntervalMins = ratingIntervalMins;
    }

    public void setTemplate(int template) {
        this.template = template;
    }

    public void setTimesAfterCycle(int timesAfterCycle) {
        this.timesAfterCycle = timesAfterCycle;
    }

    public void setTimesAfterLowStar(int timesAfterLowStar) {
        this.timesAfterLowStar = timesAfterLowStar;
    }

    @Override
    public String toString() {
        // Labelled ParamBean; RateManager logs this text as part of each parsed scene map.
        return "ParamBean{" +
                "enable=" + enable +
                ", template=" + template +
                ", newShowTimes=" + newShowTimes +
                ", rateInterval=" + rateInterval +
                ", timesAfterCycle=" + timesAfterCycle +
                ", minStarToMarket=" + minStarToMarket +
                ", allowLowStarRateCountry=" + allowLowStarRateCountry +
                ", rateDelayLowStar=" + rateDelayLowStar +
                ", backSecondsLimit=" + backSecondsLimit +
                ", timesAfterLowStar=" + timesAfterLowStar +
                ", newUserDayMaxShow=" + newUserDayMaxShow +
                ", dayMaxShow=" + dayMaxShow +
                ", ratingIntervalMins=" + ratingIntervalMins +
                ", needFbPage=" + needFbPage +
                ", showMarketHint=" + showMarketHint +
                ", rateTitle='" + rateTitle + '\'' +
                ", rateDesc='" + rateDesc + '\'' +
                ", cancelText='" + cancelText + '\'' +
                ", rateText='" + rateText + '\'' +
                ", fbTitle='" + fbTitle + '\'' +
                ", fbDesc='" + fbDesc + '\'' +
                ", fbText='" + fbText + '\'' +
                '}';
    }

    public int getDayMaxShow() {
        return dayMaxShow;
    }

    public void setFbDesc(String fbDesc) {
        this.fbDesc = fbDesc;
    }

    public void setMinStarToMarket(int minStarToMarket) {
        this.minStarToMarket = minStarToMarket;
    }

    public void setNewShowTimes(int newShowTimes) {
        this.newShowTimes = newShowTimes;
    }

    public void setRateDesc(String rateDesc) {
        this.rateDesc = rateDesc;
    }

    public int getTimesAfterCycle() {
        return timesAfterCycle;
    }

    public void setRateInterval(int rateInterval) {
        this.rateInterval = rateInterval;
    }

    public boolean isShowMarketHint() {
        return showMarketHint;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getMinStarToMarket() {
        return minStarToMarket;
    }

    public int getNewShowTimes() {
        return newShowTimes;
    }

    public int getNewUserDayMaxShow() {
        return newUserDayMaxShow;
    }

    public void setNewUserDayMaxShow(int newUserDayMaxShow) {
        this.newUserDayMaxShow = newUserDayMaxShow;
    }

    public void setRateDelayLowStar(int rateDelayLowStar) {
        this.rateDelayLowStar = rateDelayLowStar;
    }

    public void setRateTitle(String rateTitle) {
        this.rateTitle = rateTitle;
    }

    public void setAllowLowStarRateCountry(ArrayList<String> allowLowStarRateCountry) {
        this.allowLowStarRateCountry = allowLowStarRateCountry;
    }

    public void setNeedFbPage(boolean needFbPage) {
        this.needFbPage = needFbPage;
    }

    public void setShowMarketHint(boolean showMarketHint) {
        this.showMarketHint = showMarketHint;
    }


    public void setBackSecondsLimit(int backSecondsLimit) {
        this.backSecondsLimit = backSecondsLimit;
    }
}
