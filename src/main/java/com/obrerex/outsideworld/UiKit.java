/*
 * Builds the app's screens in code from a shared palette and density-scaled sizes. Each builder
 * converts dp values through dp and styles plain Android views. actionCard produces cards with a
 * fixed child layout, and actionRow reads that layout when it decides whether to place two cards
 * side by side or stacked. applySafeArea adds system bar, cutout and keyboard insets on top of a
 * fixed base padding whenever the window reports new insets.
 */
package com.obrerex.outsideworld;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class UiKit {
    static final int INK = Color.rgb(18, 30, 55);
    static final int MUTED = Color.rgb(116, 128, 154);
    static final int BLUE = Color.rgb(27, 113, 245);
    static final int PURPLE = Color.rgb(120, 53, 246);
    static final int BACKGROUND = Color.rgb(247, 249, 253);

    private final Activity activity;

    UiKit(Activity activity) {
        this.activity = activity;
    }

    /**
     * Converts density-independent pixels to pixels, rounding to nearest: 10 dp at density 2.75
     * gives 27.5, rounded to 28.
     */
    int dp(int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * sizeSp goes to setTextSize, which takes scaled pixels, and line spacing is stretched by a
     * factor of 1.18.
     */
    TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        text.setLineSpacing(0, 1.18f);
        if (bold) text.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return text;
    }

    GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    GradientDrawable outlined(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = rounded(fill, radiusDp);
        // The border is 1 dp wide whatever the radius.
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    Button primaryButton(String label) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(17);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Keeps the label in its given case instead of the button's default capitals.
        button.setAllCaps(false);
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.rgb(27, 129, 245), Color.rgb(130, 45, 246)});
        gradient.setCornerRadius(dp(18));
        button.setBackground(gradient);
        button.setMinHeight(dp(58));
        button.setElevation(dp(5));
        return button;
    }

    /**
     * A back header shows a tinted arrow that finishes the activity; otherwise it shows the app
     * logo. The title has zero width and weight 1, so it fills whatever room the 42 or 44 dp mark
     * leaves.
     */
    LinearLayout header(String title, boolean back) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(20), dp(10), dp(20), dp(10));

        ImageView mark = new ImageView(activity);
        if (back) {
            mark.setImageResource(android.R.drawable.ic_media_previous);
            mark.setColorFilter(INK);
            mark.setPadding(dp(8), dp(8), dp(8), dp(8));
            mark.setContentDescription("返回");
            mark.setOnClickListener(v -> activity.finish());
        } else {
            mark.setImageResource(R.drawable.app_logo);
        }
        row.addView(mark, new LinearLayout.LayoutParams(back ? dp(42) : dp(44), back ? dp(42) : dp(44)));

        TextView heading = text(title, 23, INK, true);
        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textLayout.leftMargin = dp(12);
        row.addView(heading, textLayout);
        return row;
    }

    /**
     * Child order is icon, text column, chevron, and the column's first child is the title.
     * actionRow reads the title by that position, so reordering breaks it. The caller's body view
     * is restyled in place, so the caller's reference keeps pointing at the shown text.
     */
    LinearLayout actionCard(int iconRes, int accent, String title, TextView body) {
        LinearLayout card = new LinearLayout(activity);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(15), dp(14), dp(13), dp(14));
        card.setBackground(outlined(Color.WHITE, Color.rgb(230, 235, 245), 18));
        card.setElevation(dp(2));

        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconRes);
        icon.setColorFilter(accent);
        icon.setPadding(dp(9), dp(9), dp(9), dp(9));
        // The icon backdrop is the accent at alpha 20 of 255: for BLUE that is argb(20, 27, 113,
        // 245).
        icon.setBackground(rounded(Color.argb(20, Color.red(accent), Color.green(accent), Color.blue(accent)), 22));
        card.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout copy = vertical();
        copy.addView(text(title, 17, INK, true));
        body.setTextSize(12);
        body.setTextColor(MUTED);
        copy.addView(body);
        LinearLayout.LayoutParams copyLayout = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        copyLayout.leftMargin = dp(11);
        card.addView(copy, copyLayout);

        ImageView chevron = new ImageView(activity);
        chevron.setImageResource(android.R.drawable.ic_media_next);
        chevron.setColorFilter(Color.rgb(142, 151, 170));
        card.addView(chevron, new LinearLayout.LayoutParams(dp(24), dp(24)));
        return card;
    }

    // Places the two cards side by side, or stacks them when the measured width
    // leaves too little room for the first card's title. Layout params are only
    // replaced when that decision changes.
    LinearLayout actionRow(LinearLayout first, LinearLayout second) {
        // Both cards get the same minimum height, so they match in either arrangement.
        first.setMinimumHeight(dp(92));
        second.setMinimumHeight(dp(92));
        LinearLayout row = new LinearLayout(activity) {
            // A boxed Boolean that starts null, so the first measure always installs layout
            // params.
            private Boolean stacked;

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
                int gap = dp(10);
                // Assumes first was built by actionCard; with any other layout these casts fail.
                LinearLayout titleColumn = (LinearLayout) first.getChildAt(1);
                TextView firstTitle = (TextView) titleColumn.getChildAt(0);
                float required = firstTitle.getPaint().measureText("客户") + dp(4);
                // The first card's half of the width, less the gap and a fixed 111 dp, must fit
                // two title characters plus 4 dp. Example at density 1: a width of 300 gives (300
                // − 10) / 2 − 111 = 34 px. If the characters measure 34 px, required is 38 and the
                // cards stack.
                boolean shouldStack = (width - gap) / 2f - dp(111) < required;
                // Params are replaced before super.onMeasure so this pass already uses them.
                // Replacing them only when the decision changes avoids a new layout request on
                // every measure.
                if (stacked == null || stacked != shouldStack) {
                    stacked = shouldStack;
                    setOrientation(shouldStack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                    // Side by side, each card has zero width and weight 1, so the cards split the
                    // row equally and both fill its height; stacked, each spans the full width at
                    // its own height.
                    LinearLayout.LayoutParams firstLayout = new LinearLayout.LayoutParams(
                            shouldStack ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                            shouldStack ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                            shouldStack ? 0 : 1);
                    LinearLayout.LayoutParams secondLayout = new LinearLayout.LayoutParams(
                            shouldStack ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                            shouldStack ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                            shouldStack ? 0 : 1);
                    int spacing = dp(10);
                    // The 10 dp gap goes above the second card when stacked and to its left
                    // otherwise.
                    if (shouldStack) secondLayout.topMargin = spacing;
                    else secondLayout.leftMargin = spacing;
                    first.setLayoutParams(firstLayout);
                    second.setLayoutParams(secondLayout);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        row.addView(first);
        row.addView(second);
        return row;
    }

    void applySafeArea(View view, int leftDp, int topDp, int rightDp, int bottomDp) {
        // The base padding applies at once, before any insets arrive.
        view.setPadding(dp(leftDp), dp(topDp), dp(rightDp), dp(bottomDp));
        // Each call rebuilds the padding from the dp base plus the current insets, so repeated
        // inset dispatches never add up.
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(
                        WindowInsets.Type.statusBars()
                                | WindowInsets.Type.navigationBars()
                                | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                left = safe.left;
                top = safe.top;
                right = safe.right;
                // Uses the larger of the bar and keyboard heights, so content rises above an open
                // keyboard without counting both. Example at density 2: bottomDp 16, a 48 px
                // navigation bar and a 700 px keyboard give 32 + 700 = 732 px.
                bottom = Math.max(safe.bottom, keyboard.bottom);
            } else {
                // Before Android 11, the combined system window insets are read instead.
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            target.setPadding(dp(leftDp) + left, dp(topDp) + top,
                    dp(rightDp) + right, dp(bottomDp) + bottom);
            // Returning the insets unconsumed lets child views receive them too.
            return insets;
        });
        // Asks for insets to be dispatched now, so the listener runs even if insets were delivered
        // before it was set.
        view.requestApplyInsets();
    }
}
