/*
 * Exception used by the triple-DES type for cryptographic failures. It always passes a class-name
 * string, built once in the static initializer, together with the message to KrbException. One
 * constructor takes substitution values for the message, as in the size-mismatch errors; the other
 * takes a flag, which the cipher code sets to true when it wraps an exception's text.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException
{
    private static final long serialVersionUID = 2197903121180605165L;

    private static final String className;
    static {
        // Each character is XORed with 93, 110, 29, 77 or 40, selected by index % 5, and the
        // result is interned once for all instances.
        final char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
            case 0:
                chars[i] = (char)(chars[i] ^ 93);
                break;
            case 1:
                chars[i] = (char)(chars[i] ^ 110);
                break;
            case 2:
                chars[i] = (char)(chars[i] ^ 29);
                break;
            case 3:
                chars[i] = (char)(chars[i] ^ 77);
                break;
            default:
                chars[i] = (char)(chars[i] ^ 40);
            }
        }
        className = new String(chars).intern();
    }

    public KrbCryptoException(final String message, final Object[] variableData)
    {
        // variableData holds the values inserted into the message, such as the expected and actual
        // sizes.
        super(className, message, variableData);
    }

    public KrbCryptoException(final String message, final boolean isEnglish)
    {
        super(className, message, isEnglish);
    }
}
