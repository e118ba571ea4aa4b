// Stand-in for the native half of androidbridge (the maker's Go client library, not to be had):
// the Go-side fields of AndroidDownloadResult, held here under Robolectric.
package standin;

import androidbridge.AndroidDownloadResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AndroidDownloadResult.class, isInAndroidSdk = false)
public class ShadowAndroidDownloadResult {
    private String source;
    private long size;

    @Implementation protected static int __New() { return ShadowAndroidbridge.nextRefnum(); }
    @Implementation public String getSource() { return source; }
    @Implementation public void setSource(String v) { source = v; }
    @Implementation public long getSize() { return size; }
    @Implementation public void setSize(long v) { size = v; }
}
