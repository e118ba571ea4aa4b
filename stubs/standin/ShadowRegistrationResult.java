// Stand-in for the native half of androidbridge (the maker's Go client library, not to be had):
// the Go-side fields of RegistrationResult, held here under Robolectric.
package standin;

import androidbridge.RegistrationResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RegistrationResult.class, isInAndroidSdk = false)
public class ShadowRegistrationResult {
    private String json;
    private String source;
    private long sequence;
    private boolean lastGood;

    @Implementation protected static int __New() { return ShadowAndroidbridge.nextRefnum(); }
    @Implementation public String getJSON() { return json; }
    @Implementation public void setJSON(String v) { json = v; }
    @Implementation public String getSource() { return source; }
    @Implementation public void setSource(String v) { source = v; }
    @Implementation public long getSequence() { return sequence; }
    @Implementation public void setSequence(long v) { sequence = v; }
    @Implementation public boolean getLastGood() { return lastGood; }
    @Implementation public void setLastGood(boolean v) { lastGood = v; }
}
