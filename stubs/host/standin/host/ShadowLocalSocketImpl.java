/*
 * Host stand-in (Robolectric shadow) for android.net.LocalSocketImpl, whose socket calls are natives that the JVM
 * host lacks. It does the real thing with Java 17 UNIX-domain channels at the same path: bind() creates the
 * socket file and listens, accept() waits (within SO_TIMEOUT when one is set, as SO_RCVTIMEO does), connect()
 * reaches a listener at that path, and the streams read and write the channel. Only the FILESYSTEM namespace
 * and stream sockets exist here (a path too long for the host is reached as standin.LocalSocketPaths says); descriptors can't travel as ancillary data, so none arrive. As on Linux,
 * closing does not remove the socket file. The LocalSocket/LocalServerSocket pair is joined, as on the device,
 * through the FileDescriptor object the bound socket hands to LocalServerSocket(FileDescriptor).
 */
package standin.host;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import standin.LocalSocketPaths;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    /** The host socket behind each descriptor that create()/accept() made. */
    private static final Map<FileDescriptor, HostSocket> SOCKETS = new HashMap<>();

    @RealObject
    private Object realImpl;

    private static final class HostSocket {
        ServerSocketChannel server;
        SocketChannel channel;
        int timeoutMillis;
        InputStream in;
        OutputStream out;

        synchronized void close() throws IOException {
            if (server != null) {
                server.close();
            }
            if (channel != null) {
                channel.close();
            }
        }
    }

    @Implementation
    protected void create(int sockType) throws IOException {
        if (fd() != null) {
            throw new IOException("LocalSocketImpl already has an fd");
        }
        if (sockType != 2 /* LocalSocket.SOCKET_STREAM */) {
            throw new IOException("only stream sockets on this host");
        }
        FileDescriptor fd = new FileDescriptor();
        synchronized (SOCKETS) {
            SOCKETS.put(fd, new HostSocket());
        }
        ReflectionHelpers.setField(realImpl, "fd", fd);
        ReflectionHelpers.setField(realImpl, "mFdCreatedInternally", true);
    }

    @Implementation
    protected void close() throws IOException {
        synchronized (realImpl) {
            FileDescriptor fd = fd();
            boolean own = ReflectionHelpers.getField(realImpl, "mFdCreatedInternally");
            ReflectionHelpers.setField(realImpl, "fd", null);
            if (fd != null && own) {
                HostSocket socket;
                synchronized (SOCKETS) {
                    socket = SOCKETS.remove(fd);
                }
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        HostSocket socket = socket();
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.connect(path(address));
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        socket.channel = channel;
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        HostSocket socket = socket();
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            server.bind(path(address));
        } catch (IOException e) {
            server.close();
            throw e;
        }
        socket.server = server;
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        if (socket().server == null) {
            throw new IOException("socket not bound");
        }
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object into) throws IOException {
        HostSocket socket = socket();
        ServerSocketChannel server = socket.server;
        if (server == null) {
            throw new IOException("socket not bound");
        }
        SocketChannel channel;
        if (socket.timeoutMillis <= 0) {
            channel = server.accept();
        } else {
            channel = acceptWithin(server, socket.timeoutMillis);
        }
        FileDescriptor fd = new FileDescriptor();
        HostSocket accepted = new HostSocket();
        accepted.channel = channel;
        synchronized (SOCKETS) {
            SOCKETS.put(fd, accepted);
        }
        ReflectionHelpers.setField(into, "fd", fd);
        ReflectionHelpers.setField(into, "mFdCreatedInternally", true);
    }

    private static SocketChannel acceptWithin(ServerSocketChannel server, int timeoutMillis) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (server.blockingLock()) {
            server.configureBlocking(false);
        }
        try (Selector selector = Selector.open()) {
            server.register(selector, SelectionKey.OP_ACCEPT);
            while (true) {
                SocketChannel channel = server.accept();
                if (channel != null) {
                    channel.configureBlocking(true);
                    return channel;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new SocketTimeoutException("accept timed out");
                }
                // short slices, so that a close from another thread ends the wait
                selector.select(Math.min(left, 100));
                selector.selectedKeys().clear();
            }
        }
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        HostSocket socket = connected();
        synchronized (socket) {
            if (socket.in == null) {
                SocketChannel channel = socket.channel;
                socket.in = new InputStream() {
                    @Override
                    public int read() throws IOException {
                        byte[] one = new byte[1];
                        int n = read(one, 0, 1);
                        return n <= 0 ? -1 : one[0] & 0xFF;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
                    }

                    @Override
                    public void close() throws IOException {
                        channel.close();
                    }
                };
            }
            return socket.in;
        }
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        HostSocket socket = connected();
        synchronized (socket) {
            if (socket.out == null) {
                SocketChannel channel = socket.channel;
                socket.out = new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        write(new byte[]{(byte) b}, 0, 1);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                        while (buffer.hasRemaining()) {
                            channel.write(buffer);
                        }
                    }

                    @Override
                    public void close() throws IOException {
                        channel.close();
                    }
                };
            }
            return socket.out;
        }
    }

    @Implementation
    protected int available() throws IOException {
        connected();
        return 0;
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        connected().channel.shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        connected().channel.shutdownOutput();
    }

    @Implementation
    protected Object getOption(int optID) throws IOException {
        if (optID == SocketOptions.SO_TIMEOUT) {
            return socket().timeoutMillis;
        }
        return 0;
    }

    @Implementation
    protected void setOption(int optID, Object value) throws IOException {
        HostSocket socket = socket();
        if (optID == SocketOptions.SO_TIMEOUT) {
            socket.timeoutMillis = (Integer) value;
        }
    }

    private FileDescriptor fd() {
        return ReflectionHelpers.getField(realImpl, "fd");
    }

    private HostSocket socket() throws IOException {
        FileDescriptor fd = fd();
        HostSocket socket;
        synchronized (SOCKETS) {
            socket = fd == null ? null : SOCKETS.get(fd);
        }
        if (socket == null) {
            throw new IOException("socket not created");
        }
        return socket;
    }

    private HostSocket connected() throws IOException {
        HostSocket socket = socket();
        if (socket.channel == null) {
            throw new IOException("socket not connected");
        }
        return socket;
    }

    private static UnixDomainSocketAddress path(LocalSocketAddress address) throws IOException {
        if (address.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only FILESYSTEM local sockets on this host");
        }
        return LocalSocketPaths.address(address.getName());
    }
}
