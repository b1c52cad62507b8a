/*
 * Rejects every certificate chain: each of the six check methods throws a CertificateException
 * without reading its arguments, and getAcceptedIssuers reports no issuers. A single shared
 * instance is reached through INSTANCE.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/*
 * A X509TrustManager that won't allow anything.
 */

final class RejectAllTrustManager extends X509ExtendedTrustManager
		implements X509TrustManager {

	/**
	 * strings[1] is used only by the two-argument checkClientTrusted; every other check uses
	 * strings[0].
	 */
	private static final String[] strings = {
		decrypt(""),
		decrypt("")
	};

	/**
	 * The one shared instance. The private constructor stops other instances from being made, and
	 * with no fields it can serve any number of callers.
	 */
	static final X509TrustManager INSTANCE = new RejectAllTrustManager();

	private RejectAllTrustManager() {
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// The only check that uses strings[1].
		throw new CertificateException(strings[1]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		throw new CertificateException(strings[0]);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns a new empty array on each call, so no issuer is ever offered as trusted.
		return new X509Certificate[] {};
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType,
			Socket socket) throws CertificateException {
		// Rejects without consulting the socket, even when it is null.
		throw new CertificateException(strings[0]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType,
			Socket socket) throws CertificateException {
		throw new CertificateException(strings[0]);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType,
			SSLEngine engine) throws CertificateException {
		throw new CertificateException(strings[0]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType,
			SSLEngine engine) throws CertificateException {
		throw new CertificateException(strings[0]);
	}

	// Decodes an obfuscated string constant
	private static String decrypt(String s) {
		// Same scheme as the other files: each char is XORed with one of five constants, chosen by
		// its index mod 5, and the result is interned.
		char[] rawChars = s.toCharArray();
		for (int i = 0; i < rawChars.length; i++) {
			switch (i % 5) {
				case 0:
					rawChars[i] = (char) (rawChars[i] ^ 67);
					break;
				case 1:
					rawChars[i] = (char) (rawChars[i] ^ 126);
					break;
				case 2:
					rawChars[i] = (char) (rawChars[i] ^ 50);
					break;
				case 3:
					rawChars[i] = (char) (rawChars[i] ^ 78);
					break;
				default:
					rawChars[i] = (char) (rawChars[i] ^ 102);
					break;
			}
		}
		return new String(rawChars).intern();
	}

}
