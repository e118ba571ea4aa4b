// Stand-in for the VPN core library libbox (outside code, an engine that is not rebuilt): keeps its
// setup and hands out command servers and clients. It routes no traffic.
package libbox;

public final class Libbox {
    static SetupOptions options;
    static String locale;
    static boolean memoryLimit;
    /** The started command server that clients reach, as the real one is reached on its socket. */
    static volatile CommandServer running;

    private Libbox() {}

    public static void setup(SetupOptions value) {
        options = value;
    }

    public static void setLocale(String value) {
        locale = value;
    }

    public static void setMemoryLimit(boolean value) {
        memoryLimit = value;
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }
}
