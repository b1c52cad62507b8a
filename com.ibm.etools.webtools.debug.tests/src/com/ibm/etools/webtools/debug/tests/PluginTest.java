/*
 * Checks inside a running workbench that the bundle has started and that its extension
 * contributions can be found and instantiated. These are the launch configuration type and its run
 * delegate, the launch shortcut, the browser support and the process factory. It also checks that
 * the persistent preferences file exists, holding the default host and port, and that the
 * workspace URL is built from them.
 */
package com.ibm.etools.webtools.debug.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.etools.webtools.debug.FireclipsePlugin;
import com.ibm.etools.webtools.debug.browser.BrowserSupport;
import com.ibm.etools.webtools.debug.launch.FirebugLaunchConfigurationDelegate;
import com.ibm.etools.webtools.debug.launch.FirebugLaunchConfigurationFactory;
import com.ibm.etools.webtools.debug.launch.FirebugProcessFactory;
import com.ibm.etools.webtools.debug.launch.LaunchShortcut;

import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** The bundle in the running workbench: started, and its contributions registered. */
public class PluginTest {

	@Test
	public void pluginIsActiveWithItsContributions() throws Exception {
		Bundle bundle = Platform.getBundle(FireclipsePlugin.PLUGIN_ID);
		// ACTIVE rather than only resolved, so the bundle has started and getDefault can return
		// its instance.
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertNotNull(FireclipsePlugin.getDefault());

		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(FirebugLaunchConfigurationFactory.LAUNCH_CONFIG_TYPE_ID);
		// The type must accept both run and debug mode, and its first run-mode delegate must be
		// the plug-in's own.
		assertTrue(type.supportsMode(ILaunchManager.RUN_MODE) && type.supportsMode(ILaunchManager.DEBUG_MODE));
		assertInstanceOf(FirebugLaunchConfigurationDelegate.class, type.getDelegates(Set.of(ILaunchManager.RUN_MODE))[0].getDelegate());

		assertInstanceOf(LaunchShortcut.class, createExtension("org.eclipse.debug.ui.launchShortcuts", "id", "com.ibm.etools.webtools.debug.launch.shortcut"));
		// The browser support contribution is matched on its default attribute being "false",
		// since the lookup here goes by attribute value rather than by id.
		assertInstanceOf(BrowserSupport.class, createExtension("org.eclipse.ui.browserSupport", "default", "false"));
		assertInstanceOf(FirebugProcessFactory.class, createExtension("org.eclipse.debug.core.processFactories", "id", FirebugLaunchConfigurationFactory.PROCESS_FACTORY_ID));
	}

	@Test
	public void preferencesFileIsCreatedWithDefaults() {
		FireclipsePlugin plugin = FireclipsePlugin.getDefault();
		IPreferenceStore store = plugin.getPersistentPreferenceStore();
		assertTrue(plugin.getStateLocation().append("WebtoolsDebugPreferences.txt").toFile().isFile());
		assertEquals("localhost", store.getString(FireclipsePlugin.FIRECLIPSE_SERVER_HOSTNAME));
		assertEquals(63636, store.getInt(FireclipsePlugin.FIRECLIPSE_SERVER_PORT));
		assertEquals("http://localhost:63636/ProjectExplorer/", plugin.getWorkspaceURL());
	}

	/** The plug-in's contribution to the extension point with that attribute value. */
	private static Object createExtension(String point, String attribute, String value) throws Exception {
		// Only this plug-in's elements are considered; the first one whose attribute equals the
		// value is instantiated from its class attribute, and null comes back when none matches.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(point)) {
			if (FireclipsePlugin.PLUGIN_ID.equals(element.getContributor().getName()) && value.equals(element.getAttribute(attribute))) {
				return element.createExecutableExtension("class");
			}
		}
		return null;
	}
}
