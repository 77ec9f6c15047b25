/*
 * Two repeating UI tasks for an HomeView, chosen by mode. Mode 0 ticks once a second to
 * refresh the countdown, the now-playing radio label and the next race. Any other mode animates
 * the logo text every 40 ms for up to 1.5 s, either typing it out line by line or resolving
 * scrambled characters. It ends by setting the full text.
 */
package app.ui;

import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import com.dorravio.home.RadioPlayer;

public final class TickerRunnable implements Runnable {
  public final int mode;
  public final HomeView owner;

  public TickerRunnable(HomeView owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }
  @Override public final void run() {
    switch (mode) {
      case 0: {
        owner.updateRacingPanel();
        RadioPlayer player = RadioPlayer.instance;
        PlaybackItem station = player == null ? null : player.getCurrentStation();
        // Without a station, the label shows an idle radio tag when radio is enabled and is hidden
        // and emptied otherwise. Each write is skipped when the value already matches.
        if (station == null) {
          TvSettings settings = owner.settings;
          if (settings != null && settings.radioPlugin) {
            if (!"♪ Radio".equals(owner.noticeLabel.getText().toString())) {
              SpannableStringBuilder idle = new SpannableStringBuilder();
              HomeView.appendColored(idle, "♪ Radio", owner.palette.accent);
              owner.noticeLabel.setText(idle);
            }
            owner.fitNotice();
          } else {
            if (owner.noticeLabel.getVisibility() != View.GONE) owner.noticeLabel.setVisibility(View.GONE);
            if (owner.noticeLabel.getText().length() != 0) owner.noticeLabel.setText("");
          }
        } else {
          SpannableStringBuilder sb = new SpannableStringBuilder();
          HomeView.appendColored(sb, player.isPlaying() ? "♫ " : "‖ ",
              owner.palette.accent);
          HomeView.appendColored(sb, station.title, owner.palette.foreground);
          // With a stationId the station name is used, otherwise the item's artist; an empty
          // source adds no dash suffix.
          String src = player.stationId != null
              ? player.getStationName() : station.artist;
          if (!src.isEmpty()) {
          HomeView.appendColored(sb, " — " + src, owner.palette.muted);
          }
          if (!sb.toString().equals(owner.noticeLabel.getText().toString())) {
            owner.noticeLabel.setText(sb);
          }
          owner.fitNotice();
        }
        owner.updateRacingTicker();
        // allineato al secondo: ripianifica poco dopo il prossimo secondo intero
        owner.postDelayed(this, 1005L - System.currentTimeMillis() % 1000L);
        return;
      }
      default: {
        long elapsed = SystemClock.uptimeMillis() - owner.logoStart;
        float progress = Math.min(1f, elapsed / 1500f);
        // Time up, a hidden view or a page other than 1 restores the full text and returns without
        // reposting, which ends the loop.
        if (progress >= 1f || !owner.isShown() || owner.page != 1) {
          owner.logoLabel.setText(owner.logoText);
          return;
        }
        TextView body = owner.logoLabel;
        if (owner.logoPrint) {
          String[] logoLines = owner.logoText.split("\n", -1);
          float hit = progress * logoLines.length;
          int full = (int) hit;
          StringBuilder build = new StringBuilder();
          for (int i = 0; i < logoLines.length; i++) {
            if (i > 0) {
              build.append('\n');
            }
            if (i < full) {
              build.append(logoLines[i]);
            } else if (i == full) {
              int chars =
                  Math.round((hit - full) * logoLines[i].length());
              build.append(logoLines[i], 0, Math.min(chars, logoLines[i].length()));
              if (chars < logoLines[i].length()) { // cursore a blocco
                build.append('█');
              }
            }
          }
          body.setText(build.toString());
        } else {
          char[] testo = owner.logoText.toCharArray();
          for (int i = 0; i < testo.length; i++) {
            char c = testo[i];
            if (c == '\n' || c == ' ') {
              continue;
            }
            // Each non-space character stays scrambled until progress passes its own logoJitter
            // threshold, with a new random pick from the 53-character set every frame.
            if (progress < owner.logoJitter[i]) {
              testo[i] =
                  "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@#$%&*<>[]{}/\\|=+".charAt(
                      owner.random.nextInt(53));
            }
          }
          body.setText(new String(testo));
        }
        // Reposted through uiHandler every 40 ms, whereas mode 0 reposts on the view itself.
        owner.uiHandler.postDelayed(this, 40L);
        return;
      }
    }
  }
}
