// Host stand-in (device part that Robolectric lacks): VpnService.prepare answers the system's
// consent intent until the person has given consent, then null, as on a device.
package standin;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.class)
public class ShadowVpnService extends org.robolectric.shadows.ShadowVpnService {
    private static boolean consented;

    @Implementation
    protected static Intent prepare(Context context) {
        return consented ? null
                : new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    }

    /** The person's part: consent given in the system's dialog. */
    public static void giveConsent() {
        consented = true;
    }

    @Resetter
    public static void resetConsent() {
        consented = false;
    }
}
