/*
 * Reads bit fields of any width from a byte array, with the roles of bytePos, bitPos and endPos
 * fixed by the constructor's mode as the class comment lays out. readBit, readBits and skipBits
 * pick their arithmetic by mode, and most moves end in checkInvariant, which tests the new
 * position against the limit. In modes other than 1 and 3, byte steps go through
 * isEmulationPrevention so a 0x03 after two zero bytes is passed over. The exp-Golomb readers are
 * built on readBit and readBits, and hasMoreData peeks one such code and then restores the
 * position.
 */
package app.ui;

/**
 * Bit-level reader over a byte array. What the position fields hold depends on
 * {@link #mode}: in mode 3 bytePos/bitPos are the read position and endPos is the
 * byte limit; in modes 1 and 4 bitPos/endPos are the read position and bytePos is
 * the byte limit. Mode 1 reads bits least significant first, mode 4 skips
 * emulation prevention bytes. AdbConnection also uses mode 0 to carry a message.
 */
public final class BitReader {
    /**
     * Set once by the constructor; the (byte[]) constructor gives 1, (data, offset, limit) gives
     * 4, (limit, data) gives 3, (int, int) gives 2, and (int) takes the value as passed.
     */
    public final int mode;
    public byte[] buffer;
    public int bytePos;
    public int bitPos;
    public int endPos;

    /**
     * Only mode 3 gets a starting buffer here, from q.v_2.f; every other mode leaves buffer null
     * until it is assigned or reset is called.
     */
    public BitReader(int mode) {
        this.mode = mode;
        switch (mode) {
            case 3:
                buffer = q.v_2.f;
                return;
            default:
                return;
        }
    }

    /**
     * The position counts as valid inside the data or exactly at its end with no bits used. For
     * example, with a limit of 10, byte 10 bit 0 passes, but byte 10 bit 3 and any negative byte
     * offset fail. The outcome is handed to q.a_2.i.
     */
    public final void checkInvariant() {
        switch (mode) {
            case 3: {
                int offset = bytePos;
                boolean valid;
                if (offset >= 0) {
                    int limit = endPos;
                    valid = offset < limit || offset == limit && bitPos == 0;
                } else {
                    valid = false;
                }
                q.a_2.i(valid);
                return;
            }
            default: {
                int offset = bitPos;
                boolean valid;
                if (offset >= 0) {
                    int limit = bytePos;
                    valid = offset < limit || offset == limit && endPos == 0;
                } else {
                    valid = false;
                }
                q.a_2.i(valid);
                return;
            }
        }
    }

    /**
     * Uses the mode-3 layout: with endPos 10, bytePos 4 and bitPos 3 this gives 6*8-3 = 45.
     */
    public final int bitsRemaining() {
        return (endPos - bytePos) * 8 - bitPos;
    }

    /**
     * With the mode-3 layout, a position partway through a byte moves to bit 0 of the next byte;
     * an aligned position stays where it is.
     */
    public final void byteAlign() {
        if (bitPos == 0) {
            return;
        }
        bitPos = 0;
        bytePos++;
        checkInvariant();
    }

    /**
     * Uses the mode-4 layout and does not move the reader. For example, byte 0 bit 6 plus 5 bits
     * gives newBit 11, which carries to byte 1 bit 3.
     */
    public final boolean hasBits(int count) {
        int offset = bitPos;
        int wholeBytes = count / 8;
        int newByte = offset + wholeBytes;
        int newBit = endPos + count - wholeBytes * 8;
        if (newBit > 7) {
            newByte++;
            newBit -= 8;
        }
        // Every emulation prevention byte between here and the target pushes the target one byte
        // further, because readBits and skipBits step over it.
        while (++offset <= newByte && newByte < bytePos) {
            if (isEmulationPrevention(offset)) {
                newByte++;
                offset += 2;
            }
        }
        int limit = bytePos;
        return newByte < limit || newByte == limit && newBit == 0;
    }

    /**
     * A 1 must appear before the limit, and 2*zeros+1 bits must fit from the saved start; with 3
     * leading zeros that is 7 bits: the zeros, the 1 and a 3-bit suffix.
     */
    public final boolean hasMoreData() {
        int savedByte = bitPos;
        int savedBit = endPos;
        int leadingZeros = 0;
        while (bitPos < bytePos && !readBit()) {
            leadingZeros++;
        }
        // Reaching the limit means only zero bits were left, so no complete code follows.
        boolean atEnd = bitPos == bytePos;
        bitPos = savedByte;
        endPos = savedBit;
        return !atEnd && hasBits(leadingZeros * 2 + 1);
    }

    /**
     * The alignment test goes to q.a_2.i before the mode-3 byte offset is returned.
     */
    public final int getBytePosition() {
        q.a_2.i(bitPos == 0);
        return bytePos;
    }

    /**
     * Absolute bit index under the mode-3 layout: byte 5 bit 2 gives 42.
     */
    public final int getBitPosition() {
        return bytePos * 8 + bitPos;
    }

    /**
     * Mode 1 counts bit offsets from the least significant end of the byte; all other modes count
     * from the most significant end.
     */
    public final boolean readBit() {
        switch (mode) {
            case 1: {
                boolean bit = ((buffer[bitPos] & 0xff) >> endPos & 1) == 1;
                skipBits(1);
                return bit;
            }
            case 3: {
                boolean bit = (buffer[bytePos] & 128 >> bitPos) != 0;
                advance();
                return bit;
            }
            default: {
                boolean bit = (buffer[bitPos] & 128 >> endPos) != 0;
                advance();
                return bit;
            }
        }
    }

    /**
     * Returns the next count bits as an int, most significant first except in mode 1, and advances
     * past them.
     */
    public final int readBits(int count) {
        switch (mode) {
            case 1: {
                int offset = bitPos;
                int read = Math.min(count, 8 - endPos);
                int next = offset + 1;
                byte[] data = buffer;
                // Mode 1 first takes up to 8-endPos bits above the bit offset, then ORs each
                // following byte in above what it already has. With endPos 5 and count 6, it takes
                // 3 bits, then the next byte shifted left by 3, and the final mask keeps 6 bits.
                int value = (data[offset] & 0xff) >> endPos & 255 >> 8 - read;
                while (read < count) {
                    value |= (data[next] & 0xff) << read;
                    read += 8;
                    next++;
                }
                skipBits(count);
                return value & -1 >>> 32 - count;
            }
            case 3: {
                int result = 0;
                // Count 0 needs its own branch, because Java takes int shift distances mod 32, so
                // -1 >>> 32 would keep all bits instead of none.
                if (count != 0) {
                    bitPos += count;
                    int value = 0;
                    int bit;
                    while (true) {
                        bit = bitPos;
                        // Each full byte crossed is shifted left by the bits still owed. From
                        // bitPos 6 with count 5, bitPos becomes 11, byte0 goes in shifted by 3,
                        // and the top 3 bits of byte1 fill the rest, giving byte0's low 2 bits
                        // followed by 3 bits of byte1.
                        if (bit <= 8) {
                            break;
                        }
                        bit -= 8;
                        bitPos = bit;
                        value |= (buffer[bytePos++] & 0xff) << bit;
                    }
                    byte[] data = buffer;
                    int offset = bytePos;
                    result = -1 >>> 32 - count & (value | (data[offset] & 0xff) >> 8 - bit);
                    // Ending exactly on a byte boundary moves on to bit 0 of the next byte, so
                    // bitPos stays within 0 to 7.
                    if (bit == 8) {
                        bitPos = 0;
                        offset++;
                        bytePos = offset;
                    }
                    checkInvariant();
                    return result;
                }
                return result;
            }
            default: {
                endPos += count;
                int value = 0;
                int bit;
                int step;
                while (true) {
                    bit = endPos;
                    step = 2;
                    if (bit <= 8) {
                        break;
                    }
                    bit -= 8;
                    endPos = bit;
                    byte[] data = buffer;
                    int offset = bitPos;
                    value |= (data[offset] & 0xff) << bit;
                    // After a byte is used, the step is 2 when the next byte is emulation
                    // prevention, so that byte is never read as data.
                    if (!isEmulationPrevention(offset + 1)) {
                        step = 1;
                    }
                    bitPos = offset + step;
                }
                byte[] data = buffer;
                int offset = bitPos;
                int result = -1 >>> 32 - count & (value | (data[offset] & 0xff) >> 8 - bit);
                if (bit == 8) {
                    endPos = 0;
                    bitPos = offset + (!isEmulationPrevention(offset + 1) ? 1 : step);
                }
                checkInvariant();
                return result;
            }
        }
    }

    /**
     * Mode-3 layout. Each whole output byte joins the current byte shifted left by bitPos with the
     * high bits of the next byte. The last count&7 bits go into the top of target[wholeBytes], and
     * its lower bits are kept.
     */
    public final void readBytes(int count, byte[] target) {
        int wholeBytes = count >> 3;
        for (int index = 0; index < wholeBytes; index++) {
            int offset = bytePos;
            int next = bytePos = offset + 1;
            int shift = bitPos;
            byte high = target[index] = (byte) (buffer[offset] << shift);
            target[index] = (byte) ((0xff & buffer[next]) >> 8 - shift | high);
        }
        int remaining = count & 7;
        if (remaining == 0) {
            return;
        }
        byte kept = target[wholeBytes] &= 255 >> remaining;
        int shift = bitPos;
        if (shift + remaining > 8) {
            target[wholeBytes] = (byte) (kept | (buffer[bytePos++] & 0xff) << shift);
            bitPos = shift - 8;
        }
        int end = bitPos + remaining;
        bitPos = end;
        byte[] data = buffer;
        int offset = bytePos;
        target[wholeBytes] = (byte) ((byte) ((0xff & data[offset]) >> 8 - end << 8 - remaining) | target[wholeBytes]);
        if (end == 8) {
            bitPos = 0;
            offset++;
            bytePos = offset;
        }
        checkInvariant();
    }

    /**
     * Counts over 32 are read in two parts, the high count-32 bits first and then the low 32. A
     * 40-bit read takes 8 and then 32, and both parts are widened as unsigned values.
     */
    public final long readBitsToLong(int count) {
        if (count <= 32) {
            int value = readBits(count);
            int level = q.v_2.a;
            return 0xffffffffL & value;
        }
        int high = readBits(count - 32);
        int low = readBits(32);
        int level = q.v_2.a;
        return 0xffffffffL & low | (high & 0xffffffffL) << 32;
    }

    /**
     * Needs bit 0 of a byte, with the test passed to q.a_2.i, then copies whole bytes straight
     * from the buffer.
     */
    public final void readAlignedBytes(int count, byte[] target) {
        q.a_2.i(bitPos == 0);
        System.arraycopy(buffer, bytePos, target, 0, count);
        bytePos += count;
        checkInvariant();
    }

    /**
     * Counts the zero bits up to the first 1, then adds the next zeros-many bits to 2^zeros-1. For
     * 00101, 2 zeros and suffix 01 give 3+1 = 4.
     */
    public final int readUnsignedExpGolomb() {
        int leadingZeros = 0;
        while (!readBit()) {
            leadingZeros++;
        }
        return ((1 << leadingZeros) - 1) + (leadingZeros > 0 ? readBits(leadingZeros) : 0);
    }

    /**
     * Maps code k to ceil(k/2), positive for odd k and negative for even k: 0→0, 1→1, 2→-1, 3→2,
     * 4→-2.
     */
    public final int readSignedExpGolomb() {
        int codeNum = readUnsignedExpGolomb();
        int sign = codeNum % 2 == 0 ? -1 : 1;
        return (codeNum + 1) / 2 * sign;
    }

    /**
     * Sets the mode-3 layout: position byte 0 bit 0, with the limit in endPos.
     */
    public final void reset(int limit, byte[] data) {
        buffer = data;
        bytePos = 0;
        bitPos = 0;
        endPos = limit;
    }

    public final void resetFrom(q.o_2 source) {
        byte[] data = source.a;
        reset(source.c, data);
        seekBit(source.b * 8);
    }

    /**
     * Splits an absolute bit index into byte and bit: 42 gives byte 5, bit 2.
     */
    public final void seekBit(int position) {
        bitPos = position - (bytePos = position / 8) * 8;
        checkInvariant();
    }

    // true at a 0x03 byte that follows two zero bytes
    public final boolean isEmulationPrevention(int i) {
        // The limit comes from bytePos, as in modes 1 and 4. Requiring i ≥ 2 makes sure both
        // preceding bytes exist.
        int limit = this.bytePos;
        return 2 <= i && i < limit && this.buffer[i] == 3 && this.buffer[i + (-2)] == 0 && this.buffer[i + (-1)] == 0;
    }

    /**
     * When bit 8 is reached the reader moves to the next byte. In modes other than 3 that step is
     * 2 when the next byte is emulation prevention.
     */
    public final void advance() {
        switch (mode) {
            case 3:
                if (++bitPos == 8) {
                    bitPos = 0;
                    bytePos++;
                }
                checkInvariant();
                return;
            default: {
                if (++endPos == 8) {
                    endPos = 0;
                    int offset = bitPos;
                    bitPos = offset + (isEmulationPrevention(offset + 1) ? 2 : 1);
                }
                checkInvariant();
                return;
            }
        }
    }

    public final void skipBits(int count) {
        switch (mode) {
            case 1: {
                int wholeBytes = count / 8;
                bitPos += wholeBytes;
                // Adds whole bytes, then the leftover bits with a carry. With endPos 6 and count
                // 11, it adds 1 byte, endPos becomes 9, and the carry gives 2 bytes and bit 1.
                endPos = count - wholeBytes * 8 + endPos;
                if (endPos > 7) {
                    bitPos++;
                    endPos -= 8;
                }
                int offset = bitPos;
                boolean valid = offset >= 0 && (offset < bytePos || offset == bytePos && endPos == 0);
                q.a_2.i(valid);
                return;
            }
            case 3: {
                int wholeBytes = count / 8;
                bytePos += wholeBytes;
                bitPos = count - wholeBytes * 8 + bitPos;
                if (bitPos > 7) {
                    bytePos++;
                    bitPos -= 8;
                }
                checkInvariant();
                return;
            }
            default: {
                int oldByte = bitPos;
                int wholeBytes = count / 8;
                bitPos = oldByte + wholeBytes;
                endPos = count - wholeBytes * 8 + endPos;
                if (endPos > 7) {
                    bitPos++;
                    endPos -= 8;
                }
                // The loop bound rises as bitPos grows, so bytes reached because of a skipped
                // emulation byte are checked as well.
                for (int index = oldByte + 1; index <= bitPos; index++) {
                    if (isEmulationPrevention(index)) {
                        bitPos++;
                        index += 2;
                    }
                }
                checkInvariant();
                return;
            }
        }
    }

    /**
     * Mode-3 layout; only valid at a byte boundary, and the result of that test goes to q.a_2.i.
     */
    public final void skipBytes(int count) {
        q.a_2.i(this.bitPos == 0);
        this.bytePos += count;
        checkInvariant();
    }

    /**
     * Mode 1 covers the whole array, from byte 0 bit 0 up to data.length.
     */
    public BitReader(byte[] data) {
        mode = 1;
        buffer = data;
        bytePos = data.length;
    }

    /**
     * Mode 4 starts at offset with limit as the end, and checkInvariant checks that offset is
     * within range.
     */
    public BitReader(byte[] data, int offset, int limit) {
        mode = 4;
        buffer = data;
        bitPos = offset;
        bytePos = limit;
        endPos = 0;
        checkInvariant();
    }

    /**
     * Mode 3 starts at byte 0 bit 0 with limit as the end.
     */
    public BitReader(int limit, byte[] data) {
        mode = 3;
        buffer = data;
        endPos = limit;
    }

    /**
     * Mode 2 keeps both ints and allocates bitPos*2-1 bytes, so 4 gives a 7-byte buffer.
     */
    public BitReader(int bytePos, int bitPos) {
        mode = 2;
        this.bytePos = bytePos;
        this.bitPos = bitPos;
        buffer = new byte[bitPos * 2 - 1];
        endPos = 0;
    }
}
