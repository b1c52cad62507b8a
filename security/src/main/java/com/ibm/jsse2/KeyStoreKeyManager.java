/*
 * Reads a KeyStore once, at construction, into an in-memory map from alias to private key and
 * X.509 chain, and answers a TLS handshake's key-manager queries from that map. Every alias search
 * goes through findAliases, which filters entries by key algorithm, optional issuer key algorithm,
 * the active SP 800-131 or Suite B compliance mode, the signature algorithms the connection's
 * constraints permit, and the requested issuers. socketConstraints and engineConstraints build
 * those constraints from the socket's or engine's handshake session. Server lookups made without
 * an issuer list are memoized per key type in serverAliasCache.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.util.ComplianceChecker;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

/** A X509KeyManager based on entries in a KeyStore. */
final class KeyStoreKeyManager extends X509ExtendedKeyManager
{
    /**
     * Every trace below checks that this is non-null before testing a debug category.
     */
    private static final Debug debug = Debug.getInstance(fromXorChars(xorChars("")));
    
    /**
     * Written only by the constructor; every later method only reads it.
     */
    private Map<String, KeyEntry> keyEntries = new HashMap<String, KeyEntry> ();
    /**
     * Maps a key type to the aliases found for it by a server lookup made without issuers; a
     * lookup that found nothing is stored as NO_ALIASES.
     */
    private Map<String, String[]> serverAliasCache = new ConcurrentHashMap<String, String[]> ();
    /**
     * Shared zero-length array, used both as the seed for toArray and as the cached marker for "no
     * match".
     */
    private static final String[] NO_ALIASES = new String[0]; // immutable
    
    /** Create a new KeyStoreKeyManager from the private key entries of the given KeyStore. */
    KeyStoreKeyManager(KeyStore keyStore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException,
                    UnrecoverableKeyException {
        // A null KeyStore leaves the manager empty, so every later lookup returns null.
        if (keyStore == null) {
            return;
        }
        // Each alias is read once; any entry that fails a check below is skipped, not reported.
        for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
            String alias = e.nextElement();
            if (!keyStore.isKeyEntry(alias)) {
                continue;
            }
            // Every entry is recovered with the same password, so an entry that cannot be
            // recovered makes getKey throw and the whole construction fails instead of skipping
            // that alias.
            Key key = keyStore.getKey(alias, password);
            if (!(key instanceof PrivateKey)) {
                continue;
            }
            PrivateKey privateKey = (PrivateKey)key;
            X509Certificate[] certificateChain = null;
            Certificate[] chain = keyStore.getCertificateChain(alias);
            // findAliases later reads chain[0]'s public key and signature algorithm without
            // checking again, so an entry needs a non-empty chain whose leaf is an X.509
            // certificate.
            if ((chain == null) || (chain.length == 0) || !(chain[0] instanceof X509Certificate)) {
                continue;
            }
            // Keeps the array when it is already typed X509Certificate[]. Otherwise it copies into
            // a typed array, and System.arraycopy throws ArrayStoreException if a later element is
            // not an X509Certificate.
            if (chain instanceof X509Certificate[]) {
                certificateChain = (X509Certificate[]) chain;
            } else {
                certificateChain = new X509Certificate[chain.length];
                System.arraycopy(chain, 0, certificateChain, 0, chain.length);
            }            
            KeyEntry entry = new KeyEntry(privateKey, certificateChain);
            keyEntries.put(alias, entry);
            
            // Dumps each accepted alias with its chain, indexed from the leaf at 0, between two
            // marker lines.
            if (debug != null && Debug.isOn(strings[6])) {
                System.out.println(strings[16]);
                System.out.println(strings[14] + alias);
                for (int i = 0; i < certificateChain.length; i++) {
                    System.out.println(strings[15] + i + strings[13] + certificateChain[i]);
                }
                System.out.println(strings[16]);
            }
        }
    }

    /** Return the certificate chain associated with the given alias. */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // A null alias and an unknown alias both give null.
        if (alias == null) {
            return null;
        }
        KeyEntry entry = keyEntries.get(alias);
        if (entry == null) {
            return null;
        } else {
            // Returns a copy of the array, so callers cannot replace or reorder the stored chain's
            // entries; the certificate objects themselves are shared.
            return entry.certificateChain.clone();
        }
    }
    
    /** Return the private key associated with the given alias. */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        if (alias == null) {
            return null;
        }
        KeyEntry entry = keyEntries.get(alias);
        if (entry == null) {
            return null;
        } else {
            // Unlike the chain, the key object is handed out as stored.
            return entry.privateKey;
        }
    }
    
    /** Choose an alias to authenticate the client side of a secure socket,
     *  given the public key type and the list of
     *  certificate issuer authorities recognized by the peer (if any). 
     */
    @Override
    public String chooseClientAlias(String[] typeArray, Principal[] issuerArray, Socket socket) {
        if (typeArray == null) {
            return null;
        }
        // Key types are tried in the caller's order, and the first type with any match wins. The
        // alias returned is the first match in keyEntries' HashMap iteration order, not keystore
        // order.
        for(int i=0; i<typeArray.length; i++){
            // The constraints and the curve id are rebuilt from the socket for each type tried.
            String[] aliases = findAliases(typeArray[i], issuerArray, socketConstraints(socket), socketConnectionId(socket));
            if ((aliases != null) && (aliases.length > 0)) {
                return aliases[0];
            }
        }           
        return null;
    }
    
    /** choose an alias to authenticate our client side of the SSL engine connection */
    @Override
    public String chooseEngineClientAlias(String[] typeArray, Principal[] issuerArray, SSLEngine engine) {
        if (typeArray == null) {
            return null;
        }
        for(int i=0; i<typeArray.length; i++){
            String[] aliases = findAliases(typeArray[i], issuerArray, engineConstraints(engine), engineConnectionId(engine));
            if ((aliases != null) && (aliases.length > 0)) {
                return aliases[0];
            }
        }           
        return null;
    }
    /** Given the public key type and the list of certificate issuer authorities
     *  recognized by the peer (if any), choose an alias to authenticate the
     *  server side of a secure socket.
     */
    @Override
    public String chooseServerAlias(String type, Principal[] issuerArray, Socket socket) {
        if (type == null) {
            return null;
        }
        String[] aliases = null;
        // Without an issuer list, the result is memoized per key type. The first call searches
        // using this socket's constraints, and later calls with the same type return the stored
        // array without searching again.
        if ((issuerArray == null) || (issuerArray.length == 0)) {
            aliases = serverAliasCache.get(type);
            if (aliases == null) {
                aliases = findAliases(type, issuerArray, socketConstraints(socket), socketConnectionId(socket));
                if (aliases == null) {
                    // A miss is stored as NO_ALIASES because ConcurrentHashMap rejects null
                    // values. It also stops an empty result from causing a fresh search on every
                    // call.
                    aliases = NO_ALIASES;
                }
                serverAliasCache.put(type, aliases);
            }
        } else {
            // With issuers given, each call searches again and nothing is cached.
            aliases = findAliases(type, issuerArray, socketConstraints(socket), socketConnectionId(socket));
        }
        // Both the cached NO_ALIASES and a null result end here as null.
        if ((aliases != null) && (aliases.length > 0)) {
            return aliases[0];
        }
        return null;
    }
   
    /** Choose an alias to authenticate our server side of the SSL engine connection */
    @Override
    public String chooseEngineServerAlias(String type, Principal[] issuerArray, SSLEngine engine) {
        if (type == null) {
            return null;
        }
        String[] aliases = null;
        // Same caching rules as chooseServerAlias, except that the constraints and the curve id
        // come from the engine.
        if ((issuerArray == null) || (issuerArray.length == 0)) {
            aliases = serverAliasCache.get(type);
            if (aliases == null) {
                aliases = findAliases(type, issuerArray, engineConstraints(engine), engineConnectionId(engine));
                if (aliases == null) {
                    aliases = NO_ALIASES;
                }
                serverAliasCache.put(type, aliases);
            }
        } else {
            aliases = findAliases(type, issuerArray, engineConstraints(engine), engineConnectionId(engine));
        }
        if ((aliases != null) && (aliases.length > 0)) {
            return aliases[0];
        }
        return null;
    }
    /** Get all matching aliases for authenticating the client side of a secure socket */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuerArray){
        // No connection is known here, so the constraints are null (no signature-algorithm
        // filtering) and the curve id is -1. When nothing matches, the result is null, not an
        // empty array.
        return findAliases(keyType, issuerArray, null, -1);
    }
    
    /** Get all matching aliases for authenticating the server side of a secure socket */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuerArray){
        // Runs the same search as getClientAliases; the two differ only in which side of the
        // handshake calls them.
        return findAliases(keyType, issuerArray, null, -1);
    }
     
    /** Find all aliases whose keys type and issuer matches the specified parameters. */
    private String[] findAliases(String keyType, Principal[] issuerArray, AlgorithmConstraints constraints,
                int curveid) {
        if (keyType == null) {
            return null;
        }
        // A null issuer list becomes an empty array, which means any issuer is accepted.
        if (issuerArray == null) {
            issuerArray = new X500Principal[0];
        }
        // An array not typed X500Principal[] is converted so that the cast below holds. The
        // converted array can be shorter when some names fail to parse.
        if (issuerArray instanceof X500Principal[] == false) {
            issuerArray = toX500Principals(issuerArray);
        }
        // split an optional issuer key algorithm off the key type
        String keyEx = null;
        // Only the first underscore splits: "EC_RSA" becomes keyType "EC" and keyEx "RSA", while
        // "A_B_C" becomes "A" and "B_C".
        if (keyType.contains("_")) { //$NON-NLS-1$
            int index = keyType.indexOf("_"); //$NON-NLS-1$
            keyEx = keyType.substring(index+1);
            keyType = keyType.substring(0, index);
        }
        X500Principal[] x500Issuers = (X500Principal[])issuerArray;
        List<String> aliases = new ArrayList<String>();
        for (Map.Entry<String, KeyEntry> entry : keyEntries.entrySet()) {
            String alias = entry.getKey();
            KeyEntry ke = entry.getValue();
            X509Certificate[] chain = ke.certificateChain;
            // The leaf's public key algorithm must equal keyType exactly, with case counted.
            if (!(keyType.equals(chain[0].getPublicKey().getAlgorithm()))){
                continue; // keyType is not matching so no need for further checks.
            }
            if (keyEx != null){
                // the issuer's key algorithm must match keyEx
                if (chain.length > 1) {
                    // When the chain holds an issuer certificate, that certificate's public key
                    // algorithm must equal keyEx.
                    if (!(keyEx.equals(chain[1].getPublicKey().getAlgorithm())))
                        continue;
                } else {
                    // For a one-certificate chain, the leaf's signature algorithm name,
                    // upper-cased in the English locale, must contain a fixed prefix followed by
                    // keyEx upper-cased.
                    if (!(chain[0].getSigAlgName().toUpperCase(Locale.ENGLISH).contains(strings[9]+keyEx.toUpperCase(Locale.ENGLISH))))
                        continue;
                }
            }            
            // SP 800-131 modes take precedence. Mode 1 requires the strict standard and mode 2 the
            // transition standard, and the Suite B mode is consulted only when neither is set. A
            // chain that fails is skipped before any later check.
            if(ComplianceSettings.getSp800131Mode() == 1){
                if(!ComplianceChecker.isCompliant(chain, ComplianceChecker.Standard.SP800_131_STRICT, constraints)){
                    if (debug != null && Debug.isOn(strings[6])) {
                        debug.println(strings[7] + alias + strings[10] + strings[11]); 
                    }                        
                    continue;
                }
            }else if(ComplianceSettings.getSp800131Mode() == 2){
                if(!ComplianceChecker.isCompliant(chain, ComplianceChecker.Standard.SP800_131_TRANS, constraints)){
                    if (debug != null && Debug.isOn(strings[6])) {
                        debug.println(strings[7] + alias + strings[10] + strings[0]); 
                    }                        
                    continue;
                }
            }else if(ComplianceSettings.getSuiteBMode()!= 0){
                // Suite B mode 1 accepts a chain that complies at either the 128 or the 192 level,
                // while mode 2 requires 192; any other value checks nothing here.
                switch(ComplianceSettings.getSuiteBMode()){
                    case 1:
                        if(!ComplianceChecker.isCompliant(chain, ComplianceChecker.Standard.SUITEB_128, constraints) &&
                                !ComplianceChecker.isCompliant(chain,ComplianceChecker.Standard.SUITEB_192, constraints))
                        {
                            if (debug != null && Debug.isOn(strings[6])) {
                                debug.println(strings[7] + alias + strings[10] + strings[3]); 
                            }                              
                            continue;
                        }
                        
                        break;
                    case 2:
                        if(!ComplianceChecker.isCompliant(chain, ComplianceChecker.Standard.SUITEB_192, constraints)){
                            if (debug != null &&  Debug.isOn(strings[6])) {
                                debug.println(strings[7] + alias + strings[10] + strings[1]); 
                            }   
                            continue;
                        }
                }
            }            
            // With non-null constraints, every certificate's signature algorithm must be
            // permitted. The loop stops at the first refused certificate, and with null
            // constraints found stays true.
            boolean found = true;
            for(X509Certificate cert : chain) {
                String name = cert.getSigAlgName();
                
                if (constraints != null ) {
                    boolean k = constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE), name, null);
                    if (!k) {                                    
                        found = false; 
                    }
                    
                }
                if (!found) {
                    if (debug != null && Debug.isOn(strings[6])) {
                        debug.println(strings[7] + alias + strings[12] + strings[8]);
                    }
                    break;
                }
            } 
            if (found){
                // Under Suite B, an EC leaf whose curve index is 23 or 24 is dropped when the
                // constraints refuse the signature name paired with that index.
                if (ComplianceSettings.getSuiteBMode()!= 0){
                    PublicKey publicKey = chain[0].getPublicKey();
                    if (publicKey instanceof ECPublicKey) {
                        ECParameterSpec ecparameters = ((ECPublicKey)publicKey).getParams();
                        int id = SupportedEllipticCurvesExtension.getCurveIndex(ecparameters);
                        // the certificate's curve must be permitted by the constraints
                        if ((id == 23 && constraints!=null && 
                                !constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE),strings[2],null))||
                                (id == 24 && constraints!=null &&
                                !constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE),strings[4], null)))
                        {
                            continue;
                        }
                    }
                }
                // check issuer
                if (x500Issuers.length == 0) {
                    aliases.add(alias);
                    if (debug != null && Debug.isOn(strings[6])) {
                        System.out.println(strings[5] + alias);
                    }                       
                } else {
                    // Otherwise the entry matches when any requested issuer is the issuer, not the
                    // subject, of some certificate in its chain. The break keeps the alias from
                    // being added twice.
                    Set<X500Principal> ke_issuers = ke.issuers();
                    for (int i = 0; i < x500Issuers.length; i++) {
                        if (ke_issuers.contains(issuerArray[i])) {
                            aliases.add(alias);
                            if (debug != null && Debug.isOn(strings[6])) {
                                System.out.println(strings[5] + alias);
                            }                               
                            break;
                        }
                    } 
                }
            }                
        }
        // An empty result becomes null, so callers never get an empty array from here.
        String[] aliasArray = aliases.toArray(NO_ALIASES);
        if (aliasArray.length == 0) {
            return null;
        }
        return aliasArray;        
    }
    
    /**
     * A principal that is not an X500Principal is rebuilt from getName(). Names that X500Principal
     * cannot parse are dropped, so the result can be shorter than the input.
     */
    private static X500Principal[] toX500Principals(Principal[] principals) {
        List<X500Principal> x500List = new ArrayList<X500Principal>(principals.length);
        for (int i = 0; i < principals.length; i++) {
            Principal p = principals[i];
            if (p instanceof X500Principal) {
                x500List.add((X500Principal)p);
            } else {
                try {
                    x500List.add(new X500Principal(p.getName()));
                } catch (IllegalArgumentException e) {
                    // ignore
                }
            }
        }
        return x500List.toArray(new X500Principal[x500List.size()]);
    }       

    // algorithm constraints, using the peer's supported signature algorithms where available

    
    private AlgorithmConstraints socketConstraints(Socket sock){
        String[] schemes = null;
        // Only a connected SSLSocket can supply a handshake session; any other socket, including
        // null, gets constraints built with a null socket.
        if (sock != null && sock.isConnected() && (sock instanceof SSLSocket)){
            SSLSocket ssock = (SSLSocket)sock;
            SSLSession session = ssock.getHandshakeSession();
            // From TLS 1.2 on, the peer's supported signature algorithms are passed along; schemes
            // stays null when the session is not an ExtendedSSLSession.
            if (session != null && (ProtocolVersion.fromName(session.getProtocol()).code >= ProtocolVersion.TLS_V1_2.code))
            {                    
                //fetching supported signature methods for constraints using SSLSession
                if (session instanceof ExtendedSSLSession){
                    ExtendedSSLSession extSession = (ExtendedSSLSession)session;
                    schemes = ((ExtendedSSLSession)extSession).getPeerSupportedSignatureAlgorithms();
                }
                return new TlsAlgorithmConstraints(ssock, schemes, true);
            }
            // Before TLS 1.2, or with no handshake session, the constraints come from the socket
            // alone.
            return new TlsAlgorithmConstraints(ssock, true);
        }
        return new TlsAlgorithmConstraints((SSLSocket)null, true);
    }
    private AlgorithmConstraints engineConstraints(SSLEngine engine){
        String[] schemes = null;
        // A null engine, no handshake session or a version below TLS 1.2 all fall through to
        // constraints from the engine alone.
        if (engine != null){
            SSLSession session =  engine.getHandshakeSession();
            if(session!=null && (ProtocolVersion.fromName(session.getProtocol()).code >= ProtocolVersion.TLS_V1_2.code))
            {
                //fetching supported signature methods for constraints using SSLEngine
                if (session instanceof ExtendedSSLSession){
                    ExtendedSSLSession extSession = (ExtendedSSLSession)session;
                    schemes = ((ExtendedSSLSession)extSession).getPeerSupportedSignatureAlgorithms();
                }
                return new TlsAlgorithmConstraints(engine, schemes, true);
            } 
        }        
        return new TlsAlgorithmConstraints(engine, true);
    }
    
    private int socketConnectionId(Socket sock){
        // Stays -1 unless Suite B is on and the socket is a connected ConnectionSocket. In that
        // case it is the server handshaker's selectedCurve, or else the client handshaker's
        // ecdhClientCert.
        int curveId = -1;
        // get curve from socket for SuiteB validation of certificates
        if (ComplianceSettings.getSuiteBMode() != 0 && sock != null && sock.isConnected() && (sock instanceof ConnectionSocket)){
            Handshaker handshaker = ((ConnectionSocket)sock).handshaker;
            if (handshaker instanceof ServerHandshaker){
                curveId = ((ServerHandshaker)handshaker).selectedCurve;
            }else{
                 curveId = ((ClientHandshaker)handshaker).ecdhClientCert;
            }
        }
        return curveId;
    }
    private int engineConnectionId(SSLEngine engine){
        // Same rule as socketConnectionId, for an SSLEngineImpl engine.
        int curveId = -1;
        // get curve from SSLEngine for SuiteB validation of certificates
        if (ComplianceSettings.getSuiteBMode() != 0 && engine != null && (engine instanceof SSLEngineImpl)){
            Handshaker handshaker = ((SSLEngineImpl)engine).handshaker;
            if (handshaker instanceof ServerHandshaker){
                curveId = ((ServerHandshaker)handshaker).selectedCurve;
            }else{
                 curveId = ((ClientHandshaker)handshaker).ecdhClientCert;
            }
        }
        return curveId;
    }
    // Combined certificate chain and private key for use by a X509KeyManager. 
    private static class KeyEntry {
        
        /**
         * Leaf first, non-empty, with an X509Certificate leaf, as the constructor ensures.
         */
        X509Certificate[] certificateChain;

        PrivateKey privateKey;
        
        /**
         * Null until issuers() first runs.
         */
        private Set<X500Principal> issuerSet;
                
        KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain) {
            this.privateKey = privateKey;
            this.certificateChain = certificateChain;
        }

        /**
         * Collects, once, the issuer of each certificate in the chain. It is synchronized so that
         * concurrent first calls build one set, and that same set is then returned to every
         * caller.
         */
        synchronized Set<X500Principal> issuers() {
            if (issuerSet == null) {
                issuerSet = new HashSet<X500Principal>();
                for (int i = 0; i < certificateChain.length; i++) {
                    issuerSet.add(certificateChain[i].getIssuerX500Principal());
                }
            }
            return issuerSet;
        }

    }
    
    // stringResources
    private final static String[] strings = strings();

    /**
     * XORs each character with a key chosen by its position modulo 5, then interns the result.
     */
    private static String fromXorChars(char[] chars)
    {
        for (int i = 0, j = chars.length; i < j; i++) {
            char c = chars[i];
            int k;
            switch (i % 5) {
                case 0: k = 57; break;
                case 1: k = 35; break;
                case 2: k = 2; break;
                case 3: k = 5; break;
                default: k = 95; break;
            }
            chars[i] = (char)(c ^ k);
        }
        return new String(chars).intern();
    }
    /**
     * A one-character string gets one extra XOR with 0x5f before fromXorChars; a string of any
     * other length passes through unchanged.
     */
    private static char[] xorChars(String string/*NO NLS*/)
    {
        char[] A = string.toCharArray();
        if (A.length != 1){
            return A;
        }
        A[0] ^= 0x5f;
        return A;
    }
    private static String[] strings() {
        String[] strings = new String[17];
        int i = 0;
        // i starts at 0, so the switch enters at case 0 and falls through every case, filling all
        // 17 slots in order.
        switch (i) {
            case 0: strings[i++] = fromXorChars(xorChars(""));
            case 1: strings[i++] = fromXorChars(xorChars(""));
            case 2: strings[i++] = fromXorChars(xorChars(""));
            case 3: strings[i++] = fromXorChars(xorChars(""));
            case 4: strings[i++] = fromXorChars(xorChars(""));
            case 5: strings[i++] = fromXorChars(xorChars(""));
            case 6: strings[i++] = fromXorChars(xorChars(""));
            case 7: strings[i++] = fromXorChars(xorChars(""));
            case 8: strings[i++] = fromXorChars(xorChars(""));
            case 9: strings[i++] = fromXorChars(xorChars(""));
            case 10: strings[i++] = fromXorChars(xorChars(""));
            case 11: strings[i++] = fromXorChars(xorChars(""));
            case 12: strings[i++] = fromXorChars(xorChars(""));
            case 13: strings[i++] = fromXorChars(xorChars(""));
            case 14: strings[i++] = fromXorChars(xorChars(""));
            case 15: strings[i++] = fromXorChars(xorChars(""));
            case 16: strings[i++] = fromXorChars(xorChars(""));

        }
        return strings;
    }
       
}
