/*
 * Reads one system property inside a privileged action. SessionCache.readCacheSizeProperty runs it
 * through AccessController.doPrivileged and parses the returned string as its session cache size.
 */
package com.ibm.jsse2;

import java.security.PrivilegedAction;

class CacheSizeAction implements PrivilegedAction {
    final SessionCache cache;
    
    /**
     * The property name is decoded once, during class initialization, and interned.
     */
    private final static String propertyName =
            new String((Helper.getChars(""))).intern();

    
    CacheSizeAction(SessionCache cache) {
        this.cache = cache;
    }

    @Override
    public Object run() {
        return System.getProperty(propertyName);
    }
    
    private static final class Helper {
        private Helper() {};

        // XORs each character with a repeating five-value key
        private static char[] getChars(final String s) {
            final char[] encodedChars = s.toCharArray();
            
            int j = 0;
            do {
                // The key value is chosen by j % 5, so it repeats every five characters.
                encodedChars[j] ^= ((j % 5) == 0 ? 71 : (j % 5) == 1 ? 64 : (j % 5) == 2 ? 124 : (j % 5) == 3 ? 116 : 46);
                j++;
            } while (j < encodedChars.length);
            
            return encodedChars;
        }
        
    }

    
}
