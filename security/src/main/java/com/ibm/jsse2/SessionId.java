/*
 * Holds a TLS session identifier as a byte array, either fresh random bytes or bytes supplied by
 * the caller. equals and hashCode work on the bytes' contents, and toString prints them as
 * unsigned decimals.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

/** immutable wrapper class for a session ID containing sensible toString and hashCode methods */
final class SessionId {

    /**
     * Placed between the numbers in toString, never after the last one.
     */
    private static final String separator = fromXorChars("".toCharArray());

    private static String fromXorChars(char[] chars)
    {
        for (int i = 0, j = chars.length; i < j; i++) {
            char c = chars[i];
            char k;
            switch (i % 5) {
                case 0: k = '?'; break;
                case 1: k = '_'; break;
                case 2: k = 'x'; break;
                case 3: k = '3'; break;
                default: k = 't'; break;
            }
            chars[i] = (char)(c ^ k);
        }
        return new String(chars).intern();
    }
    
    private byte[] bytes;
    
    /**
     * With create set, the bytes come from a new HandshakeRandom; otherwise the id has zero
     * length.
     */
    SessionId(boolean create, SecureRandom generator) {
        if (create) {
            HandshakeRandom rand = new HandshakeRandom(generator);
            bytes = rand.randomBytes;
        } else {
            bytes = new byte[0];
        }
    }
    
    SessionId(final byte[] raw){
        bytes = raw;
    }
    
    int length() {
        return bytes.length;
    }
   
    /**
     * Returns a copy, so callers cannot change this id's bytes through it.
     */
    byte[] getId() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        // Bytes print unsigned in decimal, so {1, -1} gives "{1", then the separator, then "255}".
        int n = bytes.length;
        StringBuffer buf = new StringBuffer(10 + 2 * n);
        buf.append("{"); //$NON-NLS-1$
        for (int i = 0; i < n; i++) {
            int b = bytes[i] & 0xFF;
            buf.append(b);
            if (i != (n - 1)) {
                // append separator but not at the end
                buf.append(separator);
            }
        }
        buf.append("}"); //$NON-NLS-1$
        return buf.toString();
    }
    
    @Override
    public int hashCode() {
        // Sums the signed byte values, so ids with equal contents hash alike; for example {1, -1}
        // gives 0.
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            sum += bytes[i];
        }
        return sum;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Null and other types fail the instanceof test. Otherwise the two ids are equal when they
        // have the same length and the same bytes in order.
        if (! (obj instanceof SessionId)) {
            return false;
        }
        byte[] b = ((SessionId)obj).getId();
        if (b.length != bytes.length) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (b[i] != bytes[i]) {
                return false;
            }
        }
        return true;
    }
    
}
