package co.mellevel.lib.strongswan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tunnel's routes keep the API servers out: what applyData does with the IKEv2 routes. */
public class IPRangeSetTest {
    private static List<String> subnets(IPRangeSet set) {
        List<String> out = new ArrayList<>();
        for (IPRange r : set.subnets()) {
            out.add(r.getFrom().getHostAddress() + "/" + r.getPrefix());
        }
        return out;
    }

    @Test
    public void routesAreMergedAndServerAddressesCutOut() throws Exception {
        IPRangeSet routes = new IPRangeSet();
        // two halves and an overlapping /8 merge into one range; the IPv6 route stays apart
        routes.addAll(Arrays.asList(new IPRange("0.0.0.0", 1), new IPRange("128.0.0.0", 1),
                new IPRange("10.0.0.0", 8), new IPRange("2001:db8::", 32)));
        assertEquals(2, routes.size());

        IPRangeSet servers = new IPRangeSet();
        servers.add(new IPRange("192.0.2.7", 32));
        routes.remove(servers);

        List<String> v4 = subnets(routes).subList(0, 32);
        assertEquals(Arrays.asList("0.0.0.0/1", "128.0.0.0/2", "192.0.0.0/23", "192.0.2.0/30", "192.0.2.4/31",
                "192.0.2.6/32", "192.0.2.8/29"), v4.subList(0, 7));
        assertEquals("224.0.0.0/3", v4.get(31));
        assertEquals("2001:db8:0:0:0:0:0:0/32", subnets(routes).get(32));
        assertEquals(33, subnets(routes).size());
    }
}
