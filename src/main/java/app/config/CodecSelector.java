/*
 * Abstracts a list of platform media codecs read by index, with capability checks against a codec
 * or format.
 */
package app.config;

import android.media.MediaCodecInfo;

public interface CodecSelector {
    boolean supportsCodec(String str, MediaCodecInfo.CodecCapabilities codecCapabilities);

    int getCodecCount();

    boolean supportsFormat(String str, String str2, MediaCodecInfo.CodecCapabilities codecCapabilities);

    MediaCodecInfo getCodecInfo(int i);

    boolean hasHardwareDecoder();
}
