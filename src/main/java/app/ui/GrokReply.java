package app.ui;

/**
 * One Grok Bot answer read back from the reply server (TvHelpers.parseReply): its text, the action
 * it asks the TV to run (null for none), whether an action was sent that cannot be run, and the
 * language of the text ("" when unknown), which picks the voice.
 */
public final class GrokReply {
    public final String text;
    public final BotIntent action;
    public final boolean droppedAction;
    public final String voice;

    public GrokReply(String text, BotIntent action, boolean droppedAction, String voice) {
        this.text = text;
        this.action = action;
        this.droppedAction = droppedAction;
        this.voice = voice;
    }
}
