package com.ibm.etools.webtools.debug;

/**
 * Sends commands to the Firebug side through an acceptor.
 */
public class FirebugCommander {
	private IStringAcceptor acceptor;

	public FirebugCommander(IStringAcceptor acceptor) {
		this.acceptor = acceptor;
	}

	/**
	 * Tells Firebug to open the given href.
	 */
	public void open(String href) {
		// Sends "open ", one space, then href as given; a null href goes out as the text "open
		// null".
		acceptor.put("open " + href); //$NON-NLS-1$
	}
}
