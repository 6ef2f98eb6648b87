/*
 * Runs an IKEv2-EAP VPN connection through a native charon library on one background worker
 * thread, and reports its progress to the owning ACVpnService. Callers choose a target with
 * setNextServer, which stores the address, raises a flag and wakes run. run then tears down any
 * current connection, initializes charon with the shared BuilderAdapter, serializes a settings
 * string and calls initiate; state codes given to updateStatus become onStatus or onError calls.
 * BuilderAdapter gathers addresses, routes, DNS servers and MTU into a BuilderCache and turns them
 * into a TUN interface through VpnService.Builder. It can also raise a blocking interface whose
 * packets a PacketDropper thread reads and discards. Connection fields are guarded by the proxy's
 * monitor, and destroy sets mTerminate before clearing the next server and joining the worker.
 */
package co.mellevel.lib.strongswan;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.text.TextUtils;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.TrafficMonitor;
import co.mellevel.lib.server.VpnPrefs;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several members have no Java caller here, such as getTrustedCertificates, getUserKey and the
 * empty updateImcState, so unused warnings are suppressed for the whole class.
 */
@SuppressWarnings("unused")
public class CharonVpnServiceProxy implements Runnable {
    /**
     * Joined with getFilesDir in run to form the absolute log path handed to initializeCharon.
     */
    private static final String LOG_FILE = "charon.log";
    /**
     * Passed unchanged as the loglevel argument of initializeCharon.
     */
    private static final int LOG_LEVEL = -1;

    /**
     * Codes accepted by updateStatus; each maps to one onStatus or onError call, and any other
     * value falls to the default branch and is ignored.
     */
    private static final int STATE_CHILD_SA_UP = 1;
    private static final int STATE_CHILD_SA_DOWN = 2;
    private static final int STATE_AUTH_ERROR = 3;
    private static final int STATE_PEER_AUTH_ERROR = 4;
    private static final int STATE_LOOKUP_ERROR = 5;
    private static final int STATE_UNREACHABLE_ERROR = 6;
    private static final int STATE_CERTIFICATE_UNAVAILABLE = 7;
    private static final int STATE_GENERIC_ERROR = 8;
    private static final int STATE_DISCONNECTED = 9;

    /**
     * Keys looked up in remote JSON config objects by disconnectByServer and initDropP2pPort.
     */
    private static final String KEY_RECONNECT = "reconnect";
    private static final String REMOTE_KEY_DISCONNECT_BY_SERVER_CONFIG = "disconnect_config";
    private static final String KEY_ENABLE_IPSEC = "enable_ipsec";
    private static final String KEY_VIP_EXPIRED = "vip_expired";

    /**
     * The single worker running run(); created in the constructor and cleared only by destroy
     * after a successful join.
     */
    private Thread mConnectionThread;
    /**
     * Server charon was last started for; a non-empty value is what lets stopCurrentConnection
     * tear a connection down.
     */
    private String mCurrentServer;
    /**
     * Pending target written by setNextServer and consumed by run; null or empty means disconnect
     * and stay idle.
     */
    private String mNextServer;
    /**
     * Read by run only after it finds no next server, so it has no effect while a target is
     * pending.
     */
    private volatile boolean mTerminate;
    /**
     * One adapter is reused for every connection; init() gives it a fresh builder and cache each
     * time.
     */
    private BuilderAdapter mBuilderAdapter = new BuilderAdapter();
    /**
     * Parsed lazily by run or getTrustedCertificates, whichever reaches it first.
     */
    private volatile X509Certificate mCertificate;
    private ACVpnService mACVpnService;
    /**
     * Set during teardown so that a CHILD_SA_DOWN report arriving then is not recorded or
     * forwarded; cleared when the next connection starts.
     */
    private volatile boolean mIsDisconnecting = false;
    /**
     * Wake-up flag for run; the wait loop re-checks it to survive spurious wake-ups. A
     * setNextServer call made while run holds the lock blocks until run waits again, and its flag
     * then causes another pass.
     */
    private volatile boolean mConfigUpdated = false;


    /**
     * Port ranges written into the charon settings; they stay 0 unless initDropP2pPort finds
     * enabled remote config.
     */
    private int mDropUdpStartPort = 0;
    private int mDropUdpEndPort = 0;
    private int mDropTcpStartPort = 0;
    private int mDropTcpEndPort = 0;

    /**
     * Last state passed on by updateStatus; -1 matches no state code, so the first report always
     * goes through.
     */
    private int mVpnStatus = -1;
    /**
     * Rewarded window copied from VpnPrefs at each connect; only when both values are positive
     * does updateByteCount check for expiry.
     */
    private long mRewardedTimeMillis = 0;
    private long mRewardedTimestamp = 0;

    static {
        // Below API 18 the three native libraries are loaded explicitly before androidbridge; on
        // newer releases only androidbridge is loaded.
        if (Build.VERSION.SDK_INT < 18) {
            System.loadLibrary("strongswan");
            System.loadLibrary("charon");
            System.loadLibrary("ipsec");
        }

        System.loadLibrary("androidbridge");
    }

    /**
     * The worker starts immediately; it parses the certificate and then waits for the first
     * setNextServer. On a new instance mConnectionThread is always null, so the thread is always
     * created.
     */
    public CharonVpnServiceProxy(ACVpnService service) {
        mACVpnService = service;
        if (mConnectionThread == null) {
            mConnectionThread = new Thread(this);
            mConnectionThread.start();
        }
    }

    /**
     * Builds, for example, "Android " + release + " - " + display, with "/" and the security patch
     * appended on API 23 and above.
     */
    private static String getAndroidVersion() {
        String version = "Android " + Build.VERSION.RELEASE + " - " + Build.DISPLAY;
        if (Build.VERSION.SDK_INT >= 23) {
            version += "/" + Build.VERSION.SECURITY_PATCH;
        }

        return version;
    }

    private static String getDeviceString() {
        return Build.MODEL + " - " + Build.BRAND + "/" + Build.PRODUCT + "/" + Build.MANUFACTURER;
    }

    /**
     * Returns an array holding the one DER-encoded asset certificate, or null when it cannot be
     * parsed or encoded; while the field stays null each call retries parsing.
     */
    private byte[][] getTrustedCertificates() {
        ArrayList<byte[]> trusted = new ArrayList<byte[]>();
        try {
            if (mCertificate == null) {
                mCertificate = parseCertificate();
            }
            if (mCertificate != null) {
                trusted.add(mCertificate.getEncoded());
            } else {
                return null;
            }
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return trusted.toArray(new byte[trusted.size()][]);
    }

    private byte[][] getUserCertificate() {
        throw new UnsupportedOperationException("unsupported getUserCertificate");
    }

    private PrivateKey getUserKey() {
        throw new UnsupportedOperationException("unsupported getUserKey");
    }

    /**
     * All four ports are reset first so ranges from an earlier connection never carry over.
     * Missing config, "enable_ipsec" false (default true), or a VIP user without "include_vip"
     * leave them at 0. Each array's first two ints become start and end, e.g. "udp":[6000,7000]
     * sets 6000 and 7000; a parse failure is swallowed, so UDP may be set while TCP stays 0.
     */
    private void initDropP2pPort() {
        mDropUdpStartPort = 0;
        mDropUdpEndPort = 0;
        mDropTcpStartPort = 0;
        mDropTcpEndPort = 0;
        JSONObject config = FirebaseConfigManager.getRemoteJsonObject("drop_p2p");
        if (config == null) {
            return;
        }

        boolean isEnable = config.optBoolean(KEY_ENABLE_IPSEC, true);
        if (!isEnable) {
            return;
        }

        boolean openForVip = config.optBoolean("include_vip", false);
        boolean isVip = ServerCache.isVip();
        if (isVip && !openForVip) {
            return;
        }

        try {
            JSONArray udp = config.getJSONArray("udp");
            mDropUdpStartPort = udp.getInt(0);
            mDropUdpEndPort = udp.getInt(1);

            JSONArray tcp = config.getJSONArray("tcp");
            mDropTcpStartPort = tcp.getInt(0);
            mDropTcpEndPort = tcp.getInt(1);
        } catch (Exception e) {
        }
    }

    /**
     * Reads cert.pem from the app assets; either a certificate or an I/O error yields null instead
     * of an exception.
     */
    private X509Certificate parseCertificate() {
        X509Certificate certificate;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            certificate = (X509Certificate) factory.generateCertificate(mACVpnService.getAssets().open("cert.pem"));
        } catch (CertificateException e) {
            e.printStackTrace();
            certificate = null;
        } catch (IOException e) {
            e.printStackTrace();
            certificate = null;
        }

        return certificate;
    }

    /**
     * Runs under the proxy's monitor, re-entrantly when called from run. With a current server it
     * reports DISCONNECTED, marks the teardown, disables SimpleFetcher and deinitializes charon.
     * The blocking interface is closed here only when no next server follows; otherwise it stays
     * up until establishIntern for the new connection closes it.
     */
    private void stopCurrentConnection() {
        synchronized (this) {
            if (ServerCache.isVip() && !TextUtils.isEmpty(mNextServer) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // keep traffic blocked until the next server is connected
                mBuilderAdapter.init();
                mBuilderAdapter.establishBlocking();
            }

            if (!TextUtils.isEmpty(mCurrentServer)) {
                updateStatus(STATE_DISCONNECTED);

                mIsDisconnecting = true;
                SimpleFetcher.disable();
                deinitializeCharon();
                mCurrentServer = null;

                if (TextUtils.isEmpty(mNextServer)) {
                    mBuilderAdapter.closeBlocking();
                }
            }
        }
    }

    /**
     * mTerminate must be set before setNextServer(null) wakes run, because run checks it only
     * after finding no next server. The join blocks the caller until the worker leaves its loop;
     * if the join is interrupted the thread reference is kept.
     */
    public void destroy() {
        mTerminate = true;
        setNextServer(null);
        if (mConnectionThread != null) {
            try {
                mConnectionThread.join();
                mConnectionThread = null;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Without config, or with "reconnect" false (the default), the next server is cleared and run
     * disconnects; with true the current target is left alone.
     */
    public void disconnectByServer() {
        JSONObject config = FirebaseConfigManager.getRemoteJsonObject(REMOTE_KEY_DISCONNECT_BY_SERVER_CONFIG);
        boolean reconnect = false;
        if (config != null) {
            reconnect = config.optBoolean(KEY_RECONNECT, false);
        }
        if (!reconnect) {
            setNextServer(null);
        }

        // With the remote "vip_expired" flag on a VIP user, the server list is reset; the
        // reward-expired flag is raised only when a rewarded window was recorded at connect.
        if (config != null && config.optBoolean(KEY_VIP_EXPIRED, false) && ServerCache.isVip()) {
            if (mRewardedTimestamp > 0 && mRewardedTimeMillis > 0) {
                VpnPrefs.setShowRewardExpired(mACVpnService, true);
            }
            VpnManager.getInstance(mACVpnService).resetServerList(true);
        }
    }

    public Context getContext() {
        return mACVpnService.getApplicationContext();
    }

    /**
     * Delegates to VpnService.protect, so the given socket's traffic is sent outside the tunnel.
     */
    public boolean protect(int socket) {
        return mACVpnService.protect(socket);
    }

    @Override
    public void run() {
        if (mCertificate == null) {
            mCertificate = parseCertificate();
        }

        while (true) {
            synchronized (this) {
                try {
                    // wait releases the monitor, which is what lets setNextServer and updateStatus
                    // callers get in.
                    while (!mConfigUpdated) {
                        this.wait();
                    }
                    mConfigUpdated = false;
                    // Teardown precedes every decision, so a switch always disconnects the old
                    // server before starting the new one.
                    stopCurrentConnection();

                    if (TextUtils.isEmpty(mNextServer)) {
                        updateStatus(STATE_DISCONNECTED);

                        if (mTerminate) {
                            // The worker ends only here, when terminating with no target;
                            // otherwise it goes back to waiting.
                            break;
                        } else {
                            continue;
                        }
                    }

                    // Consuming the target leaves mNextServer empty, so a later non-empty value
                    // marks a new request.
                    mCurrentServer = mNextServer;
                    mNextServer = null;

                    mIsDisconnecting = false;
                    // With mIsDisconnecting just cleared, this reports status 2 through onStatus.
                    updateStatus(STATE_CHILD_SA_DOWN);
                    SimpleFetcher.enable();
                    mBuilderAdapter.init();

                    String logFile = mACVpnService.getFilesDir().getAbsolutePath() + "/" + LOG_FILE;
                    // The plugins argument is the files directory itself.
                    String plugins = mACVpnService.getFilesDir().getAbsolutePath();

                    // Snapshotted here for the expiry checks in updateByteCount and
                    // disconnectByServer.
                    mRewardedTimeMillis = VpnPrefs.getRewardedTimeMillis(mACVpnService);
                    mRewardedTimestamp = VpnPrefs.getRewardedTimestamp(mACVpnService);

                    boolean success = initializeCharon(mBuilderAdapter, logFile, LOG_LEVEL, plugins);
                    // The generic error calls setNextServer(null), which sets mConfigUpdated; the
                    // loop then skips the wait, finds no current server to stop and no target, and
                    // reports DISCONNECTED.
                    if (!success) {
                        updateStatus(STATE_GENERIC_ERROR);
                        mCurrentServer = null;
                        continue;
                    }

                    // Must run before the port values are written into the settings below.
                    initDropP2pPort();

                    SettingsWriter writer = new SettingsWriter();
                    writer.setValue("global.language", Locale.getDefault().getLanguage());

                    /* certificate revocation */
                    writer.setValue("global.crl", true);
                    writer.setValue("global.ocsp", true);
                    writer.setValue("global.drop_port_udp_start", mDropUdpStartPort);
                    writer.setValue("global.drop_port_udp_end", mDropUdpEndPort);
                    writer.setValue("global.drop_port_tcp_start", mDropTcpStartPort);
                    writer.setValue("global.drop_port_tcp_end", mDropTcpEndPort);

                    writer.setValue("connection.server", mCurrentServer);

                    String userName = VpnUtils.getVpnPrefString(mACVpnService, "eap_user");
                    writer.setValue("connection.username", userName);
                    String encodePassword = VpnUtils.getVpnPrefString(mACVpnService, "eap_passwd");
                    // The password is kept Base64-encoded in prefs and decoded only when handed to
                    // charon.
                    writer.setValue("connection.password", VpnUtils.decryptBase64Password(mACVpnService, encodePassword));

                    writer.setValue("connection.type", "ikev2-eap");
                    writer.setValue("connection.certreq", true);
                    String identifier = VpnUtils.getOrCreateUserName(mACVpnService);
                    if (ServerCache.isVip() && VpnPrefs.isPendingReward(mACVpnService)) {
                        identifier += "_bonus_vip";
                    }
                    identifier += "." + VpnUtils.getOrCreateUserPasswd(mACVpnService);
                    identifier += "@ThisIsSparta.we";
                    writer.setValue("connection.local_id", identifier);
                    writer.setValue("connection.remote_id", "ThisIsSparta.we");

                    String settings = writer.serialize();
                    // Later connection progress arrives through updateStatus rather than a return
                    // value.
                    initiate(settings);
                } catch (InterruptedException e) {
                    // An interrupted wait is handled like a teardown, and the loop continues
                    // instead of exiting.
                    stopCurrentConnection();
                    updateStatus(STATE_DISCONNECTED);
                }
            }
        }
    }

    /**
     * A null or empty address requests a disconnect; when the service also disallows connecting,
     * its foreground notification is removed.
     */
    public void setNextServer(String address) {
        synchronized (this) {
            mNextServer = address;
            mConfigUpdated = true;
            this.notifyAll();

            if (TextUtils.isEmpty(address) && !mACVpnService.allowConnect) {
                mACVpnService.stopForeground(true);
            }
        }
    }

    public void updateByteCount(long in, long out) {
        // Example: timestamp T and window 3,600,000 ms; a call at T + 3,600,001 ms resets the
        // server list, clears the target and skips the traffic totals. Earlier calls just forward
        // the counts to TrafficMonitor.
        if (mRewardedTimestamp > 0 && mRewardedTimeMillis > 0) {
            if (System.currentTimeMillis() - mRewardedTimestamp > mRewardedTimeMillis) {
                VpnPrefs.setShowRewardExpired(mACVpnService, true);
                VpnManager.getInstance(mACVpnService).resetServerList(true);
                setNextServer(null);
                return;
            }
        }

        TrafficMonitor.updateTotals(in, out);
    }

    public void updateStatus(int status) {
        // Repeated codes are dropped, so run and stopCurrentConnection can both report
        // DISCONNECTED with only one onStatus call.
        if (mVpnStatus == status) {
            return;
        }

        final String serviceName = "ipsec";
        switch (status) {
            case STATE_CHILD_SA_UP:
                mVpnStatus = status;
                mACVpnService.onStatus(serviceName, 8);
                // Calling with zero counts runs the reward-expiry check as soon as the connection
                // comes up.
                updateByteCount(0, 0);
                break;
            case STATE_CHILD_SA_DOWN:
                // During teardown the code is neither stored nor forwarded, so mVpnStatus keeps
                // its previous value.
                if (!mIsDisconnecting) {
                    mVpnStatus = status;
                    mACVpnService.onStatus(serviceName, 2);
                }
                break;
            case STATE_AUTH_ERROR:
                // Every error case clears the next server, so the worker disconnects rather than
                // retrying, and each reports code 11 with its own tag.
                mVpnStatus = status;
                setNextServer(null);
                mACVpnService.onError(serviceName, 11, "auth_error");
                break;
            case STATE_PEER_AUTH_ERROR:
                mVpnStatus = status;
                setNextServer(null);
                mACVpnService.onError(serviceName, 11, "peer_auth_error");
                break;
            case STATE_LOOKUP_ERROR:
                mVpnStatus = status;
                setNextServer(null);
                mACVpnService.onError(serviceName, 11, "lookup_error");
                break;
            case STATE_UNREACHABLE_ERROR:
                mVpnStatus = status;
                setNextServer(null);
                mACVpnService.onError(serviceName, 11, "unreachable_error");
                break;
            case STATE_CERTIFICATE_UNAVAILABLE:
                mVpnStatus = status;
                setNextServer(null);
                mACVpnService.onError(serviceName, 11, "certificate_unavailable");
                break;
            case STATE_GENERIC_ERROR:
                mVpnStatus = status;
                setNextServer(null);
                mACVpnService.onError(serviceName, 11, "generic_error");
                break;
            case STATE_DISCONNECTED:
                mVpnStatus = status;
                mACVpnService.onStatus(serviceName, 0);
                break;
            default:
                break;
        }
    }

    public void updateImcState(int state) {
    }

    public void addRemediationInstruction(String xml) {
    }

    /**
     * Initiates VPN connection, handled by charon.
     *
     * @param settings VPN settings as key/value pairs
     */
    public native void initiate(String settings);

    /**
     * De-initializes charon.
     */
    public native void deinitializeCharon();

    /**
     * Initialize the charon thread.
     *
     * @param builder     BuilderAdapter to use
     * @param logfile     absolute path to log file
     * @param loglevel    loglevel for default logger
     * @param plugins     path passed to the native code
     */
    public native boolean initializeCharon(BuilderAdapter builder, String logfile, int loglevel, String plugins);

    /**
     * Cache for BuilderAdapter attributes, applied to a VpnService.Builder.
     */
    public class BuilderCache {
        /**
         * Client addresses and routes, split by family; the included-subnet sets take precedence
         * over routes in applyData, which falls back to the route lists when a set is empty.
         */
        private final List<IPRange> mAddresses = new ArrayList<IPRange>();
        private final List<IPRange> mRoutesIPv4 = new ArrayList<IPRange>();
        private final List<IPRange> mRoutesIPv6 = new ArrayList<IPRange>();
        private final IPRangeSet mIncludedSubnetsv4 =
                new IPRangeSet();
        private final IPRangeSet mIncludedSubnetsv6 =
                new IPRangeSet();
        /**
         * Always 0 here, so whether a family gets routes depends only on whether its address
         * family was seen.
         */
        private final int mSplitTunneling;
        /**
         * Default 1500; it also sizes the PacketDropper read buffer.
         */
        private int mMtu;
        /**
         * Set by recordAddressFamily from client addresses and DNS servers, never from routes
         * alone.
         */
        private boolean mIPv4Seen;
        private boolean mIPv6Seen;

        private static final int SPLIT_TUNNELING_BLOCK_IPV4 = (1 << 0);
        private static final int SPLIT_TUNNELING_BLOCK_IPV6 = (1 << 1);

        public BuilderCache() {
            mSplitTunneling = 0;
            mMtu = 1500;
        }

        /**
         * On API 21 and above each non-empty package listed in the remote config is excluded from
         * the tunnel; a package that is not installed is skipped.
         */
        private void configureVpnPkgs(VpnService.Builder builder) {
            if (Build.VERSION.SDK_INT < 21) {
                return;
            }

            JSONObject config = FirebaseConfigManager.getRemoteJsonObject("disallow_vpn_pkgs_param");
            if (config == null) {
                return;
            }

            JSONArray pkgs = config.optJSONArray("pkgs");
            if (pkgs == null) {
                return;
            }

            for (int i = 0; i < pkgs.length(); i++) {
                String pkg = pkgs.optString(i);
                if (!TextUtils.isEmpty(pkg)) {
                    try {
                        builder.addDisallowedApplication(pkg);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }
        }

        /**
         * A numeric literal is parsed without a lookup; any other string goes through name
         * resolution, and failure throws UnknownHostException, which callers log and drop.
         */
        private boolean isIPv6(String address) throws UnknownHostException {
            InetAddress addr = InetAddress.getByName(address);
            if (addr instanceof Inet4Address) {
                return false;
            } else if (addr instanceof Inet6Address) {
                return true;
            }
            // theoretically this code point should never be reached
            return false;
        }

        public void addAddress(String address, int prefixLength) {
            try {
                mAddresses.add(new IPRange(address, prefixLength));
                // Runs after the add, so an address that fails to build an IPRange leaves the
                // family flags unchanged.
                recordAddressFamily(address);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        /**
         * Routes are only stored; they do not record a family, so a route alone does not enable
         * routing for that family.
         */
        public void addRoute(String address, int prefixLength) {
            try {
                if (isIPv6(address)) {
                    mRoutesIPv6.add(new IPRange(address, prefixLength));
                } else {
                    mRoutesIPv4.add(new IPRange(address, prefixLength));
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void applyData(VpnService.Builder builder) {
            for (IPRange address : mAddresses) {
                builder.addAddress(address.getFrom(), address.getPrefix());
            }

            IPRangeSet serverIps = new IPRangeSet();
            // Each server IP is added as a /32 range; one that fails to parse is logged and
            // omitted from the exclusion.
            for (String ip : ProxyServerPool.resolveServerIps()) {
                try {
                    serverIps.add(new IPRange(ip, 32));
                } catch (UnknownHostException e) {
                    Crashlytics.logException(e);
                }
            }

            IPRangeSet rangeSet;
            /* do split tunneling if specified */
            if ((mSplitTunneling & SPLIT_TUNNELING_BLOCK_IPV4) == 0 &&
                    mIPv4Seen) {
                rangeSet = new IPRangeSet();

                /* add the included subnets */
                if (mIncludedSubnetsv4.size() > 0) {
                    rangeSet.add(mIncludedSubnetsv4);
                } else {
                    rangeSet.addAll(mRoutesIPv4);
                }

                /* keep the server addresses outside the tunnel */
                rangeSet.remove(serverIps);

                for (IPRange route : rangeSet.subnets()) {
                    try {
                        builder.addRoute(route.getFrom(), route.getPrefix());
                    } catch (IllegalArgumentException ex) {
                        /* a rejected multicast route is skipped */
                        if (!route.getFrom().isMulticastAddress()) {
                            throw ex;
                        }
                    }
                }
            } else if (Build.VERSION.SDK_INT >= 21) {
                // When IPv4 was never seen, allowFamily lets IPv4 traffic bypass the VPN instead
                // of being blocked.
                builder.allowFamily(OsConstants.AF_INET);
            }

            if ((mSplitTunneling & SPLIT_TUNNELING_BLOCK_IPV6) == 0 &&
                    mIPv6Seen) {
                rangeSet = new IPRangeSet();

                /* add the included subnets */
                if (mIncludedSubnetsv6.size() > 0) {
                    rangeSet.add(mIncludedSubnetsv6);
                } else {
                    rangeSet.addAll(mRoutesIPv6);
                }

                /* keep the server addresses outside the tunnel */
                rangeSet.remove(serverIps);

                for (IPRange route : rangeSet.subnets()) {
                    try {
                        builder.addRoute(route.getFrom(), route.getPrefix());
                    } catch (IllegalArgumentException ex) {
                        /* a rejected multicast route is skipped */
                        if (!route.getFrom().isMulticastAddress()) {
                            throw ex;
                        }
                    }
                }
            } else if (Build.VERSION.SDK_INT >= 21) {
                // Same as above for IPv6 when no IPv6 address or DNS server was recorded.
                builder.allowFamily(OsConstants.AF_INET6);
            }

            configureVpnPkgs(builder);

            // Applied last, after routes and excluded packages.
            builder.setMtu(mMtu);
        }

        /**
         * Keep track of which address families we have already seen,
         * IPv4 and/or IPv6.
         */
        public void recordAddressFamily(String address) {
            // An unresolvable address leaves both flags as they were.
            try {
                if (isIPv6(address)) {
                    mIPv6Seen = true;
                } else {
                    mIPv4Seen = true;
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        /**
         * Set MTU of VPN TUN.
         *
         * @param mtu the mtu
         */
        public void setMtu(int mtu) {
            mMtu = mtu;
        }
    }

    /**
     * Particular Builder class to build a client-side virtual private network.
     */
    public class BuilderAdapter {
        /**
         * mBuilder and mCache hold the pending interface; mEstablishedCache keeps the
         * configuration of the last established interface for establishNoDns.
         */
        private VpnService.Builder mBuilder;
        private BuilderCache mCache;
        private BuilderCache mEstablishedCache;
        private PacketDropper mDropper = new PacketDropper();

        public BuilderAdapter() {
        }

        /**
         * Reads and discards every packet from the blocking interface, so traffic routed into it
         * goes nowhere.
         */
        private class PacketDropper implements Runnable {
            private Thread mThread;
            private ParcelFileDescriptor mFd;

            @Override
            public synchronized void run() {
                try {
                    FileInputStream in = new FileInputStream(mFd.getFileDescriptor());
                    // The size comes from the adapter's current cache when the thread starts.
                    ByteBuffer packet = ByteBuffer.allocate(mCache.mMtu);
                    /* loop as long as the tun fd is valid */
                    while (true) {
                        int length;
                        // On API 24+ a blocking channel read is used; interrupting the thread
                        // closes the channel and ends the loop via ClosedByInterruptException. A
                        // negative length means end of stream.
                        if (Build.VERSION.SDK_INT >= 24) {
                            length = in.getChannel().read(packet);
                            packet.clear();
                            if (length < 0) {
                                break;
                            }
                        } else {
                            /* poll available() so the thread can be interrupted */
                            boolean sleep = true;
                            if (in.available() > 0) {
                                length = in.read(packet.array());
                                packet.clear();

                                if (length < 0 || Thread.interrupted()) {
                                    break;
                                }

                                sleep = false;
                            }

                            if (sleep) {
                                // Idle polls wait 250 ms; an interrupt during the sleep throws
                                // InterruptedException and ends the loop.
                                Thread.sleep(250);
                            }
                        }
                    }
                } catch (ClosedByInterruptException | InterruptedException ex) {
                    /* ignore */
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            /**
             * The dropper owns the descriptor from here until stop closes it.
             */
            public void start(ParcelFileDescriptor fd) {
                mFd = fd;
                mThread = new Thread(this);
                mThread.start();
            }

            /**
             * The reader is interrupted and joined before the descriptor is closed, so it never
             * reads a closed descriptor; with no descriptor this does nothing.
             */
            public void stop() {
                if (mFd != null) {
                    try {
                        mThread.interrupt();
                        mThread.join();
                        mFd.close();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mFd = null;
                }
            }
        }

        /**
         * Initialize the BuilderAdapter. Needs to be called before any other method is called.
         */
        public synchronized void init() {
            // mEstablishedCache is kept, so establishNoDns still works after a new init.
            mBuilder = mACVpnService.createVpnBuilder();

            mCache = new BuilderCache();
        }

        /**
         * Assign an address to this interface.
         *
         * @param address IP address
         * @param prefixLength length of address prefix
         * @return true if address was accepted, false otherwise
         */
        public synchronized boolean addAddress(String address, int prefixLength) {
            try {
                // Addresses only enter the cache here; the builder sees them when establish
                // applies it.
                mCache.addAddress(address, prefixLength);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * Set address of a DNS server for this interface.
         *
         * @param address IP address of the server
         * @return true if address was accepted, false otherwise
         */
        public synchronized boolean addDnsServer(String address) {
            try {
                // DNS servers go straight to the builder and are not cached, so establishNoDns,
                // which starts from a new builder, has none; the recorded family still enables
                // that family's routes.
                mBuilder.addDnsServer(address);
                mCache.recordAddressFamily(address);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * Set address of a DNS search domain.
         *
         * @param domain domain
         * @return true if domain was accepted, false otherwise
         */
        public synchronized boolean addSearchDomain(String domain) {
            try {
                // Like DNS servers, search domains live only on the current builder.
                mBuilder.addSearchDomain(domain);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * Add a route to this interface.
         *
         * @param address IP address
         * @param prefixLength length of the network prefix
         * @return true if route was accepted, false otherwise
         */
        public synchronized boolean addRoute(String address, int prefixLength) {
            try {
                mCache.addRoute(address, prefixLength);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * Close the TUN device.
         */
        public synchronized void closeBlocking() {
            // Stops the dropper thread and closes the blocking interface's descriptor.
            mDropper.stop();
        }

        /**
         * Configure and create the VPN interface.
         *
         * @return file descriptor
         */
        public synchronized int establish() {
            ParcelFileDescriptor pfd = establishIntern();
            if (pfd != null) {
                // detachFd hands ownership of the raw descriptor to the caller; -1 signals
                // failure.
                return pfd.detachFd();
            } else {
                return -1;
            }
        }

        /**
         * Configure and create a blocking VPN interface.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public synchronized void establishBlocking() {
            // Requires init first, as stopCurrentConnection does. Addresses of both families mark
            // IPv4 and IPv6 as seen, and the default routes send all traffic into an interface
            // that only the dropper reads.
            mCache.addAddress("172.16.252.1", 32);
            mCache.addAddress("fd00::fd02:1", 128);
            mCache.addRoute("0.0.0.0", 0);
            mCache.addRoute("::", 0);
            mBuilder.addDnsServer("8.8.8.8");
            mBuilder.addDnsServer("2001:4860:4860::8888");
            mBuilder.setBlocking(true);
            ParcelFileDescriptor pfd = establishIntern();
            if (pfd != null) {
                mDropper.start(pfd);
            }
        }

        /**
         * Configure any VPN interface.
         *
         * @return file descriptor
         */
        private synchronized ParcelFileDescriptor establishIntern() {
            ParcelFileDescriptor pfd;
            try {
                // A previous blocking interface is closed only after the new one exists, so
                // traffic has no gap outside a tunnel.
                mCache.applyData(mBuilder);
                pfd = mBuilder.establish();
                if (pfd != null) {
                    closeBlocking();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            if (pfd == null) {
                return null;
            }
            /* keep the established configuration and start over with a fresh builder */
            mBuilder = mACVpnService.createVpnBuilder();
            // establishNoDns rebuilds interfaces from this saved configuration.
            mEstablishedCache = mCache;
            mCache = new BuilderCache();
            return pfd;
        }

        /**
         * Configure and create the VPN interface, but ignore DNS servers.
         *
         * @return file descriptor
         */
        public synchronized int establishNoDns() {
            // Needs an earlier successful establish. The new builder receives addresses, routes,
            // excluded packages and MTU but no DNS servers or search domains, and the pending
            // cache is left as it was.
            if (mEstablishedCache == null) {
                return -1;
            }

            try {
                ParcelFileDescriptor pfd;
                VpnService.Builder builder;
                builder = mACVpnService.createVpnBuilder();
                mEstablishedCache.applyData(builder);

                pfd = builder.establish();
                if (pfd != null) {
                    return pfd.detachFd();
                } else {
                    return -1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
        }

        /**
         * Set the maximum transmission unit (MTU).
         *
         * @param mtu MTU in byte
         * @return true if MTU was accepted, false otherwise
         */
        public synchronized boolean setMtu(int mtu) {
            try {
                // Stored in the pending cache; it takes effect at the next establish and sizes a
                // dropper started afterwards.
                mCache.setMtu(mtu);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }
    }
}
