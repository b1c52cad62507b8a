/*
 * Models a renegotiation_info TLS extension whose body is a one-byte length followed by that many
 * payload bytes. A block is built from one array, from two arrays joined, or parsed from a
 * HandshakeInStream, and writeTo writes the type id, a 16-bit body length, the length byte and the
 * payload. Every constructor sets encodedLength to dataLength + 1, and the parsing constructor
 * also rejects any other declared length. EMPTY is the shared zero-length block.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

final class ByteBlock extends TlsExtension {

    /**
     * Private copy of the payload; it is null for EMPTY and for a parsed block of length 0, so
     * users test dataLength or null before touching it.
     */
    final byte[] data;

    /**
     * Body length as written in the extension header: the length byte plus the payload.
     */
    final int encodedLength;

    final int dataLength;

    static final ByteBlock EMPTY;
    private static final String[] decryptedStrings;

    // String constants are stored XOR-masked and decoded when the class loads.
    static {
        String[] encoded = {"", "", "", "", "", ""};
        String[] strings = new String[encoded.length];
        for (int slot = 0; slot < encoded.length; slot++) {
            // Each character is XORed with a key chosen by its position modulo 5; for example,
            // position 6 uses 94 again.
            char[] chars = encoded[slot].toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 94;
                        break;
                    case 1:
                        key = 125;
                        break;
                    case 2:
                        key = 60;
                        break;
                    case 3:
                        key = 31;
                        break;
                    default:
                        key = 43;
                        break;
                }
                chars[index] ^= key;
                index++;
            } while (index < chars.length);
            strings[slot] = new String(chars).intern();
        }
        decryptedStrings = strings;
        // Built after the strings are decoded: no array, length 0 and an encodedLength of 1.
        EMPTY = new ByteBlock((byte) 0);
    }

    /**
     * Used only for EMPTY; the byte becomes the payload length, and no data array is kept.
     */
    private ByteBlock(byte b) {
        super(ExtensionType.RENEGOTIATION_INFO);
        this.dataLength = b;
        this.data = null;
        this.encodedLength = this.dataLength + 1;
    }

    /**
     * Copies the caller's array, so later changes to it don't alter the block.
     */
    ByteBlock(byte[] bytes) {
        super(ExtensionType.RENEGOTIATION_INFO);
        this.dataLength = bytes.length;
        this.data = new byte[this.dataLength];
        System.arraycopy(bytes, 0, this.data, 0, bytes.length);
        this.encodedLength = this.dataLength + 1;
    }

    /**
     * Joins first then second; for example, two 12-byte arrays give a 24-byte payload and an
     * encodedLength of 25.
     */
    ByteBlock(byte[] first, byte[] second) {
        super(ExtensionType.RENEGOTIATION_INFO);
        this.dataLength = first.length + second.length;
        this.data = new byte[this.dataLength];
        System.arraycopy(first, 0, this.data, 0, first.length);
        System.arraycopy(second, 0, this.data, first.length, second.length);
        this.encodedLength = this.dataLength + 1;
    }

    /**
     * Reads the length byte and the payload, then throws SSLProtocolException if the declared
     * extension length doesn't match. For example, encodedLength 13 requires exactly 12 payload
     * bytes. The check runs after the bytes are consumed.
     */
    ByteBlock(HandshakeInStream handshakeInStream, int encodedLength) throws IOException {
        super(ExtensionType.RENEGOTIATION_INFO);
        this.encodedLength = encodedLength;
        this.dataLength = handshakeInStream.readInt8();
        if (this.dataLength != 0) {
            this.data = new byte[this.dataLength];
            handshakeInStream.read(this.data);
        } else {
            this.data = null;
        }
        if (encodedLength != this.dataLength + 1) {
            throw new SSLProtocolException("Invalid " + type + " extension");
        }
    }

    /**
     * Size on the wire is 2 bytes of type, 2 bytes of length, 1 length byte and the payload, so 12
     * payload bytes give 17.
     */
    @Override // com.ibm.jsse2.TlsExtension
    int getEncodedLength() {
        return 5 + this.dataLength;
    }

    @Override // com.ibm.jsse2.TlsExtension
    void writeTo(HandshakeOutStream handshakeOutStream) throws IOException {
        handshakeOutStream.writeInt16(type.id);
        handshakeOutStream.writeInt16(this.encodedLength);
        handshakeOutStream.writeInt8(this.dataLength);
        // Skipping the write at length 0 lets EMPTY, whose data is null, be written.
        if (this.dataLength != 0) {
            handshakeOutStream.write(this.data);
        }
    }

    /**
     * Payload bytes print as unsigned decimals (0xF0 shows as 240), separated by one constant; a
     * null payload prints a different constant instead.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(decryptedStrings[2] + type + decryptedStrings[0] + this.dataLength + decryptedStrings[1]);
        if (this.data == null) {
            sb.append(decryptedStrings[5]);
        } else {
            for (int i = 0; i < this.data.length; i++) {
                if (i != 0) {
                    sb.append(decryptedStrings[4]);
                }
                sb.append(this.data[i] & 255);
            }
        }
        sb.append(decryptedStrings[3]);
        return sb.toString();
    }
}
