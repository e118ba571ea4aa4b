// Stand-in for the VPN core library libbox (outside code): iterator over RoutePrefix values.
package libbox;

public interface RoutePrefixIterator {
    boolean hasNext();
    RoutePrefix next();
}
