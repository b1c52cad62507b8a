/*
 * Delivers application data from an SslSocketImpl as an InputStream. When the current InputRecord
 * is used up, the next record is pulled through source.readRecord, and reads then copy out of that
 * record. The single-byte read and skip both go through the bulk read, which is synchronized on
 * the stream. Any failure during a read is passed to the socket's handleException.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

class AppDataInputStream extends InputStream {

    /**
     * Static scratch space that skip reads into and then discards; its length caps each skip step
     * at 1024 bytes.
     */
    private static final byte[] skipBuffer;

    private SslSocketImpl source;

    /**
     * Holds the current record; read copies out of it and has it refilled by source.readRecord
     * once its available() drops to 0.
     */
    InputRecord buffer;

    /**
     * Reused one-byte target, so read() can take the bulk read path without allocating.
     */
    private final byte[] singleByte = new byte[1];
    private static final Debug debug;
    private static final String[] decryptedStrings;

    // String constants are stored XOR-masked and decoded when the class loads.
    static {
        String[] encoded = {"", ""};
        String[] strings = new String[encoded.length];
        for (int slot = 0; slot < encoded.length; slot++) {
            strings[slot] = decodeChars(prepareChars(encoded[slot]));
        }
        decryptedStrings = strings;
        skipBuffer = new byte[1024];
        debug = Debug.getInstance(decodeChars(prepareChars("")));
    }

    AppDataInputStream(SslSocketImpl source) {
        this.buffer = new InputRecord();
        this.source = source;
    }

    /**
     * Counts only bytes already held in buffer and never pulls a new record, so 0 can mean a
     * closed input or simply nothing buffered yet.
     */
    @Override
    public int available() throws IOException {
        if (this.source.isInputClosed()) {
            return 0;
        }
        if (this.buffer.hasData()) {
            return this.buffer.available();
        }
        return 0;
    }

    /**
     * Reads one byte through the bulk read; the 255 mask turns a signed byte such as -1 into 255,
     * so only a real end of stream yields -1.
     */
    @Override
    public synchronized int read() throws IOException {
        return read(this.singleByte, 0, 1) <= 0 ? -1 : 255 & this.singleByte[0];
    }

    @Override
    public synchronized int read(byte[] target, int offset, int length) throws IOException {
        if (target == null) {
            throw new NullPointerException();
        }
        // The subtraction form of the bound check avoids the int overflow that offset + length
        // could reach.
        if (offset < 0 || length < 0 || length > target.length - offset) {
            throw new IndexOutOfBoundsException();
        }
        if (this.source.isInputClosed()) {
            return -1;
        }
        while (true) {
            try {
                // A new record is fetched only when the current one is used up, and the loop then
                // comes round again to copy from it.
                if (this.buffer.available() == 0) {
                    this.source.readRecord(this.buffer);
                    if (this.source.isInputClosed()) {
                        return -1;
                    }
                } else {
                    // Copies no more than the record holds. For example, a 4096-byte request
                    // against 300 buffered bytes copies 300 and leaves the rest for a later call.
                    int min = Math.min(length, this.buffer.available());
                    int read = this.buffer.read(target, offset, min);
                    // A zero-length request returns 0 once a record is buffered, rather than
                    // looping on zero-byte copies.
                    if (length == 0 && read == 0) {
                        return 0;
                    }
                    // A zero-byte copy for a nonzero request is only logged, and the loop tries
                    // again.
                    if (read == 0 && debug != null && Debug.isOn(decryptedStrings[0])) {
                        System.out.println(decryptedStrings[1]);
                    }
                    if (read != 0) {
                        return read;
                    }
                }
            } catch (Exception e) {
                // Checked and unchecked failures both go to the socket's handleException; if that
                // returns, this read reports -1.
                this.source.handleException(e);
                return -1;
            }
        }
    }

    /**
     * Discards data in chunks of up to 1024 bytes. For example, 2500 becomes 1024, 1024 and 452
     * when each read is full. It stops at end of stream, so the result can be less than asked, and
     * a zero or negative amount returns 0.
     */
    @Override
    public synchronized long skip(long amount) throws IOException {
        long skipped = 0;
        while (amount > 0) {
            int min = (int) Math.min(amount, skipBuffer.length);
            int read = read(skipBuffer, 0, min);
            if (read <= 0) {
                break;
            }
            amount -= read;
            skipped += read;
        }
        return skipped;
    }

    @Override
    public void close() throws IOException {
        this.source.close();
    }

    private static char[] prepareChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // Single-character constants carry an extra mask on their only character.
        if (chars.length < 2) {
            chars[0] ^= 0x58;
        }
        return chars;
    }

    /**
     * Each character is XORed with a key picked by its position modulo 5, so positions 0 and 5 use
     * 125 and position 7 uses 32. The result is interned.
     */
    private static String decodeChars(char[] chars) {
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[index] ^= key;
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
