// Stand-in for the VPN core library libbox (outside code): iterator over LogEntry values.
package libbox;

public interface LogIterator {
    boolean hasNext();
    LogEntry next();
}
