package com.calvanor.nill;

public interface ClickEventListener {
    /**
     * 准备开始点击
     */
    void onPreClick();

    /**
     * 点击出现错误
     *
     * @param errorCode 错误码
     */
    void onError(int errorCode);

    /**
     * 点击完成
     */
    void onFinish();
}
