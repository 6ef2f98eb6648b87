/*
 * Overrides only the buy path with the v1 service route; the bonus path keeps the default.
 */
package co.mellevel.lib.e.endpoint;

public class V1ServiceEndpoints extends DefaultEndpoints {

    @Override
    public String getBuyUrl() {
        return "abc/v1/service/purchase/";
    }

}
