package com.ibm.etools.webtools.debug;

import java.util.concurrent.TimeoutException;

/**
 * A offerer that transmits commands from the browser to Eclipse
 * 
 */
public interface IStringOfferer {
	
	/**
	 * Sets the timeout the offerer waits for a result.
	 * @param secondsToWaitForResult - timeout
	 */
	public int setTimeout( int secondsToWaitForResult );

	/**
	 * @return String
	 * @throws TimeoutException
	 */
	public String take() throws TimeoutException;

	/**
	 * @return String
	 * @throws TimeoutException
	 */
	public String peek() throws TimeoutException;

}
