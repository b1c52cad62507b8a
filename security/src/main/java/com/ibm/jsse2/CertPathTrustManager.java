/*
 * Decides whether X.509 certificate chains offered by a TLS peer are trusted, for both client and
 * server chains. The trusted set comes either from a KeyStore or from PKIX builder parameters.
 * Client and server validators are obtained from CertificateValidator.getInstance and cached in
 * volatile fields. Every public check method goes to a socket or engine helper. That helper reads
 * the handshake session, may match the peer host against the leaf certificate, builds algorithm
 * constraints from the connection, validates the chain and then applies the SP 800-131 or Suite B
 * compliance mode to the validated chain.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.CertificateValidator;
import com.ibm.jsse2.util.ComplianceChecker;
import com.ibm.jsse2.util.HostnameChecker;
import com.ibm.jsse2.util.TrustedCertificates;
import com.ibm.jsse2.util.TrustedCertsValidator;

/**
 * After either constructor runs, trustedCerts is non-null and algorithm is set; only the two
 * validator fields change later, and each changes at most once, from null to a validator.
 */
final class CertPathTrustManager extends X509ExtendedTrustManager implements X509TrustManager {
   private final String algorithm;
   private final Collection<X509Certificate> trustedCerts;
   /**
    * Null when built from a KeyStore; createValidator picks the CertificateValidator.getInstance
    * overload by testing this field.
    */
   private final PKIXBuilderParameters builderParams;
   /**
    * Built on the first client-chain check; volatile so the double-checked locking in getValidator
    * publishes a fully built validator to other threads.
    */
   private volatile CertificateValidator clientValidator;
   private volatile CertificateValidator serverValidator;
   private static final Debug debug;
   private static final String[] STRINGS;

   static {
      // Table of strings built at class load; indices into it pick validator variants, messages,
      // debug labels and endpoint identification algorithm names throughout the class.
      STRINGS = new String[] {
         decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask(""))
      };
      // May be null, which is why every debug path tests debug != null before Debug.isOn.
      debug = Debug.getInstance(decode(unmask("")));
   }

   /**
    * A null KeyStore gives an empty trusted set, so getAcceptedIssuers returns a zero-length
    * array; no validator is built until the first check.
    */
   CertPathTrustManager(String algorithm, KeyStore keyStore) throws KeyStoreException {
      this.algorithm = algorithm;
      this.builderParams = null;
      if (keyStore == null) {
         this.trustedCerts = Collections.emptySet();
      } else {
         this.trustedCerts = TrustedCertificates.getTrustedCertificates(keyStore);
      }

      this.logTrustedCertificates();
   }

   CertPathTrustManager(String algorithm, PKIXBuilderParameters builderParams) {
      this.algorithm = algorithm;
      // Must be assigned before createValidator, which branches on builderParams to choose the
      // factory overload.
      this.builderParams = builderParams;
      CertificateValidator serverValidator = this.createValidator(STRINGS[0]);
      // The trusted set is read back from the validator, so getAcceptedIssuers reports the same
      // certificates the builder parameters supply; the client validator is still built lazily.
      this.trustedCerts = serverValidator.getTrustedCertificates();
      this.serverValidator = serverValidator;
      this.logTrustedCertificates();
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      // A null socket skips the handshake-session lookup, host matching and connection-based
      // constraints, so validation runs with null constraints.
      this.checkTrustedSocket(chain, authType, (Socket)null, true);
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      this.checkTrustedSocket(chain, authType, (Socket)null, false);
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      // Returns a new array on each call, sized to the trusted set; an empty set yields length 0.
      X509Certificate[] certificates = new X509Certificate[this.trustedCerts.size()];
      this.trustedCerts.toArray(certificates);
      return certificates;
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      this.checkTrustedSocket(chain, authType, socket, true);
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      this.checkTrustedSocket(chain, authType, socket, false);
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
      this.checkTrustedEngine(chain, authType, sslEngine, true);
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
      this.checkTrustedEngine(chain, authType, sslEngine, false);
   }

   /**
    * Rejects a null or empty chain, then a null or empty authType, before any validation, which
    * lets the helpers read chain[0] safely; it then returns the cached client or server validator,
    * creating it on first use.
    */
   private CertificateValidator getValidator(X509Certificate[] chain, String authType, boolean isClient) {
      if (chain != null && chain.length != 0) {
         if (authType != null && authType.length() != 0) {
            CertificateValidator validator = null;
            if (isClient) {
               validator = this.clientValidator;
               if (validator == null) {
                  // Second read under the lock keeps two racing threads from each creating and
                  // storing a validator.
                  synchronized(this) {
                     validator = this.clientValidator;
                     if (validator == null) {
                        validator = this.createValidator(STRINGS[8]);
                        this.clientValidator = validator;
                     }
                  }
               }
            } else {
               validator = this.serverValidator;
               if (validator == null) {
                  synchronized(this) {
                     validator = this.serverValidator;
                     if (validator == null) {
                        validator = this.createValidator(STRINGS[0]);
                        this.serverValidator = validator;
                     }
                  }
               }
            }

            return validator;
         } else {
            throw new IllegalArgumentException(STRINGS[9]);
         }
      } else {
         throw new IllegalArgumentException(STRINGS[7]);
      }
   }

   private void checkTrustedSocket(X509Certificate[] chain, String authType, Socket socket, boolean isClient) throws CertificateException {
      CertificateValidator validator = this.getValidator(chain, authType, isClient);
      SSLAlgorithmConstraints constraints = null;
      // Constraints and identity checks apply only to a connected SSLSocket; any other socket
      // falls through with null constraints.
      if (socket != null && socket.isConnected() && socket instanceof SSLSocket) {
         SSLSocket sslSocket = (SSLSocket)socket;
         SSLSession session = sslSocket.getHandshakeSession();
         if (session == null) {
            // A connected SSLSocket outside a handshake has no handshake session, so the check
            // fails instead of validating without session data.
            throw new CertificateException(STRINGS[22]);
         }

         String identificationAlgorithm = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();
         if (identificationAlgorithm != null && identificationAlgorithm.length() != 0) {
            // The first chain element is matched against the session's peer host; an unset
            // algorithm skips host matching.
            checkIdentity(session.getPeerHost(), chain[0], identificationAlgorithm);
         }

         // Peer-supplied signature algorithms are only taken into account from TLS 1.2 on
         if (ProtocolVersion.fromName(session.getProtocol()).code >= ProtocolVersion.TLS_V1_2.code) {
            if (session instanceof ExtendedSSLSession) {
               // Constraints here use the signature algorithms this side supports locally, as
               // reported by the extended session.
               String[] signatureAlgorithms = ((ExtendedSSLSession)session).getLocalSupportedSignatureAlgorithms();
               constraints = new SSLAlgorithmConstraints(sslSocket, signatureAlgorithms, false);
            } else {
               constraints = new SSLAlgorithmConstraints(sslSocket, false);
            }
         } else {
            // Before TLS 1.2 the constraints come from the socket alone.
            constraints = new SSLAlgorithmConstraints(sslSocket, false);
         }
      }

      X509Certificate[] trustedChain;
      // Client chains are validated with a null authType, while server chains pass the caller's
      // authType through to the validator.
      if (isClient) {
         trustedChain = validateChain(validator, chain, constraints, null);
      } else {
         trustedChain = validateChain(validator, chain, constraints, authType);
      }

      // Compliance runs on the chain the validator returned, so a chain that validates can still
      // be rejected by the active compliance mode.
      this.checkCompliance(trustedChain, constraints);
      if (debug != null && Debug.isOn(STRINGS[6])) {
         System.out.println(STRINGS[21]);
         // Prints the last certificate of the validated chain.
         System.out.println(trustedChain[trustedChain.length - 1]);
      }
   }

   /**
    * Same steps as checkTrustedSocket, except that any non-null engine qualifies, with no
    * connected-state test; a null engine yields null constraints.
    */
   private void checkTrustedEngine(X509Certificate[] chain, String authType, SSLEngine sslEngine, boolean isClient) throws CertificateException {
      CertificateValidator validator = this.getValidator(chain, authType, isClient);
      SSLAlgorithmConstraints constraints = null;
      if (sslEngine != null) {
         SSLSession session = sslEngine.getHandshakeSession();
         if (session == null) {
            throw new CertificateException(STRINGS[22]);
         }

         String identificationAlgorithm = sslEngine.getSSLParameters().getEndpointIdentificationAlgorithm();
         if (identificationAlgorithm != null && identificationAlgorithm.length() != 0) {
            // chain[0] cannot fail because getValidator has already rejected empty chains.
            checkIdentity(session.getPeerHost(), chain[0], identificationAlgorithm);
         }

         // Peer-supplied signature algorithms are only taken into account from TLS 1.2 on
         if (ProtocolVersion.fromName(session.getProtocol()).code >= ProtocolVersion.TLS_V1_2.code) {
            if (session instanceof ExtendedSSLSession) {
               String[] signatureAlgorithms = ((ExtendedSSLSession)session).getLocalSupportedSignatureAlgorithms();
               constraints = new SSLAlgorithmConstraints(sslEngine, signatureAlgorithms, false);
            } else {
               constraints = new SSLAlgorithmConstraints(sslEngine, false);
            }
         } else {
            constraints = new SSLAlgorithmConstraints(sslEngine, false);
         }
      }

      X509Certificate[] trustedChain;
      if (isClient) {
         trustedChain = validateChain(validator, chain, constraints, null);
      } else {
         trustedChain = validateChain(validator, chain, constraints, authType);
      }

      this.checkCompliance(trustedChain, constraints);
      if (debug != null && Debug.isOn(STRINGS[6])) {
         System.out.println(STRINGS[21]);
         System.out.println(trustedChain[trustedChain.length - 1]);
      }
   }

   private void logTrustedCertificates() {
      // Output goes to standard out, one block per trusted certificate, and appears only when
      // debug exists and the flag at STRINGS[6] is on.
      if (debug != null && Debug.isOn(STRINGS[6])) {
         for (X509Certificate certificate : this.trustedCerts) {
            System.out.println(STRINGS[10]);
            System.out.println(STRINGS[12] + certificate.getSubjectX500Principal());
            System.out.println(STRINGS[14] + certificate.getIssuerX500Principal());
            // The serial number is printed in base 16.
            System.out.println(STRINGS[13] + certificate.getPublicKey().getAlgorithm() + STRINGS[16]
                  + certificate.getSerialNumber().toString(16));
            System.out.println(STRINGS[15] + certificate.getNotBefore() + STRINGS[11] + certificate.getNotAfter());
            System.out.println();
         }
      }
   }

   /**
    * The variant string chosen by the caller selects client or server validation; STRINGS[0]
    * serves server chains and STRINGS[8] serves client chains.
    */
   private CertificateValidator createValidator(String variant) {
      CertificateValidator validator;
      if (this.builderParams == null) {
         validator = CertificateValidator.getInstance(this.algorithm, variant, this.trustedCerts);
         if (validator instanceof TrustedCertsValidator) {
            TrustedCertsValidator trustedCertsValidator = (TrustedCertsValidator)validator;
         }
      } else {
         validator = CertificateValidator.getInstance(this.algorithm, variant, this.builderParams);
      }

      return validator;
   }

   private static X509Certificate[] validateChain(CertificateValidator validator, X509Certificate[] chain,
         AlgorithmConstraints constraints, String authType) throws CertificateException {
      // The second validate argument is always null from this class; a CertificateException from
      // the validator propagates unchanged to the caller.
      return validator.validate(chain, null, constraints, authType);
   }

   /**
    * Static, so it can be called without an instance; a null or empty identificationAlgorithm
    * returns without any check.
    */
   static void checkIdentity(String host, X509Certificate certificate, String identificationAlgorithm) throws CertificateException {
      if (identificationAlgorithm != null && identificationAlgorithm.length() != 0) {
         if (host != null && host.startsWith("") && host.endsWith("")) {
            host = host.substring(1, host.length() - 1);
         }

         // Names are compared ignoring case: STRINGS[18] selects HostnameChecker type 1,
         // STRINGS[19] or STRINGS[20] select type 2, and any other name throws a
         // CertificateException naming the algorithm.
         if (identificationAlgorithm.equalsIgnoreCase(STRINGS[18])) {
            HostnameChecker.getInstance((byte)1).match(host, certificate);
         } else {
            if (!identificationAlgorithm.equalsIgnoreCase(STRINGS[19]) && !identificationAlgorithm.equalsIgnoreCase(STRINGS[20])) {
               throw new CertificateException(STRINGS[17] + identificationAlgorithm);
            }

            HostnameChecker.getInstance((byte)2).match(host, certificate);
         }
      }
   }

   // Checks the chain without its trust anchor against the configured compliance mode
   private void checkCompliance(X509Certificate[] chain, AlgorithmConstraints constraints) throws CertificateException {
      // A one-certificate chain has nothing left once the last element is dropped, so no
      // compliance check runs.
      if (chain.length == 1) {
         return;
      }

      // For a validated chain of three certificates, certificates gets the first two and the last
      // one is left out of every compliance test.
      X509Certificate[] certificates = new X509Certificate[chain.length - 1];
      for (int i = 0; i < chain.length - 1; i++) {
         certificates[i] = chain[i];
      }

      // SP 800-131 modes take precedence: Suite B is consulted only when the SP 800-131 mode is
      // neither 1 nor 2.
      if (ComplianceSettings.getSp800131Mode() == 1) {
         if (!ComplianceChecker.isCompliant(certificates, ComplianceChecker.Standard.SP800_131_STRICT, constraints)) {
            if (debug != null && Debug.isOn(STRINGS[6])) {
               System.out.println(STRINGS[3]);
            }
            throw new CertificateException(STRINGS[1]);
         }
      } else if (ComplianceSettings.getSp800131Mode() == 2) {
         if (!ComplianceChecker.isCompliant(certificates, ComplianceChecker.Standard.SP800_131_TRANS, constraints)) {
            if (debug != null && Debug.isOn(STRINGS[6])) {
               System.out.println(STRINGS[5]);
            }
            throw new CertificateException(STRINGS[2]);
         }
      } else if (ComplianceSettings.getSuiteBMode() != 0) {
         switch (ComplianceSettings.getSuiteBMode()) {
            case 1:
               // Suite B mode 1 accepts a chain that meets the 128 level under the connection
               // constraints or the 192 level with no constraints; it rejects only when both fail.
               if (!ComplianceChecker.isCompliant(certificates, ComplianceChecker.Standard.SUITEB_128, constraints)
                     && !ComplianceChecker.isCompliant(certificates, ComplianceChecker.Standard.SUITEB_192, null)) {
                  if (debug != null && Debug.isOn(STRINGS[6])) {
                     debug.println(STRINGS[4]);
                  }
                  throw new CertificateException(STRINGS[4]);
               }
               break;
            case 2:
               if (!ComplianceChecker.isCompliant(certificates, ComplianceChecker.Standard.SUITEB_192, constraints)) {
                  if (debug != null && Debug.isOn(STRINGS[6])) {
                     debug.println(STRINGS[4]);
                  }
                  throw new CertificateException(STRINGS[4]);
               }
               break;
            // Suite B mode values other than 1 and 2 apply no check.
            default:
               break;
         }
      }
   }

   // First step of decoding the string table entries
   private static char[] unmask(String s) {
      // Works on a fresh char array from toCharArray; arrays of two or more chars come back
      // unchanged, and a one-char array has that char XORed in place with a fixed constant.
      char[] chars = s.toCharArray();
      char[] current = chars;
      int length;
      char[] result;
      do {
         length = current.length;
         result = chars;
         if (length >= 2) {
            return result;
         }
         chars = result;
         current = result;
      } while (length == 0);
      result = chars;
      current[0] ^= 0x7a;
      return result;
   }

   // Second step of decoding: XOR with a repeating five-value key
   private static String decode(char[] chars) {
      // Walks index from zero up to the array length, changing one char in place per pass, and
      // returns once index reaches the end.
      int length = chars.length;
      int index = 0;
      int end = length;
      char[] buffer = chars;
      boolean checkEnd = length > 1;
      while (true) {
         if (checkEnd) {
            if (end <= index) {
               // The interned result lets equal table entries share one String instance.
               return new String(buffer).intern();
            }
            checkEnd = false;
            continue;
         }
         char[] target = buffer;
         int position = index;
         while (true) {
            char c = target[position];
            int key;
            // The key depends only on index modulo 5, so index 7 takes the case-2 key and index 10
            // wraps back to case 0.
            switch (index % 5) {
               case 0:
                  key = 103;
                  break;
               case 1:
                  key = 99;
                  break;
               case 2:
                  key = 5;
                  break;
               case 3:
                  key = 112;
                  break;
               default:
                  key = 122;
                  break;
            }
            target[position] = (char)(c ^ key);
            index++;
            if (end != 0) {
               checkEnd = true;
               break;
            }
            target = buffer;
            position = end;
         }
      }
   }
}
