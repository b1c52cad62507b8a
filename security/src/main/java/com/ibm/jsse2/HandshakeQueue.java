package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.net.ssl.SSLEngineResult;

// Class to queue up data during the handshake process.
final class HandshakeQueue {
	// queued items are ByteBuffers and FINISHED status markers
	private LinkedList<Object> pending;
	private boolean closed;

	HandshakeQueue() {
		closed = false;
		pending = new LinkedList<Object>();
	}

	// copies the first queued buffer into bb and reports what follows it
	private SSLEngineResult.HandshakeStatus drainPending(ByteBuffer bb) {
		// Should have at least one item pending
		Object item = pending.removeFirst();
		assert (item instanceof ByteBuffer);
		ByteBuffer data = (ByteBuffer) item;

		assert (bb.remaining() >= data.remaining());
		bb.put(data);

		if (hasPending()) {
			if (pending.getFirst() == SSLEngineResult.HandshakeStatus.FINISHED) {
				// next item is the FINISHED marker, so consume it
				pending.removeFirst();
				return SSLEngineResult.HandshakeStatus.FINISHED;
			}

			// still data on queue but no finished marker
			return SSLEngineResult.HandshakeStatus.NEED_WRAP;
		} // else drained, so return null

		return null;
	}

	synchronized void handshake(
		EngineOutputRecord outbuf,
		CipherBox encbox,
		KeyState ks
	) throws IOException {
		if (closed)
			throw new IOException(STRINGS[6]);

		outbuf.flushRecord(encbox, ks);
		if (outbuf.isFlushPending())
			pending.addLast(SSLEngineResult.HandshakeStatus.FINISHED);
	}

	private void dumpRecord(AppBuffer ab, boolean draining) {
		try {
			HexDumpEncoder dumper = new HexDumpEncoder();
			ByteBuffer dup = ab.buffer.duplicate();
			int endPos = dup.position();
			dup.position(endPos - ab.dataLength());
			dup.limit(endPos);

			System.out.println(
				STRINGS[1] +
				(draining ? "" : STRINGS[0]) +
				STRINGS[2] +
				dup.remaining()
			);
			dumper.encodeBuffer(dup, System.out);
		} catch (IOException e) {
			// ignore debug dump failures
		}
	}

	synchronized SSLEngineResult.HandshakeStatus process(
		EngineOutputRecord outbuf,
		AppBuffer ab,
		CipherBox encbox,
		KeyState ks
	) throws IOException {
		if (hasPending()) {
			SSLEngineResult.HandshakeStatus hs = drainPending(ab.buffer);
			if (debug != null && 
					Debug.isOn(STRINGS[5]))
				dumpRecord(ab, true);

			return hs;
		} else if (closed) {
			throw new IOException(STRINGS[4]);
		} else {
			outbuf.writeAppData(ab, encbox, ks);
			if (debug != null && 
					Debug.isOn(STRINGS[5]))
				dumpRecord(ab, false);
			return null;
		}
	}

	// puts ByteBuffer to end of the deque
	void enqueue(ByteBuffer data) {
		pending.addLast(data);
	}

	// puts ByteBuffer to end of the deque, unless the queue is closed
	synchronized void enqueueOpen(ByteBuffer data) throws IOException {
		if (closed)
			throw new IOException(STRINGS[3]);

		pending.addLast(data);
	}

	private boolean hasPending() {
		return (pending.size() != 0);
	}

 	synchronized boolean hasData() {
		return hasPending();
	}

	synchronized boolean isDrained() {
		return closed && !hasPending();
	}

	// marks the queue closed; queued items stay available
	synchronized void close() {
		closed = true;
	}

	private static final String[] STRINGS;

	static {
		String[] strings = new String[7];
		strings[0] = decode(unmask(""));
		strings[1] = decode(unmask(""));
		strings[2] = decode(unmask(""));
		strings[3] = decode(unmask(""));
		strings[4] = decode(unmask(""));
		strings[5] = decode(unmask(""));
		strings[6] = decode(unmask(""));
		STRINGS = strings;
	}

	private static final Debug debug = Debug.getInstance(decode(unmask("")));

	// strings shorter than two characters carry an extra mask on the first one
	private static char[] unmask(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2)
				return chars;
		} while (length == 0);
		chars[0] ^= 0x3e;
		return chars;
	}

	// xors each character with a five-value repeating key
	private static String decode(char[] chars) {
		int pos = 0;
		do {
			int key;
			switch (pos % 5) {
				case 0:
					key = 2;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 66;
					break;
				case 3:
					key = 66;
					break;
				default:
					key = 62;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
			pos++;
		} while (pos < chars.length);
		return new String(chars).intern();
	}
}
