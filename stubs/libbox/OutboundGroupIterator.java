// Stand-in for the VPN core library libbox (outside code): outbound groups, which this core has none of.
package libbox;

public interface OutboundGroupIterator {
    boolean hasNext();
}
