/*
 * Subscription status mapped from JSON by Gson through the SerializedName keys: expire and request
 * times, an auto-renew flag and a product id. UserInfo.isVip reads these fields. It compares
 * expireTime with requestTime and adds 172800000 ms, two days, when autoRenewing is set.
 */
package co.mellevel.lib.model;

import com.google.gson.annotations.SerializedName;

public class RemainInfo {
    /**
     * Starts false, so a JSON payload without this key leaves auto-renewal off.
     */
    @SerializedName("auto_renewing")
    private boolean autoRenewing = false;
    @SerializedName("expire_time")
    private long expireTime;
    @SerializedName("product_id")
    private String productId;
    @SerializedName("request_time")
    private long requestTime;

    public long getExpireTime() {
        return this.expireTime;
    }

    public String getProductId() {
        return this.productId;
    }

    public long getRequestTime() {
        return this.requestTime;
    }

    public boolean isAutoRenewing() {
        return this.autoRenewing;
    }

    /**
     * Omits requestTime.
     */
    public String toString() {
        return "expire_time: " + this.expireTime + " auto_renewing:" + this.autoRenewing + " product_id:" + this.productId;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
