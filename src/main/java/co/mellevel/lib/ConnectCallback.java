package co.mellevel.lib;

import android.content.Intent;

import co.mellevel.lib.model.ServerInfo;

public interface ConnectCallback {

  void onConnected(ServerInfo server);

  long getConnectedDelay(ServerInfo serverInfo);

  void onConnecting(ServerInfo serverInfo);

  boolean isServerValid(ServerInfo serverInfo);

  void onDisconnected(ServerInfo serverInfo);

  void onFailed(int errorCode, String message);

  void onIntent(Intent intent);

  boolean onErrorHandled(int port, String protocol);

  void onServersReady();

  void onReconnecting();

}
