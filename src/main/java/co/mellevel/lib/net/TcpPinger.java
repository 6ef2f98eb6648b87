/*
 * Measures TCP connect time for every port of the given servers without sending any data.
 * setServers creates one Probe per port; run starts a non-blocking connect for each on one
 * Selector, polls every channel for up to five seconds, and stops early once all probes have
 * finished. updateLatencies then writes each port's delay, the connect time in milliseconds or -1,
 * into its ConnectParams and sets each server's ping from the first of its sorted ports, or -1 if
 * none remain. Sockets are handed to ACVpnService keyed by this instance and released after
 * probing.
 */
package co.mellevel.lib.net;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.ConnectParams;
import co.mellevel.lib.model.ServerInfo;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 测试TCP连接
 */
public class TcpPinger {
    private class Probe {
        private ConnectParams endpoint;
        private ServerInfo server;
        private long startTime;
        /**
         * True once the probe is finished, whether or not it succeeded; connectTime is nonzero
         * only when the connect succeeded.
         */
        private boolean connected = false;
        private long connectTime = 0;

        Probe(ServerInfo server, ConnectParams connParam) {
            this.server = server;
            this.endpoint = connParam;
        }
    }

    private List<ServerInfo> servers;
    private List<Probe> probes = new ArrayList<>();

    private void updateLatencies() {
        // 更新服务器端口的连接延时
        for (Probe probe : probes) {
            if (probe.connected) {
                // A finished probe with no connectTime ended without connecting. Example:
                // startTime 1000 and connectTime 1035 give a delay of 35.
                if (probe.connectTime != 0) {
                    probe.endpoint.delay = Math.max(1, (int) (probe.connectTime - probe.startTime));    // under 1 ms counts as 1
                } else {
                    probe.endpoint.delay = -1;
                }
            } else {
                // Still unfinished at the deadline, including probes whose channel failed to open.
                probe.endpoint.delay = -1;
            }
        }

        // 更新服务器最优延迟
        for (ServerInfo server : servers) {
            // Unavailable ports are removed before sorting, so element 0 is the best remaining
            // port.
            server.removeUnavailablePorts();

            List<ConnectParams> ports = server.getPorts();
            if (ports == null || ports.isEmpty()) {
                server.ping = -1;
                continue;
            }

            Collections.sort(ports);
            server.ping = (int) ports.get(0).delay;
        }
    }

    private boolean allProbesDone() {
        // 判断所有服务器检测结果是否已更新成功
        for (Probe p : probes) {
            // Probes whose channel failed to open are never checked, so they keep this false and
            // the loop runs to its five-second deadline.
            if (!p.connected) {
                return false;
            }
        }

        return true;
    }

    private void runProbes() {
        Selector selector = null;
        Map<Channel, Probe> pendingProbes = new HashMap<>();
        try {
            // 1.调用Selector.open()方法创建一个Selector实例
            selector = Selector.open();

            // 将所有服务器的端口进行tcp连接检测
            openConnections(pendingProbes, selector);

            long timeout = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < timeout) {
                // 阻塞操作，等待服务器返回连接信息
                selector.select(150);
                for (SelectionKey key : selector.selectedKeys()) {
                    key.interestOps(0);    // connect done or failed: checkConnect finishes it below
                }
                selector.selectedKeys().clear();    // 清空已就绪的通道
                // Every channel is checked each round, whether or not its key fired.
                for (Map.Entry<Channel, Probe> item : pendingProbes.entrySet()) {
                    if (item.getKey() instanceof SocketChannel) {
                        if (!checkConnect((SocketChannel) item.getKey(), item.getValue())) {
                            ((SocketChannel)item.getKey()).keyFor(selector).cancel();
                        }
                    }
                }

                if (allProbesDone()) {
                    break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (selector != null) {
                closeQuietly(selector);
            }
            for (Map.Entry<Channel, Probe> item : pendingProbes.entrySet()) {
                // Closes every channel, including ones checkConnect already closed.
                closeQuietly(item.getKey());
            }
        }

        updateLatencies();
    }

    // 将服务器的所有tcp端口加入probes进行整合检测
    public void setServers(List<ServerInfo> servers) {
        // Probes are appended to the existing list; servers without ports get no probe but still
        // get ping -1 in updateLatencies.
        this.servers = servers;
        for (ServerInfo server : this.servers) {
            List<ConnectParams> connParams = server.getPorts();

            if (connParams == null || connParams.isEmpty()) {
                continue;
            }

            for (ConnectParams param : connParams) {
                Probe probe = new Probe(server, param);
                probes.add(probe);
            }
        }
    }

    // 对服务器端口进行检测
    public void run() {
        runProbes();
        ACVpnService.releaseSockets(this);
    }

    //  openConnections() 负责建立连接
    private void openConnections(Map<Channel, Probe> probeMap, Selector selector) {
        // add TCP targets
        for (final Probe probe : probes) {
            SocketChannel socketChannel = null;
            //创建套接字服务器地址
            InetSocketAddress server = new InetSocketAddress(probe.server.host, probe.endpoint.port);
            try {
                socketChannel = SocketChannel.open();   // 打开通道
                socketChannel.configureBlocking(false);    // 设置为非阻塞模式

                // Stamped before connect, so the measured delay includes the connect call itself.
                probe.startTime = System.currentTimeMillis();
                ACVpnService.addTcpSocket(this, socketChannel.socket());
                socketChannel.connect(server);
                // Interest in connect readiness is cleared in runProbes after it fires, so select
                // does not keep reporting the same key.
                socketChannel.register(selector, SelectionKey.OP_CONNECT);    //将SocketChannel注册到指定的Selector

                probeMap.put(socketChannel, probe);
            } catch (Throwable t2) {
                closeQuietly(socketChannel);
            }
        }
    }

    // checkConnect() 负责检查连接状态
    private boolean checkConnect(SocketChannel tcpChannel, Probe probe) {
        // Finished probes are skipped, so each one gets at most one connectTime.
        if (probe.connected) {
            return true;
        }
        try {
            if (!tcpChannel.isConnected()) {
                if (tcpChannel.isConnectionPending()) {
                    // A false result means the connect is still in progress; control falls through
                    // to return true and the probe is checked again next round.
                    if (tcpChannel.finishConnect()) {
                        probe.connected = true;
                        probe.connectTime = System.currentTimeMillis();
                        return true;
                    }
                } else {
                    // 没有正在进行的连接，结束探测
                    probe.connected = true;
                }
            } else {
                probe.connected = true;
                probe.connectTime = System.currentTimeMillis();
            }

            // 不断监测，直到所有channel均被标记为 connected 为止
            return true;
        } catch (Throwable t) {
            // A failed connect marks the probe finished with no connectTime, giving delay -1; the
            // channel is closed and false makes runProbes cancel its key.
            probe.connected = true;
            closeQuietly(tcpChannel);
            return false;
        }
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
}
