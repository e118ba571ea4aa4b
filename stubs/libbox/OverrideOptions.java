// Stand-in for the VPN core library libbox (outside code): overrides for a service start (none used).
package libbox;

public final class OverrideOptions {}
