// Stand-in for the VPN core library libbox (outside code): a value the app only passes through.
package libbox;

public final class ConnectionOwner {}
