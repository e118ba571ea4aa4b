// Stand-in for the native half of androidbridge (the maker's Go client library, not to be had):
// the Go-side fields of AndroidUpdateResult, held here under Robolectric.
package standin;

import androidbridge.AndroidUpdateResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AndroidUpdateResult.class, isInAndroidSdk = false)
public class ShadowAndroidUpdateResult {
    private boolean available;
    private long versionCode;
    private String versionName;
    private String releaseNotes;
    private String targetPath;
    private String fileName;
    private String source;

    /**
     * This __New only hands out the next number from a counter shared by every shadow in this
     * package, and no native object is created behind the number.
     */
    @Implementation protected static int __New() { return ShadowAndroidbridge.nextRefnum(); }
    @Implementation public boolean getAvailable() { return available; }
    @Implementation public void setAvailable(boolean v) { available = v; }
    @Implementation public long getVersionCode() { return versionCode; }
    @Implementation public void setVersionCode(long v) { versionCode = v; }
    @Implementation public String getVersionName() { return versionName; }
    @Implementation public void setVersionName(String v) { versionName = v; }
    @Implementation public String getReleaseNotes() { return releaseNotes; }
    @Implementation public void setReleaseNotes(String v) { releaseNotes = v; }
    @Implementation public String getTargetPath() { return targetPath; }
    @Implementation public void setTargetPath(String v) { targetPath = v; }
    @Implementation public String getFileName() { return fileName; }
    @Implementation public void setFileName(String v) { fileName = v; }
    @Implementation public String getSource() { return source; }
    @Implementation public void setSource(String v) { source = v; }
}
