package co.mellevel.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import co.mellevel.lib.model.ConnectParams;
import co.mellevel.lib.openvpn.ManagementListener;
import co.mellevel.lib.openvpn.OpenVpnManagementThread;
import co.mellevel.lib.openvpn.OpenVpnServiceProxy;
import co.mellevel.lib.server.OpenVpnHelper;
import co.mellevel.lib.server.TrafficMonitor;
import co.mellevel.lib.server.VpnPrefs;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.StatLogger;
import co.mellevel.lib.strongswan.CharonVpnServiceProxy;

import com.crashlytics.android.Crashlytics;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ACVpnService extends VpnService implements TrafficMonitor.TrafficListener, ManagementListener {

  //  Save instance of VPN Service
  private static ACVpnService instance;
  private Handler handler;

  private ConnectivityReceiver connectivityReceiver;
  //  Binder
  private LocalBinder binder;
  //  Save a list of sockets that are currently being used within VPN Service
  private static final Map<Object, List<Socket>> tcpSockets = new HashMap<>();
  private static final Map<Object, List<DatagramSocket>> udpSockets = new HashMap<>();
  //  VPN Connected or Not
  private static volatile boolean connected = false;
  //  VPN Lock for safe call when adding sockets
  private static final Object socketLock = new Object();
  //  VPN Service configure intent
  private static PendingIntent configureIntent;
  //  Activity opened from the notification
  private static Class activityClass;
  //  VPN connect status
  public volatile boolean vpnConnected = false;
  //  Allow connection or not
  public volatile boolean allowConnect = true;
  //  Waiting for preparing VPN connections
  private volatile boolean waitingConnect = false;
  private volatile boolean notificationEnabled;
  private String notificationTitle;
  private String notificationText;
  //  The proxy of OpenVPN
  private volatile OpenVpnServiceProxy openVpnProxy;
  private volatile CharonVpnServiceProxy charonProxy;
  private long connectedSince = 0;
  private int timerTaskCount = 0;

  private String protocol = "ov";
  private int status = 0;
  private AtomicInteger failCount = new AtomicInteger(0);
  private Map<String, Integer> statusIconIds = new HashMap<>();

  private static synchronized void setInstance(ACVpnService service) {
    instance = service;
  }

  public static synchronized boolean isVpnConnected() {
    return instance != null && connected;
  }

  public static synchronized boolean isVpnRunning() {
    return instance != null && instance.openVpnProxy != null && instance.openVpnProxy.isRunning();
  }

  private void loadStatusIcons() {
    int resId = getResources().getIdentifier("icon_vpn_status_connected", "drawable", getPackageName());
    if (resId > 0) {
      statusIconIds.put("connected", resId);
    }

    int resRtlId = getResources().getIdentifier("icon_vpn_status_connected_rtl", "drawable", getPackageName());
    if (resRtlId > 0) {
      statusIconIds.put("connected_rtl", resRtlId);
    }

    resId = getResources().getIdentifier("icon_vpn_status_connecting", "drawable", getPackageName());
    if (resId > 0) {
      statusIconIds.put("connecting", resId);
    }

    resRtlId = getResources().getIdentifier("icon_vpn_status_connecting_rtl", "drawable", getPackageName());
    if (resRtlId > 0) {
      statusIconIds.put("connecting_rtl", resRtlId);
    }
  }

  //  Intent that opens the activity from the notification
  private PendingIntent createContentIntent() {

    try {
      Intent notificationIntent = new Intent(getBaseContext(), activityClass);

      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      return PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    } catch (Exception e) {
    }

    return null;
  }

  public Builder createVpnBuilder() {
    final Builder builder = new Builder();
    builder.setSession(getString(R.string.app_name));
    builder.setConfigureIntent(configureIntent);
    return builder;
  }

  public boolean isRecentlyConnected() {
    long connectTimeStamp = VpnUtils.getVpnPrefLong(this, "connect_time_stamp");
    return connectTimeStamp != 0 && System.currentTimeMillis() - connectTimeStamp <= 60 * 1000;
  }

  //  Protect Socket Method
  public void protectSockets() {
    synchronized (socketLock) {
      //  Protect UDP socket
      for (List<DatagramSocket> sockets : udpSockets.values()) {
        for (DatagramSocket socket : sockets) {
          protect(socket);
        }
      }
      //  Protect TCP socket
      for (List<Socket> sockets : tcpSockets.values()) {
        for (Socket socket : sockets) {
          protect(socket);
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    String action = intent.getAction();
    if (action != null && action.equals(OpenVpnHelper.getBindService(this))) {
      return binder;
    } else {
      return super.onBind(intent);
    }
  }

  //  When VPN Service creates
  @Override
  public void onCreate() {
    super.onCreate();

    notificationEnabled = isForegroundEnabled(this);
    TrafficMonitor.addListener(this);
    setInstance(this);
    protectSockets();
    binder = new LocalBinder();
    handler = new Handler();
    connectivityReceiver = new ConnectivityReceiver();

    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(connectivityReceiver, filter);

    loadStatusIcons();
  }

  //  When VPN Service destroys
  @Override
  public void onDestroy() {
    if (connectivityReceiver != null) {
      try {
        unregisterReceiver(connectivityReceiver);
      } catch (Throwable ignored) {
      }
      connectivityReceiver = null;
    }
    TrafficMonitor.removeListener(this);
    allowConnect = false;
    if (charonProxy != null) {
      charonProxy.destroy();
    }
    this.stopVpn(false);
    setInstance(null);
    super.onDestroy();
  }

  @Override
  public void onError(String protocol, int errorCode, String msg) {
    if (!TextUtils.equals(this.protocol, protocol)) {
      return;
    }

    StatLogger.error("ACVpnService", errorCode + " error:" + msg);
    Intent intent = new Intent(OpenVpnHelper.getBroadcastStatusAction(this));
    intent.putExtra("status", errorCode);
    intent.putExtra("error", msg);
    intent.putExtra("protocol", protocol);
    sendBroadcast(intent);
  }
  //  Revoke VPN Permission

  @Override
  public void onRevoke() {
    if (TextUtils.equals(protocol, "ipsec")) {
      StatAgent.logEvent(this, "vpn_5_unactive_disconnect_ipsec");
    } else {
      StatAgent.logEvent(this, "vpn_5_unactive_disconnect");
    }

    allowConnect = false;
    this.stopVpn(true);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
      stopSelf();
      return Service.START_NOT_STICKY;
    }

    protocol = intent.getStringExtra("protocol");
    boolean foreground = intent.getBooleanExtra("foreground_service", false);

    if (TextUtils.equals(protocol, "ipsec")) {
      try {
        if (charonProxy == null) {
          charonProxy = new CharonVpnServiceProxy(this);
        }
      } catch (Throwable cause) {
        Crashlytics.logException(cause);
        VpnManager.getInstance(this).disableIpsec();
        onStatus("ipsec", 0);
        return Service.START_NOT_STICKY;
      }

      if (isRecentlyConnected()) {
        allowConnect = true;
        waitingConnect = true;
        String remoteServer = intent.getStringExtra("server_address");
        charonProxy.setNextServer(remoteServer);
        String state = getStateText(2);
        showNotification(state, state, 2, foreground);
        return Service.START_STICKY_COMPATIBILITY;
      }

    } else {
      ConnectParams connectParams = (ConnectParams) intent.getSerializableExtra("connect_port");

      if (openVpnProxy == null) {
        openVpnProxy = new OpenVpnServiceProxy(this, handler);
      }
      openVpnProxy.setAllowWaitingConnect(true);
      if (isRecentlyConnected() && openVpnProxy.startOpenVpn(connectParams)) {
        allowConnect = true;
        waitingConnect = true;
        String state = getStateText(2);
        showNotification(state, state, 2, foreground);
        //  Return the result of Service Start
        return Service.START_STICKY_COMPATIBILITY;
      }
    }

    if (foreground) {
      String state = getStateText(2);
      showNotification(state, state, 2, true);
      stopForeground(true);
    }
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onStatus(String protocol, int status) {
    if (!TextUtils.equals(this.protocol, protocol)) {
      return;
    }

    StatLogger.info("ACVpnService", "Current status:" + status);
    this.status = status;

    //  8 means connected
    if (status == 8) {
      vpnConnected = true;
      waitingConnect = false;
      connectedSince = System.currentTimeMillis();
      timerTaskCount = 0;
    } else {
      vpnConnected = false;
      connectedSince = 0;
    }

    String state = getStateText(status);
    showNotification(state, state, status, false);
    connected = status == 8;

    Intent intent = new Intent(OpenVpnHelper.getBroadcastStatusAction(this));
    intent.putExtra("status", status);
    intent.putExtra("protocol", protocol);
    sendBroadcast(intent);

    //  On disconnect, stop OpenVPN or reset the next IPsec server
    if (status == 0) {
      if (TextUtils.equals(protocol, "ov")) {
        stopVpn(false);
      } else if (charonProxy != null) {
        charonProxy.setNextServer(null);
      }
    }
  }

  @Override
  public boolean protect(int socket) {
    StatLogger.info("ACVpnService", "Protecting fd out of VPN:" + socket);
    return super.protect(socket);
  }

  @Override
  public void onTrafficChanged(long inTotal, long outTotal, long inSpeed, long outSpeed) {
    if (vpnConnected) {
      StringBuilder builder = new StringBuilder();
      builder.append("\u2193").append(formatTraffic(inSpeed / 2, true)).append("/s ");
      builder.append(formatTraffic(inTotal, false));
      builder.append(" - \u2191").append(formatTraffic(outSpeed / 2, true)).append("/s ");
      builder.append(formatTraffic(outTotal, false));
      showNotification(builder.toString(), null, 8, false);
    }

    if (connected && connectedSince != 0 && (System.currentTimeMillis() - connectedSince > Math.pow(2, timerTaskCount) * 30 * 1000)) {
      ++timerTaskCount;
      Intent intent = new Intent(OpenVpnHelper.getTimerTaskAction(this));
      sendBroadcast(intent);
      //  Reset the timestamp
      connectedSince = System.currentTimeMillis();
    }
  }

  public static ACVpnService getInstance() {
    return instance;
  }

  public static synchronized void setAllowConnect(boolean allow) {
    if (instance != null) {
      instance.allowConnect = allow;
      instance.waitingConnect = allow;
      try {
        if (instance.openVpnProxy != null) {
          instance.openVpnProxy.setAllowWaitingConnect(false);
        }
        instance.stopVpn(false);
      } catch (Exception ignored) {
      }
    }
  }

  public static String formatTraffic(long count, boolean speed) {
    if (speed) {
      count *= 8;
    }
    int unit = speed ? 1000 : 1024;
    if (count < unit) return speed ? (count + " bit") : (count + " B");
    int exp = (int) (Math.log(count) / Math.log(unit));
    String pre = (speed ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
    if (speed) {
      return String.format(Locale.getDefault(), "%.1f %sbit", count / Math.pow(unit, exp), pre);
    } else {
      return String.format(Locale.getDefault(), "%.1f %sB", count / Math.pow(unit, exp), pre);
    }
  }

  public void showNotification(String title, String message, int status, boolean startingManually) {
    notificationTitle = title;
    notificationText = message;

    if (!notificationEnabled && !startingManually) {
      return;
    }

    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (mNotificationManager == null) {
      return;
    }

    if (!waitingConnect && status != 8 && !startingManually) {
      stopForeground(true);
      return;
    }

    if (status == 0 && !startingManually) {
      if (allowConnect) {
        return;
      } else {
        stopForeground(true);
        return;
      }
    }

    NotificationChannel channel;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelTitle = getString(R.string.channel_connection_status_name);
      String channelDescription = getString(R.string.channel_connection_status_description);
      channel = new NotificationChannel("VPN Service", channelTitle, NotificationManager.IMPORTANCE_LOW);
      channel.setDescription(channelDescription);
      channel.enableLights(false);
      channel.enableVibration(false);
      channel.setShowBadge(false);
      mNotificationManager.createNotificationChannel(channel);
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "VPN Service");

    applyStatusIcon(builder, status);

    builder.setContentTitle(title);
    builder.setOngoing(true);
    builder.setOnlyAlertOnce(true);
    builder.setColor(getResources().getColor(R.color.notification_bg_color));
    builder.setContentIntent(createContentIntent());
    builder.setWhen(0);
    builder.setPriority(NotificationCompat.PRIORITY_LOW);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setServiceCategory(builder);
    }

    if (!TextUtils.isEmpty(message)) {
      builder.setContentText(message);
    }

    try {
      Notification notification = builder.build();
      mNotificationManager.notify(1000, notification);
      startForeground(1000, notification);

      failCount.set(0);
    } catch (Throwable e) {
      if (e instanceof NullPointerException) {
        if (failCount.incrementAndGet() >= 3) {
          setForegroundEnabled(this, false, false);
        }
      } else {
        Crashlytics.logException(e);
      }
    }
  }

  private void applyStatusIcon(NotificationCompat.Builder builder, int status) {
    boolean isRightToLeft = getResources().getBoolean(R.bool.is_right_to_left);
    if (status == 8) {
      builder.setTicker(getString(R.string.state_connected));
      if (!statusIconIds.isEmpty()) {
        if (isRightToLeft) {
          if (statusIconIds.containsKey("connected_rtl")) {
            builder.setSmallIcon(statusIconIds.get("connected_rtl"));
          } else if (statusIconIds.containsKey("connected")) {
            builder.setSmallIcon(statusIconIds.get("connected"));
          }
        } else {
          if (statusIconIds.containsKey("connected")) {
            builder.setSmallIcon(statusIconIds.get("connected"));
          }
        }
      }
    } else {
      builder.setTicker(getString(R.string.state_connecting));
      if (!statusIconIds.isEmpty()) {
        if (isRightToLeft) {
          if (statusIconIds.containsKey("connecting_rtl")) {
            builder.setSmallIcon(statusIconIds.get("connecting_rtl"));
          } else if (statusIconIds.containsKey("connecting")) {
            builder.setSmallIcon(statusIconIds.get("connecting"));
          } else if (statusIconIds.containsKey("connected_rtl")) {
            builder.setSmallIcon(statusIconIds.get("connected_rtl"));
          } else if (statusIconIds.containsKey("connected")) {
            builder.setSmallIcon(statusIconIds.get("connected"));
          }
        } else {
          if (statusIconIds.containsKey("connecting")) {
            builder.setSmallIcon(statusIconIds.get("connecting"));
          } else if (statusIconIds.containsKey("connected")) {
            builder.setSmallIcon(statusIconIds.get("connected"));
          }
        }
      }
    }
  }

  private String getStateText(int status) {
    switch (status) {
      default:
        return getString(R.string.state_starting);
      case 5:
      case 6:
        return getString(R.string.state_auth);
      case 10:
        return getString(R.string.state_wait);
      case 7:
        return getString(R.string.state_get_config);
      case 4:
        return getString(R.string.state_connecting);
      case 0:
        return getString(R.string.state_disconnected);
      case 8:
        return getString(R.string.state_connected);
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void setServiceCategory(NotificationCompat.Builder builder) {
    builder.setCategory(Notification.CATEGORY_SERVICE);
    builder.setLocalOnly(true);
  }

  public static void setActivityClass(Class activity) {
    activityClass = activity;
  }

  //  Configure intent for the VPN session
  public static synchronized void setConfigureIntent(PendingIntent intent) {
    configureIntent = intent;
  }

  public static synchronized void setSessionName(String sessionName) {
    if (sessionName != null) {
      OpenVpnManagementThread.sVpnSessionName = sessionName;
    }
  }

  public String getProtocol() {
    return protocol;
  }

  public static void setForeground(Context context, boolean foreground) {
    setForegroundEnabled(context, foreground, true);
  }

  public static void setForegroundEnabled(Context context, boolean foreground, boolean persist) {
    ACVpnService service = ACVpnService.getInstance();
    if (service != null) {
      service.notificationEnabled = foreground;
      if (!foreground) {
        service.stopForeground(true);
      } else {
        if (!TextUtils.isEmpty(service.notificationTitle)) {
          service.showNotification(service.notificationTitle, service.notificationText, service.status, false);
        }
      }
    }

    if (persist) {
      VpnPrefs.setNotificationStatus(context, foreground);
    }
  }

  public static boolean isForegroundEnabled(Context context) {
    ACVpnService service = getInstance();
    if (service != null) {
      return service.notificationEnabled;
    }
    return VpnPrefs.getNotificationStatus(context, true);
  }

  //  Stop VPN Connections
  public void stopVpn(boolean auth) {
    connected = false;
    synchronized (this) {
      if (openVpnProxy != null) {
        openVpnProxy.close(auth, !allowConnect);
      }
      if (charonProxy != null) {
        charonProxy.setNextServer(null);
      }
    }
  }

  //  Add / Release sockets
  public static void addUdpSocket(Object sender, DatagramSocket socket) {
    synchronized (socketLock) {
      //  Create the list for a new sender
      if (!udpSockets.containsKey(sender)) {
        udpSockets.put(sender, new ArrayList<DatagramSocket>());
      }

      //  Add socket to the list
      List<DatagramSocket> senderSockets = udpSockets.get(sender);
      if (!senderSockets.contains(socket)) {
        senderSockets.add(socket);
        //  Protect the UDP socket
        if (instance != null) {
          instance.protect(socket);
        }
      }
    }
  }

  public static void addTcpSocket(Object sender, Socket socket) {
    synchronized (socketLock) {
      //  Create the list for a new sender
      if (!tcpSockets.containsKey(sender)) {
        tcpSockets.put(sender, new ArrayList<Socket>());
      }

      //  Add socket to the list
      List<Socket> senderSockets = tcpSockets.get(sender);
      if (!senderSockets.contains(socket)) {
        senderSockets.add(socket);
        //  Protect the TCP socket
        if (instance != null) {
          instance.protect(socket);
        }
      }
    }
  }

  public static void releaseSockets(Object sender) {
    synchronized (socketLock) {
      udpSockets.remove(sender);
      tcpSockets.remove(sender);
    }
  }

  //  VPN Service Binder Class
  public class LocalBinder extends Binder {
  }

  @SuppressLint("MissingPermission")
  private class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
          return;
        }

        try {
          NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
          if (openVpnProxy != null) {
            openVpnProxy.notifyNetworkInfo(networkInfo);
          }
        } catch (SecurityException e) {
        }
      }
    }
  }
}
