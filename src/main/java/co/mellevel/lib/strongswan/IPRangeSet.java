package co.mellevel.lib.strongswan;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * A set of addresses kept as sorted, disjoint ranges: adjacent or overlapping ranges are merged,
 * removed ranges are cut out, and subnets() splits the ranges into networks for routes.
 */
public class IPRangeSet {
    private final TreeSet<IPRange> ranges = new TreeSet<>();

    public void add(IPRange range) {
        BigInteger from = range.from;
        BigInteger to = range.to;
        Iterator<IPRange> it = ranges.iterator();
        while (it.hasNext()) {
            IPRange r = it.next();
            if (r.length == range.length && r.from.compareTo(to.add(BigInteger.ONE)) <= 0
                    && r.to.add(BigInteger.ONE).compareTo(from) >= 0) {
                from = from.min(r.from);
                to = to.max(r.to);
                it.remove();
            }
        }
        ranges.add(new IPRange(range.length, from, to));
    }

    public void add(IPRangeSet set) {
        addAll(set.ranges);
    }

    public void addAll(Collection<IPRange> collection) {
        for (IPRange range : collection) {
            add(range);
        }
    }

    public void remove(IPRange range) {
        List<IPRange> kept = new ArrayList<>();
        Iterator<IPRange> it = ranges.iterator();
        while (it.hasNext()) {
            IPRange r = it.next();
            if (r.length != range.length || r.to.compareTo(range.from) < 0 || r.from.compareTo(range.to) > 0) {
                continue;
            }
            it.remove();
            if (r.from.compareTo(range.from) < 0) {
                kept.add(new IPRange(r.length, r.from, range.from.subtract(BigInteger.ONE)));
            }
            if (r.to.compareTo(range.to) > 0) {
                kept.add(new IPRange(r.length, range.to.add(BigInteger.ONE), r.to));
            }
        }
        ranges.addAll(kept);
    }

    public void remove(IPRangeSet set) {
        for (IPRange range : new ArrayList<>(set.ranges)) {
            remove(range);
        }
    }

    /** Each range as the fewest networks that cover exactly its addresses. */
    public Iterable<IPRange> subnets() {
        List<IPRange> subnets = new ArrayList<>();
        for (IPRange r : ranges) {
            BigInteger from = r.from;
            while (from.compareTo(r.to) <= 0) {
                int bits = r.length * 8;
                // the largest block aligned at from that ends within the range
                int size = from.signum() == 0 ? bits : from.getLowestSetBit();
                BigInteger end;
                while ((end = from.add(BigInteger.ONE.shiftLeft(size)).subtract(BigInteger.ONE)).compareTo(r.to) > 0) {
                    size--;
                }
                subnets.add(new IPRange(r.length, from, end));
                from = end.add(BigInteger.ONE);
            }
        }
        return subnets;
    }

    public int size() {
        return ranges.size();
    }
}
