/*
 * Reads an integer app_type from the application's manifest meta-data and keeps the matching
 * AppType in a static field for later lookups. getAppType returns NotFound until init has run.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppTypeManager {
    private static AppType current = AppType.NotFound;

    public static void init(Context context) {
        loadAppType(context.getApplicationContext());
    }

    private static int readAppType(Context context) {
        int appType;
        try {
            // A meta-data bundle without the key yields 0, which maps to NotFound. A null bundle
            // or a failed lookup throws, is caught as any Throwable and yields -1.
            appType = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("app_type");
        } catch (Throwable e) {
            appType = -1;
        }
        return appType;
    }

    private static void loadAppType(Context context) {
        current = AppType.fromCode(readAppType(context));
    }

    public static AppType getAppType() {
        return current;
    }

    public enum AppType {
        NotFound(0),
        Master(101),
        Pro(102),
        Snap(103),
        Turbo(104),
        Robot(105),
        Monster(107);

        private int code = -1;

        AppType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Unknown codes map to Master rather than NotFound, including -1 from a failed read and
         * the unused 106.
         */
        public static AppType fromCode(int code) {
            switch (code) {
                case 0:
                    return NotFound;
                case 101:
                    return Master;
                case 102:
                    return Pro;
                case 103:
                    return Snap;
                case 104:
                    return Turbo;
                case 105:
                    return Robot;
                case 107:
                    return Monster;
                default:
                    return Master;
            }
        }
    }
}
