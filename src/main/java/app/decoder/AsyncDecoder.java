/*
 * Runs a decoder on its own thread, using a fixed pool of input buffers to feed it and a fixed
 * pool of output buffers to return results. Mode 0 decodes bitmaps and any other mode decodes
 * subtitles. The client dequeues a free input, fills it and queues it. Each decodeLoop call waits
 * for a queued input and a free output, decodes outside the lock, then queues the output for
 * dequeueOutputBuffer and returns the input to its pool. All shared fields are guarded by one
 * lock, which is also the monitor the loop waits on. A decode failure is stored and rethrown from
 * later dequeue and queue calls.
 */
package app.decoder;

import codec.Codec;
import codec.CodecException;
import codec.DecodeThread;
import codec.InputBuffer;
import codec.OutputBuffer;

import subtitle.PooledSubtitleOutput;
import subtitle.SubtitleCodec;
import subtitle.SubtitleData;
import subtitle.SubtitleDecodeException;
import subtitle.SubtitleInput;
import subtitle.SubtitleListener;
import subtitle.SubtitleOutput;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * A decoder that decodes queued input buffers on its own thread.
 */
public final class AsyncDecoder implements SubtitleCodec, Codec {

    /**
     * Started at the end of the constructor, after both pools are filled; release joins it.
     */
    public final DecodeThread decodeThread;

    /**
     * Guards every mutable field below and is the monitor decodeLoop waits on; notify wakes it on
     * release or when an input and an output are both available.
     */
    public final Object lock;
    /**
     * Free inputs are kept as a stack: indices below availableInputCount hold free buffers,
     * dequeue pops from the top and returns push onto it.
     */
    public final InputBuffer[] inputBuffers;
    /**
     * Same stack scheme for free outputs, counted by availableOutputCount; decodeLoop pops and
     * releaseOutputBuffer pushes.
     */
    public final OutputBuffer[] outputBuffers;
    /**
     * Filled inputs in submission order, taken from the head by decodeLoop.
     */
    public final ArrayDeque queuedInputBuffers;
    public final ArrayDeque decodedOutputBuffers;

    /**
     * The one input the client holds between dequeueInputBuffer and addInputBuffer, or null; only
     * one may be out at a time.
     */
    public InputBuffer dequeuedInputBuffer;
    /**
     * Once set by decodeLoop, both dequeue methods and addInputBuffer throw it on every later
     * call.
     */
    public CodecException pendingException;

    /**
     * Inputs earlier than this time are still decoded but marked skipped; the sentinel set in the
     * constructor means no seek time.
     */
    public long seekTimeUs;
    /**
     * Set by flush; decodeLoop resets the decoder on its next buffer and drops an output whose
     * decode overlapped a flush.
     */
    public boolean flushing;

    public int availableInputCount;
    public int availableOutputCount;
    public boolean released;
    public int decoderMode;
    /**
     * A SubtitleListener in subtitle mode or a SettingsMigrator in bitmap mode, cast back in the
     * matching decode method.
     */
    public Object decoder;

    /*
     * @param inputBuffers The input buffers that should be queued to the decoder.
     * @param outputBuffers The output buffers that will be dequeued from the decoder.
     */
    public AsyncDecoder(InputBuffer[] inputBuffers, OutputBuffer[] outputBuffers) {
        // Mode 0 fills both arrays with plain inputs and bitmap outputs, replacing what they held;
        // decoder stays null.
        this(0, inputBuffers, outputBuffers);
    }

    private AsyncDecoder(int decoderMode, InputBuffer[] inputBuffers, OutputBuffer[] outputBuffers) {
        // The mode must be set before the buffers are created.
        this.decoderMode = decoderMode;
        lock = new Object();
        seekTimeUs = -9223372036854775807L;
        queuedInputBuffers = new ArrayDeque<>();
        decodedOutputBuffers = new ArrayDeque<>();
        this.inputBuffers = inputBuffers;
        // All buffers start free, so each count equals its array length and the loop fills every
        // slot.
        availableInputCount = inputBuffers.length;
        for (int i = 0; i < availableInputCount; i++) {
            this.inputBuffers[i] = createInputBuffer();
        }
        this.outputBuffers = outputBuffers;
        availableOutputCount = outputBuffers.length;
        for (int i = 0; i < availableOutputCount; i++) {
            this.outputBuffers[i] = createOutputBuffer();
        }
        // The thread starts last, after both pools are complete.
        decodeThread = new DecodeThread(this);
        decodeThread.start();
    }

    /**
     * Creates a subtitle decoder.
     */
    public AsyncDecoder(SubtitleListener subtitleDecoder) {
        // Two subtitle inputs and two subtitle outputs, built by the non-zero-mode factories.
        this(
                1,
                new SubtitleInput[2],
                new SubtitleOutput[2]);
        // Nothing has been dequeued yet, so every input is still free and each one gets
        // ensureCapacity(1024).
        Preconditions.checkState(availableInputCount == inputBuffers.length);
        for (InputBuffer inputBuffer : inputBuffers) {
            inputBuffer.ensureCapacity(1024);
        }
        decoder = subtitleDecoder;
    }

    /**
     * Creates a bitmap decoder.
     */
    public AsyncDecoder(SettingsMigrator bitmapDecoder) {
        // One input and one output, so bitmaps are decoded one at a time.
        this(0, new InputBuffer[1], new BitmapOutputBuffer[1]);
        decoder = bitmapDecoder;
    }

    @Override
    public final void queueInputBuffer(SubtitleInput subtitleInputBuffer) {
        addInputBuffer(subtitleInputBuffer);
    }

    @Override
    public void onSeek(long positionUs) { }

    /**
     * Pops the top free input, or returns null when none is free; a client that still holds one
     * fails the state check, so it must queue that buffer or flush first.
     */
    @Override
    public final Object dequeueInputBuffer() {
        try {
            synchronized (lock) {
                throwDecoderExceptionIfNeeded();
                Preconditions.checkState(dequeuedInputBuffer == null);
                dequeuedInputBuffer =
                        availableInputCount == 0 ? null : inputBuffers[--availableInputCount];
                return dequeuedInputBuffer;
            }
        } catch (Throwable e) {
            // The pending CodecException is checked, yet it is rethrown unchanged without being
            // declared.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void setSeekTimeUs(long timeUs) {
        synchronized (lock) {
            // The seek time may change only while every input is free, or after a flush.
            Preconditions.checkState(availableInputCount == inputBuffers.length || flushing);
            seekTimeUs = timeUs;
        }
    }

    /**
     * Returns the oldest decoded output, or null; a stored decode error is thrown first, even when
     * outputs are waiting.
     */
    @Override
    public final OutputBuffer dequeueOutputBuffer() {
        try {
            synchronized (lock) {
                throwDecoderExceptionIfNeeded();
                if (decodedOutputBuffers.isEmpty()) {
                    return null;
                }
                return (OutputBuffer) decodedOutputBuffers.removeFirst();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Clears the client's held input and every queued input and pushes them back on the free
     * stack, then releases each decoded output not yet taken; the buffer being decoded is left to
     * decodeLoop, which drops its output because flushing is set.
     */
    @Override
    public final void flush() {
        synchronized (lock) {
            flushing = true;
            if (dequeuedInputBuffer != null) {
                dequeuedInputBuffer.clear();
                inputBuffers[availableInputCount++] = dequeuedInputBuffer;
                dequeuedInputBuffer = null;
            }
            while (!queuedInputBuffers.isEmpty()) {
                InputBuffer inputBuffer = (InputBuffer) queuedInputBuffers.removeFirst();
                inputBuffer.clear();
                inputBuffers[availableInputCount++] = inputBuffer;
            }
            // For a bitmap output, release re-enters releaseOutputBuffer while the lock is held,
            // which works because Java monitors are reentrant.
            while (!decodedOutputBuffers.isEmpty()) {
                ((OutputBuffer) decodedOutputBuffers.removeFirst()).release();
            }
        }
    }

    /**
     * Wakes the waiting thread, then joins outside the lock so the thread can take it to exit; an
     * interrupt during the join is restored on the caller.
     */
    @Override
    public final void release() {
        synchronized (lock) {
            released = true;
            lock.notify();
        }
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Throws the exception, if there is one.
     */
    private void throwDecoderExceptionIfNeeded() throws CodecException {
        if (pendingException != null) {
            throw pendingException;
        }
    }

    /**
     * Adds a dequeued input buffer to the queue, notifying the decode thread if necessary.
     *
     * @param inputBuffer The input buffer being queued.
     */
    public final void addInputBuffer(InputBuffer inputBuffer) {
        try {
            synchronized (lock) {
                throwDecoderExceptionIfNeeded();
                // Only the same object handed out by dequeueInputBuffer is accepted.
                Preconditions.checkArgument(inputBuffer == dequeuedInputBuffer);
                queuedInputBuffers.addLast(inputBuffer);
                // Notifies only if a free output also exists; otherwise the thread keeps waiting
                // until releaseOutputBuffer frees one.
                maybeNotifyDecodeLoop();
                dequeuedInputBuffer = null;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns a released output buffer to the pool, notifying the decode thread if necessary.
     */
    public final void releaseOutputBuffer(OutputBuffer outputBuffer) {
        // Reached through an output buffer's release(); the buffer is cleared before it goes back
        // on the stack.
        synchronized (lock) {
            outputBuffer.clear();
            outputBuffers[availableOutputCount++] = outputBuffer;
            maybeNotifyDecodeLoop();
        }
    }

    /**
     * Creates a new input buffer for the current mode.
     */
    public final InputBuffer createInputBuffer() {
        // Called from the constructor, which is why decoderMode is assigned before the pools are
        // filled.
        switch (decoderMode) {
            default:
                return new SubtitleInput(1);
            case 0:
                return new InputBuffer(1);
        }
    }

    /**
     * Creates a new output buffer for the current mode.
     */
    public final OutputBuffer createOutputBuffer() {
        switch (decoderMode) {
            default:
                return new PooledSubtitleOutput(this);
            case 0:
                return new BitmapOutputBuffer(this);
        }
    }

    /**
     * Creates a new exception with the specified cause.
     */
    public final CodecException createDecodeException(Throwable cause) {
        // Wraps unexpected runtime failures from decodeLoop in the current mode's exception type.
        switch (decoderMode) {
            default:
                return new SubtitleDecodeException("Unexpected decode error", cause);
            case 0:
                return new BitmapDecodeException("Unexpected decode error", cause);
        }
    }

    /**
     * Returns the exception that occurred while decoding, or null if decoding succeeded. If an
     * exception is returned, it is thrown by dequeueInputBuffer() and dequeueOutputBuffer().
     *
     * @param inputBuffer The buffer to decode. The buffer's ByteBuffer is guaranteed to be non-null.
     * @param outputBuffer The output buffer into which the result should be written.
     * @param resetDecoderBeforeDecode Whether the decoder should be reset before decoding
     *     {@code inputBuffer}.
     * @return The exception that occurred during decoding, or null if decoding was successful.
     */
    public final CodecException decodeBuffer(
            InputBuffer inputBuffer, OutputBuffer outputBuffer, boolean resetDecoderBeforeDecode) {
        // Only the subtitle path receives the reset flag; the bitmap path ignores it.
        switch (decoderMode) {
            default:
                return decodeSubtitleBuffer((SubtitleInput) inputBuffer, (SubtitleOutput) outputBuffer, resetDecoderBeforeDecode);
            case 0:
                return decodeBitmapBuffer(inputBuffer, (BitmapOutputBuffer) outputBuffer);
        }
    }

    /**
     * Does one decode cycle and returns true; returns false once released or after storing a
     * decode error.
     */
    public final boolean decodeLoop() throws InterruptedException {
        InputBuffer inputBuffer;
        OutputBuffer outputBuffer;
        boolean resetDecoderBeforeDecode;
        synchronized (lock) {
            // Loops rather than waiting once, so spurious wakeups and the notify from release are
            // both rechecked.
            while (!released && (queuedInputBuffers.isEmpty() || availableOutputCount == 0)) {
                lock.wait();
            }
            if (released) {
                return false;
            }
            inputBuffer = (InputBuffer) queuedInputBuffers.removeFirst();
            outputBuffer = outputBuffers[--availableOutputCount];
            // A flush since the last cycle becomes a decoder reset for this buffer; clearing the
            // flag now lets a flush during decoding be seen again at the end.
            resetDecoderBeforeDecode = flushing;
            flushing = false;
        }
        // An input with flag 4 passes only that flag to the output and is neither timed nor
        // decoded.
        if (inputBuffer.hasFlag(4)) {
            outputBuffer.addFlag(4);
        } else {
            outputBuffer.timeUs = inputBuffer.timeUs;
            if (inputBuffer.hasFlag(134217728)) {
                outputBuffer.addFlag(134217728);
            }
            long inputBufferTimeUs = inputBuffer.timeUs;
            boolean shouldDecode;
            // Read under the lock because setSeekTimeUs writes it from another thread. Example:
            // seek time 5000000 and input time 4000000 give shouldDecode false, so the output is
            // marked skipped but still decoded.
            synchronized (lock) {
                shouldDecode = seekTimeUs == -9223372036854775807L || inputBufferTimeUs >= seekTimeUs;
            }
            if (!shouldDecode) {
                outputBuffer.skipped = true;
            }
            CodecException decodeError = null;
            try {
                // Decoding runs outside the lock so clients can queue and dequeue meanwhile;
                // RuntimeException and OutOfMemoryError become the mode's CodecException.
                decodeError = decodeBuffer(inputBuffer, outputBuffer, resetDecoderBeforeDecode);
            } catch (RuntimeException e) {
                decodeError = createDecodeException(e);
            } catch (OutOfMemoryError e) {
                decodeError = createDecodeException(e);
            }
            if (decodeError != null) {
                synchronized (lock) {
                    pendingException = decodeError;
                }
                return false;
            }
        }
        synchronized (lock) {
            // A flush during decoding or a skipped buffer releases the output; otherwise it is
            // queued for dequeueOutputBuffer, and the input goes back to the free stack.
            if (flushing) {
                outputBuffer.release();
            } else if (outputBuffer.skipped) {
                outputBuffer.release();
            } else {
                decodedOutputBuffers.addLast(outputBuffer);
            }
            inputBuffer.clear();
            inputBuffers[availableInputCount++] = inputBuffer;
        }
        return true;
    }

    /**
     * Must match the wait condition in decodeLoop.
     */
    private boolean canDecodeBuffer() {
        return !queuedInputBuffers.isEmpty() && availableOutputCount > 0;
    }

    private void maybeNotifyDecodeLoop() {
        if (canDecodeBuffer()) {
            lock.notify();
        }
    }

    /**
     * Decodes a buffer when used as a subtitle decoder.
     */
    private CodecException decodeSubtitleBuffer(
            SubtitleInput inputBuffer, SubtitleOutput outputBuffer, boolean resetDecoderBeforeDecode) {
        SubtitleDecodeException subtitleDecoderException;
        try {
            ByteBuffer inputData = inputBuffer.data;
            byte[] data = inputData.array();
            // The parser reads the backing array from index 0 up to limit, whatever the buffer's
            // position.
            int size = inputData.limit();
            SubtitleListener subtitleDecoder = (SubtitleListener) decoder;
            if (resetDecoderBeforeDecode) {
                subtitleDecoder.reset();
            }
            SubtitleData subtitle = subtitleDecoder.parse(data, 0, size);
            long subtitleTimeUs = inputBuffer.timeUs;
            // Long.MAX_VALUE means no offset. Example: timeUs 2000000 with offsetUs Long.MAX_VALUE
            // gives an output offsetUs of 2000000.
            long eventTimeUs =
                    (inputBuffer.offsetUs != Long.MAX_VALUE) ?
                            inputBuffer.offsetUs : subtitleTimeUs;
            outputBuffer.timeUs = subtitleTimeUs;
            outputBuffer.subtitle = subtitle;
            outputBuffer.offsetUs = eventTimeUs;
            // A successful parse clears the skipped mark that decodeLoop set from the seek check.
            outputBuffer.skipped = false;
            subtitleDecoderException = null;
        } catch (SubtitleDecodeException e) {
            subtitleDecoderException = e;
        }
        return subtitleDecoderException;
    }

    /**
     * Decodes a buffer when used as a bitmap decoder.
     */
    private CodecException decodeBitmapBuffer(
            InputBuffer inputBuffer, BitmapOutputBuffer outputBuffer) {
        BitmapDecodeException decodeError;
        try {
            ByteBuffer inputData = inputBuffer.data;
            // Needs a heap buffer whose array starts at index 0, and passes remaining() as the
            // length.
            Preconditions.checkState(inputData.hasArray());
            Preconditions.checkArgument(inputData.arrayOffset() == 0);
            byte[] data = inputData.array();
            int size = inputData.remaining();
            SettingsMigrator bitmapDecoder = (SettingsMigrator) decoder;
            outputBuffer.bitmap = bitmapDecoder.decodeBitmap(size, data);
            outputBuffer.timeUs = inputBuffer.timeUs;
            decodeError = null;
        } catch (BitmapDecodeException e) {
            decodeError = e;
        }
        return decodeError;
    }

    /**
     * Rethrows a throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable is thrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
