/*
 * Implements SSLSessionContext as an in-memory cache of SessionImpl objects, indexed both by
 * SessionId and by a lower-cased host-and-port key. Lookups pass through invalidateIfExpired, so
 * an expired entry is invalidated and reported as absent. putSession trims the cache before it
 * grows past its limit. The size limit starts from a system property read through CacheSizeAction.
 * A size or timeout of zero means no limit, and age is measured from a session's creation time.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

final class SessionCache implements SSLSessionContext
    
{
    /**
     * Entries are keyed by SessionId. sessionsByHost holds the same sessions under hostKey.
     * removeSession deletes from both.
     */
    private Hashtable sessions = new Hashtable();
    private Hashtable sessionsByHost = new Hashtable();
    /**
     * Runs during construction and passes this object to CacheSizeAction.
     */
    private int cacheSize = readCacheSizeProperty();
    /**
     * 86,400,000 ms is 24 hours. A value of zero disables expiry in isExpired.
     */
    private long timeoutMillis = 86400000L;
    
    // debugging hooks
    private static final Debug    debug = Debug.getInstance(decodeString(getChars("")));
    private static final String[] strings;
    static {
        final String s0;
        final String s1;
        final String s2;
        final String s3;
        final String s4;
        final String s5;
        final String s6;
        s0 = decodeString(getChars(""));
        s1 = decodeString(getChars(""));
        s2 = decodeString(getChars(""));
        s3 = decodeString(getChars(""));
        s4 = decodeString(getChars(""));
        s5 = decodeString(getChars(""));
        s6 = decodeString(getChars(""));
        strings = new String[]{s0, s1, s2, s3, s4, s5, s6};
    }
    
    
    //
    // SSLSessionContext methods
    //
    @Override
    public SSLSession getSession(byte[] sessionId) {
        SSLSession session = (SSLSession)sessions.get(new SessionId(sessionId));
        session = invalidateIfExpired(session); 
        return session;	
    }
    
    @Override
    public Enumeration getIds() {
        // Expired sessions are skipped here but not invalidated.
        Vector vect = new Vector(sessions.size());	
        
        for (Enumeration e = sessions.keys(); e.hasMoreElements();) {
            SessionId key = (SessionId)e.nextElement();
            SSLSession session = (SSLSession)sessions.get(key);
            if (!isExpired(session))
                vect.addElement(key.getId());
        }
        
        return vect.elements();
    }
    
    @Override
    public void setSessionTimeout(int seconds) throws
            IllegalArgumentException {
        if (seconds < 0) {
            throw new IllegalArgumentException();
        }
        
        // Multiplying by 1000L keeps the product in long arithmetic, so even Integer.MAX_VALUE
        // seconds cannot overflow.
        timeoutMillis = seconds * 1000L;
        if (debug != null && Debug.isOn(strings[3])) {
            System.out.println(strings[2] + seconds + strings[1]);
        }
    }
    
    @Override
    public int getSessionTimeout() {
        return (int) (timeoutMillis / 1000L);
    }
    
    @Override
    public void setSessionCacheSize(int size)
    throws IllegalArgumentException {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        
        // Zero means unbounded, and neither this method nor putSession trims in that case.
        cacheSize = size;
        if (debug != null && Debug.isOn(strings[3])) {
            System.out.println(strings[6] + cacheSize);
        }
        
        // trim the cache to the new size if necessary
        if (cacheSize != 0 && sessions.size() > cacheSize) {
            trimCache(cacheSize);
        }
    }
    
    @Override
    public int getSessionCacheSize() {
        return cacheSize;
    }
    
    
    //
    // OTHER METHODS TO SUPPORT CACHING
    //
    
    SessionImpl findSessionById(byte[] sessionId) {
        SessionImpl s = (SessionImpl)getSession(sessionId);
        return s;
    }
    
    SessionImpl findSessionByHost(String host, int port) {
        if (host == null && port == -1)
            return null;
        SessionImpl s = (SessionImpl)sessionsByHost.get(hostKey(host, port));
        s = (SessionImpl)invalidateIfExpired(s);
        return s;
    }
    
    private String hostKey(String host, int port) {
        // The host is followed directly by the port and lower-cased. For example, "Example.COM"
        // with port 443 gives "example.com443", so host lookups ignore case.
        return (host + "" + String.valueOf(port)).toLowerCase();
    }
    
    void putSession(SessionImpl session) {
        
        // trim the cache if we have hit the max size
        if (cacheSize != 0 && sessions.size() >= cacheSize) {
            trimCache(cacheSize - 1);
        }
        
        sessions.put(session.getSessionId(), session);
        // Only sessions with a peer host and a port other than -1 are indexed by host.
        if (session.getPeerHost() != null && session.getPeerPort()!=-1) {
            if (debug != null) {
                System.out.println(strings[0] + session);
            }
            sessionsByHost.put(hostKey(session.getPeerHost(), session.getPeerPort()), session);
        }
        session.setContext(this);
    }
    
    // Trims the session cache down to the specified max size:
    // expired sessions are invalidated first, then the least
    // recently used session of each pass.
    
    private synchronized void trimCache(final int maxSize) {
            
        // This local shadows the field and holds the entry count. The field is read as
        // this.cacheSize.
        int cacheSize = sessions.size();
                
            if (maxSize < 0) return;
            
            while (cacheSize > maxSize) {
                SessionImpl leastRecent = null;
                SessionImpl session = null;
                
                if (debug != null && Debug.isOn(strings[3])) {
                    System.out.println(strings[5] + this.cacheSize);
                }
                
                // Each element adds one, and an expired one first subtracts one, so after the pass
                // this holds the number of sessions that have not expired.
                int numInactive = 0;
                for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
                    try {
                    session = (SessionImpl)e.nextElement();
                    } catch (NoSuchElementException ex) {
                        // the cache may change while it is enumerated
                        break;
                    }
                    if (isExpired(session)) {
                        if (debug != null && Debug.isOn(strings[3])) {
                            System.out.println(strings[4] + session);
                        }
                        leastRecent = session;
                        leastRecent.invalidate();
                        numInactive--;
                    } else {
                        if (leastRecent == null ||
                                session.getLastAccessedTime() <
                                leastRecent.getLastAccessedTime()) {
                            leastRecent = session;
                        }
                    }
                    numInactive++;
                }
                
                // If the live count still exceeds maxSize, the least recently accessed session
                // found is invalidated. The loop then repeats with the new count. For example,
                // with maxSize 99 and 100 live sessions, one is invalidated and the loop stops at
                // 99.
                if (leastRecent != null && numInactive > maxSize) {
                    if (debug != null && Debug.isOn(strings[3])) {
                        System.out.println(strings[4] + leastRecent);
                    }
                    leastRecent.invalidate();
                    numInactive--;
                }
                cacheSize = numInactive;
            }
    }
    
    
    void removeSession(SessionId sessionId) {
        // The session is fetched before removal so its host key can be rebuilt.
        SessionImpl session = (SessionImpl)sessions.get(sessionId);
        sessions.remove(sessionId);
        sessionsByHost.remove(hostKey(session.getPeerHost(), 
                session.getPeerPort()));		
    }
    
    private int readCacheSizeProperty() {
        int size = 0;
        try {
            PrivilegedAction action = new CacheSizeAction(this);
            String s = (String)AccessController.doPrivileged(action);
            // An absent property gives 100. An unparsable value is caught and leaves 0, meaning
            // unlimited, and a negative value also becomes 0.
            size = s != null ? Integer.valueOf(s).intValue() : 100;
        } catch (Exception e) {}
        return (size > 0) ? size : 0;
    }
    
    
    SSLSession invalidateIfExpired(SSLSession session) {
        if (isExpired(session)) {
            session.invalidate();
            return null;
        }
        return session;
    }
    
    
    boolean isExpired(SSLSession session) {
        if (timeoutMillis == 0) {
            return false;
        }
        
        // For example, a session created at time t with the default timeout expires once the
        // current time reaches t + 86,400,000. A null session never counts as expired.
        if (session != null &&
                session.getCreationTime() + timeoutMillis <= System.currentTimeMillis()) {
                return true;	
            }
        return false;
    }

    /*
     * Utility methods to decode the string constants
     */
    private static char[] getChars(final String s) {
        
        final char[] encodedChars = s.toCharArray();
        
        // Values of two or more characters pass through unchanged. A single character is first
        // XORed with 0x42, and decodeString then applies its own key.
        if (encodedChars.length >= 2) {
            return encodedChars;
        }

        // single-character values carry an extra mask
        encodedChars[0] ^= 0x42;
        
        return encodedChars;
    }
    
    // XORs each character with a repeating five-value key
    private static String decodeString(char[] encoding) {
        
        int j = 0;
        
        do {
            // The key repeats every five characters, and the result is interned.
            encoding[j] ^= ((j % 5) == 0 ? 40 : (j % 5) == 1 ? 112 : (j % 5) == 2 ? 110 : (j % 5) == 3 ? 15 : 66);
            j++;
        } while (j < encoding.length);
        
        return (new String(encoding)).intern();
    }
}
