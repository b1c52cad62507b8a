/*
 * Checks that RejectAllTrustManager refuses every certificate chain on both the client and the
 * server side, through all three overloads of each check, and trusts no issuer.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.jupiter.api.Test;

class RejectAllTrustManagerTest {

  @Test
  void rejectsEveryChainAndAcceptsNoIssuers() {
    // The cast asserts that INSTANCE also implements the socket and engine overloads of the
    // extended interface.
    X509ExtendedTrustManager tm = (X509ExtendedTrustManager) RejectAllTrustManager.INSTANCE;
    // Even an empty chain must be refused.
    X509Certificate[] chain = new X509Certificate[0];
    assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain, "RSA"));
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "RSA"));
    // A null socket or engine must still lead to a rejection rather than to some other exception.
    assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain, "RSA", (Socket) null));
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "RSA", (Socket) null));
    assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain, "RSA", (SSLEngine) null));
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "RSA", (SSLEngine) null));
    assertEquals(0, tm.getAcceptedIssuers().length);
  }
}
