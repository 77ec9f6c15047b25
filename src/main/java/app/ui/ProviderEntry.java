/*
 * Immutable record of a provider entry with name, label, timestamp, version and provider; null
 * name or label become empty strings.
 */
package app.ui;

/**
 * One named provider entry; the provider defaults to "grok".
 */
public final class ProviderEntry {
    public final String name, label, provider;
    public final long timestampMs;
    public final int version;

    public ProviderEntry(String name, String label, long timestampMs, int version) {
        // The full constructor takes version and timestamp first, so arguments are reordered when
        // forwarding.
        this(version, timestampMs, name, label, "grok");
    }

    public ProviderEntry(int version, long timestampMs, String name, String label, String provider) {
        this.name = name == null ? "" : name;
        this.label = label == null ? "" : label;
        this.timestampMs = timestampMs;
        this.version = version;
        // An empty provider string also falls back to "grok", not only null.
        this.provider = provider == null || provider.isEmpty() ? "grok" : provider;
    }
}
