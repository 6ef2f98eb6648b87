/*
 * Runs the subscription page. super.onCreate calls getLayoutId, which records whether the user is
 * already VIP and picks the VIP info layout, the stream layout or the normal one. onCreate then
 * loads the remote config, with defaults, before initPage, because bindViews reads those fields.
 * For non-VIP users the page binds three plan rows (weekly, monthly, yearly), shows cached or
 * freshly queried prices, and buys the selected plan through BillingAgent. Purchase results arrive
 * as a local broadcast that is logged and may open a payment-failed dialog, and a refresh
 * broadcast recreates the page once the user has become VIP.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ads.helper.DialogFactory;
import app.ads.helper.VipPurchaseHelper;
import app.vpn.util.AppUtils;
import app.vpn.util.ToastHelper;

import co.mellevel.lib.ConnectCallback;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.net.ConnectStep;
import co.mellevel.lib.server.OpenVpnHelper;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.a.FirebaseConfigManager;
import co.mellevel.lib.e.util.VipUtils;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.PaymentFailedDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionActivity extends BaseActivity {

    /**
     * Static, so every instance shares it and it holds whatever the last start call passed;
     * getLayoutId and the analytics maps read it.
     */
    private static int streamFlag;//0 : normal; 1 : stream;
    TextView startTrialView;
    PaymentFailedDialogFragment payFailFragment;
    VpnManager vpnManager;
    /**
     * Message code posted through mHandler 20 s after the payment-failed dialog appears;
     * SubscriptionHandlerCallback receives it.
     */
    int waitMessage = 101;
    Handler mHandler = new Handler(new SubscriptionHandlerCallback(this));
    /**
     * Index of the selected plan row: 0 weekly, 1 monthly, 2 yearly. It starts at 1, so the start
     * button buys the monthly plan if the user never taps a row.
     */
    private int selectedIndex = 1;
    private boolean isDestroyed;
    private PurchaseResultReceiver purchaseReceiver;
    private RefreshReceiver refreshReceiver;
    private BillingAgent billingAgent;
    /**
     * Set inside getLayoutId during super.onCreate, so it is ready before initPage and the
     * receiver setup read it.
     */
    private boolean isVip;
    private String pageTitle;
    private String headerTitle;
    private String cancelTips;
    private String yearlyPrice;
    private String preferText;
    private String buttonText;
    private int preferColor;
    private int buttonColor;
    private String monthlyPrice;
    private String weeklyPrice;
    private SharedPreferences prefs;
    private String fromSource;
    /**
     * Plan name reported in the click analytics event; the start button picks its product id from
     * selectedIndex, not from this field.
     */
    private String vipType = "sub_monthly_try";

    private final VipOrderVerifiedReceiver.OnVerifiedListener orderVerifiedListener = new SubscriptionVerifyCallback(this,  this);

    private ConnectCallback vpnListener = new SubscriptionConnectListener(this);

    /**
     * Tapping a plan row only moves the selection; the start button buys the product for
     * selectedIndex. For the weekly row it buys vpn_sub_1week_id when
     * VipPurchaseHelper.shouldShowTrial is false and the trial product otherwise, while monthly
     * and yearly always use their trial ids.
     */
    private final View.OnClickListener clickListener = view -> {
        if (view.getId() == R.id.iv_close) {
            onBackPressed();
        } else if (view.getId() == R.id.layout_weekly) {
            selectPlan(0);
        } else if (view.getId() == R.id.layout_monthly) {
            selectPlan(1);
        } else if (view.getId() == R.id.layout_yearly) {
            selectPlan(2);
        } else if (view.getId() == R.id.tv_start_trial) {
            if (selectedIndex == 0) {
                if (!VipPurchaseHelper.shouldShowTrial(context)) {
                    billingAgent.purchase("vpn_sub_1week_id", "subs");
                } else {
                    billingAgent.purchase("sub_weekly_try", "subs");
                }
            } else if (selectedIndex == 1) {
                billingAgent.purchase("sub_monthly_try", "subs");
            } else if (selectedIndex == 2) {
                billingAgent.purchase("sub_yearly_try", "subs");
            }
        }
    };

    /**
     * Parallel arrays indexed like selectedIndex: slot 0 weekly, 1 monthly, 2 yearly.
     */
    private final TextView[] priceViews = new TextView[3];
    private final ImageView[] checkViews = new ImageView[3];
    private final FrameLayout[] itemLayouts = new FrameLayout[3];
    /**
     * Holds four benefit lines, so any extra entries in benefits are never shown.
     */
    private TextView[] benefitViews = new TextView[4];
    private ArrayList<String> benefits = new ArrayList<>();
    private ArrayList<String> productIds = new ArrayList<>();

    /**
     * Fills the non-VIP layout from the config fields, so loadConfig must already have run. The
     * header and button text depend on whether a trial is offered and on the from extra.
     */
    private void bindViews() {
        TextView headerTv = findViewById(R.id.tv_header);
        startTrialView = findViewById(R.id.tv_start_trial);

        fromSource = getIntent().getStringExtra("from");
        if (!VipPurchaseHelper.shouldShowTrial(context)) {
            if (fromSource.equalsIgnoreCase("server")) {
                headerTv.setVisibility(View.GONE);
            } else {
                headerTv.setText("Unblock social media with better connection");
            }
        } else {
            headerTv.setText(headerTitle);
        }

        benefitViews[0] = findViewById(R.id.desc1);
        benefitViews[1] = findViewById(R.id.desc2);
        benefitViews[2] = findViewById(R.id.desc3);
        benefitViews[3] = findViewById(R.id.desc4);

        final TextView preferView = findViewById(R.id.tv_prefer);

        TextView tipsCancelView = findViewById(R.id.tv_tips_cancel);
        tipsCancelView.setText(cancelTips);

        // Only the smaller count is filled. Six configured benefits show the first four; two show
        // only desc1 and desc2, and the other two keep their layout text.
        final int size = Math.min(benefitViews.length, benefits.size());
        for (int i = 0; i < size; i++) {
            if (benefitViews[i] != null) {
                benefitViews[i].setText(benefits.get(i));
            }
        }
        if (!VipPurchaseHelper.shouldShowTrial(context)) {
            startTrialView.setText("Start Now");
        } else {
            startTrialView.setText(buttonText);
        }
        startTrialView.setBackground(AppUtils.createRoundedBackground(buttonColor));
        preferView.setText(preferText);
        // The local helper rounds only the bottom corners, unlike the button background set just
        // above.
        preferView.setBackground(createRoundedBackground(preferColor));

        startTrialView.setOnClickListener(clickListener);

        priceViews[0] = findViewById(R.id.tv_price_weekly);
        priceViews[1] = findViewById(R.id.tv_price_monthly);
        priceViews[2] = findViewById(R.id.tv_price_yearly);

        checkViews[0] = findViewById(R.id.iv_cb_weekly);
        checkViews[1] = findViewById(R.id.iv_cb_monthly);
        checkViews[2] = findViewById(R.id.iv_cb_yearly);

        itemLayouts[0] = findViewById(R.id.layout_weekly);
        itemLayouts[1] = findViewById(R.id.layout_monthly);
        itemLayouts[2] = findViewById(R.id.layout_yearly);

        for (int i = 0; i < 3; i++) {
            itemLayouts[i].setOnClickListener(clickListener);
        }

        // Placeholder labels, shown until updatePrices replaces them with cached or queried store
        // prices.
        String weeklyPriceText = formatPriceLabel(R.string.weekly, "US$9.99", R.string.unit_weekly);
        String monthlyPriceText = formatPriceLabel(R.string.monthly, "US$11.99", R.string.unit_monthly);
        String yearlyPriceText = formatPriceLabel(R.string.yearly, "US$35.99", R.string.unit_yearly);

        String[] strings = {weeklyPriceText, monthlyPriceText, yearlyPriceText};
        for (int i = 0; i < 3; i++) {
            String priceLabel = strings[i];
            // Each label is bolded from its start up to the first space.
            int index = priceLabel.indexOf(" ");
            SpannableString spannable = new SpannableString(priceLabel);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceViews[i].setText(spannable);
        }

        // The weekly row is then overwritten with a plain, unbolded label. When no trial is
        // offered, the phrase " after trial end" is removed from it if present.
        weeklyPriceText = formatPriceLabel(R.string.weekly, "US$0.99", R.string.unit_weekly);
        if (!VipPurchaseHelper.shouldShowTrial(context)) {
            weeklyPriceText = weeklyPriceText.replace(" after trial end", "");
        }
        priceViews[0].setText(weeklyPriceText);
    }

    /**
     * iv_close is wired in both the VIP and non-VIP layouts, so both must contain it. Billing,
     * prices and the VPN listener are set up only for non-VIP users, and bindViews runs first
     * because initBilling may call updatePrices on priceViews.
     */
    private void initPage() {
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle(pageTitle);
        }

        findViewById(R.id.iv_close).setOnClickListener(clickListener);

        if (!isVip) {
            bindViews();
            initBilling();
            vpnManager = VpnManager.getInstance(context);
            vpnManager.addListener(vpnListener);
        }
    }

    /**
     * optString returns an empty string for absent keys, and fillDefaults treats empty strings,
     * empty lists and zero colors as unset. A partial config is therefore completed field by
     * field, and with no config at all every field takes its default. A color string that
     * Color.parseColor cannot read throws IllegalArgumentException.
     */
    private void loadConfig() {
        JSONObject jsonConfig = FirebaseConfigManager.getJsonObjectWithFallback("subscription_config.json");
        //jsonConfig is optional
        if (jsonConfig == null) {
            // fill default fields
            fillDefaults();
        } else {
            pageTitle = jsonConfig.optString("page_title");
            headerTitle = jsonConfig.optString("title");
            cancelTips = jsonConfig.optString("cancel_tips");

            JSONArray jsonArray = jsonConfig.optJSONArray("benefits");
            if (jsonArray != null) {
                // Entries are appended, so fillDefaults adds its default benefits only when the
                // config gives none.
                for (int i = 0; i < jsonArray.length(); i++) {
                    benefits.add(jsonArray.optString(i));
                }
            }

            jsonArray = jsonConfig.optJSONArray("product_ids");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    productIds.add(jsonArray.optString(i));
                }
            }

            preferText = jsonConfig.optString("prefer_text");
            String colorStr = jsonConfig.optString("prefer_background");
            if (!TextUtils.isEmpty(colorStr)) {
                preferColor = Color.parseColor(colorStr);
            }
            buttonText = jsonConfig.optString("button_text");
            colorStr = jsonConfig.optString("button_background");
            if (!TextUtils.isEmpty(colorStr)) {
                buttonColor = Color.parseColor(colorStr);
            }

            fillDefaults();
        }
    }

    /**
     * While the VPN is running, only a toast is shown. Otherwise the fragment is added once, with
     * isAdded guarding against a second copy. It is committed allowing state loss because the
     * result broadcast can arrive after the state is saved, and waitMessage is scheduled 20 000 ms
     * later.
     */
    private void showPayFailDialog() {
        boolean connectState = VpnManager.getInstance(context).isVpnRunning();
        if (!connectState) {

            payFailFragment = DialogFactory.getPaymentFailedFragment(context);
            if (null != payFailFragment) {
                if (!payFailFragment.isAdded()) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(payFailFragment, "");
                    fragmentTransaction.commitAllowingStateLoss();
                    AppUtils.logEvent(context, "vip_payfail_popup_show");

                    payFailFragment.setCallback(new SubscriptionDialogListener(this));

                    mHandler.sendEmptyMessageDelayed(waitMessage, 20 * 1000);

                }
            }
        } else {
            ToastHelper.getInstance().show(context, R.string.tips_payment_failed);
        }

    }

    /**
     * The dialog cannot be dismissed by back or by outside taps; its OK button ends the app's own
     * process.
     */
    final void showUnsupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.vpn_unsupported_system);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * A row whose price is empty keeps the label it already shows. As in bindViews, the weekly
     * label loses " after trial end" when no trial is offered.
     */
    private void updatePrices() {
        if (!TextUtils.isEmpty(weeklyPrice)) {
            String weeklyPriceText = formatPriceLabel(R.string.weekly, weeklyPrice, R.string.unit_weekly);
            if (!VipPurchaseHelper.shouldShowTrial(context)) {
                weeklyPriceText = weeklyPriceText.replace(" after trial end", "");
            }
            priceViews[0].setText(weeklyPriceText);
        }

        if (!TextUtils.isEmpty(monthlyPrice)) {
            priceViews[1].setText(formatPriceLabel(R.string.monthly, monthlyPrice, R.string.unit_monthly));
        }
        if (!TextUtils.isEmpty(yearlyPrice)) {
            priceViews[2].setText(formatPriceLabel(R.string.yearly, yearlyPrice, R.string.unit_yearly));
        }
    }

    /**
     * recreate reruns onCreate, so getLayoutId reads the VIP state again and switches to the VIP
     * info layout.
     */
    final void refreshIfVip() {
        if (ServerCache.isVip()) {
            recreate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The events logged for request code 100 name it the VPN authorization step. On success,
        // the current server is set again to itself.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                vpnManager.logEvent("vpn_4_vpn_auth_succ");
                vpnManager.setCurrentServer(vpnManager.getCurrentServer());
            } else {
                vpnManager.logEvent("vpn_4_vpn_auth_cancel");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isDestroyed = false;

        // loadConfig must come before initPage, whose bindViews reads the config fields.
        loadConfig();
        initPage();

        refreshReceiver = new RefreshReceiver();
        // The refresh receiver is registered on the context for every user, VIP or not. The
        // purchase receiver uses LocalBroadcastManager, and only non-VIP pages register it.
        registerReceiver(refreshReceiver, new IntentFilter(OpenVpnHelper.getActivateAction(context)));

        if (!isVip) {
            if (purchaseReceiver == null) {
                purchaseReceiver = new PurchaseResultReceiver();
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(purchaseReceiver,
                    new IntentFilter(VipUtils.buildVipKey(context, "play_buy_result")));
        }

    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;

        // Receivers and the VPN listener are removed before super.onDestroy, so none of them calls
        // back into a destroyed page.
        VipOrderVerifiedReceiver.unregister(this, orderVerifiedListener);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(purchaseReceiver);
        purchaseReceiver = null;

        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }

        if (vpnManager != null) {
            vpnManager.removeListener(vpnListener);
        }

        super.onDestroy();
    }

    /**
     * Called from BaseActivity.onCreate before this class's own onCreate code, and sets isVip as a
     * side effect. VIP users get the info layout whatever streamFlag holds; otherwise streamFlag 1
     * selects the speed layout.
     */
    @Override
    public int getLayoutId() {
        isVip = ServerCache.isVip();
        if (isVip) {
            return R.layout.activity_vip_info;
        }
        if(streamFlag ==1){
            return R.layout.activity_subscription_speed;
        }
        return R.layout.activity_subscription;
    }

    /**
     * Corner radii come as four x/y pairs in the order top-left, top-right, bottom-right,
     * bottom-left. Only the bottom two corners are rounded, by 4 dp converted to pixels.
     */
    private Drawable createRoundedBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        final float cornerRadius = AppUtils.dpToPx(context, 4);
        drawable.setCornerRadii(new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Opens the page with streamFlag 0, which selects the normal layout.
     */
    public static void start(Context context, String from) {
        start(context, from, 0);
    }

    /**
     * The stream flag goes into a static field rather than into the intent, so it also changes the
     * analytics of any instance already open.
     */
    public static void start(Context context, String from, int stream){
        streamFlag = stream;
        Intent starter = new Intent(context, SubscriptionActivity.class);
        starter.putExtra("from", from);
        context.startActivity(starter);
    }

    /**
     * Logs a success or failure event, named by the from extra, with the product being bought, the
     * VPN state and the stream flag. A missing play_buy_failed_code is reported as 999, and every
     * failure also calls showPayFailDialog.
     */
    private class PurchaseResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String, String> map = new HashMap<>();
            map.put("vip_type", BillingAgent.currentSku);
            map.put("vpn_connected", String.valueOf(VpnManager.getInstance(context).isVpnRunning()));
            map.put("is_stream", String.valueOf(streamFlag ==1));
            boolean result = intent.getBooleanExtra("play_buy_successful", false);
            if (result) {
                AppUtils.trackEventWithParams(context, getFromString(R.string.stat_vip_page_suss), map);
            } else {
                int reason = intent.getIntExtra("play_buy_failed_code", 999);
                map.put("reason", String.valueOf(reason));
                AppUtils.trackEventWithParams(context, getFromString(R.string.stat_vip_page_fail), map);
                showPayFailDialog();
            }
        }
    }

    /**
     * Fills R.string.formatter_vip_product_price with the plan name, the price and the unit
     * string, in that order.
     */
    private String formatPriceLabel(@StringRes int unit, String price, @StringRes int productType) {
        return getString(R.string.formatter_vip_product_price, getString(unit), price, getString(productType));
    }

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The step extra is compared by reference with the enum constant, so only that exact
            // step triggers the VIP check.
            Object step = intent.getSerializableExtra("step");
            if (step == ConnectStep.STEP_REFRESH_USER_INFO) {
                refreshIfVip();
            }
        }
    }

    /**
     * The string resource takes the from extra as its format argument, so event names differ by
     * entry point.
     */
    private String getFromString(int id) {
        return getString(id, fromSource);
    }

    /**
     * The early return is needed: on the same index, the steps below would mark the row selected
     * and then reset it to normal, leaving no row highlighted. The new row is highlighted before
     * the old one is cleared, and then an analytics event reports the chosen plan.
     */
    private void selectPlan(int index) {
        if (index == selectedIndex) {
            return;
        }
        itemLayouts[index].setBackgroundResource(R.drawable.bg_vip_item_selected);
        checkViews[index].setImageResource(R.drawable.ic_vip_page_item_selected);

        itemLayouts[selectedIndex].setBackgroundResource(R.drawable.bg_vip_item_normal);
        checkViews[selectedIndex].setImageResource(R.drawable.ic_vip_page_item_normal);
        selectedIndex = index;

        if (selectedIndex == 0) {
            vipType = "sub_weekly_try";
        } else if (selectedIndex == 1) {
            vipType = "sub_monthly_try";
        } else if (selectedIndex == 2) {
            vipType = "sub_yearly_try";
        }

        Map<String, String> map = new HashMap<>();
        map.put("vip_type", vipType);
        map.put("vpn_connected", String.valueOf(VpnManager.getInstance(context).isVpnRunning()));
        map.put("is_stream", String.valueOf(streamFlag ==1));
        AppUtils.trackEventWithParams(context, getFromString(R.string.stat_vip_page_click), map);
    }

    /**
     * Zero doubles as the unset value for colors. A configured fully transparent color (#00000000,
     * value 0) is therefore replaced by the default color.
     */
    private void fillDefaults() {
        if (TextUtils.isEmpty(pageTitle)) {
            pageTitle = getString(R.string.title_subscription);
        }
        if (TextUtils.isEmpty(headerTitle)) {
            headerTitle = getString(R.string.label_vip_page_header);
        }
        if (TextUtils.isEmpty(cancelTips)) {
            cancelTips = getString(R.string.tips_cancel_vip);
        }
        if (benefits.size() == 0) {
            benefits.add(getString(R.string.vip_benefit_no_ads));
            benefits.add(getString(R.string.vip_benefit_faster_connect));
            benefits.add(getString(R.string.vip_benefit_worldwide_location));
            benefits.add(getString(R.string.vip_benefit_more_devices));
        }
        if (productIds.size() == 0) {
            productIds.add("sub_weekly_try");
            productIds.add("sub_monthly_try");
            productIds.add("sub_yearly_try");
        }
        if (TextUtils.isEmpty(preferText)) {
            preferText = getString(R.string.txt_popular_product);
        }
        if (preferColor == 0) {
            preferColor = ContextCompat.getColor(context, R.color.colorPrefer);
        }
        if (TextUtils.isEmpty(buttonText)) {
            buttonText = getString(R.string.txt_vip_start_trial);
        }
        if (buttonColor == 0) {
            buttonColor = ContextCompat.getColor(context, R.color.colorAction);
        }
    }

    private void initBilling() {
        prefs = getSharedPreferences("billing.prefs", 0);
        // If tracking the page entry throws, a vip_page_null event with the launch stage is logged
        // instead, and setup continues.
        try {
            Map<String, String> map = new HashMap<>(2, 1.0F);
            map.put("from", fromSource);
            AppUtils.trackEventWithParams(context, "vip_enter_page", map);
        } catch (Exception e) {
            StatAgent.logEvent(context, "vip_page_null", "scene", String.valueOf(AppContext.launchStage));
        }
        billingAgent = BillingAgent.getInstance(this);
        weeklyPrice = prefs.getString("sub_weekly_try", null);
        monthlyPrice = prefs.getString("sub_monthly_try", null);
        yearlyPrice = prefs.getString("sub_yearly_try", null);
        // Cached prices are used only when all three are present and the stored refresh time is no
        // more than 86 400 000 ms (24 h) old. A refresh 25 hours ago, or the default 0 on a first
        // visit, sends a new query instead.
        long refreshMillis = prefs.getLong("refresh_price_millis", 0L);
        // cached prices are used for one day, then queried again
        if (System.currentTimeMillis() - refreshMillis <= 86400000L && !TextUtils.isEmpty(weeklyPrice)
                && !TextUtils.isEmpty(monthlyPrice) && !TextUtils.isEmpty(yearlyPrice)) {
            updatePrices();
        } else {
            List<String> skuList = new ArrayList<>();
            skuList.add("sub_weekly_try");
            skuList.add("sub_monthly_try");
            skuList.add("sub_yearly_try");
            billingAgent.querySkuDetails("subs", skuList, new PriceListener(this));
        }
        VipOrderVerifiedReceiver.register(context, orderVerifiedListener);
    }

    /**
     * Writes the queried prices straight into the enclosing page's fields and prefs. Only the
     * label refresh goes through the weak reference, and it is skipped once that activity has been
     * collected.
     */
    private class PriceListener implements SkuDetailsResponseListener {

        private final WeakReference<SubscriptionActivity> activityRef;

        PriceListener(SubscriptionActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Returns the text before the first digit of the formatted price, so "US$4.99" gives
         * "US$". A price with no digit gives the currency code, and an empty price gives "US$".
         */
        private String extractCurrency(SkuDetails item) {
            String original = item.getPrice();
            if (!TextUtils.isEmpty(original)) {
                int start = original.length();
                int end = 0;
                for (int i = 0; i < original.length(); i++) {
                    char c = original.charAt(i);
                    if (Character.isDigit(c)) {
                        start = i;
                        break;
                    }
                }
                if (start == original.length()) {
                    return item.getPriceCurrencyCode();
                } else {
                    return original.substring(end, start);
                }
            } else {
                return "US$";
            }
        }

        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> list) {
            // Code 0 is the billing library's OK response. Any other code leaves the prices and
            // the refresh time untouched, so the next page open queries again.
            if (responseCode == 0) {
                AppUtils.logEvent(context, "vip_purchase_update_price");
                prefs.edit().putLong("refresh_price_millis", System.currentTimeMillis()).apply();

                for (SkuDetails skuDetails : list) {
                    String price = skuDetails.getPrice();
                    // Each price is stored under its sku id, the same key initBilling reads back.
                    // currency_unit is overwritten for every item, so the last item's currency is
                    // the one kept.
                    prefs.edit().putString("currency_unit", extractCurrency(skuDetails)).putString(skuDetails.getSku(), price).apply();
                    switch (skuDetails.getSku()) {
                        case "sub_weekly_try":
                            weeklyPrice = price;
                            break;
                        case "sub_monthly_try":
                            monthlyPrice = price;
                            break;
                        case "sub_yearly_try":
                            yearlyPrice = price;
                            break;
                        default:
                            break;
                    }
                }
                SubscriptionActivity activity = activityRef.get();
                if (activity != null) {
                    activity.updatePrices();
                }
            }
        }
    }
}
