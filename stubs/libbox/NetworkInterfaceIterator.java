// Stand-in for the VPN core library libbox (outside code): iterator over NetworkInterface values.
package libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();
    NetworkInterface next();
}
