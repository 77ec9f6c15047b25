package app.ui;

/** A text with an optional tag; a missing tag prints as "*". */
public final class LabeledText {

    public final String tag;
    public final String body;

    public LabeledText(String tag, String body) {
        this.tag = tag;
        this.body = body;
    }

    @Override
    public String toString() {
        // Tag and body are joined by one space: ("A", "b") gives "A b".
        return (tag == null ? "*" : tag) + " " + body;
    }
}
