package com.ibm.etools.webtools.debug;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.ui.internal.browser.BrowserManager;

/**
 * Listens to the workbench's web browser preferences; when the chosen browser changes, the
 * plugin's current launch configuration is dropped, so the next launch is generated for the new
 * browser.
 */
public class BrowserPreferenceListener implements Observer {

	public BrowserPreferenceListener() {
		// Registers when created; stop() must be called to unregister.
		BrowserManager.getInstance().addObserver(this);
	}

	public void update(Observable o, Object arg) {
		FireclipsePlugin plugin = FireclipsePlugin.getDefault();
		// The plug-in is null before it starts or after it stops; then there is no configuration
		// to drop.
		if (plugin != null) {
			plugin.setCurrentLaunchConfiguration(null);
		}
	}

	public void stop() {
		BrowserManager.getInstance().deleteObserver(this);
	}
}
