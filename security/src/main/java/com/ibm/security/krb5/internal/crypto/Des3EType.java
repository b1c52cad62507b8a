/*
 * Implements a Kerberos triple-DES encryption type whose encrypt and decrypt work only in the
 * forms that take a key usage number. From the 24-byte base key and the usage, deriveKey builds
 * one key for the cipher (ke) and one for HMAC-SHA1 (ki). encrypt puts a random block before the
 * plaintext, zero-pads to a multiple of 8, encrypts with des3encrypt and appends the 20-byte HMAC
 * of the unencrypted buffer; decrypt splits, decrypts and compares HMACs. decrypt stores its
 * result in an instance field that decryptedData returns, so decrypt must run first. stringToKey
 * turns a password and optional salt into a base key through NFold, makeKey and deriveKey.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionType
{
    // Key usage numbers.
    public static final int     KD_AS_REQ_PA_ENC_TS        = 1;
    public static final int     KD_KDC_REP_TICKET          = 2;
    public static final int     KD_AS_REP_ENCPART          = 3;
    public static final int     KD_TGS_REQ_AD_SESSKEY      = 4;
    public static final int     KD_TGS_REQ_AD_SUBKEY       = 5;
    public static final int     KD_TGS_REQ_AUTH_CKSUM      = 6;
    public static final int     KD_TGS_REQ_AUTH            = 7;
    public static final int     KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int     KD_TGS_REP_ENCPART_SUBKEY  = 9;
    public static final int     KD_AP_REQ_AUTH_CKSUM       = 10;
    public static final int     KD_AP_REQ_AUTH             = 11;
    public static final int     KD_AP_REP_ENCPART          = 12;
    public static final int     KD_KRB_PRIV_ENCPART        = 13;
    public static final int     KD_KRB_CRED_ENCPART        = 14;
    public static final int     KD_KRB_SAFE_CKSUM          = 15;
    public static final int     KD_APP_DATA_ENCRYPT        = 16;
    public static final int     KD_APP_DATA_CKSUM          = 17;
    public static final int     KD_KRB_ERROR_CKSUM         = 18;
    public static final int     KD_AD_KDCISSUED_CKSUM      = 19;
    public static final int     KD_AD_MTE                  = 20;
    public static final int     KD_AD_ITE                  = 21;
    public static final int     KD_GSS_DES_WRAP            = 22;
    public static final int     KD_GSS_DES_MIC             = 23;
    public static final int     KD_GSS_DES_SEQ             = 24;

    // Key derivation constants.
    public static final byte    KD_CHECKSUM                = -0x67;
    /**
     * KD_ENCRYPTION and KD_INTEGRITY become the fifth byte of the 5-byte derivation input that
     * encrypt and decrypt build after the 4 big-endian usage bytes.
     */
    public static final byte    KD_ENCRYPTION              = -0x56;
    public static final byte    KD_INTEGRITY               = 0x55;

    // Key sizes.
    public static final int     KEY_SIZE                   = 24;
    /**
     * makeKey needs exactly this many input bytes: 3 groups of 7, each spread to 8 bytes, giving
     * the 24-byte KEY_SIZE.
     */
    public static final int     NFOLD_SIZE                 = 21;

    // Block size.
    public static final int     BLOCK_SIZE                 = 8;

    // SHA-1 Digest size.
    public static final int     SHA1_DIGEST_SIZE           = 20;

    // String-to-key derivation constant and zero initialization vector.
    private static final byte[] KERBEROS                   = {};
    /**
     * Used whenever a caller passes a null iv, so a null iv and an explicit all-zero iv give the
     * same result.
     */
    private static final byte[] ZERO_IV                    = {0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};

    // Debug output prefix.
    private static String       DES3                       = fromXorChars(toXorChars(""));

    // Decrypted data.
    private byte[]              decrypted                  = null;

    // Encoded string table.
    private static String[]     strings                    = {
            fromXorChars(toXorChars("")), // 0
            fromXorChars(toXorChars("")), // 1
            fromXorChars(toXorChars("")), // 2
            fromXorChars(toXorChars("")), // 3
            fromXorChars(toXorChars("")), // 4
            fromXorChars(toXorChars("")), // 5
            fromXorChars(toXorChars("")), // 6
            fromXorChars(toXorChars("")), // 7
            fromXorChars(toXorChars("")), // 8
            fromXorChars(toXorChars("")), // 9
            fromXorChars(toXorChars("")), // 10
            fromXorChars(toXorChars("")), // 11
            fromXorChars(toXorChars("")), // 12
            fromXorChars(toXorChars("")), // 13
            fromXorChars(toXorChars("")), // 14
            fromXorChars(toXorChars("")), // 15
            fromXorChars(toXorChars("")), // 16
            fromXorChars(toXorChars("")), // 17
            fromXorChars(toXorChars("")), // 18
            fromXorChars(toXorChars("")), // 19
            fromXorChars(toXorChars("")), // 20
            fromXorChars(toXorChars("")), // 21
            fromXorChars(toXorChars("")), // 22
            fromXorChars(toXorChars("")), // 23
            fromXorChars(toXorChars("")), // 24
            fromXorChars(toXorChars("")), // 25
            fromXorChars(toXorChars("")), // 26
            fromXorChars(toXorChars("")), // 27
    };

    @Override
    public int eType()
    {
	// eType and keyType return the same value.
	return 16;
    }

    @Override
    public final byte[] decryptedData(final byte cipher[])
    {
	// Returns the plaintext saved by the last successful usage-based decrypt on this instance, or
	// null if there was none; the argument is not read.
	return this.decrypted;
    }

    @Override
    public int confounderSize()
    {
	// One block, matching the confounder that encrypt places before the plaintext and decrypt
	// strips.
	return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize()
    {
	// encrypt adds zero bytes only when the plaintext length is not a multiple of 8, so no pad is
	// required.
	return 0;
    }

    @Override
    public int blockSize()
    {
	return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(final byte input[], final int usage) throws KrbCryptoException
    {
        return null; // NO CHECKSUMS
    }

    @Override
    public int checksumSize()
    {
        return -1; // NO CHECKSUMS
    }

    @Override
    public int checksumType()
    {
	return -1; // NO CHECKSUMS
    }

    @Override
    public int keyType()
    {
	return 16;
    }

    @Override
    public int keySize()
    {
	return KEY_SIZE;
    }

    @Override
    public final byte[] encrypt(final byte plaintext[], final byte secret[], final byte iv[]) throws KrbCryptoException
    {
	// Forms without a key usage number are rejected, because ke and ki are derived from the usage.
	I18NException.throwUnsupportedOperationException(strings[25]);
	return null;
    }

    @Override
    public final void decrypt(final byte cipher[], final byte key[], final byte iv[]) throws KrbApErrException, KrbCryptoException
    {
	I18NException.throwUnsupportedOperationException(strings[25]);
    }

    @Override
    public final byte[] encrypt(final byte plaintext[], final byte secret[]) throws KrbCryptoException
    {
	I18NException.throwUnsupportedOperationException(strings[25]);
	return null;
    }

    @Override
    public final void decrypt(final byte cipher[], final byte secret[]) throws KrbApErrException, KrbCryptoException
    {
	I18NException.throwUnsupportedOperationException(strings[25]);
    }

    @Override
    public final void decrypt(final byte cipher[], final byte key[], final int usage) throws KrbApErrException, KrbCryptoException
    {
        // A null iv makes the four-argument form use ZERO_IV.
        decrypt(cipher, key, null, usage);
    }

    @Override
    public final void decrypt(final byte cipher[], final byte key[], final byte iv[], final int usage) throws KrbApErrException, KrbCryptoException
    {
	if (Krb5Debug.on(Krb5Debug.CRYPTO))
	    new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[7]).out(Krb5Debug.CRYPTO, DES3 + strings[4] + usage);
	// Rejects a null cipher or key, a key that is not 24 bytes, and a non-null iv that is not 8
	// bytes.
	checkInputs(cipher, key, iv, usage);
	// Cipher should be at least as large as a checksum.
	if (cipher.length < SHA1_DIGEST_SIZE)
	    I18NException.throwIllegalArgumentException(strings[1]);
	// null iv should use zero initialization vector.
	byte[] iv_usage = iv;
	if (null == iv_usage)
	    iv_usage = ZERO_IV;
	// We clear the key upon exit.
	byte[] ke = null, ki = null;
	try
	{
	    // Set well-known values.
	    final byte[] usageBytes = new byte[5];
	    // Fills bytes 0 to 3 with the usage; byte 4 is set below to KD_ENCRYPTION or KD_INTEGRITY,
	    // so one buffer serves both derivations.
	    intToBytesMSBF(usage, usageBytes);
	    // Break the cipher into message and checksum.
	    final byte[] message = new byte[cipher.length - SHA1_DIGEST_SIZE];
	    // Everything before the last 20 bytes is ciphertext: for a 44-byte input, bytes 0 to 23
	    // are decrypted and bytes 24 to 43 are the received HMAC.
	    System.arraycopy(cipher, 0, message, 0, message.length);
	    // Create Ke and Ki keys and use them to decrypt the message and
	    // calculate the hmac.
	    usageBytes[usageBytes.length - 1] = KD_ENCRYPTION;
	    ke = deriveKey(key, usageBytes);
	    final byte[] decryptedCandidate = des3encrypt(message, iv_usage, ke, Cipher.DECRYPT_MODE);
	    // Break the checksum into dec value and hmac.
	    final byte[] hmacDecrypted = new byte[SHA1_DIGEST_SIZE];
	    System.arraycopy(cipher, message.length, hmacDecrypted, 0, hmacDecrypted.length);
	    usageBytes[usageBytes.length - 1] = KD_INTEGRITY;
	    ki = deriveKey(key, usageBytes);
	    // The HMAC covers the decrypted bytes, confounder and padding included, which is the same
	    // buffer that encrypt authenticates.
	    final byte[] hmac = hmacSha1(decryptedCandidate, ki);
	    // If we do not received what is expected, then we have received a
	    // modified token.
	    if (!MessageDigest.isEqual(hmac, hmacDecrypted))
	    {
		// Krb5Debug messages.
		if (Krb5Debug.on(Krb5Debug.CRYPTO))
		{
		    final Krb5Debug krbError = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[7]);
		    krbError.out(Krb5Debug.CRYPTO, DES3 + strings[2]);
		    krbError.out(Krb5Debug.CRYPTO, DES3 + strings[3] + new HexDumpEncoder().encodeBuffer(hmacDecrypted));
		}
		// Thrown before the decrypted field is assigned, so a failed check leaves the previous
		// result in place.
		throw new KrbApErrException(31);
	    }
	    // Strip off confounder and return decrypted data.
	    if (decryptedCandidate.length < BLOCK_SIZE)
		throw new KrbApErrException(31, strings[0], null);
	    final byte[] msg = new byte[decryptedCandidate.length - BLOCK_SIZE];
	    // Drops the first block, which is the confounder: 24 decrypted bytes leave 16.
	    System.arraycopy(decryptedCandidate, BLOCK_SIZE, msg, 0, msg.length);
	    // Save results.
	    decrypted = msg;
	    // Krb5Debug messages.
	    if (Krb5Debug.on(Krb5Debug.CRYPTO))
	    {
		final Krb5Debug krbMsg = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[7]);
		krbMsg.out(Krb5Debug.CRYPTO, DES3 + strings[6]);
		krbMsg.out(Krb5Debug.CRYPTO, decrypted);
	    }
	} catch (KrbCryptoException k)
	{
	    // A KrbCryptoException from deriveKey, des3encrypt or hmacSha1 is rethrown as is, so the
	    // general handler below does not wrap it again.
	    throw k;
	} catch (Exception e)
	{
	    throw new KrbCryptoException(e.toString(), true);
	} finally
	{
	    // Zeroes the derived keys on every exit, including errors; the null checks cover a failure
	    // before derivation.
	    if (ke != null)
		Arrays.fill(ke, (byte) 0);
	    if (ki != null)
		Arrays.fill(ki, (byte) 0);
	}
    }

    @Override
    public final byte[] encrypt(final byte plaintext[], final byte key[], final int usage) throws KrbCryptoException
    {
        return encrypt(plaintext, key, null, usage);
    }

    @Override
    public final byte[] encrypt(final byte plaintext[], final byte key[], final byte iv[], final int usage) throws KrbCryptoException
    {
	if (Krb5Debug.on(Krb5Debug.CRYPTO))
	    new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[7]).out(Krb5Debug.CRYPTO, DES3 + strings[15] + usage);
	checkInputs(plaintext, key, iv, usage);
	// null iv should use zero initialization vector.
	byte[] iv_usage = iv;
	// Same zero-IV rule as decrypt, so both sides use the same IV when callers pass null.
	if (null == iv_usage)
	    iv_usage = ZERO_IV;
	// We clear the key upon exit.
	byte[] ke = null, ki = null;
	try
	{
	    // Set well-known values.
	    final byte[] usageBytes = new byte[5];
	    // Builds the same usage-plus-constant input as decrypt; the two sides must derive
	    // identical ke and ki.
	    intToBytesMSBF(usage, usageBytes);
	    // Create Ke and Ki keys and use them to encrypt and calculate the
	    // checksum.
	    usageBytes[usageBytes.length - 1] = KD_ENCRYPTION;
	    ke = deriveKey(key, usageBytes);
	    usageBytes[usageBytes.length - 1] = KD_INTEGRITY;
	    ki = deriveKey(key, usageBytes);
	    // Pad and add confounder.
	    int padAdded = 0;
	    // For a 13-byte plaintext the remainder is 5 and padAdded is 3, so the buffer is 8 + 13 +
	    // 3 = 24 bytes.
	    final int remainder = plaintext.length % 8;
	    if (remainder != 0)
		padAdded = 8 - remainder;
	    // The confounder goes first in the buffer, which is the block that decrypt removes.
	    final byte confounder[] = RandomBytes.randomBytes(BLOCK_SIZE);
	    final byte plaintext_confounder[] = new byte[confounder.length + plaintext.length + padAdded];
	    System.arraycopy(confounder, 0, plaintext_confounder, 0, confounder.length);
	    System.arraycopy(plaintext, 0, plaintext_confounder, confounder.length, plaintext.length);
	    // Pad with zeros.
	    if (padAdded != 0)
		Arrays.fill(plaintext_confounder, confounder.length + plaintext.length, plaintext_confounder.length, (byte) 0);
	    final byte[] encryptedPlaintext = des3encrypt(plaintext_confounder, iv_usage, ke, Cipher.ENCRYPT_MODE);
	    // The HMAC is computed over the unencrypted padded buffer, not the ciphertext, because
	    // decrypt recomputes it over what it decrypts.
	    final byte[] hmac = hmacSha1(plaintext_confounder, ki);
	    // Concatenate encryption and hmac and return the encrypted
	    // checksum.
	    final byte[] encryptedDataAndChecksum = new byte[encryptedPlaintext.length + hmac.length];
	    System.arraycopy(encryptedPlaintext, 0, encryptedDataAndChecksum, 0, encryptedPlaintext.length);
	    // The output is ciphertext followed by the 20-byte HMAC: 24 + 20 = 44 bytes in the example
	    // above, which decrypt splits at length minus 20.
	    System.arraycopy(hmac, 0, encryptedDataAndChecksum, encryptedPlaintext.length, hmac.length);
	    // Krb5Debug messages.
	    if (Krb5Debug.on(Krb5Debug.CRYPTO))
	    {
		final Krb5Debug krbMsg = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[7]);
		krbMsg.out(Krb5Debug.CRYPTO, DES3 + strings[14]);
		krbMsg.out(Krb5Debug.CRYPTO, encryptedDataAndChecksum);
	    }
	    // Return result.
	    return encryptedDataAndChecksum;
	} catch (KrbCryptoException k)
	{
	    throw k;
	} catch (Exception e)
	{
	    throw new KrbCryptoException(e.toString(), true);
	} finally
	{
	    if (ke != null)
		Arrays.fill(ke, (byte) 0);
	    if (ki != null)
		Arrays.fill(ki, (byte) 0);
	}
    }

    // Simple verification of decryption parameters.
    private void checkInputs(final byte[] data, final byte[] key, final byte[] iv, final int keyUsage)
    {
	if (data == null)
	    I18NException.throwIllegalArgumentException(strings[16]);
	if (key == null)
	    I18NException.throwIllegalArgumentException(strings[10]);
	if (key.length != KEY_SIZE)
	    I18NException.throwIllegalArgumentException(strings[11], new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
	// A null iv is allowed and becomes ZERO_IV in the caller; any other iv must be exactly one
	// block.
	if (iv != null && iv.length != BLOCK_SIZE)
	    I18NException.throwIllegalArgumentException(strings[17], new Integer[] { new Integer(BLOCK_SIZE), new Integer(iv.length) });
    }

    // DES3 encrypt method.
    public final static byte[] des3encrypt(final byte[] data, final byte[] iv_usage, final byte[] secret, int mode) throws KrbCryptoException
    {
	try
	{
	    // The same routine encrypts or decrypts depending on mode, and deriveKey also uses it in
	    // encrypt mode with a null iv.
	    final Cipher cipher = Cipher.getInstance(strings[19]);
	    final SecretKeySpec keySpec = new SecretKeySpec(secret, strings[20]);
	    // Null indicates to use zero iv.
	    byte [] final_iv_usage = iv_usage;
	    if (iv_usage == null) {
	    	final_iv_usage = ZERO_IV;
	    }
	    // A null iv falls back to ZERO_IV here as well, so deriveKey can pass null.
	    cipher.init(mode, keySpec, new IvParameterSpec(final_iv_usage), new SecureRandom());
	    final byte[] decrypted = cipher.doFinal(data);
	    // Krb5Debug messages.
	    if (Krb5Debug.on(Krb5Debug.CRYPTO))
	    {
		final Krb5Debug krbMsg = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[7]);
		krbMsg.out(Krb5Debug.CRYPTO, DES3 + strings[18]);
		// Only the length: the output of deriveKey's calls is key material.
		krbMsg.out(Krb5Debug.CRYPTO, String.valueOf(decrypted.length));
	    }
	    // Return decrypted data.
	    return decrypted;
	} catch (Exception e)
	{
	    throw new KrbCryptoException(e.toString(), true);
	}
    }

    // HMAC SHA1 helper method.
    static final byte[] hmacSha1(final byte raw[], final byte key[]) throws KrbCryptoException
    {
	byte[] digest = null;
	try
	{
	    final Mac hmac = Mac.getInstance(strings[21]);
	    hmac.init(new SecretKeySpec(key, strings[23]));
	    hmac.update(raw);
	    digest = hmac.doFinal();
	} catch (Exception e)
	{
	    throw new KrbCryptoException(e.toString(), true);
	}
	// decrypt and encrypt assume a 20-byte HMAC when they split or concatenate, so any other
	// length is an error.
	if (digest.length != SHA1_DIGEST_SIZE)
	    throw new KrbCryptoException(strings[24], new Integer[] { digest.length, SHA1_DIGEST_SIZE });
	// Krb5Debug messages.
	if (Krb5Debug.on(Krb5Debug.CRYPTO))
	{
	    final Krb5Debug krbMsg = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[7]);
	    krbMsg.out(Krb5Debug.CRYPTO, DES3 + strings[22]);
	    krbMsg.out(Krb5Debug.CRYPTO, digest);
	}
	return digest;
    }

    // Converts an integer to bytes, most significant first.
    static final void intToBytesMSBF(final int value, final byte[] result) {

        // Only indices 0 to 3 are written, so a longer array keeps its later bytes; encrypt and
        // decrypt rely on this for the fifth byte. Example: value 258 gives 00 00 01 02.
        result[0] = (byte) (value >>> 24);
        result[1] = (byte) (value >>> 16);
        result[2] = (byte) (value >>> 8);
        result[3] = (byte) value;
    }

    /**
     * Used by deriveKey(byte[], int); its 4-byte result is not 8 bytes long, so deriveKey n-folds
     * it.
     */
    private static final byte[] intToBytesMSBF(final int value) {
        final byte[] result = new byte[4];
        result[0] = (byte) (value >>> 24);
        result[1] = (byte) (value >>> 16);
        result[2] = (byte) (value >>>  8);
        result[3] = (byte) value;
        return result;
    }

    // Triple-DES string to key conversion.
    public final static byte[] stringToKey(final String value) throws KrbCryptoException
    {
        if (value == null)
            I18NException.throwIllegalArgumentException(strings[26]);
        // The string is folded to exactly 21 bytes, the length makeKey requires.
        final NFold nfold = new NFold(value);
        final byte[] nfolded = nfold.fold(NFOLD_SIZE);
        final byte[] derivedKey = makeKey(nfolded);
        // The key made from the folded password is put through one more derivation with the fixed
        // KERBEROS constant before it is returned.
        return deriveKey(derivedKey, KERBEROS);
    }

    // Triple-DES string to key conversion with salt added.
    public final static byte[] stringToKey(final String value, final String salt) throws KrbCryptoException
    {
        String newValue = value;
        // The salt is appended to the value; a null salt leaves the value as it is.
        if (salt != null)
            newValue += salt;
        return stringToKey(newValue);
    }

    // Derives a key from a well-known constant.
    public final static byte[] deriveKey(final byte[] key, final String wellKnownConstant) throws KrbCryptoException
    {
        if (wellKnownConstant == null)
            I18NException.throwIllegalArgumentException(strings[9]);
        // Fall back to the platform encoding if the named one is unavailable.
        byte [] constBytes = null;
        try {
            constBytes = wellKnownConstant.getBytes(strings[27]);
        } catch (final Exception e) {
            constBytes = wellKnownConstant.getBytes();
        }
        // The encoded bytes go through the byte-array form, where any length other than 8 is
        // n-folded.
        return deriveKey(key, constBytes);
    }

    public final static byte[] deriveKey(final byte[] key, final int n) throws KrbCryptoException
    {
        return deriveKey(key, intToBytesMSBF(n));
    }

    public final static byte[] deriveKey(final byte[] key, final byte[] n) throws KrbCryptoException
    {
        if (key == null)
            I18NException.throwIllegalArgumentException(strings[10]);
        if (n == null)
            I18NException.throwIllegalArgumentException(strings[9]);
        if (key.length != KEY_SIZE)
            I18NException.throwIllegalArgumentException(strings[11], new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
        byte[] folded = null;
        // An 8-byte constant is used directly; any other length, such as the 5-byte usage input or
        // a 4-byte int, is n-folded to one block.
        if (n.length == BLOCK_SIZE)
        {
            folded = new byte[BLOCK_SIZE];
            System.arraycopy(n, 0, folded, 0, BLOCK_SIZE);
        }
        else
        {
            final NFold nfold = new NFold(n);
            folded = nfold.fold(BLOCK_SIZE);
        }
        byte[] random = new byte[NFOLD_SIZE];
        byte[] chunk = null;
        int counter = 0;
        // Fills 21 bytes in block steps: counter 0 copies 8 bytes, counter 8 copies 8 more, and
        // counter 16 copies the last 5 and breaks, so there are three encryptions.
        while (counter < random.length)
        {
            // Each block is encrypted with the base key and a zero IV.
            chunk = des3encrypt(folded, null, key, Cipher.ENCRYPT_MODE);
            if (random.length - counter > BLOCK_SIZE)
            {
                System.arraycopy(chunk, 0, random, counter, BLOCK_SIZE);
                // The new ciphertext becomes the next input, so each block depends on the one
                // before it.
                System.arraycopy(chunk, 0, folded, 0, BLOCK_SIZE);
            }
            else
            {
                System.arraycopy(chunk, 0, random, counter, random.length - counter);
                break;
            }
            counter += BLOCK_SIZE;
        }
        // Clears the intermediate blocks. chunk is never null here because the loop runs at least
        // once for the 21-byte buffer.
        Arrays.fill(folded, (byte) 0);
        Arrays.fill(chunk, (byte) 0);
        final byte[] derivedKey = makeKey(random);
        // Krb5Debug messages; the derived key itself is not logged.
        if (Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            final Krb5Debug krbMsg = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[7]);
            krbMsg.out(Krb5Debug.CRYPTO, DES3 + strings[8]);
        }
        return derivedKey;
    }

    /*
     * Makes a triple-DES key from 21 random bytes, spreading each 7-byte group
     * over 8 bytes and setting the DES parity.
     */
    private final static byte[] makeKey(final byte[] random)
    {
        // Input from deriveKey and stringToKey is 21 bytes; anything else is rejected.
        if (random == null)
            I18NException.throwIllegalArgumentException(strings[12]);
        if (random.length != NFOLD_SIZE)
            I18NException.throwIllegalArgumentException(strings[13], new Integer[] { random.length, NFOLD_SIZE });
        final byte[] key = new byte[KEY_SIZE];

        // Do bit twiddling.
        for (int i = 0; i < 3; i++)
        {
            // Group i takes random bytes 7i to 7i+6 into key bytes 8i to 8i+6; for i = 2, that is
            // random bytes 14 to 20 into key bytes 16 to 22.
            System.arraycopy(random, i * 7, key, i * 8, 7);
            // The eighth byte collects the low bit of each of the seven bytes before it, placing
            // byte k's bit at position k + 1. If only byte 0 has its low bit set, the eighth byte
            // is 0x02 before setParity.
            key[i * 8 + 7] = (byte) (((key[i * 8 + 0] & 0x01 & 0xff) << 1) | ((key[i * 8 + 1] & 0x01 & 0xff) << 2)
                            | ((key[i * 8 + 2] & 0x01 & 0xff) << 3) | ((key[i * 8 + 3] & 0x01 & 0xff) << 4)
                            | ((key[i * 8 + 4] & 0x01 & 0xff) << 5) | ((key[i * 8 + 5] & 0x01 & 0xff) << 6)
                            | ((key[i * 8 + 6] & 0x01 & 0xff) << 7));
            // Runs after the eighth byte is built, so every byte of the group is set before
            // setParity adjusts it.
            DesKeyParity.setParity(key, i * 8);
        }
        return key;
    }

    //
    // XOR characters for mangled strings (single-character strings only).
    //
    private static char[] toXorChars(final String userString) {

        // toCharArray returns a new array, so changing it does not affect the argument. Only a
        // one-character string is XORed with 0x2c; longer strings come back unchanged.
        final char[] userChars = userString.toCharArray();
        if (userChars.length == 1) {
            userChars[0] = (char)(userChars[0] ^ 0x2c);
        }
        return userChars;
    }

    //
    // XOR demangled strings.
    //
    private static String fromXorChars(final char[] userChars) {
        // Character i is XORed with 15, 107, 114, 30 or 44, selected by i % 5, and the result is
        // interned.
        for (int i = 0; i < userChars.length; i++) {
            switch (i % 5) {
            case 0:
                userChars[i] = (char)(userChars[i] ^ 15);
                break;
            case 1:
                userChars[i] = (char)(userChars[i] ^ 107);
                break;
            case 2:
                userChars[i] = (char)(userChars[i] ^ 114);
                break;
            case 3:
                userChars[i] = (char)(userChars[i] ^ 30);
                break;
            default:
                userChars[i] = (char)(userChars[i] ^ 44);
            }
        }
        return new String(userChars).intern();
    }
}
