/*
 * Wraps a codec IllegalStateException with the decoder's name and an integer code. On SDK 23 and
 * up, the code is the CodecException's own code, or 0 for other causes. Below that, v_2.v derives
 * it from the diagnostic string, which is null before SDK 21 or when the cause is not a
 * CodecException.
 */
package app.config;

import android.media.MediaCodec;

import q.v_2;

import t.d_2;

// Error decoding MediaCodec
public class DecoderException extends d_2 {
    public final int errorCode;

    public DecoderException(IllegalStateException cause, DecoderInfo decoderInfo) {
        super("Decoder failed: " + (decoderInfo == null ? null : decoderInfo.name), cause);
        int sdk = v_2.a;
        String diagnostic = (sdk >= 21 && cause instanceof MediaCodec.CodecException)
                ? ((MediaCodec.CodecException) cause).getDiagnosticInfo()
                : null;
        errorCode = sdk >= 23
                ? (cause instanceof MediaCodec.CodecException ? ((MediaCodec.CodecException) cause).getErrorCode() : 0)
                : v_2.v(diagnostic);
    }
}
