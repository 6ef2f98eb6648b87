package co.mellevel.lib.vip.billing;

import androidx.fragment.app.FragmentActivity;

// Hook run when a billing screen resumes; nothing needs doing there.
class BillingResumeHelper {
    static void onResume(FragmentActivity activity) {
    }
}
