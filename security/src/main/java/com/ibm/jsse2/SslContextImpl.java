/*
 * Implements SSLContextSpi. Each context holds an SslState, a client and a server SessionCache and
 * a list of enabled names, and after engineInit it also holds a chosen key manager, trust manager
 * and SecureRandom. A context built from another context shares that context's state, caches and
 * list. Socket factories and engines can be created only after engineInit completes, because those
 * methods check the initialized flag; each new object is handed this context. Session contexts are
 * available at any time.
 */
package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SslContextImpl extends SSLContextSpi {
    private static final Debug debug;

    /**
     * May be the same object as in other contexts, through the copying constructor.
     */
    private final SslState sslState;

    private final SessionCache clientSessionContext;

    private final SessionCache serverSessionContext;

    /**
     * False until engineInit completes; while it is false, the factory and engine methods throw
     * IllegalStateException.
     */
    private boolean initialized;

    private X509ExtendedKeyManager keyManager;

    /**
     * Non-null after engineInit, since a missing or unsuitable array falls back to
     * EmptyTrustManager.INSTANCE.
     */
    X509TrustManager trustManager;

    private SecureRandom random;

    /**
     * Set once at construction; contexts built from another context hold the same array reference.
     */
    String[] enabledSuites = null;
    private static final String[] decryptedStrings;

    // String constants are stored XOR-masked and decoded when the class loads.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] strings = new String[encoded.length];
        for (int slot = 0; slot < encoded.length; slot++) {
            strings[slot] = decodeChars(prepareChars(encoded[slot]));
        }
        decryptedStrings = strings;
        debug = Debug.getInstance(decodeChars(prepareChars("")));
    }

    public SslContextImpl() {
        this((SslContextImpl) null);
    }

    /**
     * Creates fresh state with the caller's list and makes no compliance-based choice.
     */
    SslContextImpl(String[] enabledSuites) {
        this.sslState = new SslState();
        this.clientSessionContext = new SessionCache();
        this.serverSessionContext = new SessionCache();
        this.enabledSuites = enabledSuites;
    }

    // Shares the state of an existing context, or creates fresh state with the default list.
    SslContextImpl(SslContextImpl other) {
        // Each later check overrides the earlier ones. Alternate mode replaces the default list,
        // mode 1 or a nonzero level selects the restricted list, and mode 2 overrides everything
        // with a three-entry list. For example, alternate mode together with mode 2 ends with the
        // three entries.
        if (other == null) {
            this.sslState = new SslState();
            this.clientSessionContext = new SessionCache();
            this.serverSessionContext = new SessionCache();
            this.enabledSuites = ProtocolVersion.DEFAULT_NAMES;
            if (ComplianceSettings.isAlternateMode()) {
                this.enabledSuites = ProtocolVersion.ALTERNATE_NAMES;
            }
            if (ComplianceSettings.getMode() == 1 || ComplianceSettings.getLevel() != 0) {
                this.enabledSuites = ProtocolVersion.RESTRICTED_NAMES;
            }
            if (ComplianceSettings.getMode() == 2) {
                this.enabledSuites = new String[]{decryptedStrings[2], decryptedStrings[3], decryptedStrings[4]};
            }
            return;
        }
        this.sslState = other.sslState;
        this.clientSessionContext = other.clientSessionContext;
        this.serverSessionContext = other.serverSessionContext;
        this.enabledSuites = other.enabledSuites;
    }

    /**
     * Clears initialized first, so a context whose re-initialisation throws part way can't be
     * used. Null manager arrays are replaced by factory defaults. Factory errors are swallowed and
     * leave the array null, which the choose methods turn into the empty managers.
     */
    @Override // javax.net.ssl.SSLContextSpi
    protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom secureRandom) throws KeyManagementException {
        this.initialized = false;
        if (keyManagers == null) {
            try {
                // Default key managers come from a KeyManagerFactory initialised with no keystore
                // and no password.
                KeyManagerFactory factory = KeyManagerFactory.getInstance(decryptedStrings[12]);
                factory.init((KeyStore) null, null);
                keyManagers = factory.getKeyManagers();
            } catch (Exception e) {
            }
        }
        this.keyManager = chooseKeyManager(keyManagers);
        if (trustManagers == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                trustManagers = factory.getTrustManagers();
            } catch (Exception e2) {
            }
        }
        this.trustManager = chooseTrustManager(trustManagers);
        if (secureRandom == null) {
            secureRandom = CipherProvider.getSecureRandom();
        }
        this.random = secureRandom;
        if (debug != null && Debug.isOn(decryptedStrings[8])) {
            System.out.println(decryptedStrings[10]);
        }
        // One value is drawn and discarded once the generator is set, and the debug lines around
        // it mark the start and end of this step.
        this.random.nextInt();
        if (debug != null && Debug.isOn(decryptedStrings[8])) {
            System.out.println(decryptedStrings[11]);
        }
        this.initialized = true;
    }

    /**
     * Returns the first X509TrustManager in array order and ignores later entries, even extended
     * ones. An extended manager is used as is and a plain one is wrapped in TrustManagerAdapter,
     * so [plain, extended] yields a wrapped plain manager. A null array or no match gives
     * EmptyTrustManager.INSTANCE.
     */
    private X509TrustManager chooseTrustManager(TrustManager[] trustManagers) throws KeyManagementException {
        for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
            if (trustManagers[i] instanceof X509TrustManager) {
                if (debug != null && Debug.isOn(decryptedStrings[5])) {
                    System.out.println(decryptedStrings[13] + trustManagers[i].getClass().getName());
                }
                if (trustManagers[i] instanceof X509ExtendedTrustManager) {
                    return (X509TrustManager) trustManagers[i];
                }
                return new TrustManagerAdapter((X509TrustManager) trustManagers[i]);
            }
        }
        return EmptyTrustManager.INSTANCE;
    }

    /**
     * Follows the same first-match rule: an X509ExtendedKeyManager is returned directly, a plain
     * X509KeyManager is wrapped in KeyManagerAdapter, and a null array or no X509 entry gives
     * EmptyKeyManager.INSTANCE.
     */
    private X509ExtendedKeyManager chooseKeyManager(KeyManager[] keyManagers) throws KeyManagementException {
        for (int i = 0; keyManagers != null && i < keyManagers.length; i++) {
            if (keyManagers[i] instanceof X509KeyManager) {
                if (keyManagers[i] instanceof X509ExtendedKeyManager) {
                    if (debug != null && Debug.isOn(decryptedStrings[5])) {
                        System.out.println(decryptedStrings[6] + keyManagers[i].getClass().getName());
                    }
                    return (X509ExtendedKeyManager) keyManagers[i];
                }
                if (debug != null && Debug.isOn(decryptedStrings[8])) {
                    System.out.println(decryptedStrings[9]);
                }
                KeyManagerAdapter adapter = new KeyManagerAdapter((X509KeyManager) keyManagers[i]);
                if (debug != null && Debug.isOn(decryptedStrings[5])) {
                    System.out.println(decryptedStrings[7] + adapter.getClass().getName());
                }
                return adapter;
            }
        }
        return EmptyKeyManager.INSTANCE;
    }

    /**
     * Requires a completed engineInit; each call builds a new factory bound to this context.
     */
    @Override // javax.net.ssl.SSLContextSpi
    protected SSLSocketFactory engineGetSocketFactory() {
        if (!this.initialized) {
            throw new IllegalStateException(decryptedStrings[0]);
        }
        return new SSLSocketFactoryImpl(this);
    }

    @Override // javax.net.ssl.SSLContextSpi
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        if (!this.initialized) {
            throw new IllegalStateException(decryptedStrings[1]);
        }
        return new SSLServerSocketFactoryImpl(this);
    }

    @Override // javax.net.ssl.SSLContextSpi
    protected SSLEngine engineCreateSSLEngine() {
        if (!this.initialized) {
            throw new IllegalStateException(decryptedStrings[0]);
        }
        return new SSLEngineImpl(this);
    }

    /**
     * Same guard as the no-argument variant; host and port are passed to the engine as given.
     */
    @Override // javax.net.ssl.SSLContextSpi
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        if (!this.initialized) {
            throw new IllegalStateException(decryptedStrings[0]);
        }
        return new SSLEngineImpl(this, host, port);
    }

    /**
     * Both session contexts can be read before engineInit, unlike factories and engines.
     */
    @Override // javax.net.ssl.SSLContextSpi
    protected SSLSessionContext engineGetClientSessionContext() {
        return this.clientSessionContext;
    }

    @Override // javax.net.ssl.SSLContextSpi
    protected SSLSessionContext engineGetServerSessionContext() {
        return this.serverSessionContext;
    }

    /**
     * Null until engineInit has run.
     */
    SecureRandom getRandom() {
        return this.random;
    }

    X509ExtendedKeyManager getKeyManager() {
        return this.keyManager;
    }

    X509TrustManager getTrustManager() {
        return this.trustManager;
    }

    SslState getSslState() {
        return this.sslState;
    }

    private static char[] prepareChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // Single-character constants carry an extra mask on their only character.
        if (chars.length < 2) {
            chars[0] ^= 0x26;
        }
        return chars;
    }

    /**
     * Keys cycle 75, 75, 3, 71, 38 by position modulo 5, so positions 0 and 1 share key 75.
     */
    private static String decodeChars(char[] chars) {
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[index] ^= key;
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
