package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;

@SuppressWarnings("serial")
class OutputRecord extends ByteArrayOutputStream implements RecordLayer {

    private RecordSink sink;
    private int flushedOffset;

    // true until the first record has been written; only then may a
    // client hello still be rewritten in the SSL 2.0 compatible form
    private boolean helloPending = true;

    protected byte contentType;

    ProtocolVersion recordVersion = ProtocolVersion.DEFAULT_MIN;

    private ProtocolVersion helloVersion = ProtocolVersion.DEFAULT_MAX;

    static final Debug debug = Debug.getInstance(decodeString(decodeChars("")));
    private static final String[] strings;

    static {
      String[] T = new String[11];
      int i = 0;
      int j = -1;
      String s = "";
      loop:
      while (true) {
        String s1 = decodeString(decodeChars(s));
        switch (j) {
          default:
            T[i] = s1;
            i = 1;
            s = "";
            j = 0;
            continue;
          case 0:
            T[i] = s1;
            i = 2;
            s = "";
            j = 1;
            continue;
          case 1:
            T[i] = s1;
            i = 3;
            s = "";
            j = 2;
            continue;
          case 2:
            T[i] = s1;
            i = 4;
            s = "";
            j = 3;
            continue;
          case 3:
            T[i] = s1;
            i = 5;
            s = "";
            j = 4;
            continue;
          case 4:
            T[i] = s1;
            i = 6;
            s = "";
            j = 5;
            continue;
          case 5:
            T[i] = s1;
            i = 7;
            s = "";
            j = 6;
            continue;
          case 6:
            T[i] = s1;
            i = 8;
            s = "";
            j = 7;
            continue;
          case 7:
            T[i] = s1;
            i = 9;
            s = "";
            j = 8;
            continue;
          case 8:
            T[i] = s1;
            i = 10;
            s = "";
            j = 9;
            continue;
          case 9:
            T[i] = s1;
            break loop;
        }
      }
      strings = T;
    }
    
    synchronized void setRecordVersion(ProtocolVersion recordVersion) {
    	this.recordVersion =recordVersion ;
    }
    
    synchronized void setHelloVersion(ProtocolVersion hellovVersion) {
    	this.helloVersion =hellovVersion ;
    }

    /**
     * Constructor for the record object.
     *
     * @param type the type of SSL record
     * @param size the initial size of the buffer
     */
   OutputRecord(byte type, int size) {
        super(size);
        count = 5;  // five byte header
        contentType = type;
        flushedOffset = count;
    }

    /**
     * Constructor for the record object.
     *
     * @param type the type of SSL record
     */
   OutputRecord(byte type) {
        this(type, bufferSizeFor(type));
    }

    private static int bufferSizeFor(byte type) {
        if (type == 20 || type == 21) {
            // change cipher spec and alert records only need a small buffer
            return 539;
        } else {
            return 16921;
        }
    }



    /**
     * Resets the count to the end of the header, to reuse a
     * <code>OutputRecord</code> object.
     */
    @Override
    public synchronized void reset() {
        super.reset();
        count = 5; // five byte header
        flushedOffset = count; // 5 byte header
    }

    /**
     * Set the RecordSink that this OutputRecord will be flushed to. Note that
     * this OutputRecord still buffers its data, calling flushToSink() will
     * actually write/flush data to the RecordSink.
     */
    void setSink(RecordSink sink) {
        assert(contentType == 22);
        this.sink = sink;
    }

    /**
     * Write the data written since the last flush (see flushedOffset) to the
     * RecordSink if there is any.
     */
    void flushToSink() {
        int length = count - flushedOffset;
        if (length > 0) {
            writeToSink(buf, flushedOffset, length);
            flushedOffset = count;
        }
    }

    private void writeToSink(byte buf[], int offset, int length) {
        if (debug != null && Debug.isOn(strings[8])) {
            try {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[7] + length);
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                hd.encodeBuffer(new ByteArrayInputStream(buf, flushedOffset,
                        length), bOut);
                System.out.println(bOut.toString(strings[6]));
            } catch (IOException e) {
            }
        }
        sink.write(buf, flushedOffset, length);
        flushedOffset = count;
    }

    /**
     * Check if the record buffer is empty
     */
   boolean isEmpty() {
        return count == 5; // five byte header
    }

    /**
     * Check whether this is an alert record whose first payload byte
     * equals the given value.
     *
     * @param type expected value of the first payload byte
     * @return true if in fact the data are these contents else false
     */
   boolean hasHandshakeType(byte type) {
        // we check (count > 6) which is (count > (5 + 1))
        // where 5 is for the header
        // and 1 is for the first payload byte
        if (count <= 6 || contentType != 21) {
            return false;
        }

        return (buf[6] == type);
    }

    /**
     * Encrypt the data and write the record.
     */
   void encryptAndWrite(CipherBox box) throws IOException {
        // if we have handshake messages buffered in the sink, flush them
        // before writing the records for this output stream
        if (contentType == 22) {
            flushToSink();
        }
        if (box.size() != 0) {
            write(box.encrypt(contentType, buf, 5, count - 5));
        }
    }

    /**
     * Encrypt the payload in place but do not write it out. Just update
     * the count value.
     */
   void encryptPayload(KeyState state) {
        int payloadLen = count - 5;
        count = 5 + state.encrypt(buf, 5, payloadLen, contentType);
    }

    /**
     * Get available capacity of the record buffer minus the header.
     */
   final int availableCapacity() {
        return 16384 - (count - 5); // five byte header;
    }

    /**
     * Get the ContentType of this record
     */
   final byte getContentType() {
        return contentType;
    }

    void writeRecord(OutputStream outputStream) throws IOException {
        if (count == 5) { // five byte header
            return;
        }

        int dataOffset = 5;
        int dataLen = count - dataOffset;
        if (dataLen < 0) {
            throw new SSLException(strings[0] +
                                   dataLen);
        }
        if (debug != null &&
            (Debug.isOn(strings[5]) || Debug.isOn(strings[4]))) {
            if ((debug != null && Debug.isOn(strings[5])) ||
                (getContentType() == 20)) {
                System.out.println(Thread.currentThread().getName() +
                        strings[1] +
                        recordVersion + " " + CertificateUsageChecker.contentTypeName(getContentType()) +
                        strings[2] + dataLen);
            }
        }

        // If this packet is client hello message, rewrite it as a
        // V2 compatible client hello message
        if (helloPending && isClientHello()) {
            byte[] handshakeFragment = new byte[dataLen - 4];

            // Copy out the handshake fragment
            System.arraycopy(buf, dataOffset + 4,
                      handshakeFragment, 0, handshakeFragment.length);

            rewriteClientHello(handshakeFragment);

            // flush the sink, then write the rewritten hello
            // starting after its two length bytes
            sink.flush();
            flushedOffset = 2;
            flushToSink();

            if (debug != null && Debug.isOn(strings[5])) {
                 System.out.println(Thread.currentThread().getName() +
                         strings[3] +
                         strings[2] +
                         (count - 2));
            }
        } else {
            // if no special handling, just set the record header
            buf[0] = contentType;

            buf[1] = recordVersion.major;
            buf[2] = recordVersion.minor;

            buf[3] = (byte)(dataLen >> 8);
            buf[4] = (byte)dataLen;
        }
        helloPending = false;
            // write out the record
        writeRaw(outputStream, buf, 0, count);
        reset();
    }

   void writeRaw(
            OutputStream outputStream,
            byte[] buffer,
            int offset,
            int len) throws IOException {
        outputStream.write(buffer, offset, len);

        outputStream.flush();

        if (debug != null && Debug.isOn(strings[9])) {
            try {
                HexDumpEncoder hd = new HexDumpEncoder();

                ByteBuffer bb = ByteBuffer.wrap(buffer, offset, len);
                System.out.println(strings[10] +
                        bb.remaining());

                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                hd.encodeBuffer(bb, bOut);

                System.out.println(bOut.toString(strings[6]));
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private boolean isClientHello() {
        return helloPending && helloVersion == ProtocolVersion.SSL_V2
                && contentType == 22 && buf[5] == 0x01 /* CLIENT HELLO */
                && buf[43] == 0x00; // Session Id Length

    }

    // buf[0] buf[1] - Record Length. The highest bit is set to one.
    //
    // buf[2] - Handshake Type: CLIENT HELLO 0x01.
    // buf[3] buf[4] - Version, copied from the client hello.
    // buf[5] buf[6] - Cipher Suite Length.
    // buf[7] buf[8] - Session Id Length, zero.
    // buf[9] buf[10] - Challenge Length, 32.
    // buf[11] ... - Cipher Suites.
    // Each cipher kind is 3 bytes.
    // ... buf[length] - Challenge.
    private void rewriteClientHello(
            byte[] handshakeFragment) throws SSLException {
        // Offset of the cipher suites
        int cipherSpecOffset = 34 + 1 + handshakeFragment[34];

        // Number of the cipher suites
        int cipherSpecNumber =
                (((((int)handshakeFragment[cipherSpecOffset]) & 0xFF) << 8) +
                ( ((int)handshakeFragment[cipherSpecOffset + 1]) & 0xFF )) / 2;

        cipherSpecOffset += 2;      // the offset of the cipher suites

        count = 11;      // the offset of  cipher suites

        int totalLen = 0;
        for (int i = 0; i < cipherSpecNumber; i++) {
            totalLen += writeCipherSuite(
                    handshakeFragment[cipherSpecOffset++],
                    handshakeFragment[cipherSpecOffset++]);
        }

        buf[2] = 1;
        buf[3] = handshakeFragment[0];   // the major version
        buf[4] = handshakeFragment[1];   // the minor version

        // the length of cipher suites
        buf[5] = (byte)(totalLen >>> 8);
        buf[6] = (byte)totalLen;

        // the length of session id
        buf[7] = 0;
        buf[8] = 0;

        // the length of the challenge
        buf[9] = 0;
        buf[10] = 32;

        // Put the challenge to the buffer
        System.arraycopy(handshakeFragment,
                              2, buf, count, 32);
        count += 32;

        // fixed the header length
        count -= 2;
        buf[0] = (byte)(count >>> 8);
        buf[0] |= 0x80;
        buf[1] = (byte)count;
        count += 2;
    }

    /*
     * Writes one cipher suite in the SSL 2.0 three byte form, followed by
     * a second three byte entry when the tables have one for it.
     * Returns the number of bytes written.
     */
    private int writeCipherSuite(
            byte MSB, byte LSB) {
        buf[count++] = (byte)0x00;        // the first byte
        buf[count++] = MSB;  // second byte
        buf[count++] = LSB;  // third byte

        if (((int)LSB & 0xFF) >= suiteHigh.length || suiteHigh[LSB] == -1) {
            return 3;
        }
        buf[count++] = (byte)suiteHigh[LSB];
        buf[count++] = (byte)0x00;
        buf[count++] = (byte)suiteLow[LSB];
        return 6;
    }
    private static int[] suiteHigh = new int[] {};
    private static int[] suiteLow  = new int[] {};

    private static char[] decodeChars(String s) {
      char c[] = s.toCharArray();
      if (c.length >= 2) return c;
      if (c.length == 0)
        return c;
      c[0] ^= 0x70;
      return c;
    }
    private static String decodeString(char[] c) {
      for (int i = 0; i < c.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = 89;
            break;

          case 1:
            key = 91;
            break;

          case 2:
            key = 50;
            break;

          case 3:
            key = 59;
            break;

          default:
            key = 112;
            break;
        }
        c[i] ^= key;
      }
      return (new String(c)).intern();
    }
}
