/*
 * Measures round-trip latency and packet loss for each UDP and TCP port of a set of servers by
 * sending nonce-tagged probe packets and matching the nonces found in the replies. setServers or
 * setServer builds one Target per port, with five probes for UDP and two for TCP. run then opens a
 * non-blocking channel per target on one Selector, polls every channel for up to five seconds, and
 * writes each port's success percentage and average latency back into its ConnectParams before
 * setting each server's ping from its sorted ports. UDP targets send a new probe every 300 ms
 * whether or not earlier ones were answered, while TCP targets send the next probe only after the
 * previous one is answered. Sockets are handed to ACVpnService keyed by this instance and released
 * once probing ends.
 */
package co.mellevel.lib.net;

import android.util.Log;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.ConnectParams;
import co.mellevel.lib.model.ServerInfo;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 测试UDP和TCP端口的延时与丢包
 */
public class PingTester {
    private static final String TAG = "PING";
    /**
     * Gates every log call, including the whole of printStats.
     */
    private static boolean debug = false;

    /**
     * Millisecond timestamps for one probe; zero means not yet sent or not yet answered, which is
     * what the nonce search methods test.
     */
    private class Sample {
        public long sentTime = 0;
        public long replyTime = 0;

        /**
         * Gives -1 for an unanswered probe, because replyTime 0 makes the difference negative, and
         * also for a reply stamped in the same millisecond as the send.
         */
        public long getLatency() {
            long latency = replyTime - sentTime;
            return latency > 0 ? latency : -1;
        }
    }

    private class Target {
        private ServerInfo server;
        private ConnectParams endpoint;
        /**
         * Keyed by random nonce; the key set is fixed in the constructor, so iteration order stays
         * the same across calls and the nonce searches below see the probes in a stable order.
         */
        private Map<Long, Sample> samples = new HashMap<Long, Sample>();
        /**
         * Set by checkAllDone once every reply has arrived and the result has been reported, so
         * reportResults does not report the target a second time.
         */
        private boolean done;
        private long lastSendTime;

        // samples = number of probes sent to this endpoint
        public Target(ServerInfo server, ConnectParams endpoint, int samples) {
            this.server = server;
            this.endpoint = endpoint;

            // generate random nonces
            while (this.samples.size() < samples) {
                long nonce = random.nextLong();
                if (nonce != 0) {
                    this.samples.put(nonce, new Sample());
                }
            }
        }

        /**
         * Walks the samples in map order, skipping answered ones; at the first unanswered one it
         * returns that nonce if it is still unsent, or 0 if it is already in flight. With samples
         * A answered, B sent and C unsent it returns 0, and once B is answered it returns C.
         */
        public long getPendingNonce() {
            for (Map.Entry<Long, Sample> item : samples.entrySet()) {
                if (item.getValue().replyTime > 0) {
                    continue;
                }
                if (item.getValue().sentTime > 0) {
                    return 0;
                }
                return item.getKey();
            }
            return 0;
        }

        /**
         * Unlike getPendingNonce, this ignores probes still in flight and returns the first nonce
         * never sent, or 0 once all have gone out.
         */
        public long getFreeNonce() {
            //遍历nonce集合，查找尚未发送且没有收到响应的数据包ID
            for (Map.Entry<Long, Sample> item : samples.entrySet()) {
                if (item.getValue().replyTime > 0 || item.getValue().sentTime > 0) {
                    continue;
                }
                return item.getKey();
            }
            return 0;
        }

        public int getSuccessPercent() {
            if (samples.size() == 0) {
                return 0;
            }
            int acquired = 0;
            for (Sample s : samples.values()) {
                if (s.replyTime > 0) {
                    acquired++;
                }
            }

            // Integer division truncates: 3 replies out of 5 gives 60, and 2 out of 3 gives 66.
            return acquired * 100 / samples.size();
        }

        // 返回探测包平均往返延迟的时长，单位毫秒
        public long getAverageLatency() {
            List<Long> latencies = new ArrayList<Long>();
            long periodInMs = 0;
            for (Sample s : samples.values()) {
                long latency = s.replyTime - s.sentTime;
                if (latency > 0) {
                    latencies.add(latency);
                    periodInMs += latency;
                }
            }

            if (latencies.size() == 0) {
                return 0;
            }


            return periodInMs / latencies.size();
        }

        public long getLastSendTime() {
            return lastSendTime;
        }

        // 发送一个探测包
        public void sendProbe(SelectableChannel channel, long nonce) throws IOException {
            // A 0 nonce means nothing is left to send, so nothing is written and lastSendTime
            // keeps its old value.
            if (nonce == 0) {
                return;
            }
            ByteBuffer packet = buildPacket(nonce);
            String mask = endpoint.key;
            if (mask != null) {
                // Masks the whole 14-byte packet from offset 0, cycling through the endpoint key.
                xorWithKey(packet, mask, 0);
            }

            // Stamped before the write, so the measured latency includes the time spent writing.
            samples.get(nonce).sentTime = System.currentTimeMillis();
            //将数据发送给服务器
            if (debug) {
                Log.v(TAG, "Sending:" + toHex(longToBytes(nonce), 8) + " (" + endpoint.proto + ":" + endpoint.port + ")");
            }
            if (channel instanceof DatagramChannel) {
                ((DatagramChannel)channel).write(packet);
            } else if (channel instanceof SocketChannel) {
                // TCP probes are preceded by a two-byte length header built from the packet
                // capacity, which readTcp skips on replies through its offset of 2.
                ByteBuffer dataLen = ByteBuffer.allocate(2);
                dataLen.array()[0] = (byte)(packet.capacity() << 8 & 0xFF);
                dataLen.array()[1] = (byte)(packet.capacity() & 0xFF);
                SocketChannel tcp = (SocketChannel)channel;
                tcp.write(dataLen);
                tcp.write(packet);
            }
            // readUdp compares this against the current time to space UDP probes 300 ms apart.
            lastSendTime = System.currentTimeMillis();
        }

        // 当发送NONCE，收到成功响应后记录时间
        public void recordReply(long nonce, long timeInMs) {
            // Unknown nonces, including the 0 that parseReplyNonce returns for unparsable replies,
            // are ignored; only the first reply is timed, so duplicates do not change the latency.
            Sample sample = samples.get(nonce);
            if (sample == null) {
                return;
            }
            if (sample.replyTime == 0) {
                sample.replyTime = timeInMs;
            }
        }

        /**
         * Also true for an empty sample map.
         */
        public boolean hasAllReplies() {
            for (Sample sample : samples.values()) {
                if (sample.replyTime == 0) {
                    return false;
                }
            }
            return true;
        }

        public void printStats(String protocol) {
            if (!debug) return;

            Log.v(TAG, protocol + " Port " + endpoint);
            for (Sample sample : samples.values()) {
                Log.v(TAG, "  " + sample.getLatency() + "ms");
            }
            Log.v(TAG, "  lost: " + (100 - getSuccessPercent()) + "%, ping:" + getAverageLatency() + "ms");
        }
    }

    private List<ServerInfo> servers;
    private List<Target> udpTargets = new ArrayList<Target>();
    private List<Target> tcpTargets = new ArrayList<Target>();
    /**
     * Number of channels placed in the channel map by openChannels.
     */
    private int activeCount = 0;
    /**
     * Number of targets whose channel setup threw in openChannels; reset at the start of each
     * call.
     */
    private int failedCount = 0;

    // 上报tcp和udp检测结果
    private void reportResults() {
        // Targets not yet done are reported here with whatever replies did arrive, so lost probes
        // lower their success percentage; done targets were already reported by checkAllDone.
        for (Target t : udpTargets) {
            if (debug) {
                t.printStats("UDP");
            }
            if (!t.done) {
                reportTarget(t);
            }
        }

        for (Target t : tcpTargets) {
            if (debug) {
                t.printStats("TCP");
            }
            if (!t.done) {
                reportTarget(t);
            }
        }

        // Runs after every port has been reported, so each server's best latency reflects the
        // updated delays.
        for (ServerInfo server : servers) {
            updateBestLatency(server);
        }
    }

    /**
     * Reports each target as soon as its last reply arrives and marks it done; returns false while
     * any target still waits for replies.
     */
    private boolean checkAllDone() {
        boolean allDone = true;
        for (Target t : udpTargets) {
            if (!t.done) {
                if (t.hasAllReplies()) {
                    t.done = true;
                    reportTarget(t);
                } else {
                    allDone = false;
                }
            }
        }

        for (Target t : tcpTargets) {
            if (!t.done) {
                if (t.hasAllReplies()) {
                    t.done = true;
                    reportTarget(t);
                } else {
                    allDone = false;
                }
            }
        }
        return allDone;
    }

    private void runProbes() {
        Selector selector = null;
        //存放服务器的channel，跟返回的检测数据；只有成功检测后，才会记录时间
        Map<Channel, Target> channelMap = new HashMap<Channel, Target>();
        try {
            //调用 Selector.open() 方法创建一个 Selector 实例
            selector = Selector.open();

            // 新建DatagramChannel 与 SocketChannel,并注册到selector
            openChannels(channelMap, selector);

            // read replies until all received or timeout in 5 seconds
            long timeout = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < timeout) {
                // The select only paces the loop with a one-second wait; every channel is polled
                // below whether or not its key is ready.
                selector.select(1000);
                // The selected keys are discarded because readiness is never read from them.
                selector.selectedKeys().clear();
                for (Map.Entry<Channel, Target> item : channelMap.entrySet()) {
                    if (item.getKey() instanceof DatagramChannel) {
                        readUdp((DatagramChannel)item.getKey(), item.getValue());
                    } else if (item.getKey() instanceof SocketChannel && !readTcp((SocketChannel) item.getKey(), item.getValue())) {
                        // cancel the key if the tcp channel failed
                        ((SocketChannel)item.getKey()).keyFor(selector).cancel();
                    }
                }

                // Ends early once every target has all its replies; otherwise the loop runs until
                // the five-second deadline.
                if (checkAllDone()) {
                    break;
                }
            }
        } catch (Throwable t) {
            // Any exception ends probing, but results are still reported below after the channels
            // are closed.
            t.printStackTrace();
        } finally {
            if (selector != null) {
                closeQuietly(selector);
            }
            // Closes every channel in the map, including TCP channels that readTcp already closed
            // after an error.
            for (Map.Entry<Channel, Target> item : channelMap.entrySet()) {
                closeQuietly(item.getKey());
            }
        }

        reportResults();
    }

    //新建DatagramChannel 与 SocketChannel,并注册到selector，同时通过DatagramChannel发送第一个探测包给服务器
    private void openChannels(Map<Channel, Target> targetMap, Selector selector) {
        DatagramChannel udpChannel;
        // Counts only failures from this call.
        failedCount = 0;
        SocketChannel tcpChannel;
        for (final Target t : udpTargets) {
            udpChannel = null;
            InetSocketAddress server = new InetSocketAddress(t.server.host, t.endpoint.port);    //创建套接字服务器地址
            try {
                udpChannel = DatagramChannel.open();    //打开DatagramChannel
                udpChannel.configureBlocking(false);    //配置通道为异步模式

                // Binds to an ephemeral local port so the socket exists before it is handed to
                // ACVpnService and connected.
                udpChannel.socket().bind(null);
                ACVpnService.addUdpSocket(this, udpChannel.socket());
                // Connecting the datagram channel fixes its peer, which is what lets write and
                // read work without addresses.
                udpChannel.connect(server);
                udpChannel.register(selector, SelectionKey.OP_READ);    //将DatagramChannel注册到指定的Selector

                targetMap.put(udpChannel, t);   //将channel和服务端URL存入HashMap中，DatagramChannel与服务器连接关系
                // The first UDP probe goes out right away; later ones are sent from readUdp.
                t.sendProbe(udpChannel, t.getFreeNonce());  //数据发送
            } catch (Throwable t2) {
                if (debug) Log.w(TAG, "UDP exception on " + server + ":" + t2.getMessage());
                closeQuietly(udpChannel);
                failedCount += 1;
            }
        }

        // add TCP targets
        for (final Target t : tcpTargets) {
            tcpChannel = null;
            InetSocketAddress server = new InetSocketAddress(t.server.host, t.endpoint.port);    //创建套接字服务器地址
            try {
                tcpChannel = SocketChannel.open();  // 打开通道
                tcpChannel.configureBlocking(false);    // 设置为非阻塞模式


                ACVpnService.addTcpSocket(this, tcpChannel.socket());
                //提前连接服务器，并注册来建立连接，再发送数据
                tcpChannel.connect(server); // 连接目标
                // Registered for reads even while connecting; nothing depends on the key's
                // readiness, because runProbes polls every channel anyway.
                tcpChannel.register(selector, SelectionKey.OP_READ);    //将SocketChannel注册到指定的Selector

                targetMap.put(tcpChannel, t);   //将channel和服务端URL存入HashMap中，SocketChannel与服务器连接关系
            } catch (Throwable t2) {
                if (debug) Log.w(TAG, "TCP exception on " + server + ":" + t2.getMessage());
                closeQuietly(tcpChannel);
                failedCount += 1;
            }
        }

        // Taken from the map, so it counts only channels that got past registration.
        activeCount = targetMap.size();
    }

    /**
     * 发送UDP包，并读取结果
     */
    private void readUdp(DatagramChannel datagramChannel, Target target) {
        try {
            // 距上次发送超过300毫秒，发送下一个nonce
            long elapsed = System.currentTimeMillis() - target.getLastSendTime();
            // Sends the next unsent nonce each time 300 ms have passed since the last send; with
            // five samples the last probe leaves about 1.2 s after the first.
            if (elapsed >= 300) {
                target.sendProbe(datagramChannel, target.getFreeNonce()); //发送数据
            }

            ByteBuffer buffer = ByteBuffer.allocate(2048);
            // process buffer after readed
            //读取服务器返回的数据
            while (datagramChannel.read(buffer) > 0) {
                buffer.flip();
                // UDP replies carry no length prefix, so unmasking starts at offset 0.
                long nonce = parseReplyNonce(unmaskPayload(buffer, target.endpoint.key, 0));
                buffer.clear();
                if (debug) {
                    Log.v(TAG, "Received:" + toHex(longToBytes(nonce), 8) + " (" + target.endpoint.proto + ":" + target.endpoint.port + ")");
                }
                target.recordReply(nonce, System.currentTimeMillis());  //记录设置服务器响应时间，计算服务器与本地之间的延时
            }
        } catch (Throwable t) {
            // Errors are swallowed so the other targets keep being polled; this channel stays in
            // the map and is tried again next round.
            if (debug) Log.v(TAG, "processUdp exception:" + t.getMessage());
        }
    }

    private boolean readTcp(SocketChannel tcpChannel, Target target) {
        try {
            // Until the connection completes, each round only tries finishConnect and returns, so
            // the first probe goes out on the round after the connection is made.
            if (!tcpChannel.isConnected()) {
                if (tcpChannel.isConnectionPending()) {
                    if (tcpChannel.finishConnect()) {
                        if (debug) {
                            Log.v(TAG, "Connected, local:" + tcpChannel.socket().getLocalSocketAddress() + ", remote:" + tcpChannel.socket().getRemoteSocketAddress());
                        }
                    } else {
                        return true;
                    }
                }
                return true;
            }

            // 将一段随机生成的代码发送至服务器
            long nonce = target.getPendingNonce();
            // Sends only when no probe is in flight, and returns without reading in the same
            // round.
            if (nonce != 0) {
                target.sendProbe(tcpChannel, nonce);
                return true;
            }

            ByteBuffer buffer = ByteBuffer.allocate(2048);
            // process buffer after readed
            //读取服务器返回的数据
            while (true) {
                int length = tcpChannel.read(buffer);
                if (length <= 0) {
                    break;
                }
                buffer.flip();
                if (debug) {
                    Log.v(TAG, "readed:" + length + " bytes\n" + toHex(buffer.array(), buffer.limit()));
                }
                // Offset 2 skips the two-byte length prefix; the bytes of each read are parsed as
                // a single reply.
                long nonce2 = parseReplyNonce(unmaskPayload(buffer, target.endpoint.key, 2));
                buffer.clear();

                if (debug) {
                    Log.v(TAG, "Received:" + toHex(longToBytes(nonce2), 8) + " (" + target.endpoint.proto + ":" + target.endpoint.port + ")");
                }
                target.recordReply(nonce2, System.currentTimeMillis());  //记录设置服务器响应时间
            }
            return true;
        } catch (Throwable t) {
            if (debug) {
                Log.e(TAG, tcpChannel.socket().getRemoteSocketAddress() + ":" + t.getMessage());
            }
            // On any error the channel is closed and false tells runProbes to cancel its key; the
            // target then never completes and is reported at timeout with its replies so far.
            closeQuietly(tcpChannel);
            return false;
        }
    }

    private static Random random = new Random(System.currentTimeMillis());

    //从响应包中取出nonce
    private static long parseReplyNonce(byte[] payload) {
        if (payload == null || payload.length == 0) {
            return 0;
        }

        // only types 8 and 5 (upper 5 bits of the first byte) are accepted
        int type = payload[0] >> 3;
        if (type != 8 && type != 5) {
            return 0;
        }

        // A reply must hold at least 22 bytes so that the nonce range below is complete.
        if (payload.length < 22) {
            return 0;
        }

        // nonce is stored in bytes 14..21
        byte[] data = Arrays.copyOfRange(payload, 14, 22);
        // Read big-endian, matching the byte order longToBytes used when building the probe.
        return bytesToLong(data);
    }

    private static ByteBuffer buildPacket(long nonce) {
        // Probe packet: type byte, 8-byte nonce, 5 zero bytes
        byte[] nonceBytes = longToBytes(nonce);
        byte[] zeroFragmentation = {0, 0, 0, 0, 0};
        // 1 + 8 + 5 = 14 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(1 + nonceBytes.length + zeroFragmentation.length);
        byte[] array = buffer.array();
        array[0] = 0x38;
        System.arraycopy(nonceBytes, 0, array, 1, nonceBytes.length);
        System.arraycopy(zeroFragmentation, 0, array, 1 + nonceBytes.length, zeroFragmentation.length);
        return buffer;
    }

    private static byte[] longToBytes(long longValue) {
        // Big-endian eight bytes, the order bytesToLong reads back.
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        buffer.putLong(0, longValue);
        return buffer.array();
    }

    private void addUdpTarget(ServerInfo server, ConnectParams connParams) {
        // Each UDP port gets five probes.
        Target udp = new Target(server, connParams, 5);
        udpTargets.add(udp);
    }

    //更新服务器端口最低延时
    private void updateBestLatency(ServerInfo server) {
        //从检测出的结果列表中，找出最短延迟的端口
        server.removeUnavailablePorts();
        if (server.getPorts() == null || server.getPorts().size() == 0) {     //当端口列表为空或null，该服务器的延时为-1
            server.ping = -1;
            return;
        }

        // Sorted by ConnectParams' natural order, so element 0 supplies the server's ping.
        Collections.sort(server.getPorts());    //按照时间升序速度排列延时
        server.ping = (int) server.getPorts().get(0).delay;    //更新该服务器的最低延时
    }

    public void setServers(List<ServerInfo> servers) {
        // Servers with null port lists stay in the list and later get ping -1 from
        // updateBestLatency.
        this.servers = servers;
        for (ServerInfo server : this.servers) {
            if (server.getPorts() != null) {
                // Targets are appended to the existing lists, so calling this again adds to the
                // earlier targets.
                addTargets(server, server.getPorts());
            }
        }
    }

    public void setServer(ServerInfo server) {
        // Replaces the server list but keeps any targets added earlier; the server's port list is
        // used without a null check.
        this.servers = new ArrayList<ServerInfo>();
        this.servers.add(server);
        addTargets(server, server.getPorts());
    }

    private void addTargets(ServerInfo server, List<ConnectParams> connList) {
        for (ConnectParams item : connList) {
            // Called for every port before probing, including ports whose protocol is neither udp
            // nor tcp and which therefore get no target.
            item.updateDelay(0, 0);
            if ("udp".equals(item.proto)) {
                addUdpTarget(server, item);
            } else if ("tcp".equals(item.proto)) {
                addTcpTarget(server, item);
            }
        }
    }

    private static byte[] unmaskPayload(ByteBuffer buffer, String mask, int sizeOffset) {
        int validOffset = sizeOffset;
        byte[] array = buffer.array();
        if (mask != null) {
            // Unmasks in place from sizeOffset to the buffer limit, so a prefix before sizeOffset
            // stays as it was.
            xorWithKey(buffer, mask, sizeOffset);

            // skip leading zero bytes
            validOffset = sizeOffset;
            // Leading zero bytes after unmasking are skipped, so the returned array starts at the
            // first nonzero byte; without a key no bytes are skipped.
            while (validOffset < buffer.limit()) {
                if (array[validOffset] != 0) break;
                ++validOffset;
            }
        }

        return Arrays.copyOfRange(array, validOffset, buffer.limit());
    }

    private static void xorWithKey(ByteBuffer buffer, String mask, int sizeOffset) {
        int maskLength = mask.length();
        byte[] array = buffer.array();
        for (int i = sizeOffset; i < buffer.limit(); i++) {
            // Byte i uses the low byte of key char (i - sizeOffset) mod key length; with a
            // three-char key, bytes 0 through 13 use chars 0, 1, 2, 0, 1 and so on, and applying
            // it twice restores the data.
            array[i] ^= (byte) (mask.charAt((i - sizeOffset) % maskLength) & 0xFF);
        }
    }



    private void addTcpTarget(ServerInfo server, ConnectParams connParams) {
        Target tcp = new Target(server, connParams, 2);
        tcpTargets.add(tcp);
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static String toHex(byte[] bytes, int len2display) {
        // Three chars per byte, two hex digits and a space; len2display must not exceed the array
        // length.
        char[] hexChars = new char[len2display * 3];
        for ( int j = 0; j < len2display; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = HEX_DIGITS[v >>> 4];
            hexChars[j * 3 + 1] = HEX_DIGITS[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    private static long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        // parseReplyNonce always passes exactly eight bytes, so flip leaves a full long to read.
        buffer.put(bytes, 0, bytes.length);
        buffer.flip();//need flip
        return buffer.getLong();
    }

    private void reportTarget(Target target) {
        if (target == null || target.endpoint == null) {
            return;
        }

        // Writes the target's success percentage and average latency into its endpoint.
        target.endpoint.updateDelay(target.getSuccessPercent(), target.getAverageLatency());
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
    }

    private static void closeQuietly(Selector selector) {
        if (selector != null) {
            try {
                selector.close();
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
    }

    /**
     * Meaningful only after run, since openChannels sets it.
     */
    public int getFailedCount() {
        return failedCount;
    }

    public int getActiveCount() {
        return activeCount;
    }

    //启动检测程序
    public void run() {
        runProbes();
        // Runs after runProbes has closed every channel, so the sockets are released only once
        // probing is finished.
        ACVpnService.releaseSockets(this);
    }
}
