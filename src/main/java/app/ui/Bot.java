package app.ui;

/**
 * One bot of the GrokBot Office (BotStore.parseBot): its id, name, role, colour ("#rrggbb"),
 * status (idle, busy, …), current task, provider (grok, claude, chatgpt) and assistant id.
 */
public final class Bot {
    public final String id;
    public final String name;
    public final String role;
    public final String color;
    public final String status;
    public final String task;
    public final String provider;
    public final String assistant;

    public Bot(String id, String name, String role, String color, String status, String task,
               String provider, String assistant) {
        this.id = id;
        this.name = name;
        this.role = role;
        this.color = color;
        this.status = status;
        this.task = task;
        this.provider = provider;
        this.assistant = assistant;
    }
}
