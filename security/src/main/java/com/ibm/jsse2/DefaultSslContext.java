/*
 * Supplies the default SSL context. Key managers from KeyManagerLoader and trust managers built
 * from a loaded KeyStore are fetched once, cached in static fields and used to initialise each
 * instance. The first instance to finish construction is kept in defaultContext, and later
 * instances pass it to the parent constructor, so they share its state and session caches.
 * getDefault creates that instance lazily under the class lock, and engineInit refuses any
 * re-initialisation from outside.
 */
package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class DefaultSslContext extends SslContextImpl {

    private static final String protocolName;

    private static final String algorithmName;
    private static final Debug debug;

    /**
     * Volatile because the constructor's super call reads it outside the class lock.
     */
    private static volatile SslContextImpl defaultContext = null;

    /**
     * Filled once by loadTrustManagers and reused by every later instance.
     */
    private static TrustManager[] defaultTrustManagers = null;

    private static KeyManager[] defaultKeyManagers = null;
    private static final String[] decryptedStrings;

    // String constants are stored XOR-masked and decoded when the class loads.
    static {
        protocolName = decodeChars(prepareChars(""));
        algorithmName = decodeChars(prepareChars(""));
        String[] encoded = {"", "", ""};
        String[] strings = new String[encoded.length];
        for (int slot = 0; slot < encoded.length; slot++) {
            strings[slot] = decodeChars(prepareChars(encoded[slot]));
        }
        decryptedStrings = strings;
        debug = Debug.getInstance(decodeChars(prepareChars("")));
    }

    /**
     * Calls the parent engineInit directly, because this class's override always throws. Key
     * managers load before trust managers. A failure is logged and rethrown and leaves
     * defaultContext unset, so a later getDefault tries again, but managers that already loaded
     * stay cached.
     */
    public DefaultSslContext() throws Exception {
        super(defaultContext);
        try {
            super.engineInit(loadKeyManagers(), loadTrustManagers(), null);
        } catch (Exception e) {
            if (debug != null && Debug.isOn(decryptedStrings[1])) {
                System.out.println(decryptedStrings[2] + e);
            }
            throw e;
        }
        // Only the first instance to succeed becomes the default; later ones are built on it
        // without replacing it.
        if (defaultContext == null) {
            defaultContext = this;
        }
    }

    /**
     * Always throws, so the managers set at construction can't be replaced through
     * SSLContext.init.
     */
    @Override // com.ibm.jsse2.SslContextImpl, javax.net.ssl.SSLContextSpi
    protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom secureRandom) throws KeyManagementException {
        throw new KeyManagementException(decryptedStrings[0]);
    }

    /**
     * Synchronized, so concurrent first calls create just one instance here; the constructor
     * itself stores that instance.
     */
    static synchronized SslContextImpl getDefault() throws Exception {
        if (defaultContext == null) {
            new DefaultSslContext();
        }
        return defaultContext;
    }

    private static synchronized TrustManager[] loadTrustManagers() throws Exception {
        if (defaultTrustManagers != null) {
            return defaultTrustManagers;
        }
        // The trust store from KeyStoreLoader becomes trust managers through a factory of the
        // platform's default TrustManagerFactory algorithm.
        KeyStore store = KeyStoreLoader.load(decryptedStrings[1]);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        defaultTrustManagers = factory.getTrustManagers();
        return defaultTrustManagers;
    }

    private static synchronized KeyManager[] loadKeyManagers() throws Exception {
        // Only a non-null array is reused; if KeyManagerLoader returned null, the next call would
        // load again.
        if (defaultKeyManagers != null) {
            return defaultKeyManagers;
        }
        defaultKeyManagers = KeyManagerLoader.load();
        return defaultKeyManagers;
    }

    private static char[] prepareChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // Single-character constants carry an extra mask on their only character.
        if (chars.length < 2) {
            chars[0] ^= 0x77;
        }
        return chars;
    }

    /**
     * Uses the same position-modulo-5 XOR as the other classes, with keys 118, 26, 61, 28 and 119;
     * for example, position 4 uses 119.
     */
    private static String decodeChars(char[] chars) {
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[index] ^= key;
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
