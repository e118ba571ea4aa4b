// Stand-in for the VPN core library libbox (outside code): the platform's system proxy state.
package libbox;

public final class SystemProxyStatus {
    private boolean available;
    private boolean enabled;

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
