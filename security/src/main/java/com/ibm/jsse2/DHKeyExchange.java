/*
 * Runs one side of a Diffie-Hellman key agreement. A constructor fixes the group (prime and
 * generator) and calls initKeyPair, which generates a key pair through CipherProvider and keeps
 * the private key and the public value Y. computeSecret then rebuilds the peer's public key in the
 * same group and combines it with the stored private key to produce a SecretKey. The static
 * initializer fills the string table first, then parses the group constants and the debug handle
 * from it, so every later lookup depends on that order.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

final class DHKeyExchange {

    /**
     * Each static BigInteger here is parsed as a hexadecimal entry of stringTable in the static
     * initializer; a non-hex entry would throw NumberFormatException there and fail class
     * initialization.
     */
    static final BigInteger extraConstantN;

    static final BigInteger extraPrimeH;

    static final BigInteger extraPrimeK;

    static final BigInteger largePrime;

    static final BigInteger largeGenerator;

    static final BigInteger smallPrime;

    static final BigInteger smallGenerator;

    /**
     * The prime and generator serve two purposes: they drive key generation and they are reused in
     * computeSecret to rebuild the peer key, so both sides must share this group.
     */
    private BigInteger prime;
    private BigInteger generator;
    private PrivateKey privateKey;
    /**
     * Y of the generated key pair, the value handed to the peer; it is set only by initKeyPair.
     */
    private BigInteger publicValue;
    private static final Debug debug;
    static final BigInteger defaultPrime;
    static final BigInteger defaultGenerator;
    private static final String[] stringTable;


    DHKeyExchange(final boolean isClient, final SecureRandom random) {
        // A client takes the small group only when the mode setting is anything but 1 and the
        // override setting is 0; otherwise it takes the large group. A server always uses the
        // default group.
        if (isClient) {
            if ( (ComplianceSettings.getModeSetting() != 1)
                && (ComplianceSettings.getOverrideSetting() == 0) ) {
                prime = smallPrime;
                generator = smallGenerator;
            } else {
                prime = largePrime;
                generator = largeGenerator;
            }
        } else {
            prime = defaultPrime;
            generator = defaultGenerator;
        }
        initKeyPair(prime, generator, random);
    }

    DHKeyExchange(final BigInteger primeParam, final BigInteger generatorParam,
            final SecureRandom random) {
        prime = primeParam;
        generator = generatorParam;
        initKeyPair(prime, generator, random);
    }

    /**
     * Any GeneralSecurityException from the generator is rethrown unchecked, so a constructor
     * either leaves privateKey and publicValue set or throws.
     */
    void initKeyPair(final BigInteger primeParam, final BigInteger generatorParam,
            final SecureRandom random) {
        try {
            final KeyPairGenerator kpg = CipherProvider.getKeyPairGenerator(stringTable[2]);
            kpg.initialize(
                    new DHParameterSpec(primeParam, generatorParam),
                    random);

            // Provider output is printed only when a Debug instance exists and the option named by
            // stringTable[4] is on.
            if ( (debug != null) && Debug.isOn(stringTable[4]) )
                System.out.println(stringTable[3]
                        + kpg.getProvider());

            final KeyPair keyPair = kpg.generateKeyPair();
            privateKey = keyPair.getPrivate();
            // Y is read through a DHPublicKeySpec so that provider keys not implementing
            // DHPublicKey are handled too.
            final DHPublicKeySpec pubKeySpec =
                toKeySpec(keyPair.getPublic());
            publicValue = pubKeySpec.getY();
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(stringTable[1],
                    ex);
        }
    }

    /**
     * A DHPublicKey is read directly; any other key is converted through a KeyFactory, and every
     * failure in that path is wrapped in a RuntimeException.
     */
    static DHPublicKeySpec toKeySpec(final PublicKey key) {
        if (key instanceof DHPublicKey) {
            final DHPublicKey dhKey = (DHPublicKey) key;
            final DHParameterSpec dhParams = dhKey.getParams();
            final DHPublicKeySpec pbSpec = new DHPublicKeySpec(
                    dhKey.getY(), dhParams.getP(), dhParams.getG());
            return pbSpec;
        } else {
            try {
                return CipherProvider.getKeyFactory(stringTable[0]).
                    getKeySpec(key, DHPublicKeySpec.class);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    BigInteger getPrime() {
        return prime;
    }

    BigInteger getGenerator() {
        return generator;
    }

    BigInteger getPublicValue() {
        return publicValue;
    }

    /**
     * Despite the parameter name, this accepts the other party's Y. It is paired with this
     * object's prime and generator, so a peer value from a different group yields a wrong secret
     * or a key-factory error.
     */
    SecretKey computeSecret(final BigInteger serverPublicValue) {
        try {
            final DHPublicKeySpec pbSpec = new DHPublicKeySpec(
                    serverPublicValue, prime, generator);
            final KeyFactory keyFactory =
                CipherProvider.getKeyFactory(stringTable[2]);
            final PublicKey publicKey = keyFactory.generatePublic(pbSpec);
            KeyAgreement ka = CipherProvider.getKeyAgreement(stringTable[2]);

            if ( (debug != null) && Debug.isOn(stringTable[4]) )
                System.out.println(stringTable[5] + ka.getProvider());

            // The agreement must be initialised with the private key before doPhase. That key is
            // present because every constructor runs initKeyPair.
            ka.init(privateKey);

            if ( (debug != null) && Debug.isOn(stringTable[4]) )
                System.out.println(stringTable[8] + ka.getProvider());

            // Passing true marks this as the last phase, as needed for a two-party exchange, so
            // generateSecret may follow at once.
            ka.doPhase(publicKey, true);
            return ka.generateSecret(stringTable[7]);
        } catch (GeneralSecurityException ex) {

            throw new RuntimeException(stringTable[6],
                    ex);
        }
    }

    // Decodes the string table, then builds the DH parameters from it.
    static {
        String[] t = new String[18];
        // The index i is the next slot to fill and j is the state. The first pass has j = -1 and
        // takes the default branch, which fills slot 0. Each case k then fills slot k + 1, so case
        // 16 fills slot 17 and leaves the loop, with all 18 slots written once in order.
        int i = 0, j = -1;
        String s = "";
    mloop: for (;;) {
            // The source string s is reset after each step, so each pass decodes only its own
            // entry.
            String decoded = fromCharsXor(toCharsXor(s));
            switch (j) {
            case 0:
                t[i] = decoded;
                i = 2;
                s = "";
                j = 1;
                continue;
            default:
                t[i] = decoded;
                i = 1;
                s = "";
                j = 0;
                continue;
            case 1:
                t[i] = decoded;
                i = 3;
                s = "";
                j = 2;
                continue;
            case 2:
                t[i] = decoded;
                i = 4;
                s = "";
                j = 3;
                continue;
            case 3:
                t[i] = decoded;
                i = 5;
                s = "";
                j = 4;
                continue;
            case 4:
                t[i] = decoded;
                i = 6;
                s = "";
                j = 5;
                continue;
            case 5:
                t[i] = decoded;
                i = 7;
                s = "";
                j = 6;
                continue;
            case 6:
                t[i] = decoded;
                i = 8;
                s = "";
                j = 7;
                continue;
            case 7:
                t[i] = decoded;
                i = 9;
                s = "";
                j = 8;
                continue;
            case 8:
                t[i] = decoded;
                i = 10;
                s = "";
                j = 9;
                continue;
            case 9:
                t[i] = decoded;
                i = 11;
                s = "";
                j = 10;
                continue;
            case 10:
                t[i] = decoded;
                i = 12;
                s = "";
                j = 11;
                continue;
            case 11:
                t[i] = decoded;
                i = 13;
                s = "";
                j = 12;
                continue;
            case 12:
                t[i] = decoded;
                i = 14;
                s = "";
                j = 13;
                continue;
            case 13:
                t[i] = decoded;
                i = 15;
                s = "";
                j = 14;
                continue;
            case 14:
                t[i] = decoded;
                i = 16;
                s = "";
                j = 15;
                continue;
            case 15:
                t[i] = decoded;
                i = 17;
                s = "";
                j = 16;
                continue;
            case 16:
                t[i] = decoded;
                break mloop;
            }
        }
        // The table must be assigned before the parses below, since every one of them indexes it.
        stringTable = t;
        debug = Debug.getInstance(fromCharsXor(toCharsXor("")));
        // The mapping from table slot to constant is fixed and not sequential; moving an entry
        // changes which group a constructor picks.
        defaultPrime = new BigInteger(stringTable[13], 16);
        defaultGenerator = new BigInteger(stringTable[17], 16);

        extraPrimeH = new BigInteger(stringTable[9], 16);
        smallPrime = new BigInteger(stringTable[10], 16);
        smallGenerator = new BigInteger(stringTable[14], 16);
        extraPrimeK = new BigInteger(stringTable[15], 16);
        largePrime = new BigInteger(stringTable[12], 16);
        largeGenerator = new BigInteger(stringTable[11], 16);
        extraConstantN =
            new BigInteger(stringTable[16], 16);

    }

    // A single-character string has its character XORed with 11.
    private static final char[] toCharsXor(String input) {
        char[] data = input.toCharArray();
        // Longer strings are returned as their character array unchanged, leaving all the work to
        // fromCharsXor.
        if (data.length == 1) {
            data[0] ^= 11;
        }
        return data;
    }

    // XORs every character with a repeating five-value key.
    private static final String fromCharsXor(char[] data) {
        for (int i = 0; i < data.length; i++) {
            // The key value depends only on i mod 5, so positions 0, 5 and 10 share one value.
            // Because XOR undoes itself, applying this to its own output restores the input.
            data[i] ^= i % 5 == 0 ? 118 : i % 5 == 1 ? 40
                : i % 5 == 2 ? 6 : i % 5 == 3 ? 42 : 11;
        }
        // Interning returns the canonical instance, so equal decoded entries share one String
        // object.
        return new String(data).intern();
    }

}
