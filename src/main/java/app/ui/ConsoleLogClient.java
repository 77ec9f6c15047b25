/*
 * Forwards each WebView console message, with its source and line, to the Android log, errors at
 * error level and the rest at info.
 */
package app.ui;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public final class ConsoleLogClient extends WebChromeClient {

	@Override
	public final boolean onConsoleMessage(ConsoleMessage cm) {
		String line = "console " + cm.messageLevel() + ": " + cm.message()
				+ " @" + cm.sourceId() + ":" + cm.lineNumber();
		// Messages containing OmarchyPulse are also logged under their own tag.
		if (cm.message() != null && cm.message().contains("OmarchyPulse"))
			Log.i("OmarchyPulse", cm.message());
		if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
			Log.e("DorraVio", line);
		else
			Log.i("DorraVio", line);
		// Returning true marks the message as handled.
		return true;
	}

}
