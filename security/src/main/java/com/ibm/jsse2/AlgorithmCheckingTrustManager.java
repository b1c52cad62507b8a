/*
 * Every trust decision goes first to the wrapped manager. The two-argument checks and
 * getAcceptedIssuers end there. The socket and engine checks then also test the live handshake:
 * they read the in-progress session, match the peer host against the leaf certificate when an
 * endpoint identification algorithm is set, and build TLS algorithm constraints according to the
 * negotiated protocol version. They then run each certificate through an AlgorithmChecker. Every
 * failure on this path reaches the caller as a CertificateException.
 */
package com.ibm.jsse2;

import com.ibm.security.cert.AlgorithmChecker;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/*
 * This class wraps another X509TrustManager. The socket and engine variants
 * additionally check the endpoint identity and the algorithms of every
 * certificate in the chain against the constraints of the current handshake.
 */

final class AlgorithmCheckingTrustManager extends X509ExtendedTrustManager
		implements X509TrustManager {
	/**
	 * The wrapped manager. Each check here calls it first, so if it throws, the handshake-based
	 * checks are never reached. Nothing checks it for null, and every method dereferences it.
	 */
	private final X509TrustManager delegate;

	/**
	 * Messages for the two CertificateException cases below: index 0 when a certificate breaks the
	 * algorithm constraints, index 1 when no handshake session exists. Both are computed once, at
	 * class initialization, through decrypt.
	 */
	private static final String[] strings = {
		decrypt(""),
		decrypt("")
	};

	AlgorithmCheckingTrustManager(X509TrustManager delegate) {
		this.delegate = delegate;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		delegate.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType,
			Socket socket) throws CertificateException {
		delegate.checkClientTrusted(chain, authType);
		// The delegate has already accepted the chain, so the extra step can only narrow what is
		// accepted, never widen it.
		checkHandshakeAlgorithms(chain, authType, socket, true);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType,
			Socket socket) throws CertificateException {
		delegate.checkServerTrusted(chain, authType);
		checkHandshakeAlgorithms(chain, authType, socket, false);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType,
			SSLEngine engine) throws CertificateException {
		delegate.checkClientTrusted(chain, authType);
		checkHandshakeAlgorithms(chain, authType, engine, true);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType,
			SSLEngine engine) throws CertificateException {
		delegate.checkServerTrusted(chain, authType);
		checkHandshakeAlgorithms(chain, authType, engine, false);
	}

	/**
	 * Does nothing when the socket is null, not connected, or not an SSLSocket, so then only the
	 * delegate's verdict counts. Otherwise it needs an in-progress handshake, because
	 * getHandshakeSession returns null outside one, and that case becomes a CertificateException.
	 */
	private void checkHandshakeAlgorithms(X509Certificate[] chain,
			String authType, Socket socket, boolean client)
			throws CertificateException {
		if (null != socket && socket.isConnected()
				&& socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			SSLSession hSession = sslSocket.getHandshakeSession();
			if (null == hSession) {
				throw new CertificateException(strings[1]);
			}

			String identityAlg = sslSocket.getSSLParameters()
				.getEndpointIdentificationAlgorithm();
			// A null or empty algorithm name skips the host check. Otherwise chain[0] is read as
			// the leaf, so the chain must hold at least one certificate.
			if (identityAlg != null && identityAlg.length() != 0) {
				CertPathTrustManager.checkEndpointIdentity(hSession.getPeerHost(), chain[0],
						identityAlg);
			}

			ProtocolVersion proto = ProtocolVersion.fromName(hSession
					.getProtocol());

			TlsAlgorithmConstraints constraints = null;
			// From TLS 1.2 on, the constraints also take the signature algorithms the local side
			// advertised, provided the session is an ExtendedSSLSession. Below 1.2, or with any
			// other session type, only the socket's own constraints apply. For example, a TLSv1.1
			// session takes the final else branch.
			if (proto.code >= ProtocolVersion.TLS_V1_2.code) {
				if (hSession instanceof ExtendedSSLSession) {
					String[] peerSignSigs =
						((ExtendedSSLSession) hSession).getLocalSupportedSignatureAlgorithms();
					constraints = new TlsAlgorithmConstraints(sslSocket,
							peerSignSigs, true);
				} else {
					constraints = new TlsAlgorithmConstraints(sslSocket, true);
				}
			} else {
				constraints = new TlsAlgorithmConstraints(sslSocket, true);
			}

			// The loop runs from the last array element down to chain[0], the reverse direction
			// that init(false) asks for, so each certificate is checked after the ones behind it.
			// Each call passes an empty set of unresolved critical extensions.
			AlgorithmChecker checker = new AlgorithmChecker(constraints);
			try {
				checker.init(false);
				for (int i = chain.length - 1; i >= 0; i--) {
					checker.check(chain[i], java.util.Collections.emptySet());
				}
			} catch (java.security.cert.CertPathValidatorException e) {
				throw new CertificateException(strings[0]);
			}
		}

	}

	/**
	 * Same sequence as the socket variant, but with no connection test. A null engine skips the
	 * extra checks entirely.
	 */
	private void checkHandshakeAlgorithms(X509Certificate[] chain,
			String authType, SSLEngine engine, boolean client)
			throws CertificateException {
		if (engine != null) {
			SSLSession hSession = engine.getHandshakeSession();
			if (null == hSession) {
				throw new CertificateException(strings[1]);
			}

			String identityAlg = engine.getSSLParameters()
				.getEndpointIdentificationAlgorithm();
			if (identityAlg != null && identityAlg.length() != 0) {
				CertPathTrustManager.checkEndpointIdentity(hSession.getPeerHost(), chain[0],
						identityAlg);
			}

			ProtocolVersion proto = ProtocolVersion.fromName(hSession
					.getProtocol());

			TlsAlgorithmConstraints constraints = null;
			if (proto.code >= ProtocolVersion.TLS_V1_2.code) {
				if (hSession instanceof ExtendedSSLSession) {
					String[] peerSignSigs =
						((ExtendedSSLSession) hSession).getLocalSupportedSignatureAlgorithms();
					constraints = new TlsAlgorithmConstraints(engine,
							peerSignSigs, true);
				} else {
					constraints = new TlsAlgorithmConstraints(engine, true);
				}
			} else {
				constraints = new TlsAlgorithmConstraints(engine, true);
			}

			AlgorithmChecker checker = new AlgorithmChecker(constraints);
			try {
				checker.init(false);
				for (int i = chain.length - 1; i >= 0; i--) {
					checker.check(chain[i], java.util.Collections.emptySet());
				}
			} catch (java.security.cert.CertPathValidatorException e) {
				throw new CertificateException(strings[0]);
			}
		}

	}

	// Decodes an obfuscated string constant
	private static String decrypt(String s) {
		// XORs each char with one of five constants, chosen by its index mod 5, and interns the
		// result. For example, index 7 uses the constant for remainder 2, which is 3.
		char[] rawChars = s.toCharArray();
		for (int i = 0; i < rawChars.length; i++) {
			switch (i % 5) {
				case 0:
					rawChars[i] = (char) (rawChars[i] ^ 69);
					break;
				case 1:
					rawChars[i] = (char) (rawChars[i] ^ 56);
					break;
				case 2:
					rawChars[i] = (char) (rawChars[i] ^ 3);
					break;
				case 3:
					rawChars[i] = (char) (rawChars[i] ^ 75);
					break;
				default:
					rawChars[i] = (char) (rawChars[i] ^ 18);
					break;
			}
		}
		return new String(rawChars).intern();
	}

}
