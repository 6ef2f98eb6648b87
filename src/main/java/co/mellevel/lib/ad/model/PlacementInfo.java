/*
 * Mutable holder for one ad placement: its name, an enabled flag and the list of BaseAd objects it
 * can show. The setters store and the getters return the given references directly, so a caller
 * that changes the list from getAds changes this placement's list.
 */
package co.mellevel.lib.ad.model;

import co.mellevel.lib.ad.base.BaseAd;

import java.util.ArrayList;

public class PlacementInfo {
    private ArrayList<BaseAd> ads;
    private String placementName;
    private boolean enabled;

    public ArrayList<BaseAd> getAds() {
        return ads;
    }

    public String getPlacementName() {
        return placementName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        // Formats as, for example, "placementName:home / enable:true / ads=[...]", with the list
        // printed by its own toString, or "null" when no list has been set.
        return "placementName:" + placementName + " / enable:" + enabled + " / ads=" + ads;
    }

    public void setAds(ArrayList<BaseAd> ads) {
        this.ads = ads;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }
}
