package app.ads.helper;

import android.content.Intent;

import co.mellevel.lib.ConnectCallback;
import co.mellevel.lib.model.ServerInfo;

/**
 * ConnectCallback that ignores every event: the notification methods do nothing, getPingTime
 * returns 0, and onErrorHandled and isServerValid return false for any input.
 */
public class NoOpAdListener implements ConnectCallback {

    @Override
    public void onConnected(ServerInfo serverInfo) {
    }

    @Override
    public void onServerChanged(ServerInfo serverInfo) {
    }

    @Override
    public void onFailed(int errorCode, String message) {
    }

    @Override
    public void onIntent(Intent intent) {
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onServerSelected(ServerInfo serverInfo) {
    }

    @Override
    public long getPingTime(ServerInfo serverInfo) {
        return 0;
    }

    @Override
    public void onStopped() {
    }

    @Override
    public boolean onErrorHandled(int error, String msg) {
        return false;
    }

    @Override
    public boolean isServerValid(ServerInfo serverInfo) {
        return false;
    }
}
