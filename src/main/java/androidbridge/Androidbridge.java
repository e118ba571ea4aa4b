/*
 * Static entry points into the native Go client: registration, invitation redemption, update check
 * and download, announcements, support chat, diagnostics upload and diagnostic logging. The static
 * initializer touches Seq and then runs _init. The result classes call touch() so this
 * initialization has run before any of their native methods are used.
 */
package androidbridge;

import go.Seq;

/** Functions bound from the Go client library. */
public abstract class Androidbridge {
    static { Seq.touch(); _init(); }
    
    private Androidbridge() {} // uninstantiable
    
    // touch is called from other bound classes to initialize this package
    public static void touch() {}
    
    /**
     * Native package setup. It runs once, from the static initializer, after Seq.touch().
     */
    private static native void _init();
    
    public static native String announcements(String serverURL, String backendToken, String trustDirectory) throws Exception;
    
    public static native AndroidUpdateResult checkAndroidUpdate(long currentVersionCode, String trustDirectory, String updatesDirectory) throws Exception;
    
    public static native AndroidDownloadResult downloadAndroidUpdate(String trustDirectory, String targetPath) throws Exception;
    
    /**
     * The only function here that declares no checked exception.
     */
    public static native void recordDiagnosticLog(String directory, String category, String message);
    
    public static native String redeemInvitation(String invitationToken, String code, String trustDirectory) throws Exception;
    
    public static native RegistrationResult register(String deviceIdentity, String deviceName, String manufacturer, String statePath, boolean firstLaunch) throws Exception;
    
    public static native String supportMessages(String serverURL, String backendToken, String trustDirectory, long afterID, long waitSeconds) throws Exception;
    
    public static native String supportSend(String serverURL, String backendToken, String trustDirectory, String text) throws Exception;
    
    public static native String supportUploadDiagnostics(String serverURL, String backendToken, String trustDirectory, String diagnosticsDirectory) throws Exception;
}
