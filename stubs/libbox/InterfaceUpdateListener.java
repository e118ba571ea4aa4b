// Stand-in for the VPN core library libbox (outside code): told when the default interface changes.
package libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained);
}
