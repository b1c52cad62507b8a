/*
 * Holds the 32 bytes of handshake random data. One constructor fills them from a SecureRandom and
 * then overwrites the first four with the current time in whole seconds, big-endian, and the other
 * reads 32 bytes from a handshake input stream. writeTo sends the same 32 bytes, and dump prints
 * the first four as one integer and the other 28 as unsigned values.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

final class HandshakeRandom {
	byte[] randomBytes;

	private static final String[] STRINGS;

	static {
		String[] masked = { "", "", "", "" };
		String[] strings = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			// xor each character with a five-value repeating key
			char[] chars = masked[n].toCharArray();
			int pos = 0;
			do {
				int key;
				switch (pos % 5) {
					case 0:
						key = 18;
						break;
					case 1:
						key = 33;
						break;
					case 2:
						key = 23;
						break;
					case 3:
						key = 33;
						break;
					default:
						key = 27;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			} while (pos < chars.length);
			strings[n] = new String(chars).intern();
		}
		STRINGS = strings;
	}

	// Creates 32 random bytes, with the current time in seconds
	// in the first four.
	HandshakeRandom(SecureRandom rng) {
		long nowMillis;
		int nowSecond;

		nowMillis = System.currentTimeMillis();
		// Clamps the seconds so the int cast cannot wrap negative; 1,700,000,000,000 ms gives
		// 1,700,000,000 seconds, which fits.
		if (nowMillis / 1000 < Integer.MAX_VALUE)
			nowSecond = (int) (nowMillis / 1000);
		else
			nowSecond = Integer.MAX_VALUE;

		randomBytes = new byte[32];
		// Filling must come first so the four time bytes below replace random ones; 1,700,000,000
		// is 0x6553F100, stored as 0x65, 0x53, 0xF1, 0x00.
		rng.nextBytes(randomBytes);
		randomBytes[0] = (byte) (nowSecond >> 24);
		randomBytes[1] = (byte) (nowSecond >> 16);
		randomBytes[2] = (byte) (nowSecond >> 8);
		randomBytes[3] = (byte) (nowSecond);
	}

	HandshakeRandom(HandshakeInStream input) throws IOException {
		randomBytes = new byte[32];
		input.read(randomBytes, 0, 32);
	}

	void writeTo(HandshakeOutStream output) throws IOException {
		output.write(randomBytes, 0, 32);
	}

	void dump(PrintStream o) {
		// Masking with 0xff stops sign extension, so a byte of 0xF1 adds 241 rather than -15.
		int ts = ((((randomBytes[0] & 0xff) << 24)
			+ ((randomBytes[1] & 0xff) << 16)
			+ ((randomBytes[2] & 0xff) << 8)
			+ (randomBytes[3] & 0xff)));

		o.print(STRINGS[2] + ts + " ");
		o.print(STRINGS[1]);
		for (int i = 4; i < 32; i++) {
			if (i != 4)
				o.print(STRINGS[3]);
			o.print(randomBytes[i] & 0xff);
		}
		o.println(STRINGS[0]);
	}
}
