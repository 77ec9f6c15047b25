package app.ui;

import android.util.Base64;

import app.config.Utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

public final class AdbConnection implements Closeable {
    // DER DigestInfo header for a SHA-1 digest
    public static final byte[] SIGNATURE_PREFIX = {48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20};
    public int localId = 1;
    public final Socket socket;
    public final DataInputStream input;
    public final OutputStream output;

    public AdbConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.input = new DataInputStream(socket.getInputStream());
        this.output = socket.getOutputStream();
    }

    public static byte[] encodePublicKey(PublicKey key) {
        RSAPublicKey pub = (RSAPublicKey) key;
        BigInteger n = pub.getModulus();
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        BigInteger inverse = two32.subtract(n.mod(two32).modInverse(two32));
        BigInteger rr = BigInteger.ONE.shiftLeft(4096).mod(n);
        ByteBuffer buffer = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(64);
        buffer.putInt(inverse.intValue());
        byte[] modulus = n.toByteArray();
        byte[] leModulus = new byte[256];
        for (int i = 0; i < 256 && i < modulus.length; i++) {
            leModulus[i] = modulus[modulus.length - 1 - i];
        }
        buffer.put(leModulus);
        byte[] modulusRR = rr.toByteArray();
        byte[] leModulusRR = new byte[256];
        for (int i = 0; i < 256 && i < modulusRR.length; i++) {
            leModulusRR[i] = modulusRR[modulusRR.length - 1 - i];
        }
        buffer.put(leModulusRR);
        buffer.putInt(pub.getPublicExponent().intValue());
        String b64 = Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
        return (b64 + " free-my-tv@tv\0").getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] readFileBytes(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                int count = in.read(buffer);
                if (count <= 0) break;
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    public final BitReader readMessage() throws IOException {
        byte[] header = new byte[24];
        this.input.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        BitReader message = new BitReader(0);
        message.bytePos = buffer.getInt();
        message.bitPos = buffer.getInt();
        message.endPos = buffer.getInt();
        int length = buffer.getInt();
        buffer.getInt();
        int magic = buffer.getInt();
        if (~message.bytePos != magic) {
            throw new IOException("invalid ADB message");
        }
        if (length < 0 || length > 1048576) {
            throw new IOException("ADB message too large");
        }
        message.buffer = new byte[length];
        this.input.readFully(message.buffer);
        return message;
    }

    @Override
    public final void close() {
        try {
            this.socket.close();
        } catch (IOException ignored) {
        }
    }

    public final void writeMessage(int command, int arg0, int arg1, byte[] payload) throws IOException {
        int length = payload == null ? 0 : payload.length;
        int checksum = 0;
        if (payload != null) {
            for (byte b : payload) {
                checksum = (checksum + (b & 255)) & -1;
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(checksum).putInt(~command);
        if (payload != null) {
            buffer.put(payload);
        }
        byte[] packet = buffer.array();
        this.output.write(packet);
        this.output.flush();
    }

    public final String execShell(String command) throws IOException {
        int localId = this.localId;
        this.localId = localId + 1;
        byte[] payload = Utils.concat3("shell:", command, "\u0000").getBytes(StandardCharsets.UTF_8);
        writeMessage(1313165391, localId, 0, payload);
        int remoteId = 0;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (true) {
            BitReader response = readMessage();
            if (response.endPos != localId) {
                continue;
            }
            switch (response.bytePos) {
                case 1163086915:
                    if (remoteId == 0 && response.bitPos == 0) {
                        throw new IOException("ADB refused the command");
                    }
                    writeMessage(1163086915, localId, response.bitPos, null);
                    return output.toString("UTF-8");
                case 1163154007:
                    byte[] data = response.buffer;
                    output.write(data);
                    writeMessage(1497451343, localId, response.bitPos, null);
                    break;
                case 1497451343:
                    remoteId = response.bitPos;
                    break;
                default:
                    break;
            }
        }
    }

    public static byte[] signPayload(PrivateKey key, byte[] message) throws IOException {
        try {
            // PKCS#1 v1.5 block built by hand for raw RSA
            byte[] block = new byte[256];
            block[1] = 1;
            int padEnd = 240 - message.length;
            for (int i = 2; i < padEnd; i++) {
                block[i] = -1;
            }
            System.arraycopy(SIGNATURE_PREFIX, 0, block, 241 - message.length, 15);
            System.arraycopy(message, 0, block, 256 - message.length, message.length);
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IOException("ADB signature: " + e.getMessage());
        }
    }

    public static void writeFileAtomic(File file, byte[] data) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("could not save " + file.getName());
        }
    }
}
