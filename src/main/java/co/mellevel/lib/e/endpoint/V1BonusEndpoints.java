/*
 * Sends both bonus and buy posts to v1 paths; ServiceFactory uses it for app type 105.
 */
package co.mellevel.lib.e.endpoint;

public class V1BonusEndpoints extends DefaultEndpoints {

    @Override
    public String getBonusUrl() {
        return "abc/v1/bonus/";
    }

    @Override
    public String getBuyUrl() {
        return "abc/v1/purchase/";
    }
}
