package com.ibm.etools.webtools.debug;

/**
 * An acceptor that transmits commands from Eclipse to the browser
 * 
 */
public interface IStringAcceptor {

	/**
	 * Hands a message on to whoever takes from the other side.
	 * @param msg - the message
	 */
	public void put(String msg);

}
