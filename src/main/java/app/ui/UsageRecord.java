/*
 * Holds one usage line, computing its percentage of the total when built.
 */
package app.ui;

public final class UsageRecord {
    public final String code;
    public final String label;
    public final double amount;
    public final double total;
    public final double percentage;
    public final String note;
    public final String name;

    public UsageRecord(String name, double amount, String code, String label, double total, String note) {
        this.name = name;
        this.amount = amount;
        this.code = code;
        this.label = label;
        this.total = total;
        // Rounds to one decimal and clamps to 0 to 100: 1 of 3 gives 333.33, rounded to 333, then
        // 33.3; a total of zero or less gives -1 as a no-percentage marker.
        this.percentage = total > 0.0 ? Math.max(0.0, Math.min(100.0, Math.round((amount / total) * 1000.0) / 10.0)) : -1.0;
        this.note = note;
    }
}
