package co.mellevel.lib;

import android.content.Intent;

import co.mellevel.lib.model.ServerInfo;

public interface ConnectCallback {

  void onConnected(ServerInfo server);

  long getPingTime(ServerInfo serverInfo);

  void onServerChanged(ServerInfo serverInfo);

  boolean isServerValid(ServerInfo serverInfo);

  void onServerSelected(ServerInfo serverInfo);

  void onFailed(int errorCode, String message);

  void onIntent(Intent intent);

  boolean onErrorHandled(int errorCode, String message);

  void onStarted();

  void onStopped();

}
