/*
 * Carries one send request so it can run as a task: run passes the three strings and the two
 * coordinates unchanged to client.server.send on whatever thread executes it.
 */
package app.ui;

public final class DeviceSendRunnable implements Runnable {
    public final LinkService client;
    public final String p1;
    public final String p2;
    public final double x;
    public final double y;
    public final String p3;

    public DeviceSendRunnable(LinkService client, String p1, String p2, double x, double y, String p3) {
        this.client = client;
        this.p1 = p1;
        this.p2 = p2;
        this.x = x;
        this.y = y;
        this.p3 = p3;
    }

    @Override
    public final void run() {
        LinkService client = this.client;
        String p1 = this.p1;
        String p2 = this.p2;
        double x = this.x;
        double y = this.y;
        String p3 = this.p3;
        // The arguments go in the order p1, p2, x, y, then p3.
        client.server.send(p1, p2, x, y, p3);
    }
}
