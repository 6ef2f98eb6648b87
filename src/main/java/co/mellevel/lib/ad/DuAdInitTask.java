/*
 * Runnable that, when run, passes its stored context and the JSON config, serialized to a string,
 * to DuAdNetwork.init.
 */
package co.mellevel.lib.ad;

import android.content.Context;

import com.calvanor.nill.base.DuAdNetwork;

import org.json.JSONObject;

final class DuAdInitTask implements Runnable {

    final Context context;
    final JSONObject config;

    DuAdInitTask(Context context, JSONObject config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public void run() {
        DuAdNetwork.init(context, config.toString());
    }
}
