/*
 * Builds outgoing TLS records for the engine. Handshake, change cipher spec and alert records are
 * buffered in the inherited byte array, encrypted, then framed and copied into the engine's write
 * queue instead of a stream. Application data is framed in place inside an AppBuffer's ByteBuffer:
 * writeAppData drives writeFragment, which reserves the five byte header, seals the payload
 * through encryptInto, applies the KeyState through protectInto and then fills the header. The
 * pending-flush flag is only a marker for callers, since flush() clears it and writes nothing.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class EngineOutputRecord extends OutputRecord {

    private boolean flushPending = false;

    /**
     * Taken from engine.writeState at construction; every record that reaches writeRaw is enqueued
     * here.
     */
    private HandshakeQueue  queue;

    private SSLEngineImpl   engine;


    /*
     * Constructor for the record object.
     */
   EngineOutputRecord(byte type, SSLEngineImpl engine) {
        super(type, recordBufferSize(type));
        this.queue = engine.writeState;
        this.engine = engine;
    }


    /**
     * Type 23 gets an empty array because its records are built in the caller's AppBuffer, not
     * here; any type other than 20 to 23 throws.
     */
    private static int recordBufferSize(byte type) {
        switch (type) {
        case 20:
        case 21:
            // change cipher spec and alert records only need a small buffer
            return 539;

        case 22:
            return 16921;

        case 23:
            return 0;

        default:
            throw new RuntimeException(strings[1] + type);
        }
    }

    /*
     * Marks a flush as pending.
     */
   void markFlushPending() {
        flushPending = true;
    }

    /*
     * Clears the pending flush.
     */
    @Override
    public void flush() throws IOException {
        flushPending = false;
    }


    /*
     * Checks whether a flush is pending
     */
   boolean isFlushPending() {
        return flushPending;
    }

    /*
     * Encrypt the data in the buffer.
     */
    private void encryptInto(CipherBox box, ByteBuffer bb)
            throws IOException {
        // With a zero-size box the payload stays as it is, and moving position to limit lets the
        // caller's limit(position) keep all of it.
        if (box.size() != 0) {
            byte[] t = box.seal(getContentType(), bb);
            // The sealed bytes go at the current position once the limit is widened by their
            // length, so the backing array needs that much room past the old limit.
            bb.limit(bb.limit() + t.length);
            bb.put(t);
        } else {
            bb.position(bb.limit());
        }
    }


    void protectInto(KeyState state, ByteBuffer bb) {
        state.encodeTo(bb, contentType);
    }


    /*
     * Hands the record to the queue instead of an output stream.
     */
    @Override
    void writeRaw(OutputStream os, byte[] buf, int off, int len)
            throws IOException {
        // The bytes are copied into a fresh buffer, flipped to position 0 and limit len, because
        // writeRecord resets the shared array right after this returns.
        ByteBuffer bb = ByteBuffer.allocate(len);
        bb.put(buf, off, len).flip();
        queue.enqueue(bb);
    }


    /*
     * Encrypts and writes the buffered record, if there is one.
     */
    void flushRecord(CipherBox box, KeyState state)
            throws IOException {
        // Only buffered record types are accepted; type 23 and any other type throw.
        switch (getContentType()) {
        case 20:
        case 21:
        case 22:
            if (!isEmpty()) {
                encryptAndWrite(box);
                encryptPayload(state);
                // The null stream is never used, because the writeRaw override enqueues instead of
                // writing to a stream.
                writeRecord(null);
            }
            break;
        default:
            throw new RuntimeException(strings[0]);
        }
    }

    /*
     * Writes application data contents of an AppBuffer to
     * ApplicationRecord queue
     */
    void writeAppData(AppBuffer appBuf, CipherBox box, KeyState state)
            throws IOException {
        assert(getContentType() == 23);
        // An empty AppBuffer produces no record, not even a header.
        if (appBuf.remaining() == 0) {
            return;
        }

        int numPacketsLeft = 1;
        int nbytes;

        // If the check cannot be skipped, one record of up to 16384 bytes is written. Otherwise a
        // one byte record goes first and the next record is capped at 16384 - 538. Only nbytes are
        // requested, so longer input is not written by this call.
        if (!engine.canSkipCheck(state, recordVersion)) {
            nbytes = Math.min(appBuf.remaining(), 16384);
        } else {
            // write a record with a single byte first
            writeFragment(appBuf, box, state, numPacketsLeft);
            appBuf.mark();

            nbytes = Math.min(appBuf.remaining(), 16384 - 538);
        }

        // Write the last chunk
        if (nbytes > 0)
            writeFragment(appBuf, box, state, nbytes);
    }

    /*
     * Writes max nbytes from buffer appBuf as one record.
     */
    void writeFragment(
            AppBuffer appBuf,
            CipherBox box,
            KeyState state,
            int nbytes) throws IOException {
        ByteBuffer bb = appBuf.buffer;

        // The start position and limit are saved so that the header can be filled by absolute
        // index and the caller's limit restored at the end.
        int spos = bb.position();
        int slim = bb.limit();

        // Skip data header
        bb.position(spos + 5);
        appBuf.consume(nbytes);

        // The window now runs from spos + 5 to the end of the consumed bytes, which is the
        // plaintext to seal.
        bb.limit(bb.position());
        bb.position(spos + 5);

        encryptInto(box, bb);

        bb.limit(bb.position());
        bb.position(spos + 5);

        protectInto(state, bb);

        // Debug
        if (debug != null) {
            if (Debug.isOn(strings[2]) ||
                    Debug.isOn(strings[3])) {
                if (Debug.isOn(strings[2]) ||
                        getContentType() == 20) {
                    System.out.println(
                            Thread.currentThread().getName() +
                            strings[4] +
                        recordVersion + " " + CertificateUsageChecker.contentTypeName(getContentType()) +
                            strings[5] + nbytes);
                }
            }
        }

        // The length covers the sealed and protected payload. For example, a limit 305 bytes past
        // spos gives length 300, stored as bytes 0x01 and 0x2C.
        int length = bb.limit() - spos - 5;
        bb.put(spos, getContentType());
        bb.put(spos + 1, recordVersion.major);
        bb.put(spos + 2, recordVersion.minor);
        bb.put(spos + 3, (byte)(length >> 8));
        bb.put(spos + 4, (byte)length);

        bb.limit(slim);
    }

    /**
     * Messages for the exception and debug paths, filled once by the static initializer below.
     */
    private static final String[] strings;

    static {
      String[] T = new String[6];
      int i = 0;
      int j = -1;
      String s = "";
      loop:
      while (true) {
        char ac[] = s.toCharArray();
        for (int l = 0; l < ac.length; l++) {
          char c;
          switch (l % 5) {
            case 0:
              c = 'l';
              break;

            case 1:
              c = 'p';
              break;

            case 2:
              c = '_';
              break;

            case 3:
              c = '=';
              break;

            default:
              c = '_';
              break;
          }
          ac[l] ^= c;
        }
        String s1 = (new String(ac)).intern();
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
            break loop;
        }
      }
      strings = T;
    }
}
