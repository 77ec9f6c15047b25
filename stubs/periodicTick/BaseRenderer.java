// A small stand-in for the media library's renderer base (BaseRenderer), which is not served here.
package periodicTick;

import buffers.DecoderInputBuffer;

import iptvGroup.FormatHolder;

import typeface.Format;

public abstract class BaseRenderer {
    public final int trackType;
    public final FormatHolder formatHolder = new FormatHolder();
    public long readPositionUs;

    public BaseRenderer(int trackType) {
        this.trackType = trackType;
    }

    /** Packs format, adaptive, tunneling and hardware support into one capability value. */
    public static int create(int formatSupport, int adaptiveSupport, int tunnelingSupport, int hardwareSupport) {
        return formatSupport | adaptiveSupport | tunnelingSupport | hardwareSupport;
    }

    /** Reads from the stream; -3 means nothing was read (no stream is attached here). */
    public int readSource(FormatHolder formatHolder, DecoderInputBuffer buffer, int flags) {
        return -3;
    }

    public abstract String getName();

    public abstract boolean isReady();

    public abstract boolean isEnded();

    public abstract int supportsFormat(Format format);

    public abstract void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs);

    public abstract void onPositionReset(long positionUs, boolean joining);

    public abstract void onDisabled();

    public abstract void render(long positionUs, long elapsedRealtimeUs);
}
