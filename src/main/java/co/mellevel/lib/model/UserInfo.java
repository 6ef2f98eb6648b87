/*
 * User account record mapped from JSON by Gson, holding an activation string, a token, a numeric
 * id and a nested RemainInfo. isVip decides subscription status from that nested record.
 */
package co.mellevel.lib.model;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
    @SerializedName("activate_at")
    public String activateAt = "";
    @SerializedName("user_token")
    public String userToken = "";
    @SerializedName("user_id")
    public int userId = 0;
    @SerializedName("vip_info")
    private RemainInfo vipInfo = new RemainInfo();

    public RemainInfo getVipInfo() {
        return this.vipInfo;
    }

    // Auto-renewing subscriptions stay valid for two days past the expire time.
    public boolean isVip() {
        if (getVipInfo().isAutoRenewing()) {
            // Example: with auto-renewal, an expiry one day before the request time still counts
            // as VIP; without it, expiry must be strictly later than the request time.
            return getVipInfo().getExpireTime() + 172800000 > getVipInfo().getRequestTime();
        }
        return getVipInfo().getExpireTime() > getVipInfo().getRequestTime();
    }

    public void setVipInfo(RemainInfo remainInfo) {
        this.vipInfo = remainInfo;
    }
}
