// Stand-in for the VPN core library libbox (outside code): a client of the running command server;
// command 0 streams the server's log.
package libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CommandClient {
    final CommandClientHandler handler;
    final CommandClientOptions options;
    private CommandServer server;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    /**
     * Reaches the in-process server through Libbox.running instead of dialing a Unix socket as
     * libbox does; with none started it throws.
     */
    public void connect() throws Exception {
        CommandServer target = Libbox.running;
        if (target == null) throw new Exception("dial unix command.sock: connect: connection refused");
        server = target;
        target.attach(this);
    }

    public void disconnect() {
        CommandServer target = server;
        server = null;
        if (target != null) target.detach(this);
    }

    void writeLogs(List<String> lines) {
        if (!options.commands.contains(0)) return;
        List<LogEntry> entries = new ArrayList<>();
        for (String line : lines) entries.add(new LogEntry(line));
        Iterator<LogEntry> iterator = entries.iterator();
        handler.writeLogs(new LogIterator() {
            public boolean hasNext() { return iterator.hasNext(); }
            public LogEntry next() { return iterator.next(); }
        });
    }
}
