// Stand-in for the VPN core library libbox (outside code): iterator over String values.
package libbox;

public interface StringIterator {
    boolean hasNext();
    String next();
    int len();
}
