/*
 * Full-width confirmation dialog for disconnecting the VPN, with a native ad slot. onViewCreated
 * finds the ad view and gives both buttons one shared listener. onStart sizes the window to the
 * screen width and full height, with a transparent background, and turns off cancelling. onResume
 * fetches an ad for non-VIP users and then either binds it or hides the slot. onStop detaches and
 * reloads that ad while the VPN is still running.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;
import free.vpn.unblock.proxy.vpn.master.pro.view.NativeAdView;

public class DisconnectDialogFragment extends BaseFragment {

    private NativeAdView nativeAdView;
    private BaseAd nativeAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, with the Holo light min-width dialog theme as the base; onStart then
        // overrides the window size.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Override
    public void onResume() {
        super.onResume();
        // For VIP users no ad is requested, so nativeAd keeps its previous value, which is null on
        // the first resume, and the slot is hidden.
        if (!AppFlags.isVip) {
            this.nativeAd = AdManager.getAd(context, "vpn_disconnected");
        }
        if (nativeAd == null) {
            // INVISIBLE keeps the slot's space in the layout, where GONE would collapse it.
            nativeAdView.setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.bindAd("disconnect", (NativeAdBase) nativeAd);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            // The width comes from the host activity's display metrics, so on a 1080 px wide
            // display the dialog is 1080 px wide.
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            dialog.getWindow().setLayout(metrics.widthPixels, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With cancelling off, neither the back key nor a touch outside closes the dialog, so
            // the two buttons are the way out.
            dialog.setCancelable(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The ad is cleared of its listener and reloaded only while the VPN is still running;
        // after a disconnect it is left as is.
        if (VpnManager.getInstance(context).isVpnRunning()) {
            if (nativeAd != null) {
                nativeAd.setListener(null);
                nativeAd.reload();
            }
        }
    }

    private final View.OnClickListener clickListener = v -> {
        switch (v.getId()) {
            case R.id.disconnect_done_tv:
                VpnManager vpnManager = VpnManager.getInstance(context);
                vpnManager.disconnect();
                // falls through to dismiss the dialog
            case R.id.disconnect_cancel_tv:
                // dismissAllowingStateLoss lets a click close the dialog even after the activity
                // has saved its state, where dismiss would throw.
                dismissAllowingStateLoss();
                break;
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_disconnect;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nativeAdView = view.findViewById(R.id.native_ad_view);
        // The ad layout is inflated into the ad view here, before onResume binds an ad to it.
        nativeAdView.inflateLayout(R.layout.layout_native_ad_view);

        view.findViewById(R.id.disconnect_done_tv).setOnClickListener(clickListener);
        view.findViewById(R.id.disconnect_cancel_tv).setOnClickListener(clickListener);
    }
}
