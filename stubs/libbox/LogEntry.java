// Stand-in for the VPN core library libbox (outside code): one line of the core's log.
package libbox;

public final class LogEntry {
    private final String message;

    LogEntry(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
