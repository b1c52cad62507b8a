package com.ibm.etools.webtools.debug.browser;

import org.eclipse.ui.browser.IWebBrowser;

/**
 * Creates the browsers that BrowserSupport hands out for a flagged browser descriptor.
 */
public class BrowserFactory {

	/**
	 * The location and parameters stay with the browser descriptor, from which the launch
	 * configuration is generated when the browser opens a URL.
	 */
	public IWebBrowser createBrowser(String id, String location, String parameters) {
		// Every call makes a new browser; reuse per id is kept by BrowserSupport.
		return new FirebugBrowser(id);
	}
}
