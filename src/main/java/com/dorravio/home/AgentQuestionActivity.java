/*
 * Shows a question from the PC agent as a centred card over a dimmed background and closes itself
 * at the question's deadline. showQuestion reads the intent extras, gives up when required data is
 * missing or the deadline has passed, and builds the risk badge, prompt, optional image or diff
 * preview, and one button per offered choice. A non-empty risk extra removes affirmative choices
 * and draws a thicker red border. The initial focus goes to the most conservative choice, and a
 * single handler timer is re-armed each time a new question arrives.
 */
package com.dorravio.home;

import app.config.ActionRunnable;

import app.ui.ActionClickListener2;
import app.ui.DeferredAction2;
import app.ui.FocusBorderListener;
import app.ui.HomeUtils;
import app.ui.ImageLoadTask;
import app.ui.StrokeFocusListener;
import app.ui.ThemePalette;

import app.web.GrantStore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modal prompt for a question from the PC agent until its deadline. All choices
 * are buttons; for the remote control the most conservative one is focused.
 */
public class AgentQuestionActivity extends Activity {

    public static final int unset;

    /**
     * Main-looper handler that holds only the deadline timer, so removeCallbacksAndMessages(null)
     * clears exactly that timer.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String questionId;
    /**
     * Taken from SystemClock.uptimeMillis, which does not jump when the wall clock is changed.
     */
    public long askedAt;

    static {
        unset = 0;
    }

    public static Intent createIntent(Context context, String qid, String from, String prompt,
                                      List<String> choices, long deadline) {
        // CLEAR_TOP together with NEW_TASK lets a later question reach an existing instance
        // through onNewIntent instead of stacking a second prompt.
        return new Intent(context, AgentQuestionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("id", qid).putExtra("from", from).putExtra("q", prompt)
                .putExtra("deadline", deadline)
                .putExtra("choices", choices.toArray(new String[0]));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showQuestion(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the question that is actually shown.
        setIntent(intent);
        showQuestion(intent);
    }

    public final float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public final void showQuestion(Intent intent) {
        questionId = intent.getStringExtra("id");
        String origin = intent.getStringExtra("from");
        String prompt = intent.getStringExtra("q");
        String[] choices = intent.getStringArrayExtra("choices");
        long deadline = intent.getLongExtra("deadline", 0);
        if (questionId == null || prompt == null || choices == null || choices.length == 0
                || System.currentTimeMillis() >= deadline) {
            finish();
            return;
        }
        ThemePalette theme = ThemePalette.current();

        // Full-screen scrim, card centered
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Keeps the theme's RGB and forces alpha to 0xE6: a background of 0xFF102030 becomes the
        // scrim 0xE6102030.
        root.setBackgroundColor(0xE6000000 | (theme.background & 0xFFFFFF));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) dp(28);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable paper = new GradientDrawable();
        paper.setColor(theme.darkBackground);
        String risk = intent.getStringExtra("risk");
        // Any non-empty risk text counts as high risk; its value is only shown in the badge.
        boolean highRisk = risk != null && !risk.isEmpty();
        paper.setStroke((int) dp(highRisk ? 4 : 2), highRisk ? theme.red : theme.accent);
        card.setBackground(paper);

        if (highRisk) {
            TextView riskBadge = new TextView(this);
            riskBadge.setText("⚠ " + risk);
            riskBadge.setTextColor(theme.red);
            riskBadge.setTypeface(HomeUtils.getAppTypeface(this), android.graphics.Typeface.BOLD);
            riskBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            riskBadge.setPadding(0, 0, 0, (int) dp(8));
            card.addView(riskBadge);
        }

        TextView source = new TextView(this);
        // An absent or empty sender name falls back to "PC".
        source.setText("● " + ((origin == null || origin.isEmpty()) ? "PC" : origin) + " " + getString(R.string.agent_wants));
        source.setTextColor(theme.accent);
        source.setTypeface(HomeUtils.getAppTypeface(this));
        source.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        card.addView(source);

        TextView question = new TextView(this);
        question.setText(prompt);
        question.setTextColor(theme.brightForeground);
        question.setTypeface(HomeUtils.getAppTypeface(this));
        question.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        question.setPadding(0, (int) dp(12), 0, (int) dp(20));
        card.addView(question);

        // Rendered preview (image) or details (diff/text)
        String details = intent.getStringExtra("detail");
        JSONObject preview = null;
        try {
            String previewJson = intent.getStringExtra("preview");
            if (previewJson != null && !previewJson.isEmpty()) preview = new JSONObject(previewJson);
        } catch (JSONException ignored) {}
        // Diff or text previews fill details only when no detail extra was given; an explicit
        // detail wins.
        if (preview != null && ("diff".equals(preview.optString("kind"))
                || "text".equals(preview.optString("kind"))) && (details == null || details.isEmpty())) {
            details = preview.optString("text");
        }
        if (preview != null && "image".equals(preview.optString("kind"))) {
            android.widget.ImageView image = new android.widget.ImageView(this);
            image.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(true);
            // The image is bounded to half the screen width and about a third of its height;
            // loading runs on a separate thread so the UI is not blocked.
            int maxW = (int)(getResources().getDisplayMetrics().widthPixels * 0.5f);
            int maxH = (int)(getResources().getDisplayMetrics().heightPixels * 0.34f);
            image.setMaxHeight(maxH);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ip.bottomMargin = (int) dp(16);
            card.addView(image, ip);
            new Thread(new ImageLoadTask(preview.optString("url"), maxW, maxH, image, 0), "ask-preview").start();
        }

        int fgColor = theme.foreground;
        int mtColor = theme.muted;
        if (details != null && !details.isEmpty()) {
            android.widget.ScrollView box = new android.widget.ScrollView(this);
            // Focusable so the remote can land on the details box and scroll it.
            box.setFocusable(true);
            GradientDrawable inner = new GradientDrawable();
            inner.setColor(theme.background);
            inner.setStroke((int) dp(1), mtColor);
            box.setBackground(inner);
            box.setOnFocusChangeListener(new StrokeFocusListener(this, inner, theme));
            TextView info = new TextView(this);
            info.setText(highlightDiff(theme.green, theme.red, details));
            info.setTextColor(fgColor);
            info.setTypeface(android.graphics.Typeface.MONOSPACE);
            info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            int infoPad = (int) dp(12);
            info.setPadding(infoPad, infoPad, infoPad, infoPad);
            box.addView(info);
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            infoParams.bottomMargin = (int) dp(20);
            card.addView(box, infoParams);
            // Cap of 42 % of the screen height, passed to a task posted on the box so it runs on a
            // later pass of the UI loop rather than during this build.
            final int max = (int)(getResources().getDisplayMetrics().heightPixels * 0.42f);
            box.post(new DeferredAction2(max, 0, box));
        }

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        java.util.List<Button> buttons = new java.util.ArrayList<>();
        // With a risk set, affirmative choices are not offered here
        java.util.List<String> offered = new java.util.ArrayList<>();
        for (String choice : choices) {
            // Under high risk, choices that GrantStore.isAffirmative accepts are dropped.
            if (!highRisk || !GrantStore.isAffirmative(choice)) offered.add(choice);
        }
        // If filtering leaves nothing to choose, the prompt closes rather than showing an empty
        // row.
        if (offered.isEmpty()) {
            finish();
            return;
        }
        for (String choice : offered) {
            Button button = new Button(this);
            button.setText(choice);
            button.setAllCaps(false);
            button.setTypeface(HomeUtils.getAppTypeface(this));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            button.setTextColor(fgColor);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(theme.lighterBackground);
            bg.setStroke((int) dp(2), mtColor);
            button.setBackground(bg);
            button.setOnFocusChangeListener(new FocusBorderListener(this, bg, theme, button));
            // Each button carries its own choice text to the click listener.
            button.setOnClickListener(new ActionClickListener2(0, this, choice));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, (int) dp(52));
            lp.setMarginEnd((int) dp(14));
            button.setPadding((int) dp(22), 0, (int) dp(22), 0);
            row.addView(button, lp);
            buttons.add(button);
        }
        card.addView(row);
        TextView modus = new TextView(this);
        modus.setText(R.string.question_modus);
        modus.setTextColor(theme.contrastText);
        modus.setTypeface(HomeUtils.getAppTypeface(this));
        modus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        modus.setPadding(0, (int) dp(16), 0, 0);
        card.addView(modus);

        // The card is the smaller of 900 dp and 80 % of the screen width: at 1920 px wide and
        // density 2, 1800 px against 1536 px gives 1536.
        int cardWidth = (int) Math.min(dp(900), getResources().getDisplayMetrics().widthPixels * 0.8f);
        root.addView(card, new LinearLayout.LayoutParams(cardWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // Focus default: the most conservative action
        int focus = offered.indexOf("On the PC");
        if (focus < 0) {
            focus = 0;
            for (int i = 0; i < offered.size(); i++) {
                String c = offered.get(i).trim().toLowerCase(java.util.Locale.ROOT);
                // Comparison is trimmed and lower-cased in the root locale: with offered ["Allow",
                // "Deny"], focus becomes 1; if every choice is affirmative, focus stays 0.
                if (!c.equals("allow") && !c.equals("yes") && !c.equals("ok") && !c.startsWith("approve")) {
                    focus = i;
                    break;
                }
            }
        }
        buttons.get(focus).requestFocus();

        askedAt = SystemClock.uptimeMillis();
        // Drops the timer of any earlier question before arming the new one, so a replaced
        // question cannot expire the current one.
        handler.removeCallbacksAndMessages(null);
        // Runs once the deadline is reached
        long left = Math.max(0, deadline - System.currentTimeMillis());
        handler.postDelayed(new ActionRunnable(2, this), left);
    }

    /** Colors diff lines starting with "+ " or "- " with the given colors. */
    public static SpannableStringBuilder highlightDiff(int add, int deleted, String text) {
        // The spans are applied to a copy built from the full text; the text itself is not
        // changed.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int start = 0;
        // The -1 limit keeps trailing empty lines, so the running offsets stay aligned with the
        // text.
        for (String line : text.split("\n", -1)) {
            int end = start + line.length();
            // Only the marker followed by a space counts: "+x" stays uncoloured.
            if (line.startsWith("+ ") || line.startsWith("- ")) {
                int color = line.charAt(0) == '+' ? add : deleted;
                builder.setSpan(new ForegroundColorSpan(color), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Skips the newline: for "a\n+ b", the second line spans offsets 2 to 5 and gets the
            // add colour.
            start = end + 1;
        }
        return builder;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onDestroy() {
        // Cancels a pending deadline timer so it cannot fire after the activity has gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
