package app.ui;

import android.content.Context;

import app.web.TextUtil;

/** Where a PC or phone goes to pair with this TV: the link server's own settings page. */
public final class PairingLinks {
    public static String pairingUrl(Context context) {
        String lan = LinkService.getLan();
        return "http://" + (lan != null ? lan : "127.0.0.1") + ":" + TextUtil.PORT + "/settings/";
    }
}
