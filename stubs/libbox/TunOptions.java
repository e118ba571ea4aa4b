// Stand-in for the VPN core library libbox (outside code): the tun inbound of a config, as the
// platform's openTun reads it.
package libbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
    private final int mtu;
    private final boolean autoRoute;
    private final List<RoutePrefix> addresses;
    private final List<RoutePrefix> routes;
    private final List<RoutePrefix> exclusions;

    /**
     * This stub builds the options here from the tun inbound's JSON, with MTU 9000 and auto route
     * off when those keys are absent. In libbox itself, the core fills these options from its own
     * parsed config and hands them to openTun.
     */
    TunOptions(JSONObject tun) {
        mtu = tun.optInt("mtu", 9000);
        autoRoute = tun.optBoolean("auto_route", false);
        addresses = prefixes(tun.optJSONArray("address"));
        routes = prefixes(tun.optJSONArray("route_address"));
        exclusions = prefixes(tun.optJSONArray("route_exclude_address"));
    }

    private static List<RoutePrefix> prefixes(JSONArray values) {
        List<RoutePrefix> result = new ArrayList<>();
        for (int i = 0; values != null && i < values.length(); i++) {
            String[] parts = values.optString(i).split("/", 2);
            boolean inet6 = parts[0].contains(":");
            result.add(new RoutePrefix(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : inet6 ? 128 : 32));
        }
        return result;
    }

    private static RoutePrefixIterator iterate(List<RoutePrefix> values, boolean inet6) {
        List<RoutePrefix> selected = new ArrayList<>();
        for (RoutePrefix value : values) {
            if (value.address().contains(":") == inet6) selected.add(value);
        }
        java.util.Iterator<RoutePrefix> iterator = selected.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return iterator.hasNext(); }
            public RoutePrefix next() { return iterator.next(); }
        };
    }

    public int getMTU() { return mtu; }
    public boolean getAutoRoute() { return autoRoute; }
    public RoutePrefixIterator getInet4Address() { return iterate(addresses, false); }
    public RoutePrefixIterator getInet6Address() { return iterate(addresses, true); }
    public RoutePrefixIterator getInet4RouteRange() { return iterate(routes, false); }
    public RoutePrefixIterator getInet6RouteRange() { return iterate(routes, true); }
    public RoutePrefixIterator getInet4RouteExcludeAddress() { return iterate(exclusions, false); }
    public RoutePrefixIterator getInet6RouteExcludeAddress() { return iterate(exclusions, true); }

    /** The core answers DNS at the tun's first IPv4 address. */
    public StringBox getDNSServerAddress() {
        for (RoutePrefix value : addresses) {
            if (!value.address().contains(":")) return new StringBox(value.address());
        }
        return null;
    }
}
