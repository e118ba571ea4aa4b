// Stand-in for the VPN core library libbox (outside code): the core's folders and settings.
package libbox;

public final class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    boolean fixAndroidStack;
    boolean debug;
    long logMaxLines;

    public void setBasePath(String value) { basePath = value; }
    public void setWorkingPath(String value) { workingPath = value; }
    public void setTempPath(String value) { tempPath = value; }
    public void setFixAndroidStack(boolean value) { fixAndroidStack = value; }
    public void setDebug(boolean value) { debug = value; }
    public void setLogMaxLines(long value) { logMaxLines = value; }
}
