// Stand-in for the VPN core library libbox (outside code): what the core asks of the platform.
package libbox;

public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();
    void autoDetectInterfaceControl(int fd) throws Exception;
    boolean useProcFS();
    ConnectionOwner findConnectionOwner(int protocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) throws Exception;
    int openTun(TunOptions options) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    LocalDNSTransport localDNSTransport();
    boolean underNetworkExtension();
    boolean includeAllNetworks();
    void clearDNSCache();
    WIFIState readWIFIState();
    StringIterator systemCertificates();
    void sendNotification(Notification notification);
}
