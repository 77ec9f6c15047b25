/*
 * Decodes timed metadata from the stream, holds at most one decoded Metadata at a time and hands
 * it to the player once playback reaches its time. render reads a buffer only while nothing is
 * pending and decodes it with the decoder chosen in onStreamChanged. collectEntries flattens
 * nested entries, and the result is stamped with a time relative to offsetUs. Delivery goes
 * through the looper Handler as message 1 when a looper was given, or straight to dispatchMetadata
 * otherwise. dispatchMetadata merges the entries into the player's static metadata and queues
 * listener events.
 */
package app.metadata;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import app.config.MultiHandler;

import periodicTick.AudioSession;
import periodicTick.BaseRenderer;
import periodicTick.PlaybackEngine;

import com.google.common.base.Preconditions;
import spinnerIndex.ListenerSet;
import spinnerIndex.Util;

import typeface.Format;
import typeface.MediaMetadata2;
import typeface.MediaMetadataBuilder;
import typeface.Metadata;
import typeface.MetadataEntry;

public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {
    public final Handler handler;
    public arrays.IntArrays decoder;
    public final MetadataDecoderFactory decoderFactory;
    public boolean inputEnded;
    public final buffers.DecoderInputBuffer inputBuffer;
    public final AudioSession playerHolder;
    /**
     * The single decoded Metadata awaiting delivery; while it is set, render reads no further
     * input.
     */
    public Metadata pendingMetadata;
    public long streamOffsetUs;
    /**
     * Offset of the current stream. -9223372036854775807 marks it as unset, and toRelativeTimeUs
     * rejects that value.
     */
    public long offsetUs;
    public boolean outputEnded;

    @Override
    public final String getName() {
        return "MetadataRenderer";
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final boolean isEnded() {
        return outputEnded;
    }

    public MetadataRenderer(AudioSession playerHolder, Looper looper) {
        super(5);
        this.playerHolder = playerHolder;
        // Without a looper there is no handler, and render dispatches on its own thread.
        this.handler = looper == null ? null : new Handler(looper, this);
        this.decoderFactory = MetadataDecoderFactory.DEFAULT;
        this.inputBuffer = new buffers.DecoderInputBuffer(1);
        offsetUs = -9223372036854775807L;
    }

    @Override
    public final int supportsFormat(Format format) {
        // cryptoType 0 yields capability 4, any other cryptoType yields 2, and an unsupported
        // format yields 0.
        return decoderFactory.supportsFormat(format)
                ? BaseRenderer.create(format.cryptoType == 0 ? 4 : 2, 0, 0, 0)
                : BaseRenderer.create(0, 0, 0, 0);
    }

    @Override
    public final void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs) {
        decoder = decoderFactory.createDecoder(formats[0]);
        Metadata metadata = pendingMetadata;
        if (metadata != null) {
            long remainingUs = metadata.presentationTimeUs;
            // Moves the pending time from the old offset to the new one, before the old offset is
            // overwritten: old offset 1000000, time 500000 and new offset 1200000 give 300000.
            long pendingUs = this.offsetUs + remainingUs - offsetUs;
            if (remainingUs != pendingUs) {
                metadata = new Metadata(pendingUs, metadata.entries);
            }
            pendingMetadata = metadata;
        }
        this.offsetUs = offsetUs;
    }

    @Override
    public final void onPositionReset(long positionUs, boolean joining) {
        pendingMetadata = null;
        inputEnded = false;
        outputEnded = false;
    }

    @Override
    public final void onDisabled() {
        pendingMetadata = null;
        decoder = null;
        // Back to unset, so toRelativeTimeUs fails its check until onStreamChanged sets an offset
        // again.
        offsetUs = -9223372036854775807L;
    }

    @Override
    public final void render(long positionUs, long elapsedRealtimeUs) {
        boolean dispatched;
        // Loops as long as the last pass delivered something, so every pending item due by
        // positionUs goes out in one call.
        do {
            dispatched = false;
            if (!this.inputEnded && this.pendingMetadata == null) {
                this.inputBuffer.clear();
                iptvGroup.FormatHolder formatHolder = this.formatHolder;
                formatHolder.clearFormat();
                int result = readSource(formatHolder, this.inputBuffer, 0);
                if (result == -4) {
                    if (this.inputBuffer.hasFlag(4)) {
                        this.inputEnded = true;
                    } else if (this.inputBuffer.timeUs >= this.readPositionUs) {
                        this.inputBuffer.subsampleOffsetUs = this.streamOffsetUs;
                        this.inputBuffer.flip();
                        arrays.IntArrays decoder = this.decoder;
                        int sdkInt = Util.sdkInt;
                        Metadata decoded = decoder.decode(this.inputBuffer);
                        if (decoded != null) {
                            ArrayList arrayList = new ArrayList(decoded.entries.length);
                            this.collectEntries(decoded, arrayList);
                            // If flattening leaves no entries, nothing becomes pending and the
                            // next pass reads again.
                            if (!arrayList.isEmpty()) {
                                this.pendingMetadata = new Metadata(this.toRelativeTimeUs(this.inputBuffer.timeUs), (MetadataEntry[])arrayList.toArray(new MetadataEntry[0]));
                            }
                        }
                    }
                } else if (result == -5) {
                    Format format = (Format) formatHolder.format;
                    // A format result only updates streamOffsetUs, which later buffers copy into
                    // subsampleOffsetUs before decoding.
                    this.streamOffsetUs = format.subsampleOffsetUs;
                }
            }
            Metadata metadata = this.pendingMetadata;
            if (metadata != null && metadata.presentationTimeUs <= this.toRelativeTimeUs(positionUs)) {
                Handler handler = this.handler;
                if (handler != null) {
                    handler.obtainMessage(1, metadata).sendToTarget();
                } else {
                    this.dispatchMetadata(metadata);
                }
                this.pendingMetadata = null;
                dispatched = true;
            }
            // Output ends only once input has ended and the last pending item has gone out.
            if (this.inputEnded && this.pendingMetadata == null) {
                this.outputEnded = true;
            }
        } while (dispatched);
    }

    // Flattens the entries, decoding entries that wrap further metadata.
    public final void collectEntries(Metadata metadata, ArrayList decodedEntries) {
        int index = 0;
        while (index < metadata.entries.length) {
            Format format = metadata.entries[index].getFormat();
            MetadataDecoderFactory factory;
            // Entries whose format a decoder supports are decoded and flattened recursively. Every
            // other entry is kept as it is, in order.
            if (format != null && (factory = this.decoderFactory).supportsFormat(format)) {
                arrays.IntArrays entryDecoder = factory.createDecoder(format);
                byte[] bytes = metadata.entries[index].getData();
                // Reuses the renderer's input buffer, so whatever it held before is cleared here.
                this.inputBuffer.clear();
                this.inputBuffer.ensureSpaceForWrite(bytes.length);
                this.inputBuffer.data.put(bytes);
                this.inputBuffer.flip();
                Metadata nested = entryDecoder.decode(this.inputBuffer);
                if (nested != null) {
                    this.collectEntries(nested, decodedEntries);
                }
            } else {
                decodedEntries.add(metadata.entries[index]);
            }
            ++index;
        }
    }

    public final long toRelativeTimeUs(long timeUs) {
        Preconditions.checkArgument(timeUs != -9223372036854775807L);
        Preconditions.checkArgument(this.offsetUs != -9223372036854775807L);
        return timeUs - this.offsetUs;
    }

    public final void dispatchMetadata(Metadata metadata) {
        AudioSession playerHolder = this.playerHolder;
        PlaybackEngine player = playerHolder.player;
        MediaMetadataBuilder builder = player.staticMetadata.buildUpon();
        int index = 0;
        while (index < metadata.entries.length) {
            metadata.entries[index].populateMediaMetadata(builder);
            index++;
        }
        player.staticMetadata = new MediaMetadata2(builder);
        MediaMetadata2 mediaMetadata = player.buildMediaMetadata();
        // The media-metadata event is queued only when the rebuilt metadata differs, while the raw
        // metadata event is queued every time; flushEvents sends what was queued.
        boolean equals = mediaMetadata.equals(player.mediaMetadata);
        ListenerSet listeners = player.listeners;
        if (!equals) {
            player.mediaMetadata = mediaMetadata;
            listeners.queueEvent(14, new MultiHandler(22, playerHolder));
        }
        listeners.queueEvent(28, new MultiHandler(23, metadata));
        listeners.flushEvents();
    }

    @Override
    public final boolean handleMessage(Message message) {
        if (message.what == 1) {
            this.dispatchMetadata((Metadata)message.obj);
            return true;
        }
        // render only posts message 1; any other message is an error.
        throw new IllegalStateException();
    }
}
