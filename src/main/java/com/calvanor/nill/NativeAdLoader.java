/*
 * Keeps a pool of preloaded AdMob native ads for one placement and refills it on a dedicated
 * background Handler thread. MSG_START works out how many ads are missing and sends MSG_LOAD_AD
 * with that count. Ads then load one at a time, and each load's finish or error callback posts the
 * next load with the count reduced by one. The loading flag stays set until the chain ends, so
 * further start requests are ignored meanwhile. Callers take ads with nextAd, which pulls from the
 * head of the list and discards expired entries.
 */
package com.calvanor.nill;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvanor.nill.entity.strategy.NativeAd;
import com.calvanor.nill.stats.ToolStatsCore;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONStringer;

public class NativeAdLoader extends AdBaseLoader implements Handler.Callback {
	private static final int MSG_START = 0;
	private static final int MSG_LOAD_AD = 2;

	static final String TAG = "if";
    /**
     * Written by AdMob load callbacks and read by callers on other threads. The list is
     * synchronized, but iterating or compound steps also lock it explicitly.
     */
    final List<CachedNativeAd> ads = Collections.synchronizedList(new LinkedList<CachedNativeAd>());
	Handler handler;
	private int poolSize;
    private String adUnitId;
	private NativeAdOptions.Builder optionsBuilder;
	/**
	 * Set just after a load request is sent; the callbacks report the elapsed time since then.
	 */
	long lastLoadTime;
	
    public NativeAdLoader(Context context, int sid, long maxWaitTime, int poolSize, String adUnitId, String itemType) {
        super(context, sid, maxWaitTime, itemType);
    	this.poolSize = poolSize;
        this.adUnitId = adUnitId;
    	
		// Requests image URLs and landscape images for every native ad this loader asks for.
		optionsBuilder = new NativeAdOptions.Builder();
		optionsBuilder.setReturnUrlsForImageAssets(true);
		optionsBuilder.setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE);
		
    	HandlerThread thread = new HandlerThread("adnative", Process.THREAD_PRIORITY_BACKGROUND);
    	thread.start();
    	// All message handling runs on this background thread, so the handler serializes start and
    	// load steps.
    	handler = new Handler(thread.getLooper(), this);
    }

	@Override
	public boolean handleMessage(Message msg) {
        switch (msg.what) {
        	case MSG_START:
        		// Duplicate queued start requests are dropped, since one run already covers the
        		// whole shortfall.
        		handler.removeMessages(MSG_START);
        		if (loading) {
        			break;
        		}
        		loading = true;
        		// Counting also prunes invalid ads. For example, poolSize 3 with 1 valid ad gives
        		// a load chain of 2.
        		int len = poolSize - countValidAds();
        		if ( len > 0) {
                    Message message = handler.obtainMessage(MSG_LOAD_AD, len, 0);
                    message.sendToTarget();
        		} else {
        			loading = false;
        		}
        		break;
        	case MSG_LOAD_AD:
        		final int count = msg.arg1;
        		// A count of zero or less means there is nothing to load, so the refill ends here.
        		if (count <= 0) {
        			loading = false;
        		} else {
                    // One CachedNativeAd is created per load request. It is also the loader's ad
                    // listener, and the click, finish and error callbacks below are attached to
                    // it.
                    final CachedNativeAd cached = new CachedNativeAd(context, sid, itemType);
		            cached.clickListener = new ClickEventListener() {
                        @Override
                        public void onPreClick() {
                            // A click is reported to stats only when the configured stats level is
                            // at least 1; the caller's listener is told regardless.
                            if (1 <= NetworkUtil.getStatsLevel(context)) {
                                ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
                                try {
                                    JSONStringer stringer = new JSONStringer().object().key("key").value("tctc")
                                            .key("sid").value(sid).key("ts").value(System.currentTimeMillis());
                                    if (!TextUtils.isEmpty(itemType)) {
                                        stringer.key("itype").value(itemType);
                                    }
                                    stringer.endObject();
                                    statsCore.reportEvent("admob", stringer.toString(), 0);
                                } catch (Exception ignored) {
                                }
                            }
                            if (listener != null) {
                                listener.onAdClick();
                            }
                        }
                        
                        @Override
                        public void onFinish() {
                            BehaviorReporter.reportAmeEvent(context, sid, 200, SystemClock.elapsedRealtime() - lastLoadTime);
                            // Chains the next load. With count 2, the first success posts count 1,
                            // and the load for count 1 ends the chain by clearing loading.
                            if (count > 1) {
                                handler.obtainMessage(MSG_LOAD_AD, count - 1, 0).sendToTarget();
                            } else {
                                loading = false;
                            }
                        }
                        
                        @Override
                        public void onError(int code) {
                            BehaviorReporter.reportAmeEvent(context, sid, code, SystemClock.elapsedRealtime() - lastLoadTime);
                            if (count > 1) {
                                handler.obtainMessage(MSG_LOAD_AD, count - 1, 0).sendToTarget();
                            } else {
                                loading = false;
                                // Only the last load in a chain marks the loader as failed, and
                                // never for code 200.
                                if (code != 200) {
                                    failed = true;
                                }
                            }
                            // After cancellation the chain above still continues, but the caller's
                            // listener is no longer told about errors.
                            if (cancelled) {
                                return;
                            }
                            if (listener != null) {
                                listener.onAdError(new AdError(code, "No details msg from Admob"));
                            }
                        }
                    };
                    AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
                    builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                            if (ad == null) {
                                return;
                            }
                            // The ad is wrapped and queued under the list lock so readers never
                            // see a half-added entry.
                            synchronized (ads) {
                                cached.setAd(new NativeAdWrapper(ad));
                                ads.add(cached);
                            }
                        }
                    });
                    builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd ad) {
                            if (ad == null) {
                                return;
                            }
                            synchronized (ads) {
                                cached.setAd(new NativeAdWrapper(ad));
                                ads.add(cached);
                            }
                        }
                    });
                    AdLoader adLoader = builder.withAdListener(cached).withNativeAdOptions(optionsBuilder.build()).build();
        
                    if (adLoader != null) {
        				loading = true;
        				adLoader.loadAd(new AdRequest.Builder().build());
        				lastLoadTime = SystemClock.elapsedRealtime();
        			}
        		}
        		break;
        	default:
        		return false;
        }
		return true;
	}

	@Override
	public final int countValidAds() {
        int num = 0;
        synchronized (ads) {
            for (Iterator<CachedNativeAd> it = ads.iterator(); it.hasNext();) {
                CachedNativeAd ad = it.next();
                if (ad == null || !ad.isValid()) {
                    it.remove();
                    continue;
                }
                ++num;
            }
        }
		return num;
	}

	@Override
	public final Object nextAd() {
		return takeValidAd();
	}

	@Override
	public final void onConnectivityChanged(boolean connected) {
		super.onConnectivityChanged(connected);
		if (!UrlUtil.isNetworkAvailable(context)) {
			return;
		}
		needsRefill = true;
		handler.obtainMessage(MSG_START).sendToTarget();
	}
	
	/**
	 * Takes from the head and throws away invalid entries until a valid one turns up. Each call
	 * reports OK or FAIL, and null means the pool was empty or fully expired.
	 */
	private NativeAd takeValidAd() {
		CachedNativeAd ad = null;
        synchronized (ads) {
            while (ads.size() > 0) {
                ad = ads.remove(0);
                if (ad != null && ad.isValid()) {
                    break;
                }
                ad = null;
            }
        }
		BehaviorReporter.reportAmgrEvent(context, ad == null ? "FAIL" : "OK", sid);
		return ad;
	}

	@Override
	public final int getCapacity() {
		return poolSize;
	}
}
