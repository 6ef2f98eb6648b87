/*
 * Stand-in for the DU SDK's native ad interface (not in the tree): the members FacebookNativeAd implements. The SDK's
 * own ads here (CachedNativeAd, OnlineAd) carry only isValid; the rest answer empty for them.
 */
package com.calvanor.nill.entity.strategy;

import android.view.View;

import com.calvanor.nill.ClickEventListener;
import com.calvanor.nill.DuAdDataCallBack;
import com.calvanor.nill.entity.video.DuVideoController;

import java.util.List;

public interface NativeAd {
    boolean isValid();

    default void destroy() {
    }

    default String getAdBody() {
        return null;
    }

    default String getAdCallToAction() {
        return null;
    }

    default String getAdCoverImageUrl() {
        return null;
    }

    default String getAdIconUrl() {
        return null;
    }

    default int getAdChannelType() {
        return 0;
    }

    default String getAdSocialContext() {
        return null;
    }

    default float getAdStarRating() {
        return 0f;
    }

    default int getInctRank() {
        return -1;
    }

    default String getAdSource() {
        return null;
    }

    default String getAdTitle() {
        return null;
    }

    default String getId() {
        return null;
    }

    default String getImpressionType() {
        return null;
    }

    default Object getOrgAdData() {
        return null;
    }

    default String getPkgName() {
        return null;
    }

    default Object getRealData() {
        return null;
    }

    default String getSourceType() {
        return null;
    }

    default DuVideoController getVideoController() {
        return null;
    }

    default void registerViewForInteraction(View view) {
    }

    default void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    default void unregisterView() {
    }

    default void setImpressionType(String impressionType) {
    }

    default void setMobulaAdListener(DuAdDataCallBack callBack) {
    }

    default void setProcessClickUrlCallback(ClickEventListener callback) {
    }
}
