// A small stand-in for the media library's load control (BufferSettings), which is not served here.
// android.media.MediaPlayer does its own buffering, so the values are only kept.
package player;

import alloc.BufferAllocator;

import com.google.common.base.Preconditions;

public final class BufferSettings {
    public final BufferAllocator allocator;
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;
    public final boolean prioritizeTimeOverSizeThresholds;

    public BufferSettings() {
        this(new BufferAllocator(), 50000, 50000, 2500, 5000, false);
    }

    public BufferSettings(BufferAllocator allocator, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
            int bufferForPlaybackAfterRebufferMs, boolean prioritizeTimeOverSizeThresholds) {
        this.allocator = allocator;
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
        this.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds;
    }

    public static void checkAtLeast(int value, int min, String name, String minName) {
        Preconditions.checkArgument(value >= min, "%s cannot be less than %s", name, minName);
    }
}
