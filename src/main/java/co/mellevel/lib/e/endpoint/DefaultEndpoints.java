/*
 * Base Endpoints for any app type that ServiceFactory doesn't map; the subclasses override one or
 * both of these relative paths.
 */
package co.mellevel.lib.e.endpoint;

import co.mellevel.lib.e.api.Endpoints;

public class DefaultEndpoints implements Endpoints {

    @Override
    public String getBuyUrl() {
        return "abc/v3/service/buy/";
    }

    @Override
    public String getBonusUrl() {
        return "abc/service/bonus/";
    }
}
