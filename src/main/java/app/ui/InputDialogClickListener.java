/*
 * Handles the OK button of a single-field text dialog, with the action code choosing what the
 * entered text does: a channel search, a widget image URL setting, or a place lookup run on a
 * background thread.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import java.util.Collections;

public final class InputDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final EditText input;

    public InputDialogClickListener(MainActivity activity, EditText input, int action) {
        this.action = action;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            // Action 0 searches channels with the raw text as the only query.
            case 0: {
                MainActivity activity = this.activity;
                activity.searchChannels(Collections.singletonList(this.input.getText().toString()));
                break;
            }
            case 1: {
                final MainActivity activity = this.activity;
                String url = this.input.getText().toString().trim();
                // A bare scheme with nothing after it counts as empty, so it clears the image
                // instead of being checked as a URL.
                if (url.equals("http://") || url.equals("https://")) {
                    url = "";
                }
                // A non-empty URL that fails the check shows a toast and leaves the setting
                // unchanged.
                if (!url.isEmpty() && !RemotePaneUtils.isAllowedImageUrl(url)) {
                    Toast.makeText(activity, R.string.widget_image_rejected, Toast.LENGTH_LONG).show();
                    break;
                }
                RemotePaneUtils.forceRefresh = true;
                activity.applyConfig("widgets", activity.getString(R.string.feeds_widgets), new SettingWriter3(12, url));
                break;
            }
            // Any other action geocodes the text off the main thread, passing the language of the
            // first configured locale.
            default: {
                final MainActivity activity = this.activity;
                String query = this.input.getText().toString();
                String lang = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
                new Thread(new PlaceSearchTask(activity, query, lang, 2), "dorravio-geocode").start();
                break;
            }
        }
    }
}
