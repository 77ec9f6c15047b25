/*
 * Static helpers for the link's cryptography. Fixed group constants and two label-derived elements
 * come first. Keys are derived from shared secrets in an HKDF-like way, and the derived key drives
 * AES-GCM encryption. Requests are signed with HMAC-SHA256. Hex and base64url encoders carry the
 * binary results. The derivation and signing helpers build on sha256 and hmacSha256, so every
 * caller depends on those two.
 */
package app.web;

import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtil {
    public static final BigInteger PRIME = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    /**
     * The right shift by one makes this (PRIME - 1) / 2.
     */
    public static final BigInteger SUBGROUP_ORDER = PRIME.subtract(BigInteger.ONE).shiftRight(1);
    public static final BigInteger TWO = BigInteger.valueOf(2);
    /**
     * Both elements are computed at class load from PRIME. They must stay below PRIME, because
     * static fields initialise top to bottom and PRIME has to be set first.
     */
    public static final BigInteger POINT_M = hashToGroupElement("DorraVio-Link SPAKE2 M v1");
    public static final BigInteger POINT_N = hashToGroupElement("DorraVio-Link SPAKE2 N v1");
    public static final SecureRandom RANDOM = new SecureRandom();

    public static String encodeBase64Url(byte[] value) {
        // java.util.Base64 only exists from API 26 on Android. Both branches give the same
        // URL-safe, unpadded, single-line text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /**
     * Right-aligns the big-endian bytes into a 256-byte array with zero fill. If toByteArray
     * returns more than 256 bytes, only the low-order 256 are kept, which drops a leading sign
     * byte. For example, 255 gives [0x00, 0xFF], so out[254] = 0 and out[255] = 0xFF.
     */
    public static byte[] toFixed256Bytes(BigInteger value) {
        byte[] source = value.toByteArray();
        byte[] out = new byte[256];
        int length = Math.min(source.length, out.length);
        System.arraycopy(source, source.length - length, out, out.length - length, length);
        return out;
    }

    /** Constant-time comparison; false when either side is null. */
    public static boolean constantTimeEquals(byte[] first, byte[] second) {
        return first != null && second != null && MessageDigest.isEqual(first, second);
    }

    public static BigInteger hashToGroupElement(String label) {
        byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);
        // Nine SHA-256 blocks give 288 bytes of material. Block i hashes the label bytes followed
        // by one counter byte i, from 0 to 8.
        byte[] material = new byte[32 * 9];
        for (int i = 0; i < 9; i++) {
            byte[] block = new byte[labelBytes.length + 1];
            System.arraycopy(labelBytes, 0, block, 0, labelBytes.length);
            block[labelBytes.length] = (byte) i;
            System.arraycopy(sha256(block), 0, material, i * 32, 32);
        }
        // The material is read as an unsigned integer, reduced mod PRIME and then squared mod
        // PRIME. The result is always a square modulo PRIME.
        return new BigInteger(1, material).mod(PRIME).modPow(BigInteger.valueOf(2), PRIME);
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first. For example, byte -1 (0xFF)
     * gives "ff".
     */
    public static String toHex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte item : value) {
            out.append(Character.forDigit((item >> 4) & 15, 16));
            out.append(Character.forDigit(item & 15, 16));
        }
        return out.toString();
    }

    public static byte[] hkdf(byte[] shared, byte[] salt, byte[] info) {
        byte[] zeroSalt = new byte[32];
        // Extract step: a null or empty salt is replaced by 32 zero bytes, and the pseudo-random
        // key is HMAC(salt, shared).
        byte[] prk = hmacSha256(salt == null || salt.length == 0 ? zeroSalt : salt, shared);
        byte[] out = new byte[32];
        byte[] previous = new byte[0];
        int written = 0;
        int block = 1;
        // Expand step: T(n) = HMAC(prk, T(n-1) || info || n). HMAC-SHA256 yields 32 bytes and the
        // output is 32 bytes, so the loop runs exactly once.
        while (written < out.length) {
            byte[] input = new byte[previous.length + info.length + 1];
            System.arraycopy(previous, 0, input, 0, previous.length);
            System.arraycopy(info, 0, input, previous.length, info.length);
            input[input.length - 1] = (byte) block;
            previous = hmacSha256(prk, input);
            int take = Math.min(previous.length, out.length - written);
            System.arraycopy(previous, 0, out, written, take);
            written += take;
            block++;
        }
        return out;
    }

    public static byte[] hmacSha256(byte[] key, byte[] value) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // SecretKeySpec rejects an empty key. HMAC pads short keys with zeros to the 64-byte
            // block, so 64 zero bytes give the same MAC as an empty key.
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[64] : key, "HmacSHA256"));
            return mac.doFinal(value);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void writeLengthPrefixed(ByteArrayOutputStream out, byte[] value) {
        long length = value.length;
        // Writes the length as 8 little-endian bytes before the data. For example, length 300
        // gives 2C 01 00 00 00 00 00 00.
        for (int i = 0; i < 8; i++) out.write((int) ((length >>> (8 * i)) & 255));
        out.write(value, 0, value.length);
    }

    public static byte[] aesGcmEncrypt(byte[] key, String associatedData, byte[] plaintext)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Each call takes a fresh random 12-byte IV. The output is IV, then ciphertext, then the
        // 16-byte tag.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The AES key is never the given key itself. HKDF derives 32 bytes from it with fixed salt
        // and info labels, so this is AES-256, and decrypt must use the same labels.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hkdf(key, "OTV1 enc salt".getBytes(StandardCharsets.UTF_8), "OTV1 enc".getBytes(StandardCharsets.UTF_8)), "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(plaintext);
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return out;
    }

    public static byte[] aesGcmDecrypt(byte[] key, String associatedData, byte[] encoded) throws GeneralSecurityException {
        // 12 IV bytes plus the 16-byte tag is the minimum size of a valid message.
        if (encoded.length < 12 + 16)
            throw new GeneralSecurityException("short ciphertext");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hkdf(key, "OTV1 enc salt".getBytes(StandardCharsets.UTF_8), "OTV1 enc".getBytes(StandardCharsets.UTF_8)), "AES"), new GCMParameterSpec(128, encoded, 0, 12));
        cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
        // doFinal checks the tag against the ciphertext and the associated data, and throws a
        // GeneralSecurityException subclass on any mismatch.
        return cipher.doFinal(encoded, 12, encoded.length - 12);
    }

    public static byte[] randomBytes(int count) {
        byte[] out = new byte[count];
        RANDOM.nextBytes(out);
        return out;
    }

    public static byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** HMAC over the target, the sequence number and the hex SHA-256 of the body, base64url-encoded. */
    public static String signRequest(byte[] key, String target, int sequence, byte[] body) {
        // Fields are joined with newlines after a fixed prefix. The verifier must rebuild exactly
        // these bytes, including the decimal sequence and the lowercase hex body hash.
        return encodeBase64Url(hmacSha256(key, ("OTV1-R\n" + target + "\n" + sequence + "\n" + toHex(sha256(body))).getBytes(StandardCharsets.UTF_8)));
    }

    public static byte[] base64UrlDecode(String value) {
        // Null becomes the empty string, which decodes to an empty array. Surrounding whitespace
        // and trailing '=' are removed, so both padded and unpadded input decode.
        String normalized = value == null ? "" : value.trim();
        while (normalized.endsWith("="))
            normalized = normalized.substring(0, normalized.length() - 1);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return Base64.decode(normalized, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return java.util.Base64.getUrlDecoder().decode(normalized);
    }
}
