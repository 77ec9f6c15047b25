/*
 * Lets one Runnable class carry seven different deferred jobs: the action code picks the job, and
 * run casts target to the type that job needs. A caller must therefore pair each code with a
 * matching target, or run throws ClassCastException. The constructor takes value first and action
 * second, unlike the field order. Codes 0 to 5 each name a job, and every other code is handled as
 * an audio focus change.
 */
package app.ui;

import android.view.ViewGroup;
import android.widget.ScrollView;

import app.config.Utils;

import com.dorravio.home.AgentQuestionActivity;
import com.dorravio.home.LiveActivity;
import com.dorravio.home.MainActivity;

// Posted runnable that applies an int value to the target chosen by action.
public final class DeferredAction2 implements Runnable {
    public final int action;
    public final Object target;
    public final int value;

    public DeferredAction2(int value, int action, Object target) {
        this.action = action;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        int value = this.value;
        Object owner = this.target;
        switch (this.action) {
            case 0:
                int i = AgentQuestionActivity.unset;
                ScrollView questionScroll = (ScrollView) owner;
                // Only ever shrinks: the scroll view is capped at value pixels and left alone when
                // it is already that short or shorter.
                if (questionScroll.getHeight() > value) {
                    questionScroll.getLayoutParams().height = value;
                    questionScroll.requestLayout();
                }
                return;
            case 1:
                AmbilightClient.sendStaticColor(value, (String) owner);
                return;
            case 2:
                HomeView home = (HomeView) owner;
                // Switches MainActivity to display mode 1 first unless the home view already shows
                // page 1, then selects widget page value under "agent".
                if (home.page != 1) {
                    SpeechCallbackImpl host = home.callback;
                    MainActivity mainActivity = host.activity;
                    mainActivity.setDisplayMode(1);
                }
                home.setWidgetPage(value, "agent");
                return;
            case 3:
                LiveActivity live = (LiveActivity) owner;
                ViewGroup.LayoutParams lp = live.progressFill.getLayoutParams();
                int trackWidth = live.progressTrack.getWidth();
                // value is a percentage clamped to 0..100 and scaled to the track width with
                // integer division, e.g. 37 on a 250 px track gives 92 px.
                lp.width = ((Math.max(0, Math.min(100, value)) * trackWidth) / 100);
                live.progressFill.setLayoutParams(lp);
                return;
            case 4:
                PageBar pageBar = (PageBar) owner;
                pageBar.host.view.setWidgetPage(value, "remote");
                return;
            // The frame index passed on is one past value.
            case 5:
                ((SaverController) owner).captureFrame(value + 1);
                return;
            default:
                periodicTick.AudioFocusHolder holder = (periodicTick.AudioFocusHolder) owner;
                periodicTick.FocusState focusState = holder.state;
                // Code 1 sets state 2 and calls applyFocusChange(1, 1, ...); -1 calls
                // applyFocusChange(-1, 2, ...), abandons focus and sets state 1; any code other
                // than -3, -2, -1 or 1 goes to Utils.putPrefWithInt with the message and changes
                // nothing. Engine calls are skipped when there is no session.
                if (value != -3 && value != -2) {
                    if (value != -1) {
                        if (value != 1) {
                            Utils.putPrefWithInt("Unknown focus change type: ", value, "AudioFocusManager");
                            return;
                        }
                        focusState.setFocusState(2);
                        periodicTick.AudioSession audioSession = focusState.session;
                        if (audioSession != null) {
                            periodicTick.PlaybackEngine engine = audioSession.player;
                            engine.applyFocusChange(1, 1, engine.currentPosition());
                        }
                        return;
                    }
                    periodicTick.AudioSession audioSession2 = focusState.session;
                    if (audioSession2 != null) {
                        periodicTick.PlaybackEngine engine2 = audioSession2.player;
                        engine2.applyFocusChange(-1, 2, engine2.currentPosition());
                    }
                    focusState.abandon();
                    focusState.setFocusState(1);
                    return;
                }
                // -2, and -3 when the request's contentType is 1, call applyFocusChange(0, 1, ...)
                // and set state 3; any other -3 only sets state 4 and leaves playback alone.
                if (value != -2) {
                    media.PlaybackAttributes attributes = focusState.request;
                    if (!(attributes != null && attributes.contentType == 1)) {
                        focusState.setFocusState(4);
                        return;
                    }
                }
                periodicTick.AudioSession session4 = focusState.session;
                if (session4 != null) {
                    periodicTick.PlaybackEngine engine4 = session4.player;
                    engine4.applyFocusChange(0, 1, engine4.currentPosition());
                }
                focusState.setFocusState(3);
                return;
        }
    }
}
