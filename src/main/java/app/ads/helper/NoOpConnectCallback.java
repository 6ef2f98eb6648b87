package app.ads.helper;

import android.content.Intent;

import co.mellevel.lib.ConnectCallback;
import co.mellevel.lib.model.ServerInfo;

/**
 * ConnectCallback that ignores every event: the notification methods do nothing, getConnectedDelay
 * returns 0, and onErrorHandled and isServerValid return false for any input.
 */
public class NoOpConnectCallback implements ConnectCallback {

    @Override
    public void onConnected(ServerInfo serverInfo) {
    }

    @Override
    public void onConnecting(ServerInfo serverInfo) {
    }

    @Override
    public void onFailed(int errorCode, String message) {
    }

    @Override
    public void onIntent(Intent intent) {
    }

    @Override
    public void onServersReady() {
    }

    @Override
    public void onDisconnected(ServerInfo serverInfo) {
    }

    @Override
    public long getConnectedDelay(ServerInfo serverInfo) {
        return 0;
    }

    @Override
    public void onReconnecting() {
    }

    @Override
    public boolean onErrorHandled(int port, String protocol) {
        return false;
    }

    @Override
    public boolean isServerValid(ServerInfo serverInfo) {
        return false;
    }
}
