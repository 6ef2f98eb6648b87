/*
 * Picks the Endpoints implementation for the current app type from AppTypeManager, building a new
 * instance on every getService call instead of caching one.
 */
package co.mellevel.lib.e.config;

import co.mellevel.lib.stat.AppTypeManager;
import co.mellevel.lib.e.api.Endpoints;
import co.mellevel.lib.e.endpoint.BonusEndpoints;
import co.mellevel.lib.e.endpoint.DefaultEndpoints;
import co.mellevel.lib.e.endpoint.PlainEndpoints;
import co.mellevel.lib.e.endpoint.V1BonusEndpoints;
import co.mellevel.lib.e.endpoint.V1ServiceEndpoints;
import co.mellevel.lib.e.endpoint.V3PurchaseEndpoints;

public class ServiceFactory {

    public static Endpoints getService() {
        // The app type is read on every call, so the next request picks up a later change of type.
        return createService(AppTypeManager.getAppType().getCode());
    }

    private static Endpoints createService(int appType) {
        // For example, type 105 yields V1BonusEndpoints, while a type with no case, such as 104 or
        // 106, gets DefaultEndpoints.
        switch (appType) {
            case 101:
                return new PlainEndpoints();
            case 102:
                return new V3PurchaseEndpoints();
            case 103:
                return new V1ServiceEndpoints();
            case 105:
                return new V1BonusEndpoints();
            case 107:
                return new BonusEndpoints();
            default:
                return new DefaultEndpoints();
        }
    }


}
