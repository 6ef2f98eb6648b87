/*
 * Once a Remote Config fetch finishes, activates the fetched values only on success, so a failed
 * fetch keeps the values already active.
 */
package co.mellevel.lib.stat.a;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

final class FetchCompleteListener implements OnCompleteListener<Void> {
    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            FirebaseRemoteConfig.getInstance().activateFetched();
        }
    }
}
