/*
 * Routes support chat, announcements and diagnostic upload through one lazily created
 * SupportCredentialSession shared across the process. The session gets a Store backed by
 * RegistrationStore load and refresh plus the "support" diagnostic log, and a Clock giving wall
 * and elapsed time. messages, send and announcements pass request a callback that receives the
 * account JSON and calls the matching bridge method with its support URL and token.
 * uploadDiagnostics instead takes credentials(null) and calls the bridge directly.
 */
package com.obrerex.outsideworld;

import android.content.Context;
import android.os.SystemClock;

import androidbridge.Androidbridge;

import org.json.JSONObject;

final class SupportAccess {
    /**
     * Assigned only when null inside session(), so once built it is never replaced.
     */
    private static SupportCredentialSession session;

    private SupportAccess() {}

    /**
     * synchronized so concurrent first calls build a single session. The application context is
     * captured so the session holds no activity.
     */
    private static synchronized SupportCredentialSession session(Context context) {
        if (session == null) {
            Context application = context.getApplicationContext();
            session = new SupportCredentialSession(new SupportCredentialSession.Store() {
                @Override
                public JSONObject load() {
                    return RegistrationStore.load(application);
                }

                @Override
                public JSONObject refresh() throws Exception {
                    return RegistrationStore.refresh(application);
                }

                @Override
                public void record(String summary) {
                    DiagnosticLogs.record(application, "support", summary);
                }
            }, new SupportCredentialSession.Clock() {
                @Override
                public long wallMillis() {
                    return System.currentTimeMillis();
                }

                @Override
                public long elapsedMillis() {
                    // elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                    // changes, unlike wallMillis.
                    return SystemClock.elapsedRealtime();
                }
            });
        }
        return session;
    }

    /**
     * after and waitSeconds go to the bridge unchanged. A missing URL or token is sent as an empty
     * string.
     */
    static String messages(Context context, long after, int waitSeconds) throws Exception {
        return session(context).request(account -> Androidbridge.supportMessages(
                account.optString("support_service_url", ""),
                account.optString("support_token", ""),
                RegistrationStore.trustDirectory(context), after, waitSeconds));
    }

    static String send(Context context, String text) throws Exception {
        return session(context).request(account -> Androidbridge.supportSend(
                account.optString("support_service_url", ""),
                account.optString("support_token", ""),
                RegistrationStore.trustDirectory(context), text));
    }

    static String announcements(Context context) throws Exception {
        return session(context).request(account -> Androidbridge.announcements(
                account.optString("support_service_url", ""),
                account.optString("support_token", ""),
                RegistrationStore.trustDirectory(context)));
    }

    /**
     * Unlike the other three calls, this does not go through request, so the bridge is called once
     * with whatever credentials returns.
     */
    static String uploadDiagnostics(Context context) throws Exception {
        JSONObject account = session(context).credentials(null);
        return Androidbridge.supportUploadDiagnostics(
                account.optString("support_service_url", ""),
                account.optString("support_token", ""),
                RegistrationStore.trustDirectory(context), DiagnosticLogs.directory(context));
    }
}
