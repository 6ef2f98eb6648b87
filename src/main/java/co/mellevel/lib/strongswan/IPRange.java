package co.mellevel.lib.strongswan;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A range of IPv4 or IPv6 addresses, from one address to another, both included.
 */
public class IPRange implements Comparable<IPRange> {
    final int length;   // 4 or 16 bytes
    final BigInteger from;
    final BigInteger to;

    public IPRange(String address, int prefix) throws UnknownHostException {
        byte[] bytes = InetAddress.getByName(address).getAddress();
        length = bytes.length;
        int bits = length * 8;
        BigInteger host = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);
        from = new BigInteger(1, bytes).andNot(host);
        to = from.or(host);
    }

    IPRange(int length, BigInteger from, BigInteger to) {
        this.length = length;
        this.from = from;
        this.to = to;
    }

    public InetAddress getFrom() {
        return toAddress(from);
    }

    /** The prefix length of the smallest network that holds the whole range. */
    public int getPrefix() {
        return length * 8 - from.xor(to).bitLength();
    }

    private InetAddress toAddress(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] bytes = new byte[length];
        int n = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - n, bytes, length - n, n);
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int compareTo(IPRange other) {
        int c = Integer.compare(length, other.length);
        return c != 0 ? c : from.compareTo(other.from);
    }

    @Override
    public String toString() {
        return getFrom().getHostAddress() + "-" + toAddress(to).getHostAddress();
    }
}
