package app.web;

import java.util.ArrayList;

/** One PC agent row of a StatusSnapshot. */
public final class Agent {
    public String id = "";
    public String agent = "";
    public String agentName = "";
    public String project = "";
    public String title = "";
    public String status = "idle";
    public String step = "";
    public String question = "";
    public String since = "";
    // Seconds the task had run when the snapshot was sent.
    public double elapsed;
    public boolean needsInput;
    public boolean canAsk;
    public final ArrayList<SessionRecord> steps = new ArrayList<>();
}
