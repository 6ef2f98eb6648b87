/*
 * Overrides only the buy path, pointing it at the v3 purchase route; the bonus path stays the
 * default.
 */
package co.mellevel.lib.e.endpoint;

public class V3PurchaseEndpoints extends DefaultEndpoints {

    @Override
    public String getBuyUrl() {
        return "abc/v3/purchase/";
    }

}
