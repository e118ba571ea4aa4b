package androidbridge;

import go.Seq;

/** Functions bound from the Go client library. */
public abstract class Androidbridge {
    static { Seq.touch(); _init(); }
    
    /**
     * This class holds only static bindings, and the private constructor blocks instances.
     */
    private Androidbridge() {} // uninstantiable
    
    // touch is called from other bound classes to initialize this package
    public static void touch() {}
    
    /**
     * The static initializer runs this once, after Seq.touch, before any native function of this
     * class can be called.
     */
    private static native void _init();
    
    public static native String announcements(String serverURL, String backendToken, String acceptLanguage) throws Exception;
    
    public static native AndroidUpdateResult checkAndroidUpdate(long currentVersionCode, String serverURL, String acceptLanguage) throws Exception;
    
    public static native AndroidDownloadResult downloadAndroidUpdate(String serverURL, String acceptLanguage) throws Exception;
    
    /**
     * This is the only binding here that declares no checked exception, so callers need no try
     * block.
     */
    public static native void recordDiagnosticLog(String category, String diagnosticCode, String message);
    
    public static native String redeemInvitation(String serverURL, String backendToken, String code) throws Exception;
    
    public static native RegistrationResult register(String serverURL, String deviceName, String acceptLanguage, String statePath, boolean forceRefresh) throws Exception;
    
    public static native String supportMessages(String serverURL, String backendToken, String acceptLanguage, long afterID, long limit) throws Exception;
    
    public static native String supportSend(String serverURL, String backendToken, String acceptLanguage, String text) throws Exception;
    
    public static native String supportUploadDiagnostics(String serverURL, String backendToken, String acceptLanguage, String diagnostics) throws Exception;
}
