/*
 * Lazily created singleton holding one Toast that is reused for every message. The first call
 * builds the toast with that call's context; later calls only swap the text and show it again, so
 * a new message replaces the one on screen instead of queuing behind it.
 */
package app.vpn.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    private static ToastHelper instance;

    private Toast toast;

    private ToastHelper() {}

    public static ToastHelper getInstance() {
        if (instance == null) {
            instance = new ToastHelper();
        }
        return instance;
    }

    public void show(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public void show(Context context, int id) {
        show(context, context.getString(id));
    }

    // 显示Toast消息
    private void showToast(Context context, String message, int duration) {
        // Once the toast exists, the context and duration passed in are no longer used.
        if (toast == null) {
            toast = Toast.makeText(context, message, duration);
            toast.show();
        } else {
            toast.setText(message);
            toast.show();
        }
    }

}
