package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/**
 * A handshake message carrying a single unsigned integer value.
 */

final class IntegerElement extends HandshakeMessage
{
    private byte[] value;

    @Override
    int getType() {
        return 16;
    }

    BigInteger getClientPublicValue() {
       return new BigInteger(1, value);
    }

    IntegerElement(BigInteger i) {
        value = toBytes(i);
    }

    IntegerElement() {
        value = null;
    }
    IntegerElement(HandshakeInStream in)
            throws IOException {
        value = in.readBytes();
    }

    @Override
    int getMessageLength() {
        if (value == null) return 0;
        return value.length + 2;
    }

    @Override
    void writeTo(HandshakeOutStream out)
            throws IOException {
        out.putBytes(value);
    }
    @Override
    void print(PrintStream s)
            throws IOException {
        s.println(strings[0]);
        if ((debug != null) && Debug.isOn(strings[2]))
            Debug.println(s, strings[1], value);
    }
    // immutable string resources keyed by integers
    private final static String[] strings = strings();

    private static String fromXorChars(char[] chars)
            {
        for (int i = 0, j = chars.length; i < j; i++) {
            char c = chars[i];
            char k;
            switch (i % 5) {
                case 0: k = 'g'; break;
                case 1: k = 'z'; break;
                case 2: k = '\u0007'; break;
                case 3: k = '^'; break;
                default: k = 'S'; break;
            }
            chars[i] = (char)(c ^ k);
        }
        return new String(chars).intern();
    }

    private static String[] strings() {
        String[] strings = new String[3];
        int i = 0;
        switch (i) {
            case 0: strings[i++] = fromXorChars("".toCharArray());
            case 1: strings[i++] = fromXorChars("".toCharArray());
            case 2: strings[i++] = fromXorChars("".toCharArray());
            default: return strings;
        }
    }

}
