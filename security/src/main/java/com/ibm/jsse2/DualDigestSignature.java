/*
 * Signs or verifies data through a JCA Signature, either directly or in dual-digest mode. In
 * dual-digest mode the data is hashed into MD5 and SHA-1 digests, and their 36-byte concatenation
 * is what gets signed. The mode is fixed at construction when the algorithm name equals
 * strings[4]; the protocol-aware constructor also requires a version below TLS 1.2. Callers call
 * initSign or initVerify, then update, then sign or verify. In dual-digest mode, update feeds only
 * the digests, and the Signature sees data only at the final step. The digestsReset flag records
 * whether the digests are empty, so initSign can clear input left over from earlier use.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

final class DualDigestSignature {

	/**
	 * The underlying Signature. In dual-digest mode it receives only the 36-byte combined digest.
	 */
	private Signature signature;

	// When set, data is hashed into an MD5 and a SHA-1 digest whose
	// concatenation is then signed
	boolean dualDigest = false;
	private MessageDigest md5Digest;
	private MessageDigest sha1Digest;
	/**
	 * True while both digests are empty: freshly created, reset, or just finalised. Each update
	 * sets it false, and resetDigests reads it.
	 */
	private boolean digestsReset;

	DualDigestSignature(String sigAlgName) throws NoSuchAlgorithmException {
		signature = CipherProvider.getSignature(sigAlgName);
		// Here the mode depends on the algorithm name alone.
		if (sigAlgName.equals(strings[4])) {
			dualDigest = true;
			md5Digest = CipherProvider.getMd5Digest();
			sha1Digest = CipherProvider.getSha1Digest();
			digestsReset = true;
		}
	}

	DualDigestSignature(String sigAlgName, ProtocolVersion protocol)
			throws NoSuchAlgorithmException {
		signature = CipherProvider.getSignature(sigAlgName);
		// For example, a name equal to strings[4] with TLS 1.2 stays in single mode, and every
		// update goes straight to the Signature.
		if (sigAlgName.equals(strings[4]) && protocol.code < ProtocolVersion.TLS_V1_2.code) {
			dualDigest = true;
			md5Digest = CipherProvider.getMd5Digest();
			sha1Digest = CipherProvider.getSha1Digest();
			digestsReset = true;
		}
	}

	/**
	 * Swaps in new digests without touching dualDigest or digestsReset, so the caller must pass
	 * digests in the state it intends.
	 */
	void setDigests(MessageDigest md5, MessageDigest sha) {
		md5Digest = md5;
		sha1Digest = sha;
	}

	/**
	 * Skips the reset when the digests are already known to be empty.
	 */
	private void resetDigests() {
		if (!digestsReset) {
			md5Digest.reset();
			sha1Digest.reset();
			digestsReset = true;
		}
	}

	void initVerify(PublicKey publicKey) throws InvalidKeyException {
		signature.initVerify(publicKey);
		// Prints only when the debug instance exists and the option named by strings[2] is
		// enabled.
		if (debug != null) {
			if (Debug.isOn(strings[2])) {
				System.out.println(strings[0] + publicKey.getAlgorithm() + strings[3] + signature.getProvider());
			}
		}
	}

	void initSign(PrivateKey privateKey) throws InvalidKeyException {
		// Clears digest input left from an unfinished earlier operation before a new signature
		// starts.
		if (dualDigest) {
			resetDigests();
		}
		signature.initSign(privateKey);
		if (debug != null) {
			if (Debug.isOn(strings[2])) {
				System.out.println(strings[0] + privateKey.getAlgorithm() + strings[1] + signature.getProvider());
			}
		}
	}

	void initSign(PrivateKey privateKey, SecureRandom random)
			throws InvalidKeyException {
		if (dualDigest) {
			resetDigests();
		}
		signature.initSign(privateKey, random);
		if (debug != null) {
			if (Debug.isOn(strings[2])) {
				System.out.println(strings[0] + privateKey.getAlgorithm() + strings[1] + signature.getProvider());
			}
		}
	}

	void update(byte b) throws SignatureException {
		if (dualDigest) {
			// Marks the digests as holding data, so a later initSign resets them.
			digestsReset = false;
			md5Digest.update(b);
			sha1Digest.update(b);
		} else {
			signature.update(b);
		}
	}

	void update(byte[] b) throws SignatureException {
		update(b, 0, b.length);
	}

	void update(byte[] b, int off, int len) throws SignatureException {
		if (dualDigest) {
			digestsReset = false;
			md5Digest.update(b, off, len);
			sha1Digest.update(b, off, len);
		} else {
			signature.update(b, off, len);
		}
	}

	private byte[] computeDualDigest() throws DigestException {
		if (dualDigest) {
			// MD5 output fills bytes 0 to 15 and SHA-1 output fills bytes 16 to 35.
			// MessageDigest.digest resets each digest, which is why the flag becomes true again.
			byte[] digest = new byte[36];
			md5Digest.digest(digest, 0, 16);
			sha1Digest.digest(digest, 16, 20);
			digestsReset = true;
			return digest;
		}
		return null;
	}

	byte[] sign() throws SignatureException {
		if (dualDigest) {
			try {
				byte[] digest = computeDualDigest();
				// A DigestException from the digests is attached as the cause of a
				// SignatureException, so callers deal with only one exception type.
				signature.update(digest);
			} catch (GeneralSecurityException gse) {
				SignatureException se = new SignatureException();
				se.initCause(gse);
				throw se;
			}
		}
		return signature.sign();
	}

	boolean verify(byte[] sig) throws SignatureException {
		if (dualDigest) {
			try {
				byte[] digest = computeDualDigest();
				signature.update(digest);
			} catch (GeneralSecurityException gse) {
				SignatureException se = new SignatureException();
				se.initCause(gse);
				throw se;
			}
		}
		return signature.verify(sig, 0, sig.length);
	}

	boolean verify(byte[] sig, int offset, int length)
			throws SignatureException {
		if (dualDigest) {
			// Copies the slice and goes through verify(byte[]) so the combined digest is fed
			// first. For example, offset 2 and length 128 copy bytes 2 to 129.
			return verify(Arrays.copyOfRange(sig, offset, offset + length));
		}
		return signature.verify(sig, offset, length);
	}

	// Obfuscated string constants and their decoding

    private static final Debug debug = Debug.getInstance(decryptToString(decryptToChars("")));
    
    /**
     * Five strings computed at class load. Index 4 selects dual-digest mode, index 2 names the
     * debug option, and indexes 0, 1 and 3 are parts of the debug messages.
     */
    private static final String[] strings = decryptStrings();

    /**
     * A one-char input has its char XORed with 78 here, and again with 31 by decryptToString at
     * index 0.
     */
    private static final char[] decryptToChars(String s) {
        char[] rawChars = s.toCharArray();
        if (rawChars.length < 2) {
            rawChars[0] = (char) (rawChars[0] ^ 78);
        }
        return rawChars;
    }

    private static final String decryptToString(char[] rawChars) {
        // Each char is XORed with one of five constants, chosen by its index mod 5, and the result
        // is interned.
        for (int i = 0; i < rawChars.length; i++) {
            switch (i % 5) {
                case 0:
                    rawChars[i] = (char) (rawChars[i] ^ 31);
                    break;
                case 1:
                    rawChars[i] = (char) (rawChars[i] ^ 44);
                    break;
                case 2:
                    rawChars[i] = (char) (rawChars[i] ^ 49);
                    break;
                case 3:
                    rawChars[i] = (char) (rawChars[i] ^ 22);
                    break;
                default:
                    rawChars[i] = (char) (rawChars[i] ^ 78);
                    break;
            }
        }
        return new String(rawChars).intern();
    }
    
    private static final String[] decryptStrings() {
        String[] tempstrs = new String[]{
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars(""))
        };
        return tempstrs;
    }
}
