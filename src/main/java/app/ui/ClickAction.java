/*
 * Click listener that opens either an agent page or a QR screen, depending on which constructor
 * built it.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import com.dorravio.home.AgentPageActivity;
import com.dorravio.home.QrActivity;

import java.util.Collections;

public final class ClickAction implements View.OnClickListener {
    /**
     * Set to 1 by the three-argument constructor and to 0 by the four-argument one. The extra
     * argument of the latter is not stored.
     */
    public final int mode;
    public final WidgetGrid host;
    public final String payload;
    public final String title;

    public ClickAction(WidgetGrid widgetGrid, String payload, String title) {
        this.mode = 1;
        this.host = widgetGrid;
        this.payload = payload;
        this.title = title;
    }

    public ClickAction(WidgetGrid widgetGrid, String payload, String title, String extra) {
        this.mode = 0;
        this.host = widgetGrid;
        this.payload = payload;
        this.title = title;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                WidgetGrid widgetGrid = host;
                ViewRef viewRef = widgetGrid.host;
                String str = payload;
                // Only URLs accepted by AgentPageActivity.isAllowedUrl open a page; any other
                // payload makes the click do nothing.
                if (AgentPageActivity.isAllowedUrl(str)) {
                    Activity activity = viewRef.view.activity;
                    activity.startActivity(AgentPageActivity.createIntent(activity, Collections.singletonList(str)));
                    return;
                }
                return;
            default:
                Activity activity2 = host.host.view.activity;
                String str2 = title;
                String str3 = payload;
                // payload fills both the content and label positions of createIntent after title.
                // The final flag is true here, unlike the skill QR opened by BackgroundTask.
                activity2.startActivity(QrActivity.createIntent(activity2, str2, str3, str3, true));
                return;
        }
    }
}
