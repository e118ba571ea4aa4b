// Stand-in for the VPN core library libbox (outside code): a platform DNS transport (none is given).
package libbox;

public interface LocalDNSTransport {}
