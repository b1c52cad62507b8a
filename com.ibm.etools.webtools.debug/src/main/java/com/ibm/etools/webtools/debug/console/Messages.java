package com.ibm.etools.webtools.debug.console;

import org.eclipse.osgi.util.NLS;

/**
 * Each public static String field below receives the value stored under the same key in the
 * messages bundle of this package once the static initializer runs.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.etools.webtools.debug.console.messages"; //$NON-NLS-1$

	/**
	 * The field name is the bundle key, so renaming it requires the same rename in the properties
	 * file.
	 */
	public static String FireclipseConsoleFerry_FireclipseConsoleFerry_Failed_to_open_console_view;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Never instantiated; only the static fields are used.
	 */
	private Messages() {
	}
}
