/*
 * Used for app type 107: bonus posts go to abc/bonus/ and buy posts to the v1 purchase path.
 */
package co.mellevel.lib.e.endpoint;

public class BonusEndpoints extends DefaultEndpoints {


    @Override
    public String getBonusUrl() {
        return "abc/bonus/";
    }

    @Override
    public String getBuyUrl() {
        return "abc/v1/purchase/";
    }
}
