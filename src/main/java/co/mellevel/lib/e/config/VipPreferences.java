/*
 * Singleton wrapper around the private "vip_share_preference" SharedPreferences file, which holds
 * VIP flags, the latest product time and the product sku. Every setter goes through a put helper
 * that writes one key with apply(). That call updates the in-memory values at once and saves them
 * to disk in the background. Readers fall back to fixed defaults when a key is absent.
 */
package co.mellevel.lib.e.config;

import android.content.Context;
import android.content.SharedPreferences;

public class VipPreferences {

    private static VipPreferences instance;
    private SharedPreferences prefs = null;

    /**
     * The key strings are used exactly as written, misspellings included; renaming one orphans any
     * value already saved under the old key.
     */
    private final String freshServersTimeKey = "key_fresh_servers_time";
    private final String inviteBonusSuccessKey = "key_invite_bonues_success";
    private final String vipGuideShowKey = "key_vip_guide_show";
    private final String vipTriedKey = "key_vip_tryed";
    private final String subMonthPriceKey = "key_sub_month_price";
    private final String subYearPriceKey = "key_sub_year_price";
    private final String sub6MonthPriceKey = "key_sub_6month_price";
    private final String subCurrencyKey = "key_sub_currency";
    private final String refreshSkuPricesTimeKey = "refresh_sku_prices_time";
    private final String bonusExpireTimeKey = "bonus_expire_time";

    private final String latestProductTimeKey = "latest_product_time";
    private final String latestProductSkuKey = "latest_product_sku";

    private VipPreferences(Context appContext) {
        prefs = appContext.getSharedPreferences("vip_share_preference", Context.MODE_PRIVATE);
    }

    public static VipPreferences getInstance(Context appContext) {
        if (instance == null) {
            synchronized (VipPreferences.class) {
                if (instance == null) {
                    // Only the application context is kept, so the singleton never holds on to an
                    // Activity that passed itself in.
                    instance = new VipPreferences(appContext.getApplicationContext());
                }
            }
        }

        return instance;
    }

    private boolean getBoolean(String key) {
        // Absent keys read as false, so isVipTryed stays false until setVipTryed stores true.
        return prefs.getBoolean(key, false);
    }

    private long getLong(String key) {
        // The value -1 marks an absent key, so getLatestProductTime returns -1 until
        // setLatestProductTime has been called.
        return prefs.getLong(key, -1);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void setInviteBonusSuccess(boolean bonusSuccess) {
        putBoolean(inviteBonusSuccessKey, bonusSuccess);
    }

    public boolean isVipTryed() {
        return getBoolean(vipTriedKey);
    }

    public void setVipTryed(boolean vipTryed) {
        putBoolean(vipTriedKey, vipTryed);
    }

    public void setLatestProductTime(long time) {
        putLong(latestProductTimeKey, time);
    }

    public long getLatestProductTime() {
        return getLong(latestProductTimeKey);
    }

    public void setLatestProductSku(String sku) {
        putString(latestProductSkuKey, sku);
    }

}
