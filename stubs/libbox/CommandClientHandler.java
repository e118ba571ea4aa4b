// Stand-in for the VPN core library libbox (outside code): what a command client is told.
package libbox;

public interface CommandClientHandler {
    void connected();
    void disconnected(String reason);
    void setDefaultLogLevel(int level);
    void clearLogs();
    void writeLogs(LogIterator values);
    void writeStatus(StatusMessage message);
    void writeGroups(OutboundGroupIterator groups);
    void initializeClashMode(StringIterator modes, String currentMode);
    void updateClashMode(String mode);
    void writeConnectionEvents(ConnectionEvents events);
}
