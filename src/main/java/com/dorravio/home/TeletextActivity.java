package com.dorravio.home;

import app.ui.DelayedTask;
import app.ui.TvSettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 40-column teletext fullscreen rendered from the configuration's JSON
 *  pages (app.web.Teletext); digit keys type a page number, arrows step
 *  pages. */
public class TeletextActivity extends Activity {
    /**
     * Indexed by a colour's position in app.web.Teletext.COLORS. Index 0 (white) is also the
     * fallback for missing lines and unknown colour names.
     */
    public static final int[] TELETEXT_COLORS = {
        0xffffffff, 0xffff3b3b, 0xff3bff3b, 0xffffff3b,
        0xff4f6bff, 0xffff3bff, 0xff3bffff };

    public static Intent createIntent(Context context){
        return new Intent(context, TeletextActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("page", 100);
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 22 body rows plus the header and status rows make the 24 teletext rows.
     */
    public final TextView[] rowViews = new TextView[22];
    public TextView headerView, statusView;
    public float textSize;
    public int currentPage = 100;
    public String typedDigits = "";
    //Fingerprint of the current page state — an open page only repaints
    //when it actually changed, not on every tick
    public String lastState = "";
    //Until when the "page not found" message stays up before falling back
    //to the index
    public long holdUntil = 0;
    public final DelayedTask refreshTask = new DelayedTask(15, this);

    @Override
    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        currentPage = getIntent().getIntExtra("page", 100);
        DisplayMetrics size = getResources().getDisplayMetrics();
        //40 columns, 24 rows + clock/status rows: sized by width and height
        float fromWidth = size.widthPixels * 0.86f / 24f,
            fromHeight = size.heightPixels * 0.92f / (26f * 1.18f);
        textSize = Math.min(fromWidth, fromHeight);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(Color.BLACK);
        screen.setGravity(Gravity.CENTER);
        // textSize must be computed before any createRowView call, because row size and width are
        // read from it.
        headerView = createRowView(0xffffffff);
        statusView = createRowView(0xffffff3b);
        statusView.setBackgroundColor(0xff1530a8);
        screen.addView(headerView);
        screen.addView(statusView);
        for(int row = 0; row < rowViews.length; row++){
            rowViews[row] = createRowView(0xffffffff);
            screen.addView(rowViews[row]);
        }
        //Colored hint line, like the teletext footer
        LinearLayout hintLine = new LinearLayout(this);
        String[] hintLabels = {"◀", "▶", "100", "📺"};
        int[] hintColors = {0xffff3b3b, 0xff3bff3b, 0xffffff3b, 0xff3bffff};
        for(int index = 0; index < 4; index++){
            TextView hint = createRowView(hintColors[index]);
            hint.setText(hintLabels[index]);
            hint.setGravity(Gravity.CENTER);
            hintLine.addView(hint, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // Same 40-cell width as the text rows, so the four hints split the block evenly.
        screen.addView(hintLine, new LinearLayout.LayoutParams(
            (int) (textSize * 0.6f * 40), ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(screen);
    }

    /** One monospace row: line spacing exactly 1× and no font padding, so
     *  the stacked rows form a solid block without gaps (mosaic graphics). */
    public final TextView createRowView(int color){
        TextView row = new TextView(this);
        row.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        row.setTextColor(color);
        row.setSingleLine(true);
        row.setIncludeFontPadding(false);
        row.setLineSpacing(0, 1f);
        row.setLayoutParams(new LinearLayout.LayoutParams(
            (int) (textSize * 0.6f * 40), ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** Pads/cuts a teletext row to exactly the given number of cells. */
    public static String padRight(int columns, String value){
        // Columns must not be negative. A negative count makes substring throw, even on an empty
        // value.
        StringBuilder row = new StringBuilder(value.length() > columns
            ? value.substring(0, columns) : value);
        while(row.length() < columns) row.append(' ');
        return row.toString();
    }

    public final void goToPage(int page){
        currentPage = page;
        typedDigits = "";
        holdUntil = 0;
        updateDisplay(true);
    }

    public final void updateDisplay(boolean force){
        //Clock right-flushed: the page number always left-flushes with the
        //header title (fixed label width)
        String clock = new SimpleDateFormat("EEE dd MMM  HH:mm:ss",
            Locale.getDefault()).format(new Date());
        // Partly typed numbers show dashes for the missing digits, e.g. typing 4 gives "P4--".
        String label = typedDigits.isEmpty()
            ? "P" + currentPage : "P" + padRight(3, typedDigits).replace(' ', '-');
        // Clock length varies with locale. The label is padded to 40 minus that length, so the
        // header is always exactly 40 cells.
        headerView.setText(padRight(40 - clock.length(),
            label + "  DorraVio") + clock);
        JSONObject config = TvSettings.readConfigJson(this);
        JSONObject page = null;
        // Any failure while looking up the page is handled exactly like a missing page.
        try { page = app.web.Teletext.getPage(currentPage, config); }
        catch(Exception renderProblem){ /* resolved as "not found" */ }
        //Fingerprint: page number, timestamp and title; on the index also
        //the list of page numbers
        String state = page == null ? "none"
            : currentPage + ":" + page.optLong("at") + ":" + page.optString("title")
            + ":" + (currentPage == 100
                ? app.web.Teletext.pageNumbers(config).toString() : "");
        // Ticks skip repainting when the fingerprint is unchanged. A pending not-found hold
        // (holdUntil ≠ 0) keeps re-entering so its deadline is checked.
        if(!force && state.equals(lastState) && holdUntil == 0) return;
        lastState = state;
        TextView[] rows = rowViews;
        if(page == null){
            //Not found: show the message with empty rows for a few seconds,
            //then fall back to the index
            statusView.setText(padRight(40, " P" + currentPage + "  "
                + getString(R.string.teletext_not_found)));
            for(TextView rowView : rows) rowView.setText("");
            // The first miss sets a 2.5 s deadline, and a tick after it jumps to 100. If 100 is
            // also missing, the recursive call sees holdUntil = 0 and starts a fresh hold instead
            // of looping.
            if(holdUntil == 0) holdUntil = System.currentTimeMillis() + 2500;
            else if(System.currentTimeMillis() > holdUntil){
                holdUntil = 0;
                currentPage = 100;
                updateDisplay(true);
            }
            return;
        } else holdUntil = 0;
        //Source and headline: remainder between title and source stays filler
        String source = currentPage == 100
            ? getString(R.string.teletext_index)
            : page.optString("by");
        // One leading space, title padded to 39 minus the source length, then the source and one
        // trailing space: 40 cells.
        statusView.setText(padRight(39 - source.length(), " "
            + page.optString("title").toUpperCase(Locale.getDefault())) + source + " ");
        JSONArray body = page.optJSONArray("lines");
        for(int row = 0; row < rows.length; row++){
            JSONObject line = body != null && row < body.length()
                ? body.optJSONObject(row) : null;
            rows[row].setText(line == null ? "" : line.optString("text"));
            // indexOf returns -1 for unknown names, which Math.max clamps to white.
            int color = line == null ? 0 :
                app.web.Teletext.COLORS.indexOf(line.optString("color"));
            rows[row].setTextColor(TELETEXT_COLORS[Math.max(0, color)]);
        }
    }

    /** Digits type a page number; arrows, channel keys and red/green step
     *  pages; OK, Enter and yellow go to the index; blue opens the guide;
     *  the teletext key closes. */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9){
            int digit = keyCode - KeyEvent.KEYCODE_0;
            //Pages run from 100 to 899: a leading 0 or 9 is ignored
            if(typedDigits.isEmpty() && (digit == 0 || digit == 9)) return true;
            typedDigits += digit;
            // The third digit commits the page, and goToPage clears the typed digits.
            if(typedDigits.length() == 3) goToPage(Integer.parseInt(typedDigits));
            else updateDisplay(true);
            return true;
        }
        // The config is read only for non-digit keys, since it is needed only for stepping between
        // pages.
        JSONObject config = TvSettings.readConfigJson(this);
        switch(keyCode){
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_PROG_GREEN:
                goToPage(app.web.Teletext.adjacentPage(config, currentPage, 1));
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PROG_RED:
                goToPage(app.web.Teletext.adjacentPage(config, currentPage, -1));
                return true;
            case KeyEvent.KEYCODE_PROG_BLUE:
                startActivity(GuideActivity.createIntent(this));
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_PROG_YELLOW:
                goToPage(100);
                return true;
            case KeyEvent.KEYCODE_TV_TELETEXT:
                finish();
                return true;
        }
        // Unhandled keys, Back included, keep the platform default.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Under SINGLE_TOP a repeat launch lands here. The current page is kept when the extra is
        // missing.
        currentPage = intent.getIntExtra("page", currentPage);
        updateDisplay(true);
    }

    @Override
    public final void onResume(){
        super.onResume();
        updateDisplay(true);
        // Refreshing runs only while visible. onPause removes the same task instance.
        mainHandler.post(refreshTask);
    }

    @Override
    public final void onPause(){
        super.onPause();
        mainHandler.removeCallbacks(refreshTask);
    }
}
