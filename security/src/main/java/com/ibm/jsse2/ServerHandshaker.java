/*
 * Runs the server side of an SSL/TLS handshake over the Handshaker base class, for either a socket
 * connection (conn) or an SSLEngine (engine). processHandshakeMessage receives each incoming
 * message, checks its order against state, and hands it to the ClientHello, client certificate,
 * CertificateVerify, key-exchange or Finished handlers. handleClientHello negotiates the version,
 * applies the renegotiation-indication rules, and either resumes a cached session or builds a new
 * one, choosing the suite through chooseCipherSuite and trySetCipherSuite; it then writes the
 * server's first flight. Key state filled during suite selection (localPrivateKey, localCertChain,
 * dhExchange, ecdhExchange, selectedCurve) is read again when the ServerKeyExchange is written and
 * when the client's key exchange arrives. The client's Finished triggers the server's Finished for
 * a full handshake and the caching of the new session.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;

final class ServerHandshaker extends Handshaker
{
    final boolean alwaysTrue = true;
    final boolean alwaysFalse = false;
    /**
     * Server certificate chain and its private key, set together only when setupPrivateKeyAndChain
     * accepts a key manager alias, and cleared at the start of each trySetCipherSuite attempt.
     * Once an ephemeral RSA ServerKeyExchange has been built, localPrivateKey is replaced by
     * ephemeralPrivateKey, so the RSA client key exchange is then read with the ephemeral key.
     */
    private X509Certificate[] localCertChain;
    private PrivateKey localPrivateKey;
    /**
     * Becomes true only on the second selection pass, when an RSA suite is chosen with ephemeral
     * RSA keys; handleClientHello then sends a ServerKeyExchange even for plain K_RSA.
     */
    private boolean ephemeralRsa = false;
    /**
     * 0 means no client authentication, so a client certificate is refused and no
     * CertificateRequest is sent. 1 means authentication is requested, so an empty chain or a
     * no_certificate alert is tolerated. 2 means it is required, so anonymous suites are skipped
     * and a session without a peer principal fails.
     */
    private byte clientAuthMode;
    /**
     * Kerberos service keys fetched once by setupKerberosKeys and reused for later attempts; they
     * are handed to KerberosPreMasterSecret when the client key exchange arrives.
     */
    private SecretKey[] kerberosKeys;
    /**
     * Set by handleClientCertificate after the chain passes the trust manager and cleared at the
     * end of handleCertificateVerify. handleClientFinished fails the handshake if it is still set,
     * unless ecdhClientCert is also set.
     */
    private boolean clientCertVerified = false;
    /**
     * Set when a fixed-ECDH client key exchange arrives empty, meaning the agreement uses the key
     * from the client's certificate. This is the case that exempts the client from sending a
     * CertificateVerify.
     */
    private boolean ecdhClientCert = false;
    /**
     * Temporary RSA key pair from the context's ephemeral key manager, filled only for RSA suites
     * that send a ServerKeyExchange; its private half replaces localPrivateKey once that message
     * is built.
     */
    private PublicKey ephemeralPublicKey;
    private PrivateKey ephemeralPrivateKey;
    /**
     * Diffie-Hellman state created during suite selection; the same object writes the DH
     * ServerKeyExchange and derives the premaster secret from the client's public value.
     */
    private DHKeyExchange dhExchange;
    /**
     * ECDH state, either ephemeral for ECDHE and ECDH_anon suites or built from the certificate's
     * static key pair for fixed ECDH suites. It writes the ServerKeyExchange and computes the
     * agreed secret.
     */
    private EcdhKeyExchange ecdhExchange;
    /**
     * Public key of the client's end-entity certificate, recorded during certificate checking and
     * used as the peer key when a fixed-ECDH client key exchange is empty.
     */
    private PublicKey clientPublicKey;
    /**
     * Signature scheme for the DHE or ECDHE ServerKeyExchange, chosen in trySetCipherSuite from
     * the client's schemes. It is assigned only at TLS 1.2 and above.
     */
    SignatureSchemes signatureAlgorithm;
    /**
     * Holds the protocol version the client put in its ClientHello; it is passed to the
     * premaster-secret classes and to calculateKeys.
     */
    private ProtocolVersion selectedSuite;
    /**
     * The client's elliptic curves extension, or null if absent. It is read by the Suite B checks,
     * by chooseCipherSuite, by the ephemeral curve choice and by the EC certificate checks.
     */
    private SupportedEllipticCurvesExtension supportedGroups;
    /**
     * Curve tied to a suite by the Suite B signature rules, or -1. It is reset for each candidate
     * suite, so after selection it belongs to the chosen suite. It is echoed in the ServerHello
     * and, at TLS 1.2 with a non-zero Suite B mode, used for the ephemeral ECDH key.
     */
    protected int selectedCurve = -1;
    /**
     * Constructor flag. When set, this handshake is treated as a renegotiation and the ClientHello
     * is checked against the renegotiation state that the earlier handshake stored on the
     * connection or engine.
     */
    private boolean isSecureRenegotiation;

    /**
     * Builds a handshaker for a socket connection; throughout the class, conn != null selects the
     * socket callbacks and otherwise the engine callbacks are used. The base class receives
     * whether clientAuthMode is non-zero.
     */
    ServerHandshaker(ConnectionSocket conn, SslContextImpl ctx, ProtocolList tmpl, byte cam, ProtocolVersion ver, boolean ecdhenabled, boolean secureReneg) {
        super(conn, ctx, tmpl, cam != 0, false, ver, ecdhenabled);
        clientAuthMode = cam;
        isSecureRenegotiation = secureReneg;
    }

    /**
     * Same setup for an SSLEngine connection.
     */
    ServerHandshaker(SSLEngineImpl engine, SslContextImpl ctx, ProtocolList tmpl, byte cam, ProtocolVersion ver, boolean ecdhenabled, boolean secureReneg) {
        super(engine, ctx, tmpl, cam != 0, false, ver, ecdhenabled);
        clientAuthMode = cam;
        isSecureRenegotiation = secureReneg;
    }

    /**
     * Changes the authentication mode for messages handled after the call. It decides whether a
     * client certificate is accepted and, if called before the ClientHello, whether a
     * CertificateRequest is written.
     */
    void setClientAuthMode(byte cam) {
        clientAuthMode = cam;
    }

    /**
     * Dispatches one incoming handshake message by its type after an ordering check, then records
     * progress in state.
     */
    @Override
    void processHandshakeMessage(byte msgtype, int msglen) throws IOException {
        // Rejects a message whose type is below the current state, that is, one arriving after a
        // later message. Two cases pass anyway: certificate_verify (15), which follows
        // client_key_exchange (16) yet has a lower number, and any message while state is 16.
        // Example: state is 20 and a certificate (11) arrives; 20 > 11 and neither exemption
        // applies, so it is rejected.
        if (state > msgtype
            && state != 16
            && msgtype != 15) {
            throw new SSLProtocolException(strings[99] + state + strings[95] + msgtype);
        }

        switch (msgtype) {
        case 1: // client_hello
            handleClientHello(new HandshakeMessage.ClientHello(input, msglen));
            break;
        case 11: // certificate
            // A client certificate is unexpected when no authentication was configured, so alert
            // 10 is raised before the message is parsed.
            if (clientAuthMode == 0) {
                fatalAlert((byte) 10, strings[96]);
            }
            handleClientCertificate(new HandshakeMessage.ClientCertificate(input));
            break;
        case 20: // finished
            handleClientFinished(new HandshakeMessage.ClientFinished(protocolVersion, input, cipherSuite));
            break;
        case 15: // certificate_verify
            handleCertificateVerify(
                new HandshakeMessage.CertificateVerify(input, localSignatureSchemes, protocolVersion));
            break;
        case 16: // client_key_exchange
            // The premaster secret comes from the handler that matches the key exchange fixed in
            // handleClientHello. Every branch that does not throw assigns it before calculateKeys
            // uses it.
            SecretKey preMasterSecret;
            switch (keyExchange) {
            case K_KRB5:
            case K_KRB5_EXPORT:
                // The Kerberos message is parsed with the service keys that setupKerberosKeys
                // fetched during suite selection.
                preMasterSecret = handleKerberosKeyExchange(new KerberosPreMasterSecret
                    (protocolVersion, selectedSuite, sslContext.getSecureRandom(), input, kerberosKeys));
                break;
            case K_RSA:
            case K_RSA_EXPORT:
                // The RSA premaster is read with localPrivateKey. That is the ephemeral private
                // key if an RSA ServerKeyExchange was sent, and otherwise the certificate's key.
                preMasterSecret = handleRsaKeyExchange(new PreMasterSecret(protocolVersion,
                    selectedSuite, sslContext.getSecureRandom(), input, msglen, localPrivateKey));
                break;
            case K_DHE_RSA:
            case K_DHE_DSS:
            case K_DH_ANON:
                // DHE and DH_anon read the client's public value and complete the agreement with
                // dhExchange.
                preMasterSecret = handleDhKeyExchange(new IntegerElement(input));
                break;
            case K_ECDHE_RSA:
            case K_ECDHE_ECDSA:
            case K_ECDH_ANON:
                preMasterSecret = handleEcdhKeyExchange(new EcPublicKeyData(input));
                break;
            case K_ECDH_RSA:
            case K_ECDH_ECDSA:
                // For fixed ECDH client certificate suites, this is empty
                if (msglen != 0) {
                    preMasterSecret = handleEcdhKeyExchange(new EcPublicKeyData(input));
                } else {
                    // An empty message means the client's certificate carries its ECDH key. The
                    // agreement uses clientPublicKey, and ecdhClientCert is set so
                    // handleClientFinished does not demand a CertificateVerify.
                    ecdhClientCert = true;
                    if ((debug != null) && Debug.isOn(strings[12])) {
                        System.out.println(strings[98]);
                    }
                    preMasterSecret = ecdhExchange.getAgreedSecret(clientPublicKey);
                }
                break;
            default:
                throw new SSLProtocolException(strings[97] + keyExchange);
            }
            // calculateKeys receives the client's hello version, held in selectedSuite, together
            // with the secret.
            calculateKeys(preMasterSecret, selectedSuite);
            break;
        default:
            throw new SSLProtocolException(strings[100] + msgtype);
        }

        // Move state machine forward if the message handled above was not
        // a certificate_verify message.
        if (state < msgtype && msgtype != 15) {
                // state is only ever raised here, so an earlier-numbered message never moves it
                // back.
                state = (byte)msgtype;
        }
    }

    /**
     * Handles the ClientHello and writes the server's whole first flight. That flight is a
     * ServerHello followed either by a resumption Finished, or by Certificate, ServerKeyExchange,
     * CertificateRequest and ServerHelloDone as the chosen suite needs.
     */
    private void handleClientHello(HandshakeMessage.ClientHello mesg) throws IOException
    {
        if ((debug != null) && Debug.isOn(strings[12])) {
            mesg.print(System.out);
        }

        // Adds the ClientHello to the handshake hash now, before any server message is written.
        input.digestNow();

        HandshakeMessage.ServerHello m2 = new HandshakeMessage.ServerHello();

        // The version is negotiated from the one the client offered. If selectProtocolVersion
        // finds no match, or the result is SSLv2, the handshake ends with alert 40.
        selectedSuite = mesg.protocolVersion;
        ProtocolVersion selectedProtocol = selectProtocolVersion(selectedSuite);
        if (selectedProtocol == null
            || selectedProtocol.code == ProtocolVersion.SSL_V2.code) {
            fatalAlert((byte) 40,
                strings[52] + selectedSuite + strings[71]);
        }
        // The handshake hash is told the negotiated version, then the handshaker switches to it,
        // and m2 copies it from protocolVersion afterwards.
        handshakeHash.protocolDetermined(selectedProtocol);
        setVersion(selectedProtocol);

        m2.protocolVersion = protocolVersion;
        clientRandom = mesg.clientRandom;

        // A fresh server random from the context's SecureRandom goes into the ServerHello and is
        // kept for the ServerKeyExchange signatures below.
        serverRandom = new HandshakeRandom(sslContext.getSecureRandom());
        m2.serverRandom = serverRandom;

        // During a renegotiation this holds what the earlier handshake negotiated; otherwise it is
        // computed from this hello. The combination isSecureRenegotiation &&
        // !renegotiation_indicator marks an insecure renegotiation, which the resumption logic
        // below hands to handleInsecureRenegotiation.
        boolean renegotiation_indicator;

        if (isSecureRenegotiation) {   // handle secure renegotiation

            // helloVersion 3 refuses every renegotiation. At TLS 1.0 and above, warning alert 100
            // precedes fatal alert 40; older versions get only the fatal alert.
            if(helloVersion == 3){
                if(protocolVersion.code >=
                    ProtocolVersion.TLS_V1.code) {
                    warningAlert((byte) 100);
                    fatalAlert((byte) 40,
                        strings[49]);
                } else {
                    fatalAlert((byte) 40,
                        strings[49]);
                }
            }

            // Reads the indication that the earlier handshake stored with setSecureRenegotiation
            // in the initial-handshake branch below.
            if (conn != null)
                renegotiation_indicator = conn.isSecureRenegotiation();
            else
                renegotiation_indicator = engine.isSecureRenegotiation();

            // The earlier handshake used secure renegotiation. The SCSV is therefore no longer
            // allowed, checkRenegotiationInfo checks the extension, and the reply carries the
            // previous client and server Finished verify data.
            if (renegotiation_indicator) {
                // check if TLS_EMPTY_RENEGOTIATION_INFO_SCSV appears
                    if(mesg.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)){
                        if ((debug != null) && Debug.isOn(strings[12])) {
                            System.out.println(
                                    strings[42]);
                        }
                        fatalAlert((byte) 40,
                                strings[42]);
                }

                checkRenegotiationInfo(mesg);

                // answer with the renegotiation_info extension
                if (conn != null) {
                    // These verify data values were saved by handleClientFinished and
                    // sendServerFinished during the earlier handshake.
                    m2.extensions.add(
                        new ByteBlock(
                            conn.getClientVerifyData(),
                            conn.getServerVerifyData()
                        )
                    );
                } else {
                    m2.extensions.add(
                        new ByteBlock(
                            engine.getClientVerifyData(),
                            engine.getServerVerifyData()
                        )
                    );
                }
            } else {     // if no renegotiation_info extension present

                // A non-zero helloVersion tolerates a legacy renegotiation. However, a client that
                // now signals secure renegotiation contradicts the earlier handshake and is
                // refused.
                if (helloVersion != 0) {
                    // check if TLS_EMPTY_RENEGOTIATION_INFO_SCSV present
                    if (mesg.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)
                            || mesg.extensions.get(
                                    ExtensionType.RENEGOTIATION_INFO) != null) {
                        // connection termination
                        fatalAlert((byte) 40,
                                strings[74]);
                    }

                    if ((debug != null)
                            && Debug.isOn(strings[12])) {
                        System.out.println(
                                strings[50]);
                    }
                } else {
                    // With helloVersion 0, an insecure renegotiation is refused outright.
                    if ((debug != null)
                            && Debug.isOn(strings[12])) {
                        System.out.println(
                                strings[54]);
                    }

                    if (protocolVersion.code >=
                        ProtocolVersion.TLS_V1.code) {
                        warningAlert((byte) 100);
                        fatalAlert((byte) 40,
                            strings[46]);
                    } else {
                        fatalAlert((byte) 40,
                            strings[46]);
                    }
                }
            }
        } else {   // not a secure renegotiation

             // Initial handshake: the indication is computed from this hello and stored on the
             // connection or engine, where a later renegotiation reads it.
             renegotiation_indicator = checkRenegotiationIndicator(mesg);

             if (conn != null) {
                conn.setSecureRenegotiation(renegotiation_indicator);
             } else {
                engine.setSecureRenegotiation(renegotiation_indicator);
             }

             // A client that gave the indication gets an empty renegotiation_info extension back.
             if (renegotiation_indicator) {

                        // add renegotiation_info extension
                        m2.extensions.add(
                            ByteBlock.EMPTY
                        );
              }
            else {
                    //if the extension is not present, we must check
                    //SCSV before allowing unsecure renegotiation.
                    if(renegotiationMode != 0
                        &&
                    renegotiationMode != 1){
                            // renegotiationMode values other than 0 and 1 demand the indication,
                            // so a client sending neither the SCSV nor the extension is refused
                            // with alert 40.
                            if ((debug != null)
                                && Debug.isOn(strings[12])) {
                                    System.out.println(
                                    strings[56]);
                                }
                            fatalAlert((byte) 40, strings[43]);
                        }
                    else {
                        //unsecure renegotiation is allowed.
                        if ((debug != null)
                            && Debug.isOn(strings[12]))
                            System.out.println(strings[53]);
                        }
            }

        }

        // session starts empty. It is filled below either with a cached session being resumed or
        // with a new SessionImpl.
        session = null;

        SessionId clientId = mesg.sessionId;

        // A non-empty session id asks for resumption. The cached SessionImpl with that id then
        // goes through a series of checks, and any failed check clears resumingSession so that a
        // full handshake follows.
        if(clientId.length()!=0){
            SessionCache server =
            (SessionCache)sslContext.engineGetServerSessionContext();

            //Look up the session cache to see if we can find the
            //session.

            SessionImpl previous = server.get(clientId.getId());

            // The id is not in the cache, so there is no resumption; in an insecure renegotiation
            // this becomes a full renegotiation decided by handleInsecureRenegotiation.
            if(previous == null){
                resumingSession=false;
                // this is a session not cached by the server any more
                if (isSecureRenegotiation && !renegotiation_indicator) {
                    if ((debug != null) && Debug.isOn(strings[12])) {
                        System.out.println(strings[68]);
                    }
                    handleInsecureRenegotiation();
                }
            }

            // During an insecure renegotiation, the client may only name the session currently in
            // use; any other id drops the cached session.
            SessionId currentId;
            if (conn != null) {
                currentId = conn.getCurrentSessionId();
            } else {
                currentId = engine.getCurrentSessionId();
            }
            if (!clientId.equals(currentId)
                    && isSecureRenegotiation && !renegotiation_indicator) {
                previous = null;
                resumingSession = false;
                if ((debug != null) && Debug.isOn(strings[12])) {
                    System.out.println(strings[65]);
                }
                handleInsecureRenegotiation();
            }

            //check the cached session the server has selected;
            if(previous!=null){
                // Each following check runs only while resumingSession is still true. A
                // non-rejoinable session, or one made under a different protocol version, is not
                // resumed.
                resumingSession = previous.isRejoinable();
                //check cached session validity;
                if(resumingSession){
                    if(previous.getProtocolVersion() != protocolVersion){//version mismatch
                        if (isSecureRenegotiation && !renegotiation_indicator
                            && (debug != null) && Debug.isOn(strings[12])) {
                            System.out.println(strings[61]);
                        }
                        resumingSession = false;
                    }
                }
                //check client authentication
                if(resumingSession){
                    // When client authentication is required, a session without a verified peer is
                    // not reused. getPeerPrincipal throwing SSLPeerUnverifiedException is the
                    // signal.
                    if(clientAuthMode == 2){
                        try {
                            previous.getPeerPrincipal();
                        }catch (SSLPeerUnverifiedException e) {
                            if (isSecureRenegotiation && !renegotiation_indicator
                                && (debug != null) && Debug.isOn(strings[12])) {
                                System.out.println(strings[67]);
                            }
                            // this session doesn't involve client authentication,
                            // do a new handshake;
                            resumingSession = false;
                        }
                    }
                }
                //check KEYTAB for KRB_SHARED if applicable;
                if(resumingSession){
                    // A Kerberos session resumes only if the current service subject, fetched with
                    // a privileged KerberosSubjectAction, still contains the session's local
                    // principal. Failing to get a subject also forces a full handshake.
                    CipherSuite c = previous.getSuite();
                    if(c.keyExchange==CipherSuite.KeyExchange.K_KRB5 ||
                        c.keyExchange==CipherSuite.KeyExchange.K_KRB5_EXPORT){
                        Principal sp = previous.getLocalPrincipal();
                        Subject s = null;
                        try{
                            s = AccessController.doPrivileged(new KerberosSubjectAction(this));
                        }catch(PrivilegedActionException e) {
                            s = null;
                            if ((debug != null)
                                && Debug.isOn(strings[66])) {
                                System.out.println(strings[73]);
                            }
                        }
                        if(s != null){
                            if(!s.getPrincipals(Principal.class).contains(sp)) {
                                //principals don't match, can't reuse
                                resumingSession = false;
                                if ((debug != null)
                                    && Debug.isOn(strings[66])) {
                                    System.out.println
                                        (strings[55]);
                                }
                            } else {
                                if ((debug != null)
                                    && Debug.isOn(strings[66])) {
                                    System.out.println
                                    (strings[58]);
                                }
                            }
                        } else {
                            // can't get key from KEYTAB, do a new handshake
                            resumingSession = false;
                            if ((debug != null)
                                    && Debug.isOn(strings[66])) {
                                    System.out.println(strings[64]);
                                }
                        }
                    }
                }
                //check ciphersuite
                if(resumingSession){
                    // The cached suite must still be negotiable and offered in this hello. In an
                    // insecure renegotiation the resumption goes through handleInsecureResumption,
                    // which refuses it unless helloVersion is 1 or 2.
                    CipherSuite c = previous.getSuite();
                    if(isNegotiable(c) && mesg.getCipherSuites().contains(c)){
                        if ( isSecureRenegotiation && !renegotiation_indicator) {
                            if ((debug != null) && Debug.isOn(strings[12])) {
                                System.out.println(
                                            strings[69]);
                            }
                            handleInsecureResumption();
                        }
                        setCipherSuite(c);
                    }
                    else{
                        if(isSecureRenegotiation && !renegotiation_indicator
                            && (debug != null)
                            && Debug.isOn(strings[12])){
                            System.out.println(strings[75]);
                        }
                        // can't continue this session, do a new handshake
                        resumingSession = false;
                    }
                }

                // If every check passed, session becomes the cached session. Otherwise an insecure
                // renegotiation is referred to handleInsecureRenegotiation before a new session is
                // built.
                if(resumingSession){
                    session = previous;
                    if ((debug != null)
                        && (Debug.isOn(strings[12])
                            || Debug.isOn(strings[66]))) {
                        System.out.println(strings[48]
                                + session);
                    }
                }else{
                    if(isSecureRenegotiation && !renegotiation_indicator){
                        if((debug != null) && Debug.isOn(strings[12])){
                            System.out.println(strings[45]);
                        }
                        handleInsecureRenegotiation();
                    }
                }
            }
        }else{
            //client has not requested reuse of an existing session;
            if(isSecureRenegotiation && !renegotiation_indicator){
                if((debug != null) && Debug.isOn(strings[12])){
                    System.out.println(strings[44]);
                }
                handleInsecureRenegotiation();
            }
        }

        // Full handshake: a new session is needed, and enableNewSession being off ends the
        // handshake with an SSLException.
        if(session == null){
            if(!enableNewSession){
                throw new SSLException(strings[63]);
            }

            //extended ec handshake
            supportedGroups = (SupportedEllipticCurvesExtension)
            mesg.extensions.get(ExtensionType.ELLIPTIC_CURVES);
            // Under Suite B modes 1 and 2 at TLS 1.2, the client must send a curves extension. In
            // mode 1 it must contain curve 23 or 24; in mode 2 it must contain 24.
            if (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) {
                if (SuiteBPolicy.mode == 1
                    || SuiteBPolicy.mode == 2) {
                    if (supportedGroups == null) {
                        throw new SSLException(strings[78]);
                    } else if (SuiteBPolicy.mode == 1) {
                        if (!supportedGroups.contains(23)) {
                            if (!supportedGroups.contains(24)) {
                                throw new SSLException(strings[76]);
                            }
                        }
                    } else if (SuiteBPolicy.mode == 2) {
                        if (!supportedGroups.contains(24)) {
                            throw new SSLException(strings[76]);
                        }
                    }
                }
            }

            // Check the signature algorithm extension for TLS 1.2
            if (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) {
                // A signature_algorithms extension, when present, must list at least one scheme
                // and at least one that this side supports; that supported subset becomes the
                // peer's schemes. Without the extension, trySetCipherSuite falls back to a default
                // whenever peerSignatureSchemes is null.
                SignatureAlgorithmsExtension algorithmExt = (SignatureAlgorithmsExtension)
                    mesg.extensions.get(ExtensionType.SIGNATURE_ALGORITHMS);
                if (algorithmExt != null) {
                    Collection schemes = algorithmExt.getSignatureSchemes();
                    if ((schemes == null) || schemes.isEmpty()) {
                            throw new SSLHandshakeException(strings[62]);
                        }

                    Collection namedSchemes =SignatureSchemes.filterSupported(schemes);
                    if (namedSchemes.isEmpty()) {
                            throw new SSLHandshakeException(strings[77]);
                        }

                    setPeerSignatureSchemes(namedSchemes);
                }
            }

            // create a new session
            session = new SessionImpl(
                    protocolVersion,
                    CipherSuite.NULL_SUITE,
                    getLocalSignatureSchemes(),
                    sslContext.getSecureRandom(),
                    getPeerHost(),
                    getPeerPort()
            );

            if ((protocolVersion.code >= ProtocolVersion.TLS_V1_2.code)
                    && (peerSignatureSchemes != null)) {
                session.setPeerSignatureSchemes(peerSignatureSchemes);
            }

            // The handshake session is set before chooseCipherSuite because trySetCipherSuite
            // writes default signature schemes into session. After selection, the chosen suite
            // replaces NULL_SUITE, and the private key picked during selection is recorded on the
            // session.
            setHandshakeSession(session);

            // choose the cipher suite and set up its keys
            chooseCipherSuite(mesg);

            session.setSuite(cipherSuite);
            session.setLocalPrivateKey(localPrivateKey);
        } else {
            setHandshakeSession(session);
        }

        // At TLS 1.2 a resumed session has no CertificateVerify, so its hash algorithm is cleared.
        // The Finished hash follows the suite's PRF in both cases.
        if (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) {
            if (resumingSession) {
                handshakeHash.setCertificateVerifyAlg(null);
            }

            handshakeHash.setFinishedAlg(cipherSuite.prfAlg.getPRFHashAlg());
        }

        // In a resumption, cipherSuite was set by setCipherSuite from the cached suite, so m2
        // reports that suite.
        m2.cipherSuite = cipherSuite;
        m2.sessionId = session.getSessionId();
        // set the ServerHello session compression to the correct one
        m2.compressionMethod = session.getCompression();

        // For key exchanges whose name begins with strings[51], a client that sent
        // ec_point_formats gets a reply extension. Under Suite B modes 1 and 2 at TLS 1.2 this is
        // a curves extension holding only selectedCurve, or nothing if it is -1; otherwise it is
        // the uncompressed-only point format.
        if(cipherSuite.keyExchange.name.startsWith(strings[51])){
            if(mesg.extensions.get(ExtensionType.EC_POINT_FORMATS) != null){
                if(protocolVersion.code >=
                    ProtocolVersion.TLS_V1_2.code){
                    if(SuiteBPolicy.mode == 1
                        || SuiteBPolicy.mode == 2){
                            if(selectedCurve != -1){
                                int[] test = new int[1];
                                test[0] = selectedCurve;
                                SupportedEllipticCurvesExtension s = 
                                    new SupportedEllipticCurvesExtension(test);
                                m2.extensions.add(s);
                            }
                    } else {
                        m2.extensions.add(
                            ECPointFormatsExtension.UNCOMPRESSED_ONLY
                        );
                    }
                } else {
                    m2.extensions.add(
                        ECPointFormatsExtension.UNCOMPRESSED_ONLY
                    );
                }
            }
        }

        if ((debug != null) && Debug.isOn(strings[12])) {
            m2.print(System.out);
            System.out.println(strings[47] + session.getSuite());
        }

        // The ServerHello is written before the resumption and full-handshake paths split.
        m2.write(output);

        // A resumption derives the connection keys from the cached master secret and sends
        // ChangeCipherSpec and Finished at once, without waiting for data. The client's Finished
        // is checked later in handleClientFinished.
        if (resumingSession) {     // session resumption case;

            // compute the master secret
            calculateConnectionKeys(session.getMasterSecret());

            // generate Finished message and flush
            sendServerFinished(false);
            return;
        }

        // normal full handshake path from here down

        if(keyExchange != CipherSuite.KeyExchange.K_KRB5 &&
            keyExchange != CipherSuite.KeyExchange.K_KRB5_EXPORT){
            // Kerberos suites send no certificate. Anonymous suites must have no chain and all
            // other suites must have one. The server chain goes out in a ClientCertificate message
            // object and is also stored as the session's local certificates.
            if(keyExchange != CipherSuite.KeyExchange.K_DH_ANON &&
                keyExchange != CipherSuite.KeyExchange.K_ECDH_ANON){
                if(localCertChain == null) {
                    throw new RuntimeException
                    (strings[70]);
                    }

                HandshakeMessage.ClientCertificate m4 = new HandshakeMessage.ClientCertificate(localCertChain);
                session.setLocalCertificates(localCertChain);
                if ((debug != null) && Debug.isOn(strings[12])) {
                m4.print(System.out);
                }

                m4.write(output);
            } else {
                if(localCertChain != null) {

                    throw new RuntimeException
                    (strings[59]);
                    }
            }
        }

        // Remains null unless the chosen suite needs a ServerKeyExchange.
        HandshakeMessage.ServerKeyExchange keyExchangeMsg = null;

        // is there a ServerKeyExchange to send?
        switch (keyExchange) {
        case K_RSA:
            // Plain RSA needs this message only when the second selection pass chose ephemeral RSA
            // keys.
            if (!ephemeralRsa) {
                break;
            }
            // else need ServerKeyExchange for temporary RSA keys
            try {
                // The ephemeral public key is signed with the certificate key over both randoms.
                // Only after that is localPrivateKey switched to the ephemeral private key, which
                // later reads the client's premaster.
                keyExchangeMsg =
                    new HandshakeMessage.RSAServerKeyExchange(
                        ephemeralPublicKey, localPrivateKey, clientRandom, serverRandom,
                        sslContext.getSecureRandom());
                // the ephemeral private key is used from now on
                localPrivateKey = ephemeralPrivateKey;

            } catch (GeneralSecurityException e) {
                throwSSLException(strings[60], e);
            }
            break;
        case K_RSA_EXPORT:
            // Export RSA skips the message only when no ephemeral keys were set up and the
            // certificate key is at most 512 bits. Example: a 1024-bit certificate key fails the
            // size test, so the ephemeral key made in trySetCipherSuite is sent, signed with the
            // certificate key.
            if (!ephemeralRsa
                && (CipherProvider.getKeySize(localCertChain[0].getPublicKey()) <= 512)) {

                break;
            }
            // else need ServerKeyExchange for temporary RSA keys
            try {
                keyExchangeMsg =
                    new HandshakeMessage.RSAServerKeyExchange(
                        ephemeralPublicKey, localPrivateKey, clientRandom, serverRandom,
                        sslContext.getSecureRandom());

                localPrivateKey = ephemeralPrivateKey;

            } catch (GeneralSecurityException e) {
                throwSSLException(strings[60], e);
            }
            break;
        case K_KRB5:
        case K_KRB5_EXPORT:
            break;
        case K_DHE_RSA:
        case K_DHE_DSS:
            try {
                // The DH parameters are signed with the certificate key under signatureAlgorithm,
                // which is assigned only at TLS 1.2 and above.
                keyExchangeMsg =
                    new HandshakeMessage.DHServerKeyExchange(
                        dhExchange, localPrivateKey, clientRandom.randomBytes,
                        serverRandom.randomBytes, sslContext.getSecureRandom(), signatureAlgorithm,
                        protocolVersion);
            } catch (GeneralSecurityException e) {
                throwSSLException(strings[57], e);
            }
            break;
        case K_DH_ANON:
            // Anonymous DH sends its parameters unsigned.
            keyExchangeMsg = new HandshakeMessage.DHServerKeyExchange(dhExchange, protocolVersion);
            break;
        case K_ECDHE_RSA:
        case K_ECDHE_ECDSA:
        case K_ECDH_ANON:
            try {
                keyExchangeMsg =
                    new HandshakeMessage.ECDHServerKeyExchange(
                        ecdhExchange, localPrivateKey, clientRandom.randomBytes,
                        serverRandom.randomBytes, sslContext.getSecureRandom(), signatureAlgorithm,
                        protocolVersion);
            } catch (GeneralSecurityException e) {
                throwSSLException(strings[40], e);
            }
            break;
        case K_ECDH_RSA:
        case K_ECDH_ECDSA:
            // no ServerKeyExchange for fixed ECDH
            break;
        default:
            throw new RuntimeException(strings[72] + keyExchange);
        }

        if (keyExchangeMsg != null) {
            if ((debug != null) && Debug.isOn(strings[12])) {
                keyExchangeMsg.print(System.out);
            }

            keyExchangeMsg.write(output);
        }

        // Might send a certificate request
        if ((clientAuthMode != 0)
            && keyExchange != CipherSuite.KeyExchange.K_DH_ANON && keyExchange != CipherSuite.KeyExchange.K_ECDH_ANON
            && keyExchange != CipherSuite.KeyExchange.K_KRB5 && keyExchange != CipherSuite.KeyExchange.K_KRB5_EXPORT) {
            // A CertificateRequest goes out when any client authentication mode is on and the
            // suite is neither anonymous nor Kerberos. At TLS 1.2, neither the local signature
            // schemes nor their hash names may be empty, and the hash names limit which
            // CertificateVerify algorithms the handshake hash keeps.
            Collection signatureSchemes = null;
            if (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) {
                signatureSchemes = getLocalSignatureSchemes();
                if (signatureSchemes.isEmpty()) {
                    throw new SSLHandshakeException(
                            strings[41]);
                }

                Set namedSchemes = SignatureSchemes.getHashNames(signatureSchemes);
                if (namedSchemes.isEmpty()) {
                    throw new SSLHandshakeException(
                            strings[41]);
                }
                handshakeHash.restrictCertificateVerifyAlgs(namedSchemes);
            }

            // The issuer list in the request is the trust manager's set of accepted issuers.
            X509Certificate[] caCerts = sslContext.getX509TrustManager().getAcceptedIssuers();

            HandshakeMessage.CertificateRequest m5 = new HandshakeMessage.CertificateRequest(caCerts, keyExchange,
                                                        signatureSchemes, protocolVersion);

            if ((debug != null) && Debug.isOn(strings[12])) {
                m5.print(System.out);
            }

            m5.write(output);
        } else if (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) {
            // Without a CertificateRequest there is no CertificateVerify at TLS 1.2, so its
            // algorithm is cleared.
            handshakeHash.setCertificateVerifyAlg(null);
        }

        // ServerHelloDone closes the flight, and the flush sends everything written to output
        // since the ServerHello.
        HandshakeMessage.ServerHelloDone m6 = new HandshakeMessage.ServerHelloDone();

        if ((debug != null) && Debug.isOn(strings[12])) {
            m6.print(System.out);
        }

        m6.write(output);
        output.flush();
    }

    /**
     * Picks the first acceptable suite from the client's list after sorting it, in two passes. In
     * the first pass trySetCipherSuite applies its full rules. In the second pass (cs_cont false)
     * only the RSA and DH_anon fallback below TLS 1.2 is allowed. If neither pass succeeds, the
     * handshake ends with alert 40.
     */
    private void chooseCipherSuite(HandshakeMessage.ClientHello mesg) throws IOException {
        boolean cs_cont = true;
        // Non-zero Suite B key and signature modes filter suites at TLS 1.2 before any key setup
        // is tried.
        int numCurves = SuiteBPolicy.keyAlgorithmMode();
        int numSigAlg = SuiteBPolicy.signatureMode();
        for (int i = 0; i <= 1; i++) {
            CipherSuiteList csl = mesg.getCipherSuites();
            csl.sort();
            ArrayList cs = (ArrayList) csl.collection();
            for (int j = 0; j < cs.size(); j++) {
                CipherSuite s = (CipherSuite)cs.get(j);

                // need to check for named curve, sig algid and sig ext together..
                // this is needed to try and match supported signature algorithm type
                // with supported elliptic curve type;
                selectedCurve = -1;

                if (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) {
                    if(numCurves !=0 || numSigAlg != 0){
                        int algid = s.getKeyAlgorithmId();
                        int sigid = s.getSignatureAlgorithmId();
                        // numCurves 1 admits only key algorithm id 1, and numCurves 2 admits ids 1
                        // and 2; any other id skips the suite.
                        if(numCurves == 1){
                            if(algid != 1){
                                continue;
                            }
                        }else if(numCurves == 2){
                            if(algid != 1 &&
                                algid != 2){
                                continue;
                            }
                        }

                        // numSigAlg 1 admits signature ids 1 and 2 and ties the suite's MAC to a
                        // curve the client offered: strings[18] goes with curve 23 and strings[17]
                        // with curve 24. numSigAlg 2 admits only id 2, with strings[17] and curve
                        // 24. Example: in mode 1, a strings[17] suite with a client offering only
                        // curve 23 matches neither branch and is skipped.
                        if(numSigAlg ==1){
                            if(sigid != 1 && sigid != 2){
                                continue;
                            }
                            if(s.macAlgorithm.equalsIgnoreCase(strings[18])
                                    && supportedGroups.contains(23)){
                                selectedCurve = 23;
                            }else if(s.macAlgorithm.equalsIgnoreCase(strings[17])
                                    && supportedGroups.contains(24)){
                                selectedCurve = 24;
                            }else{
                                continue;
                            }
                        } else if(numSigAlg == 2){
                            if(sigid != 2){
                                continue;
                            }
                            if(s.macAlgorithm.equalsIgnoreCase(strings[17])
                                    && supportedGroups.contains(24)){
                                selectedCurve = 24;
                            }else{
                                continue;
                            }
                        }
                    }
                }

                // Anonymous suites are refused when client authentication is required. Other
                // suites go to trySetCipherSuite, and a true result ends the search with the suite
                // already set.
                if (isNegotiable(s)) {
                    boolean isProper = true;

                    // anonymous suites are not usable when client
                    // authentication is required
                    if (clientAuthMode == 2
                        && (s.keyExchange ==
                            CipherSuite.KeyExchange.K_DH_ANON
                            || s.keyExchange ==
                                CipherSuite.KeyExchange.K_ECDH_ANON)) {
                        isProper = false;
                    } else {

                        isProper = trySetCipherSuite(s, cs_cont);
                    }
                    if (isProper) {
                        return;
                    }
                }
            }
            cs_cont = false; // second pass
        }
        fatalAlert((byte) 40,
                strings[19]);
    }

    /**
     * Tries to make s the negotiated suite by loading the keys it needs; isProper is the pass flag
     * from chooseCipherSuite. On success it calls setCipherSuite and returns true. False only
     * moves selection on to the next candidate. A resumed session is accepted immediately.
     */
    boolean trySetCipherSuite(CipherSuite s, boolean isProper){
        if(resumingSession){
            return true;
        }else{
            if(s.isAvailable()){
                // The suite must fit this version, meaning supported <= version code < obsoleted.
                // Example: a suite whose obsoleted value equals the negotiated version's code is
                // refused.
                if(protocolVersion.code >= s.obsoleted
                    || protocolVersion.code < s.supported){
                            return false;
                }
                CipherSuite.KeyExchange tempexch = s.keyExchange;
                // Clears key state that an earlier rejected candidate may have left, so that the
                // setup below starts from null values.
                localPrivateKey = null;
                localCertChain = null;
                dhExchange = null;
                ephemeralPrivateKey = null;
                ephemeralPublicKey = null;
                Collection keySignatureSchemes = null;
                if(isProper){
                    //Set up the key signature schemes the client supports
                    if(protocolVersion.code >=
                        ProtocolVersion.TLS_V1_2.code){
                        // Without the client's signature_algorithms at TLS 1.2, SHA-1 is assumed
                        // with the signature type that the key exchange implies, and this is
                        // recorded on the session. A key exchange with no implied type gets an
                        // empty set.
                        if(peerSignatureSchemes != null){
                            keySignatureSchemes = peerSignatureSchemes;
                        }else{
                                SignatureSchemes defaultSigScheme = null;
                                switch (tempexch) {
                                case K_RSA:
                                case K_RSA_EXPORT:
                                case K_DHE_RSA:
                                case K_ECDH_RSA:
                                case K_ECDHE_RSA:
                                case K_DH_RSA:
                                    defaultSigScheme =
                                        SignatureSchemes.valueOf(SignatureSchemes.HashAlgorithm.SHA1.value,
                                            SignatureSchemes.SigAlgorithm.RSA.value, 0);
                                    break;

                                case K_DHE_DSS:
                                case K_DH_DSS:
                                    defaultSigScheme =
                                        SignatureSchemes.valueOf(SignatureSchemes.HashAlgorithm.SHA1.value,
                                            SignatureSchemes.SigAlgorithm.DSA.value, 0);
                                    break;
                                case K_ECDH_ECDSA:
                                case K_ECDHE_ECDSA:
                                    defaultSigScheme =
                                        SignatureSchemes.valueOf(SignatureSchemes.HashAlgorithm.SHA1.value,
                                            SignatureSchemes.SigAlgorithm.ECDSA.value, 0);
                                    break;
                                default:
                                    break;
                                }

                                Collection temp;
                                if (defaultSigScheme == null) {
                                    temp = Collections.emptySet();
                                } else {
                                    temp = new ArrayList(1);
                                    temp.add(defaultSigScheme);
                                }
                                keySignatureSchemes = SignatureSchemes.normalize(temp);

                                session.setPeerSignatureSchemes(keySignatureSchemes);
                            }
                        }
                    // Each key exchange loads the keys it needs. Any failed step rejects only this
                    // suite, not the handshake.
                    switch(tempexch){
                    case K_DH_ANON:
                        setupEphemeralDhKeys(s.exportable);
                        break;
                    case K_RSA:
                        if(!setupPrivateKeyAndChain(strings[6])){
                            return false;
                        }
                        break;
                    case K_RSA_EXPORT:
                        if(!setupPrivateKeyAndChain(strings[6])){
                            return false;
                        }
                        // A certificate key over 512 bits requires an ephemeral RSA key pair. A
                        // RuntimeException from the size check also just rejects the suite.
                        try {
                            if (CipherProvider.getKeySize(localCertChain[0].getPublicKey()) > 512 &&
                                !setupEphemeralRsaKeys(s.exportable)) {
                                return false;
                            }
                        }catch (RuntimeException e) {
                            //doesn't meet signing requirements for this suite,try next;
                            return false;
                        }
                        break;
                    case K_DHE_DSS:
                        // For DHE at TLS 1.2, the signature scheme is chosen from the client's
                        // schemes before the key is loaded, and no match rejects the suite.
                        if (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) {
                            signatureAlgorithm =
                                SignatureSchemes.getPreferable(keySignatureSchemes, strings[15]);
                            if (signatureAlgorithm == null) {
                                return false;
                            }
                        }
                        if (!setupPrivateKeyAndChain(strings[15])) {
                            return false;
                        }
                        setupEphemeralDhKeys(s.exportable);
                        break;
                    case K_DHE_RSA:
                        if (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) {
                            signatureAlgorithm =
                                SignatureSchemes.getPreferable(keySignatureSchemes,
                                    strings[6]);
                            if (signatureAlgorithm == null) {
                                return false;
                            }
                        }
                        if(!setupPrivateKeyAndChain(strings[6])){
                                return false;
                            }
                        setupEphemeralDhKeys(s.exportable);
                        break;
                    case K_KRB5:
                    case K_KRB5_EXPORT:
                        if(!setupKerberosKeys()){
                                return false;
                            }
                        break;
                    case K_ECDH_RSA:
                    case K_ECDH_ECDSA:
                        // Fixed ECDH uses the certificate's key pair for the agreement. At TLS 1.2
                        // a key of type strings[3] is requested; earlier versions ask the key
                        // manager for strings[37] or strings[36], depending on the exchange.
                        if (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) {
                            if(!setupPrivateKeyAndChain(strings[3])){
                                return false;
                            }
                        } else {
                            if (tempexch ==
                                CipherSuite.KeyExchange.K_ECDH_RSA) {
                                if(!setupPrivateKeyAndChain(strings[37])){
                                    return false;
                                }
                            } else {
                                if(!setupPrivateKeyAndChain(strings[36])){
                                    return false;
                                }
                            }
                        }
                        setupStaticEcdhKeys();
                        break;
                    case K_ECDHE_RSA:
                        if (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) {
                            signatureAlgorithm =
                                SignatureSchemes.getPreferable(keySignatureSchemes,
                                    strings[6]);
                            if (signatureAlgorithm == null) {
                                return false;
                            }
                        }
                        if(!setupPrivateKeyAndChain(strings[6])){
                                return false;
                            }
                        if(!setupEphemeralEcdhKeys()){
                                return false;
                            }
                        break;
                    case K_ECDHE_ECDSA:
                        // ECDHE_ECDSA loads the key first because getPreferableForKey chooses the
                        // signature scheme to match localPrivateKey.
                        if (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) {
                            if(!setupPrivateKeyAndChain(strings[3])){
                                return false;
                            }
                        } else {
                            if(!setupPrivateKeyAndChain(strings[36])){
                                return false;
                            }
                        }
                        if (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) {
                            signatureAlgorithm =
                                SignatureSchemes.getPreferableForKey(keySignatureSchemes,
                                    strings[39], localPrivateKey);
                            if (signatureAlgorithm == null) {
                                return false;
                            }
                        }
                        if(!setupEphemeralEcdhKeys()){
                                return false;
                            }
                        break;
                    case K_ECDH_ANON:
                        if(!setupEphemeralEcdhKeys()){
                                return false;
                            }
                        break;
                    default:
                        throw new RuntimeException(strings[38]
                            + s);
                    }
                }else{
                    // Second pass: nothing is allowed at TLS 1.2 or above. Below it, only RSA,
                    // export RSA and DH_anon are allowed. The RSA suites here require an ephemeral
                    // RSA key pair and set ephemeralRsa so that handleClientHello sends a
                    // ServerKeyExchange.
                    if(protocolVersion.code >=
                        ProtocolVersion.TLS_V1_2.code
                        ){
                            return false;
                        }
                    if(tempexch != CipherSuite.KeyExchange.K_RSA &&
                        tempexch != CipherSuite.KeyExchange.K_RSA_EXPORT
                        && tempexch != CipherSuite.KeyExchange.K_DH_ANON){
                            return false;
                        }
                    if(tempexch == CipherSuite.KeyExchange.K_DH_ANON){
                        setupEphemeralDhKeys(s.exportable);
                    }else{
                        if(!setupPrivateKeyAndChain(strings[15])){
                            return false;
                        }
                        if(!setupEphemeralRsaKeys(s.exportable)){
                            return false;
                        }
                        ephemeralRsa = true;
                        }
                }

                setCipherSuite(s);

                // At TLS 1.2, a client that sent no schemes is given the default computed above as
                // its peer schemes, once the suite is set.
                if(protocolVersion.code >=
                    ProtocolVersion.TLS_V1_2.code){
                        if(peerSignatureSchemes == null){
                                setPeerSignatureSchemes(keySignatureSchemes);
                            }
                    }

                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Fetches a temporary RSA key pair from the context's ephemeral key manager, passing the
     * suite's export flag. A null pair rejects the suite; otherwise both halves are stored for the
     * ServerKeyExchange.
     */
    private boolean setupEphemeralRsaKeys(boolean export){
         KeyPair mykp = sslContext.getEphemeralKeyManager().getRSAKeyPair(export, sslContext.getSecureRandom());
         if (mykp == null)
             return false;
         PublicKey mypublic = mykp.getPublic();
         PrivateKey myprivate = mykp.getPrivate();

         ephemeralPublicKey = mypublic;
         ephemeralPrivateKey = myprivate;
         return true;
    }

    private void setupEphemeralDhKeys(boolean export){
        // A new DH exchange object is made for each attempt; its first argument is true for
        // non-export suites.
        dhExchange = new DHKeyExchange(!export, sslContext.getSecureRandom());
    }

    // chooses a named curve and generates the ephemeral ECDH keys
    private boolean setupEphemeralEcdhKeys(){
        // When the client sent curves: under Suite B at TLS 1.2 the curve picked during suite
        // selection is used. Otherwise the client's list is walked in order and the first curve
        // that is supported and available wins, with TLS 1.2 also requiring it to be both a policy
        // curve and an approved curve. No match, including selectedCurve being -1, rejects the
        // suite.
        int namedCurve = -1;
        if(supportedGroups != null){
            if(protocolVersion.code >=
                ProtocolVersion.TLS_V1_2.code && SuiteBPolicy.mode != 0){
                    namedCurve = selectedCurve;
            }else{
                int[] curves = supportedGroups.getCurves();
                for(int curve : curves){
                    if(SupportedEllipticCurvesExtension.isSupported(curve)
                        && CipherProvider.isEcAvailable(SupportedEllipticCurvesExtension.getCurveName(curve))){

                        if(protocolVersion.code <
                            ProtocolVersion.TLS_V1_2.code){
                                namedCurve = curve;
                                break;
                            }

                        if(SupportedEllipticCurvesExtension.isPolicyCurve(curve)){
                            if(SupportedEllipticCurvesExtension.isApprovedCurve(curve)){
                                namedCurve = curve;
                                break;

                            }
                        }
                    }
                }
            }

            if(namedCurve < 0){
                // give up
                return false;
            }
        }else {
            // use the last resort
            if(protocolVersion.code <
                ProtocolVersion.TLS_V1_2.code){
                //pick the first one
                namedCurve =
                    SupportedEllipticCurvesExtension.EMPTY.getCurves()[0];
            }else{
                // Without a curves extension: below TLS 1.2, and at TLS 1.2 outside Suite B, the
                // first curve of the EMPTY extension's list is used. Suite B mode 1 uses curve 23
                // and mode 2 uses curve 24.
                if(SuiteBPolicy.mode == 1){
                    namedCurve = 23;
                }else if(SuiteBPolicy.mode == 2){
                    namedCurve = 24;
                }else {
                    namedCurve =
                    SupportedEllipticCurvesExtension.EMPTY.getCurves()[0];
                }
            }
        }

        // The curve id is turned into a curve name, and a fresh ECDH key pair is generated on it.
        String algorithm = SupportedEllipticCurvesExtension.getCurveName(namedCurve);

        //Generate the local EC keys;
        ecdhExchange = new EcdhKeyExchange(algorithm, sslContext.getSecureRandom());

        return true;
    }

    // ECDH_RSA and ECDH_ECDSA use the static keys of the certificate
    private void setupStaticEcdhKeys(){
        // Fixed ECDH takes the certificate's private key and the public key of the first
        // certificate in the chain, so setupPrivateKeyAndChain must have succeeded first.
        PrivateKey myprivate = localPrivateKey;
        PublicKey mypublic = localCertChain[0].getPublicKey();

        ecdhExchange = new EcdhKeyExchange(myprivate, mypublic);
    }

    /**
     * Asks the key manager for a server alias of the given key type, using the socket or engine
     * variant. The alias is accepted only if it has a private key and a non-empty chain whose
     * end-entity key matches the type. localPrivateKey and localCertChain change only when every
     * check passes.
     */
    private boolean setupPrivateKeyAndChain(String type){
        if ((debug != null) && Debug.isOn(strings[12])) {
            debug.println(strings[32] + type);
        }

        String serveralias;
        X509ExtendedKeyManager km = sslContext.getX509KeyManager();

        if(conn != null){
            serveralias = km.chooseServerAlias(type, null, conn);

            if ((debug != null) && Debug.isOn(strings[12])) {
                debug.println(strings[30] + serveralias);
                }
            }else{

            serveralias = km.chooseEngineServerAlias(type, null, engine);

            if ((debug != null) && Debug.isOn(strings[12])) {
                debug.println(strings[34] + serveralias);
                }
            }

        if (serveralias == null) {
            return false;
        }

        PrivateKey mypriv = km.getPrivateKey(serveralias);
        if (mypriv == null) {
            return false;
        }
        X509Certificate[] mycerts = km.getCertificateChain(serveralias);
        if ((mycerts == null) || (mycerts.length == 0)) {
            return false;
        }

        // The key algorithm is the part of type before the first underscore, or all of type when
        // it has none; for example "ABC_DEF" gives "ABC". Both the private key and the
        // certificate's public key must report exactly that algorithm.
        String algorithm = type.split("_")[0];
        PublicKey publicKey = mycerts[0].getPublicKey();

        // Check if the keys are of the right algorithm.
        if (!mypriv.getAlgorithm().equals(algorithm)
                || !publicKey.getAlgorithm().equals(algorithm)) {
            return false;
        }

        // Keys of algorithm strings[3] get further checks. The public key must be an ECPublicKey
        // on a supported curve, and must be on a curve the client offered when it sent a list. At
        // TLS 1.2 that curve must also be a policy curve or an approved one.
        if (algorithm.equals(strings[3])) {
            if (!(publicKey instanceof ECPublicKey)) {
                if ((debug != null) && Debug.isOn(strings[12])) {
                    debug.println(strings[27]);
                }

                // do not use this cert.
                return false;
            }

            // getCurveIndex maps the key's parameters to a curve id, which the local keySize
            // holds.
            int keySize = SupportedEllipticCurvesExtension.getCurveIndex(((ECPublicKey)publicKey).getParams());
            if (SupportedEllipticCurvesExtension.isSupported(keySize)) {
                // we got ECPublicKey
            } else {
                if ((debug != null) && Debug.isOn(strings[12])) {
                    debug.println(strings[28] + keySize);
                }
                // do not use this cert.
                return false;
            }

            if(supportedGroups != null){
                // not supported cert;
                if(!supportedGroups.contains(keySize)){
                    if ((debug != null) && Debug.isOn(strings[12])) {
                        debug.println(strings[29]);
                    }
                    return false;
                }
            }

            if(protocolVersion.code >=
                ProtocolVersion.TLS_V1_2.code){
                if(!SupportedEllipticCurvesExtension.isPolicyCurve(keySize)){
                    if(!SupportedEllipticCurvesExtension.isApprovedCurve(keySize)){
                        if ((debug != null) && Debug.isOn(strings[12])) {
                            debug.println(strings[33]);
                            debug.println(strings[35]);
                        }
                        return false;
                    }
                }
            }
        }

        // update private key and cert chain;
        localPrivateKey = mypriv;
        localCertChain = mycerts;

        if ((debug != null) && Debug.isOn(strings[12])) {
            debug.println(strings[31]);
        }

        return true;
    }

    /**
     * Fetches the server's Kerberos keys with a privileged KerberosKeysAction under the socket's
     * or engine's access control context; later calls reuse the result. With a security manager, a
     * denied service permission for the first key's principal drops the keys and rejects the
     * Kerberos suite.
     */
    private boolean setupKerberosKeys(){
        if (kerberosKeys != null) {
            return true;
        }

        try {
            // get kerberos keys
            final AccessControlContext acc;
            if (null != conn)
                acc = conn.getAccessControlContext();
            else
                acc = engine.getAccessControlContext();

            kerberosKeys =
                AccessController.doPrivileged(
                    new KerberosKeysAction(this, acc));

            if (kerberosKeys != null && kerberosKeys.length > 0) {

                // Check if we have permissions to the crypto.
                if ((debug != null) && Debug.isOn(strings[12])) {
                    for (SecretKey k : kerberosKeys) {
                        System.out.println(strings[85] + k);
                    }
                }

                // The local cipherSuite holds the principal name taken from the first key, and
                // that name selects the service permission checked next.
                String cipherSuite = KerberosUtil.getPrincipalName(kerberosKeys[0]);
                SecurityManager sm = System.getSecurityManager();
                try {
                    if (sm != null) {
                        sm.checkPermission(
                            KerberosUtil.getServicePermission
                            (cipherSuite, strings[82]), acc);
                    }
                } catch (SecurityException e) {
                    // drop this cipher suite
                    kerberosKeys = null;
                    if ((debug != null) && Debug.isOn(strings[12])) {
                        System.out.println(strings[84]);
                    }
                    return false;
                }
            }

            // A non-null key array counts as success.
            return kerberosKeys != null;
        } catch (PrivilegedActionException e) {
            if ((debug != null) && Debug.isOn(strings[12])) {
                System.out.println(strings[83]
                                   + e.toString());
            }
            return false;
        }
    }

    /**
     * Records the Kerberos peer and local principals on the session; the local principal is what
     * handleClientHello compares when resuming. The premaster bytes are then wrapped as a
     * SecretKeySpec.
     */
    private SecretKey handleKerberosKeyExchange(KerberosPreMasterSecret kerberosPremaster) throws IOException
    {
        if ((debug != null) && Debug.isOn(strings[12])) {
            kerberosPremaster.print(System.out);
        }

        session.setPeerPrincipal(kerberosPremaster.getPeerPrincipal());
        session.setLocalPrincipal(kerberosPremaster.getLocalPrincipal());

        byte preMaster[] = kerberosPremaster.getPreMasterBytes();
        SecretKeySpec preMasterKey =
            new SecretKeySpec(preMaster, strings[20]);
        return preMasterKey;
    }

    /**
     * Completes the DH agreement with the client's public value; dhExchange was created when the
     * suite was chosen.
     */
    private SecretKey handleDhKeyExchange(IntegerElement dhPremaster) throws IOException
    {
        if ((debug != null) && Debug.isOn(strings[12])) {
            dhPremaster.print(System.out);
        }

        return dhExchange.getAgreedSecret(dhPremaster.getClientPublicValue());
    }

    /**
     * Completes ECDH with the client's encoded point against ecdhExchange, which is either
     * ephemeral or built from the certificate's static key.
     */
    private SecretKey handleEcdhKeyExchange(EcPublicKeyData ecdhPremaster) throws IOException
    {
        if ((debug != null) && Debug.isOn(strings[12])) {
            ecdhPremaster.print(System.out);
        }

        return ecdhExchange.getAgreedSecret(ecdhPremaster.getEncodedPoint());
    }

    /**
     * Checks the client's CertificateVerify. At TLS 1.2 the message must name a supported scheme
     * that has a non-empty algorithm name. That name is set on the handshake hash first, because
     * verify takes its input from handshakeHash.
     */
    private void handleCertificateVerify(HandshakeMessage.CertificateVerify mesg) throws IOException {
        if ((debug != null) && Debug.isOn(strings[12])) {
            mesg.print(System.out);
        }

        if (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) {
            SignatureSchemes selectedScheme = mesg.getSignatureScheme();
            if (selectedScheme == null) {
                throw new SSLHandshakeException(
                    strings[92]);
            }

            if (!SignatureSchemes.isSupported(selectedScheme)) {
                throw new SSLHandshakeException(
                    strings[93]);
            }

            String sigAlg =
                SignatureSchemes.getAlgorithmName(selectedScheme);
            if (sigAlg == null || sigAlg.length() == 0) {
                throw new SSLHandshakeException(
                    strings[91]);
            }

            handshakeHash.setCertificateVerifyAlg(sigAlg);
        }

        // First verify the CertificateVerify signature
        try {
            // The signature is checked with the public key of the first peer certificate stored by
            // handleClientCertificate, together with the master secret. A failed check or a
            // GeneralSecurityException gives alert 42.
            X509Certificate currentCert = session.getPeerCertificates()[0];
            PublicKey publicKey = currentCert.getPublicKey();

            if (!mesg.verify(protocolVersion, handshakeHash, publicKey,
                    session.getMasterSecret())) {
                fatalAlert((byte) 42,
                    strings[90]);
           }
        } catch (GeneralSecurityException e) {
            fatalAlertWithCause((byte) 42,
                strings[94], e);
        }
        // Clearing the flag records that the client certificate is now backed by a signature, so
        // handleClientFinished accepts it.
        clientCertVerified = false;
    }

    /**
     * Checks the client's Finished. For a full handshake it then sends the server's Finished and
     * caches the session.
     */
    private void handleClientFinished(HandshakeMessage.ClientFinished mesg) throws IOException
    {
        if ((debug != null) && Debug.isOn(strings[12])) {
            mesg.print(System.out);
        }

        // throws if a required client authentication did not happen
        if (clientAuthMode == 2) {
            session.getPeerPrincipal();
        }

        // a client certificate without CertificateVerify is only
        // acceptable for fixed ECDH
        if (clientCertVerified && !ecdhClientCert) {
            fatalAlert((byte) 40,
                strings[102]);
        }

        // Sender 1 marks the client side. The verify data is saved on the connection or engine
        // before the result is checked; a later secure renegotiation echoes it in
        // renegotiation_info.
        boolean verified = mesg.verify(handshakeHash, 1, session.getMasterSecret());
        if (conn != null) {
            conn.setClientVerifyData(mesg.getVerifyData());
        } else {
            engine.setClientVerifyData(mesg.getVerifyData());
        }

        // Reject if we didn't verify the client's Finished correctly
        if (!verified) {
            fatalAlert((byte) 40,
                strings[101]);
        }

        // A resumed session already sent its Finished from handleClientHello. A full handshake
        // first adds the client's Finished to the hash so that the server's Finished covers it.
        if (!resumingSession) {
            input.digestNow();
            sendServerFinished(true);
        }

        // Only a new, rejoinable session is put into the server session cache; a resumed session
        // just has its access time updated.
        session.setLastAccessedTime(System.currentTimeMillis());
        if ((!resumingSession) && session.isRejoinable()) {
            ((SessionCache)sslContext.engineGetServerSessionContext()).put(session);
            if ((debug != null) && Debug.isOn(strings[66])) {
                System.out.println(strings[103] + session);
            }
        } else {
            if ((!resumingSession) && (debug != null) && Debug.isOn(strings[66])) {
                System.out.println(strings[104] + session);
            }
        }

        return;
    }

    /**
     * Sends the server's ChangeCipherSpec and Finished messages.
     */
    private void sendServerFinished(boolean senddata) throws IOException
    {
        // first flush data that preceded it
        output.flush();

        // Sender 2 marks the server side, and the message is built from the running handshake hash
        // and the master secret. Its verify data is stored for the renegotiation_info of a later
        // handshake.
        HandshakeMessage.ClientFinished mesg =
            new HandshakeMessage.ClientFinished(protocolVersion, handshakeHash,
                2, session.getMasterSecret(), cipherSuite);
        if (conn != null) {
            conn.setServerVerifyData(mesg.getVerifyData());
        } else {
            engine.setServerVerifyData(mesg.getVerifyData());
        }

        sendChangeCipherAndFinish(mesg, senddata);

        // After a full handshake the server waits for the client's Finished, hence state 20. In a
        // resumption, the client's Finished arrives later and still passes the ordering check,
        // because 20 is above the current state.
        if (senddata) {
            state = 20;   // ...expecting client-finished
        }
    }

    @Override
    HandshakeMessage createMessageReader()
    {
        return new HandshakeMessage.MessageReader();
    }

    /**
     * Handles an alert received in place of a handshake message. A no_certificate alert (41) is
     * ignored when authentication is only requested, and answered with alert 40 when
     * authentication is required. Other cases, including 41 with authentication off, reach the
     * SSLProtocolException.
     */
    @Override
    void handleUnexpectedMessage(byte msgType) throws SSLProtocolException, IOException
    {
        String alertDescription = Alert.getDescription(msgType);

        if ((debug != null) && Debug.isOn(strings[12])) {
            System.out.println(strings[89] + alertDescription);
        }

        // no_certificate alert
        if (msgType == 41) {
            if (clientAuthMode == 1) {
                // client authentication was only requested
                return;
            } else if (clientAuthMode == 2) {
                fatalAlert((byte) 40,
                    strings[5]);
            }
        }
        throw new SSLProtocolException(strings[88] + alertDescription);
    }

    /**
     * The premaster was read with localPrivateKey when PreMasterSecret was constructed in
     * processHandshakeMessage; this method only logs it and returns the key.
     */
    private SecretKey handleRsaKeyExchange(PreMasterSecret preMasterSecret)
            throws IOException {

        if ((debug != null) && Debug.isOn(strings[12])) {
            preMasterSecret.print(System.out);
        }

        return preMasterSecret.preMasterSecret;
    }

    /**
     * Under certificate curve modes 1 and 2, each EC key in the chain must be on an approved
     * curve. A certificate without a public key, or an EC key without parameters, fails the check,
     * while non-EC keys are not checked.
     */
    private void checkEcCertificateCurves(X509Certificate[] certs) throws Exception {
        if (SuiteBPolicy.certCurveMode
            == 1 ||
            SuiteBPolicy.certCurveMode == 2) {
            for (int i = 0; i < certs.length; i++) {
                PublicKey pubKey = certs[i].getPublicKey();
                if (pubKey == null) {
                    throw new Exception(strings[81]);
                }

                if (pubKey instanceof ECPublicKey) {
                    ECParameterSpec params =
                        ((ECPublicKey)pubKey).getParams();
                    if (params == null) {
                        throw new Exception(strings[80]);
                    }

                    int keySize = SupportedEllipticCurvesExtension.getCurveIndex(params);
                    if (!SupportedEllipticCurvesExtension.isApprovedCurve(keySize)) {
                        throw new Exception(strings[79]);
                    }

                }
            }
        }
    }

    /**
     * Under Suite B modes 1 and 2, each key in the chain must be an EC key with parameters. The
     * first certificate's curve must be a policy curve, and each later curve must be compatible
     * with that first curve, since prev is set only at index 0. Example: for curves A, B and C,
     * both B and C are checked against A.
     */
    private void checkSameCurveChain(X509Certificate[] certs) throws Exception {
        if (SuiteBPolicy.mode
            == 1 ||
            SuiteBPolicy.mode == 2) {
            int
            prev = -1;
            for (int i = 0; i < certs.length; i++) {
                PublicKey pubKey = certs[i].getPublicKey();
                if (pubKey == null) {
                    throw new Exception(strings[24]);
                }

                if (!(pubKey instanceof ECPublicKey)) {
                    throw new Exception(strings[24]);
                } else {
                    ECParameterSpec params =
                        ((ECPublicKey)pubKey).getParams();
                    if (params == null) {
                        throw new Exception(strings[24]);
                    }

                    int current =
                        SupportedEllipticCurvesExtension.getCurveIndex(params);
                    if (i == 0) {
                        prev = current;
                        if (!SupportedEllipticCurvesExtension.isPolicyCurve(prev)) {
                            throw new Exception(strings[26]);
                        }
                    } else {
                        if (!SupportedEllipticCurvesExtension.isCompatible(current, prev)) {
                            throw new Exception(strings[25]);
                        }
                    }

                }
            }
        }
    }

    /**
     * Validates the client's certificate chain through the Suite B checks, the trust manager and
     * the renegotiation digest, then records it on the session.
     */
    private void handleClientCertificate(HandshakeMessage.ClientCertificate mesg) throws IOException
    {
        if ((debug != null) && Debug.isOn(strings[12])) {
            mesg.print(System.out);
        }

        X509Certificate[] peerCerts = mesg.getCertificates();

        // check the curves of the chain for TLS 1.2
        if(protocolVersion.code >=
            ProtocolVersion.TLS_V1_2.code){
            // At TLS 1.2, both Suite B chain checks run before trust checking, and a failure in
            // either gives alert 42.
            try{
                checkSameCurveChain(peerCerts);
            }catch (Exception e) {
                    fatalAlert((byte) 42,
                        strings[9]);
            }
            try{
                checkEcCertificateCurves(peerCerts);
            }catch (Exception e) {
                    fatalAlert((byte) 42,
                        strings[14]);
            }
        }

        if (peerCerts.length == 0) {
            // an empty chain is only acceptable when client
            // authentication was just requested
            if (clientAuthMode == 1) {
                // With clientCertCheck on, an empty chain in a secure renegotiation fails if an
                // earlier handshake stored a certificate digest. In other handshakes the stored
                // digest is cleared to record that no certificate was given.
                if (clientCertCheck) {
                    if (isSecureRenegotiation) {
                        if (conn != null) {
                            if (conn.getClientCertDigest() != null) {
                                // the client certificate changed; fail the renegotiation
                                fatalAlert((byte) 40,
                                    strings[10]);
                            }
                        } else if (engine.getClientCertDigest() != null) {
                            fatalAlert((byte) 40,
                                strings[10]);
                        }
                    } else {
                        if (conn != null) {
                            conn.setClientCertDigest(null);
                        } else {
                            engine.setClientCertDigest(null);
                        }
                    }
                }

                // No certificate means no CertificateVerify, so its algorithm is cleared at TLS
                // 1.2.
                if (protocolVersion.code >= ProtocolVersion.TLS_V1_2.code) {
                    handshakeHash.setCertificateVerifyAlg(null);
                }
                return;
            }
            fatalAlert((byte) 40,
                strings[5]);
        }


        X509TrustManager tm = sslContext.getX509TrustManager();

        if ((debug != null) && Debug.isOn(strings[12])) {
            System.out.println(strings[1] + tm.getClass().getName());
        }

        // use the authType to be more specific with the type of public key required;
        try {
            // The auth type passed to the trust manager comes from the end-entity key. An
            // RSAPublicKey gives strings[6], a DSAPublicKey gives strings[15], an algorithm named
            // strings[3] gives strings[3], and anything else gives strings[4].
            X509Certificate end_entity_cert = peerCerts[0];
            PublicKey publicKey = end_entity_cert.getPublicKey();
            String algorithm = publicKey.getAlgorithm();
            clientPublicKey = publicKey;

            String keyexchange;
            if (publicKey instanceof RSAPublicKey) {
                keyexchange = strings[6];
            } else if (publicKey instanceof DSAPublicKey) {
                keyexchange = strings[15];
            } else if (algorithm.equals(strings[3])) {
                keyexchange = strings[3];
            } else
                keyexchange = strings[4];
            // use extended interface to provide the socket or SSLEngine reference for the applications;
            if (tm instanceof X509ExtendedTrustManager) {
                // Only an X509ExtendedTrustManager is accepted; it is called with a copy of the
                // chain and the socket or engine. Any other manager is treated as a certificate
                // failure.
                if (conn != null) {
                    ((X509ExtendedTrustManager) tm).checkClientTrusted
                            ((X509Certificate[])peerCerts.clone(),
                                    keyexchange,
                                    conn);
                } else {
                    ((X509ExtendedTrustManager) tm).checkClientTrusted
                            ((X509Certificate[])peerCerts.clone(),
                                    keyexchange,
                        engine);
                }
            } else {
                throw new CertificateException(strings[8]);
            }
        } catch (CertificateException e) {
            // provide a more detail information
            String message = e.getMessage();
            // The alert code follows the failure message. Text containing strings[11] or
            // strings[0] gives alert 45, text containing strings[7] gives 44, and anything else
            // gives 46.
            if (message != null
                    && (message.contains(strings[11]) || message.contains(strings[0]))) {
                fatalAlertForException((byte) 45, e);
            }
            if (message != null
                    && message.contains(strings[7])) {
                fatalAlertForException((byte) 44, e);
            }

            fatalAlertForException((byte) 46, e);
        }

        // With clientCertCheck on, the digest of the end-entity certificate ties the client's
        // identity across handshakes. A secure renegotiation must present a certificate with the
        // same digest, compared with MessageDigest.isEqual; other handshakes store the digest for
        // that later comparison.
        if (clientCertCheck) {
            MessageDigest md = CipherProvider.getDigest();
            byte[] digest = null;
            try {
                digest = md.digest(peerCerts[0].getEncoded());
            } catch (CertificateEncodingException e) {
                fatalAlert((byte) 40,
                    strings[2]);
            }

            if (isSecureRenegotiation) {
                if (conn != null) {
                    if (conn.getClientCertDigest() == null
                            || !MessageDigest.isEqual(conn.getClientCertDigest(), digest)) {
                        fatalAlert((byte) 40,
                            strings[13]);
                    }
                } else if (engine.getClientCertDigest() == null
                        || !MessageDigest.isEqual(engine.getClientCertDigest(), digest)) {
                    fatalAlert((byte) 40,
                        strings[13]);
                }
            } else {
                if (conn != null) {
                    conn.setClientCertDigest(digest);
                } else {
                    engine.setClientCertDigest(digest);
                }
            }
        }

        // The flag stays set until a CertificateVerify succeeds, and handleClientFinished checks
        // it.
        clientCertVerified = true;
        session.setPeerCertificates(peerCerts);
    }

    /**
     * Decides an insecure renegotiation. helloVersion 1 lets it proceed with only a debug message.
     * Any other value ends it with alert 40, preceded by warning 100 at TLS 1.0 and above.
     */
    private void handleInsecureRenegotiation() throws IOException {

        if (helloVersion == 1) {
            if ((debug != null) && Debug.isOn(strings[12])) {
                System.out.println(strings[21]);
            }
        } else {
            if ((debug != null) && Debug.isOn(strings[12])) {
                System.out.println(strings[22]);
            }

            if (protocolVersion.code >=
                ProtocolVersion.TLS_V1.code) {
                warningAlert((byte) 100);
                fatalAlert((byte) 40,
                    strings[23]);
            } else {
                fatalAlert((byte) 40,
                    strings[23]);
            }
        }
    }

    /**
     * Makes the same decision for resuming a session during an insecure renegotiation; here
     * helloVersion 1 or 2 lets it proceed.
     */
    private void handleInsecureResumption() throws IOException {

        if (helloVersion == 1
                || helloVersion == 2) {
            if ((debug != null) && Debug.isOn(strings[12])) {
                System.out.println(strings[87]);
            }
        } else {
            if ((debug != null) && Debug.isOn(strings[12])) {
                System.out.println(strings[86]);
            }

            if (protocolVersion.code >=
                ProtocolVersion.TLS_V1.code) {
                warningAlert((byte) 100);
                fatalAlert((byte) 40,
                    strings[23]);
            } else {
                fatalAlert((byte) 40,
                    strings[23]);
            }
        }
    }

    // compute whether the client implements RFC 5746.
    private boolean checkRenegotiationIndicator(HandshakeMessage.ClientHello mesg) throws IOException {
        // The SCSV alone sets the indication. A renegotiation_info extension, when present, must
        // be empty, which also sets the indication; non-empty content is refused with alert 40.
        boolean renegotiation_indicator = false;

        // check if TLS_EMPTY_RENEGOTIATION_INFO_SCSV is present
        if (mesg.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)) {
            renegotiation_indicator = true;
        }

        // check if the "renegotiation_info" extension is present
        ByteBlock renegoInfo =
            (ByteBlock) mesg.extensions.get(ExtensionType.RENEGOTIATION_INFO);
        if (renegoInfo == null) {
            return renegotiation_indicator;
        }
        if (renegoInfo.dataLength == 0) {      // Extension value is empty.
            renegotiation_indicator = true;
        } else {
            if ((debug != null) && Debug.isOn(strings[12])) {
                System.out.println(strings[16]);
            }
            fatalAlert((byte) 40,
                strings[16]);
        }

        return renegotiation_indicator;
    }

    /**
     * Message and name texts that the whole class reads by index, filled once by the static
     * initializer below.
     */
    private static final String[] strings;

    /**
     * Builds the table entry by entry. Each character of an encoded text is XORed with one of five
     * keys, chosen by its position modulo 5, and the result is interned and stored at index. The
     * loop then moves to the next index until the last entry is stored and the array is published
     * to strings.
     */
    static
    {
        String[] table = new String[105];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int step = -1;
decode:
        while (true)
        {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int remaining = length;
            char[] buffer = chars;
            int done;
            if (length <= 1) {
                done = 0;
            } else {
                done = 1;
            }
            while (true)
            {
                if (done == 0)
                {
                    char[] work = buffer;
                    int at = pos;
                    while (true)
                    {
                        char c = work[at];
                        int key;
                        switch (pos % 5)
                        {
                        case 0:
                            key = 40;
                            break;
                        case 1:
                            key = 123;
                            break;
                        case 2:
                            key = 122;
                            break;
                        case 3:
                            key = 118;
                            break;
                        default:
                            key = 111;
                            break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if (remaining != 0) {
                            break;
                        }
                        work = buffer;
                        at = remaining;
                    }
                    done = 1;
                    continue;
                }
                if (remaining <= pos)
                {
                    String decoded = new String(buffer).intern();
                    target[index] = decoded;
                    // the entries are decoded in order; entry 104 is the last one
                    if (current == 103) {
                        strings = table;
                        break decode;
                    }
                    target = table;
                    index = current + 2;
                    encoded = "";
                    step = current + 1;
                    continue decode;
                }
                done = 0;
            }
        }
    }
}
