// Stand-in for the VPN core library libbox (outside code, an engine that is not rebuilt): checks a
// config, opens the platform's tun from its tun inbound, follows the default interface and keeps
// a log that its clients stream. It routes no traffic.
package libbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final List<String> logs = new ArrayList<>();
    private final List<CommandClient> clients = new ArrayList<>();
    private InterfaceUpdateListener monitor;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /**
     * Publishes itself in Libbox.running for clients to find, where libbox would listen on its
     * Unix socket instead.
     */
    public void start() {
        Libbox.running = this;
        log("command server started");
    }

    public void checkConfig(String config) throws Exception {
        tun(config);
    }

    private static JSONObject tun(String config) throws Exception {
        JSONObject root;
        try {
            root = new JSONObject(config);
        } catch (Exception error) {
            throw new Exception("decode config: " + error.getMessage());
        }
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) return inbound;
        }
        throw new Exception("config has no tun inbound");
    }

    /**
     * The overrides argument is ignored in this stub, while libbox applies its options to the
     * service it starts.
     */
    public void startOrReloadService(String config, OverrideOptions overrides) throws Exception {
        TunOptions options = new TunOptions(tun(config));
        closeService();
        int fd = platform.openTun(options);
        log("tun opened: fd=" + fd + " mtu=" + options.getMTU() + " auto_route=" + options.getAutoRoute());
        monitor = (name, index, expensive, constrained) -> log("default interface: " + name + " index=" + index);
        platform.startDefaultInterfaceMonitor(monitor);
        log("service started");
    }

    public void closeService() {
        if (monitor == null) return;
        platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
        log("service closed");
    }

    public void close() {
        List<CommandClient> dropped;
        synchronized (this) {
            if (Libbox.running == this) Libbox.running = null;
            dropped = new ArrayList<>(clients);
            clients.clear();
        }
        for (CommandClient client : dropped) client.handler.disconnected("command server closed");
    }

    synchronized void log(String line) {
        logs.add(line);
        long max = Libbox.options == null || Libbox.options.logMaxLines <= 0 ? 300 : Libbox.options.logMaxLines;
        while (logs.size() > max) logs.remove(0);
        for (CommandClient client : clients) client.writeLogs(List.of(line));
    }

    synchronized void attach(CommandClient client) {
        clients.add(client);
        client.handler.connected();
        if (!client.options.commands.contains(0)) return;
        client.handler.setDefaultLogLevel(2);
        client.writeLogs(logs);
    }

    synchronized void detach(CommandClient client) {
        clients.remove(client);
    }
}
