/*
 * Shows a loading placeholder, then fetches announcements on a background thread and replaces the
 * placeholder with one card. The card shows the first announcement, an empty-state message, or an
 * error. Without a stored registration it skips the network and shows an error card at once.
 * Results return to the UI thread through runOnUiThread, and render clears the content each time.
 */
package com.obrerex.outsideworld;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native, read-only presentation of the first server announcement. */
public final class AnnouncementActivity extends Activity {

    /**
     * A single worker, so fetches run one at a time. onDestroy calls shutdownNow on it, which
     * tries to interrupt a running fetch.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private UiKit ui;
    private LinearLayout content;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = new UiKit(this);
        buildInterface();
        load();
    }

    @Override protected void onDestroy() {
        background.shutdownNow();
        super.onDestroy();
    }

    private void buildInterface() {
        LinearLayout outer = ui.vertical();
        outer.setBackgroundColor(UiKit.BACKGROUND);
        ui.applySafeArea(outer, 0, 4, 0, 20);
        outer.addView(ui.header("公告", true));
        ScrollView scroll = new ScrollView(this);
        content = ui.vertical();
        content.setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(18));
        scroll.addView(content);
        outer.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(outer);
        TextView loading = ui.text("正在取得公告…", 14, UiKit.MUTED, false);
        loading.setGravity(Gravity.CENTER);
        content.addView(loading);
    }

    private void load() {
        // A null credential means no registration has been stored, so no fetch is attempted.
        JSONObject credential = RegistrationStore.load(this);
        if (credential == null) {
            render(null, "请先返回主页完成安全登记");
            return;
        }
        background.execute(() -> {
            try {
                String response = SupportAccess.announcements(this);
                JSONArray announcements = new JSONObject(response).optJSONArray("announcements");
                // A missing or empty array, or a first element that is not a JSON object, yields
                // null and the empty-state card.
                JSONObject announcement = announcements == null || announcements.length() == 0 ?
                        null : announcements.optJSONObject(0);
                runOnUiThread(() -> render(announcement, null));
            } catch (Exception error) {
                // Any failure, including a malformed JSON response, becomes the error card with
                // text from MainActivity.friendly.
                runOnUiThread(() -> render(null, MainActivity.friendly(error)));
            }
        });
    }

    private void render(JSONObject announcement, String error) {
        // Removes the loading placeholder or any earlier card so exactly one card is shown.
        content.removeAllViews();
        LinearLayout card = ui.vertical();
        card.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
        card.setBackground(ui.outlined(Color.WHITE, Color.rgb(229, 234, 244), 20));
        card.setElevation(ui.dp(2));
        if (error != null) {
            card.addView(ui.text("暂时无法取得公告", 21, UiKit.INK, true));
            TextView message = ui.text(error, 14, UiKit.MUTED, false);
            message.setPadding(0, ui.dp(10), 0, 0);
            card.addView(message);
        } else if (announcement == null) {
            card.addView(ui.text("暂无公告", 21, UiKit.INK, true));
            card.addView(ui.text("有新消息时会在这里显示", 14, UiKit.MUTED, false));
        } else {
            // A missing title falls back to the generic heading and missing text to an empty body.
            // The body is selectable so it can be copied.
            card.addView(ui.text(announcement.optString("title", "公告"), 22, UiKit.INK, true));
            TextView body = ui.text(announcement.optString("text", ""), 15, UiKit.INK, false);
            body.setPadding(0, ui.dp(16), 0, 0);
            body.setTextIsSelectable(true);
            card.addView(body);
        }
        content.addView(card);
    }
}
