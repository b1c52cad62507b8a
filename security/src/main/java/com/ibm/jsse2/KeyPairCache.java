package com.ibm.jsse2;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

// This class maintains a limited cache of generated key pairs.
//
// Each cached pair is reused only for a limited lifetime and a limited
// number of uses before a new one is generated.
final class KeyPairCache {
	private static final int INDEX_512 = 0;
	private static final int INDEX_1024 = 1;

	private static final String[] STRINGS;

	static {
		String[] strings = new String[4];
		strings[0] = decode(unmask(""));
		strings[1] = decode(unmask(""));
		strings[2] = decode(unmask(""));
		strings[3] = decode(unmask(""));
		STRINGS = strings;
	}

	private static final Debug debug = Debug.getInstance(decode(unmask("")));

	private final CachedKeyPair[] cache = {
		new CachedKeyPair(null),
		new CachedKeyPair(null),
	};

	KeyPair getKeyPair(boolean dervFlag, SecureRandom sec) {
		int keyLength, index;
	    KeyPair ephemeralKey = null;
	       
		// the flag selects 512-bit keys, otherwise 1024-bit keys
		if (dervFlag) {
			keyLength = 512;
			index = INDEX_512;
		} else {
			keyLength = 1024;
			index = INDEX_1024;
		}

		// generate a new key pair once the cached one is used up
		synchronized (cache) {
			ephemeralKey = cache[index].acquire();
			if (ephemeralKey == null) {
				try {
			    	KeyPairGenerator kpg = CipherProvider.getKeyPairGenerator(STRINGS[0]);
					kpg.initialize(keyLength, sec);
					if (debug != null && Debug.isOn(STRINGS[2]))
						System.out.println(
							STRINGS[1] +
							kpg.getProvider()
						);
					cache[index] = new CachedKeyPair(kpg.genKeyPair());
					ephemeralKey = cache[index].acquire();
				} catch (Exception e) {
					throw new RuntimeException(STRINGS[3] + e);
				}
			}
		}

		return ephemeralKey;
	}

	// strings shorter than two characters carry an extra mask on the first one
	private static char[] unmask(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2)
				return chars;
		} while (length == 0);
		chars[0] ^= 0x1d;
		return chars;
	}

	// xors each character with a five-value repeating key
	private static String decode(char[] chars) {
		int pos = 0;
		do {
			int key;
			switch (pos % 5) {
				case 0:
					key = 89;
					break;
				case 1:
					key = 82;
					break;
				case 2:
					key = 10;
					break;
				case 3:
					key = 35;
					break;
				default:
					key = 29;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
			pos++;
		} while (pos < chars.length);
		return new String(chars).intern();
	}

	// This class represents a KeyPair value which can be obtained a limited
	// number of times within a given timed window.
	private static class CachedKeyPair {
		// Each pair is handed out at most 200 times within one hour.
		private final static int MAX_USES = 200;
		private final static long LIFETIME_MS = 1000 * 60 * 60;

		private KeyPair pair;
		private int uses;

		private long expiresAt;

		private CachedKeyPair(KeyPair p) {
			pair = p;
			expiresAt = System.currentTimeMillis() + LIFETIME_MS;
		}

		private boolean isValid() {
			return pair != null &&
					uses < MAX_USES &&
					System.currentTimeMillis() < expiresAt;
		}

		// Returns a pair and increases use count, unless this pair has
		// reached its time or use limit.
		// @return non-{@code null} if still can be acquired.
		private KeyPair acquire() {
			if (!isValid()) {
				pair = null;
				return null;
			}
			uses++;
			return pair;
		}
	}
}
