// Stand-in for the VPN core library libbox (outside code): the host's side of the command server.
package libbox;

public interface CommandServerHandler {
    void serviceStop();
    void serviceReload();
    SystemProxyStatus getSystemProxyStatus();
    void setSystemProxyEnabled(boolean enabled);
    void writeDebugMessage(String message);
}
