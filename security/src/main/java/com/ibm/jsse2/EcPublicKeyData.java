/*
 * Carries an EC public key as an encoded point inside a handshake message of type 16. The point
 * comes from a local ECPublicKey, is read from an input stream, or is left absent. When present it
 * is written with a one-byte length prefix; when absent the message has length zero and writes
 * nothing.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

final class EcPublicKeyData extends HandshakeMessage {

	private static final String[] strings = {
		decrypt(""),
		decrypt(""),
		decrypt("")
	};

	@Override
	int getType() {
		return 16;
	}

	// Encoded public key point.
	private byte[] encodedPoint;
	
	// getter for the encoded public key point
	byte[] getEncodedPoint() {
		return encodedPoint;
	}

	EcPublicKeyData(PublicKey publicKey) {
		// Encode the EC public key point for the given curve.
		ECPublicKey eck = (ECPublicKey) publicKey;
		// The cast throws ClassCastException for a key that is not an EC key. The point is encoded
		// against the key's own curve.
		encodedPoint =
			CipherProvider.encodePoint(eck.getW(), eck.getParams().getCurve());
	}

	EcPublicKeyData(HandshakeInStream in) throws IOException {
		encodedPoint = in.readBytes8();
	}

	/**
	 * An empty instance: getMessageLength returns 0 and writeTo writes nothing.
	 */
	EcPublicKeyData() {
		encodedPoint = null;
	}

	@Override
	int getMessageLength() {
		int length = 0;
		if (encodedPoint != null) {
			// One byte for the length prefix plus the point itself. For example, a 65-byte point
			// gives 66.
			length = 1 + encodedPoint.length;
		}
		return length;
	}

	@Override
	void writeTo(HandshakeOutStream out) throws IOException {
		if (encodedPoint != null) {
			out.writeBytes8(encodedPoint);
		}
	}

	@Override
	void print(PrintStream s) throws IOException {
		// strings[2] is always printed; the point is dumped only when the debug option strings[0]
		// is enabled.
		s.println(strings[2]);
		if (debug != null) {
			if (Debug.isOn(strings[0])) {
				Debug.println(s, strings[1],
						encodedPoint);
			}
		}
	}

	// Decodes an obfuscated string constant
	private static String decrypt(String s) {
		// XORs each char with one of five constants, chosen by its index mod 5, and interns the
		// result.
		char[] rawChars = s.toCharArray();
		for (int i = 0; i < rawChars.length; i++) {
			switch (i % 5) {
				case 0:
					rawChars[i] = (char) (rawChars[i] ^ 101);
					break;
				case 1:
					rawChars[i] = (char) (rawChars[i] ^ 114);
					break;
				case 2:
					rawChars[i] = (char) (rawChars[i] ^ 35);
					break;
				case 3:
					rawChars[i] = (char) (rawChars[i] ^ 51);
					break;
				default:
					rawChars[i] = (char) (rawChars[i] ^ 108);
					break;
			}
		}
		return new String(rawChars).intern();
	}
}
