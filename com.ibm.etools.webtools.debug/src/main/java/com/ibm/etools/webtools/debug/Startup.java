package com.ibm.etools.webtools.debug;

import org.eclipse.ui.IStartup;

/**
 * Registered on org.eclipse.ui.startup: loading this class when the workbench has started
 * activates the plugin, which then serves the workspace and watches the consoles.
 */
public class Startup implements IStartup {

	/**
	 * Nothing to do here: loading this class already activates the plugin.
	 */
	public void earlyStartup() {
	}
}
