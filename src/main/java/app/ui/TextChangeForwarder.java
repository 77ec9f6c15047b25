package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

/** Forwards each text change to the search overlay as a plain string. */
public final class TextChangeForwarder implements TextWatcher {
    public final SearchOverlay callback;
    public TextChangeForwarder(SearchOverlay c) { callback = c; }
    @Override
    public final void afterTextChanged(Editable s) { }
    @Override
    public final void beforeTextChanged(CharSequence s, int a, int b, int c) { }
    @Override
    public final void onTextChanged(CharSequence s, int a, int b, int c) {
        // Filters on every change. The other two callbacks stay empty, so each edit is forwarded
        // once.
        String query = s.toString();
        callback.filter(query);
    }
}
