/*
 * Builds and parses the RSA ClientKeyExchange handshake message. The client-side constructor
 * generates a premaster secret that carries a protocol version and wraps it with the peer's RSA
 * public key. If that wrap throws a RuntimeException, it retries once with an alternate cipher.
 * The server-side constructor reads the encrypted bytes and unwraps or decrypts them with the
 * private key, then hands the result to fallbackSecret. That method keeps the key only if it
 * passes length and version checks, and otherwise substitutes a generated secret. protocolVersion
 * decides whether getMessageLength and writeTo add a two-byte length prefix.
 */
package com.ibm.jsse2;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

/**
 * ClientKeyExchange message carrying an RSA-encrypted premaster secret.
 */
final
class PreMasterSecret extends HandshakeMessage
{
    /*
     * Message format -- only RSA style supported.
     *
     *      struct {
     *          public-key-encrypted PreMasterSecret pre_master_secret;
     *      } EncryptedPreMasterSecret;
     */
    private ProtocolVersion   protocolVersion;
    /**
     * Holds the generated or recovered secret. On the server side, fallbackSecret returns a key on
     * every path or generateSecret throws, so this field is not left unset.
     */
    SecretKey        preMasterSecret;
    /**
     * The wrapped bytes exactly as they appear on the wire. getMessageLength and writeTo both read
     * them.
     */
    private byte[]    encryptedSecret;
    
    /*
     * Create a Premaster Secret object: generate the secret for the
     * given version and wrap it with the peer's RSA public key.
     */
    PreMasterSecret(ProtocolVersion clientVersion, ProtocolVersion serverVersion, SecureRandom random, PublicKey publicKey) throws IOException
    {
        Cipher cipher;
        // The algorithm comparison here is case-sensitive, while the server-side constructor uses
        // equalsIgnoreCase.
        if (!publicKey.getAlgorithm().equals(strings[1])) {
            throw new SSLKeyException(strings[18]);
        }
	    // Framing follows the client version, but the version bytes placed inside the secret come
	    // from serverVersion.
	    protocolVersion = clientVersion;
        byte majorVersion = serverVersion.major;
        byte minorVersion = serverVersion.minor;
        try {
        // TLS 1.2 and later select strings[19] and earlier versions select strings[17].
        // generateSecret makes the same choice.
        String algName = (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) ? strings[19] : strings[17];
        KeyGenerator kgen = CipherProvider.getKeyGenerator(algName);
        TlsRsaPremasterSecretParameterSpec premasterSecretSpec = new TlsRsaPremasterSecretParameterSpec(majorVersion, minorVersion);
        // Uses the caller's SecureRandom, so the secret and the wrap padding draw from the same
        // source.
        kgen.init(premasterSecretSpec, random);
        preMasterSecret = kgen.generateKey();

    	    // Create the secret to be sent ... 
        cipher = CipherProvider.getCipher(strings[2]);
        cipher.init(Cipher.WRAP_MODE,publicKey, random);
        if ((debug != null) && Debug.isOn(strings[0])) {
            System.out.println(strings[16] + cipher.getProvider());
        }
	    	encryptedSecret = cipher.wrap(preMasterSecret);
        } catch (RuntimeException e1) {
            // retry the wrap with the alternate cipher
            try {
                if ((debug != null) && Debug.isOn(strings[0])) {
                   System.out.println(strings[15]);
                }
                cipher = CipherProvider.getAlternateCipher(strings[2]);
                cipher.init(Cipher.WRAP_MODE,publicKey, random);
               if ((debug != null) && Debug.isOn(strings[0])) {
                   System.out.println(strings[16] + cipher.getProvider());
               }
               encryptedSecret = cipher.wrap(preMasterSecret);
            } catch (Exception e2) {
                // The cause attached is e1, the first failure, not the exception from the retry.
                throw (SSLKeyException) new SSLKeyException(strings[20]).initCause(e1);
            }
        } catch (GeneralSecurityException e) {
            // A GeneralSecurityException from key generation or the first cipher setup is not
            // retried. Only RuntimeException reaches the alternate cipher.
            throw (SSLKeyException) new SSLKeyException(strings[20]).initCause(e);
    	    }
    	}
    
    /*
     * Read the encrypted premaster secret and unwrap it with the given
     * private key. If neither unwrapping nor plain decryption succeeds,
     * or the secret does not have the expected length and version,
     * a random secret is used instead of reporting the failure.
     */
    PreMasterSecret(ProtocolVersion clientVersion, ProtocolVersion serverVersion, SecureRandom random, HandshakeInStream input, int messageSize, PrivateKey key) throws IOException
    {
    Cipher cipher = null;
        if (!key.getAlgorithm().equalsIgnoreCase(strings[1])) {
            throw new SSLKeyException(strings[3]);
        }
    //
    // TLS sends the secret with a length prefix, SSLv3 without.
    //
    if (clientVersion.code >= ProtocolVersion.TLS_V1.code) {
        // Reads a two-byte length followed by that many bytes.
        encryptedSecret = input.getBytes16();
    } else {
        // Without a length prefix, the whole message body is the secret. A short read means the
        // message was truncated.
        encryptedSecret = new byte[messageSize];
        int len = input.read(encryptedSecret);
        if (len != messageSize) {
            throw new SSLProtocolException(strings[8]);
        }
    }
    SecretKey secret = null;
    // Only the exception from the direct decryption is kept. A non-null failure makes
    // fallbackSecret choose a generated secret.
    Exception failure = null;
    try {
    // Try unwrapping the pre-master secret.
            cipher = CipherProvider.getCipher(strings[2]);
            cipher.init(Cipher.UNWRAP_MODE,key);
        if ((debug != null) && Debug.isOn(strings[0])){
            System.out.println(strings[4] + cipher.getProvider());
        }
        // The unwrapped key is requested as a SECRET_KEY with algorithm strings[5].
        secret = (SecretKey)cipher.unwrap (encryptedSecret, strings[5], Cipher.SECRET_KEY); 
    } catch (Exception ex) {
        //
        // Unwrapping failed; fall back to decrypting the secret
        // directly. If that fails as well, use a random secret.
        //
        try {
            if ((debug != null) && Debug.isOn(strings[0])) {
                System.out.println(strings[7]);
            }
            // A fresh cipher is obtained because the first one may be null or left in unwrap mode.
            cipher = CipherProvider.getCipher(strings[2]);
            cipher.init(Cipher.DECRYPT_MODE,key);
            if ((debug != null) && Debug.isOn(strings[0])) {
                System.out.println(strings[6] + cipher.getProvider());
            }
            // The whole buffer is decrypted, and the resulting bytes become the raw key material.
            byte[] tmpPreMasterSecret = cipher.doFinal(encryptedSecret, 0, encryptedSecret.length);
            secret = new SecretKeySpec(tmpPreMasterSecret, strings[5]);
        } catch (Exception exp) {
            secret = null;
            failure = exp;
        }
    }
    // Every outcome goes through fallbackSecret, so a decryption or format problem never throws
    // from here.
    preMasterSecret = fallbackSecret(clientVersion, serverVersion, 
                         random, secret, failure);
    }
    
    private SecretKey fallbackSecret(ProtocolVersion clientVersion, 
                     ProtocolVersion serverVersion, SecureRandom random, 
                     SecretKey key, Exception failure) {
        // The version defaults to the server's. It switches to the client's only when that is the
        // version found in the secret.
        protocolVersion = serverVersion;
        
        // keep the given key if its encoded version matches, otherwise
        // fall through to a freshly generated random secret
        if ((failure == null) && (key != null)) {
            byte[] encoded = key.getEncoded();
            
            if (encoded == null) {
                if ((debug != null) && Debug.isOn(strings[0])) {
                    System.out.println(strings[9]);
                }
                // no encoding to check; keep the key as it is
                return key;
            }
            
            // A 48-byte secret starts with its version bytes. For example, a server version of
            // major 3, minor 1 matches an encoding that starts with 3, 1, and the key is kept.
            if (encoded.length == 48) {
                if (serverVersion.major == encoded[0] &&
                serverVersion.minor == encoded[1]) {
                    return key;
                }
                // check if the client version can be used instead
                if (serverVersion.code <= ProtocolVersion.TLS_V1.code &&
                clientVersion.major == encoded[0] && 
                clientVersion.minor == encoded[1]) {
                    // re-set protocol version
                    protocolVersion = clientVersion;
                    return key;
                }
                if ((debug != null) && Debug.isOn(strings[0])) {
                    System.out.println(strings[10] + serverVersion +
                    strings[11]
                    + ProtocolVersion.fromBytes(encoded[0], encoded[1]));
                }
            } else { 
                if ((debug != null) && Debug.isOn(strings[0])) {
                    System.out.println(strings[12] + encoded.length);
                }
            }
        }
        // This point is reached on failure, a null key, a wrong length or a version mismatch. Each
        // of these ends in a secret generated for serverVersion.
        if ((debug != null) && Debug.isOn(strings[0])) {
            if (failure != null) {
                System.out.println(strings[14]);
                failure.printStackTrace(System.out);
            }
            System.out.println(strings[13]);
        }  
        
        // Return a random secret
        return generateSecret(serverVersion);
    }
    
    /**
     * Passes no SecureRandom, so the KeyGenerator uses its default source. A
     * GeneralSecurityException becomes a RuntimeException, which propagates out of the server-side
     * constructor.
     */
    static SecretKey generateSecret(ProtocolVersion version) {
        try {
            final String algName = (version.code >= ProtocolVersion.TLS_V1_2.code) ? strings[19] : strings[17];
            final KeyGenerator kgen = CipherProvider.getKeyGenerator(algName);
            final byte majorVersion = version.major;
            final byte minorVersion = version.minor;
            final TlsRsaPremasterSecretParameterSpec premasterSecretSpec = new TlsRsaPremasterSecretParameterSpec(majorVersion, minorVersion);
            kgen.init(premasterSecretSpec);
            return kgen.generateKey();
        } catch (GeneralSecurityException g) {
            throw new RuntimeException(strings[21], g);
        }
    }
    
    @Override
    int getType () { return 16; }
    
    @Override
    int getMessageLength ()
    {
	    // For example, a 128-byte secret gives 130 under TLS (two-byte prefix plus data) and 128
	    // under SSLv3. This must agree with writeTo.
	    int    len = 0;

    	// Packaging depends on the protocol version
    	
	    if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
    	    len += 2 + encryptedSecret.length;
    	} else {
             len += encryptedSecret.length;
    	}
	    return len;
    }
    
    @Override
    void writeTo(HandshakeOutStream s) throws IOException
    {

	// TLS prefixes the secret with its length; SSLv3 sends it bare.

	if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
	    // Writes the two-byte length before the bytes, matching the extra 2 counted in
	    // getMessageLength.
	    s.putBytes16 (encryptedSecret);
	} else
	    s.write (encryptedSecret);
    }

    @Override
    void print (PrintStream p) throws IOException
    {
        p.println(strings[22] + protocolVersion);
    }
    /**
     * The constructors use these entries by index, so the order of s0 through s22 fixes each
     * meaning.
     */
    static private final String[] strings;
    static {
        final String s0;
        final String s1;
        final String s2;
        final String s3;
        final String s4;
        final String s5;
        final String s6;
        final String s7;
        final String s8;
        final String s9;
        final String s10;
        final String s11;
        final String s12;
        final String s13;
        final String s14;
        final String s15;
        final String s16;
        final String s17;
        final String s18;
        final String s19;
        final String s20;
        final String s21;
        final String s22;
        s0 = Helper.decodeString("".toCharArray());
        s1 = Helper.decodeString("".toCharArray());
        s2 = Helper.decodeString("".toCharArray());
        s3 = Helper.decodeString("".toCharArray());
        s4 = Helper.decodeString("".toCharArray());
        s5 = Helper.decodeString("".toCharArray());
        s6 = Helper.decodeString("".toCharArray());
        s7 = Helper.decodeString("".toCharArray());
        s8 = Helper.decodeString("".toCharArray());
        s9 = Helper.decodeString("".toCharArray());
        s10 = Helper.decodeString("".toCharArray());
        s11 = Helper.decodeString("".toCharArray());
        s12 = Helper.decodeString("".toCharArray());
        s13 = Helper.decodeString("".toCharArray());
        s14 = Helper.decodeString("".toCharArray());
        s15 = Helper.decodeString("".toCharArray());
        s16 = Helper.decodeString("".toCharArray());
        s17 = Helper.decodeString("".toCharArray());
        s18 = Helper.decodeString("".toCharArray());
        s19 = Helper.decodeString("".toCharArray());
        s20 = Helper.decodeString("".toCharArray());
        s21 = Helper.decodeString("".toCharArray());
        s22 = Helper.decodeString("".toCharArray());
        strings = new String[]{s0, s1, s2, s3, s4, s5, s6, s7, s8, s9, s10, s11, s12, s13, s14, s15, s16, s17, s18, s19, s20, s21, s22};
    }
    private static final class Helper {

        private Helper() {
        }

        // XORs each character with a repeating five-value key
        private static java.lang.String decodeString(char[] arr) {
            int j = 0;
            do {
                // The key repeats every five characters. The result is interned.
                arr[j] ^= (j % 5 == 0 ? 23 : j % 5 == 1 ? 20 : j % 5 == 2 ? 124 : j % 5 == 3 ? 85 : 64);
                j++;
            } while (j < arr.length);

            return (new String(arr)).intern();
        }
    }
}
