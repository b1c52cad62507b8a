/*
 * Checks that the plug-in's browser support returns its own browser only for the flagged external
 * browser. It also checks that the script resolver it contributes to the JavaScript debugger maps
 * served URLs back to workspace files. Each test gets the web project from Workbench in setUp and
 * ends all launches in tearDown, so a browser left by one test cannot satisfy a later test's wait
 * on the command line. The URLs assume the plug-in's server on localhost port 63636, with the
 * workspace under /ProjectExplorer/ and the project web below it.
 */
package com.ibm.etools.webtools.debug.tests;

import static com.ibm.etools.webtools.debug.tests.Workbench.plugin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.etools.webtools.debug.FireclipsePlugin;
import com.ibm.etools.webtools.debug.browser.BrowserSupport;
import com.ibm.etools.webtools.debug.browser.FirebugBrowser;

import java.net.URI;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.wst.jsdt.debug.core.jsdi.ScriptReference;
import org.eclipse.wst.jsdt.debug.core.model.IScriptResolver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The workbench browser support, and the script resolver the JavaScript debugger finds. */
public class BrowserTest {
	private IProject project;

	@BeforeEach
	public void setUp() throws Exception {
		project = Workbench.webProject();
	}

	@AfterEach
	public void tearDown() throws Exception {
		Workbench.endLaunches();
	}

	@Test
	public void flaggedBrowserOpensUrlForSelectedFile() throws Exception {
		// chooseFirefox puts -crossfire in the browser parameters, and the test relies on that
		// flag to make createBrowser return a FirebugBrowser, in contrast to the next test.
		Workbench.chooseFirefox();
		IWebBrowser browser = new BrowserSupport().createBrowser("page");
		assertInstanceOf(FirebugBrowser.class, browser);

		IFile page = project.getFile("index.html");
		String url = "http://localhost:63636/ProjectExplorer/web/index.html?from=support";
		// The launching file is set before openURL. openURL is expected to record the URL-to-file
		// mapping for it, query string included, and then clear the launching file.
		plugin().setLaunchingFile(page);
		browser.openURL(new URL(url));
		assertEquals(page, plugin().getUrlsToFileTree().getIFileForUrl(url));
		assertNull(plugin().getLaunchingFile());
		// The browser process must be started with -url followed by the exact URL, with its query
		// string kept.
		Workbench.waitForBrowserLaunch("-url " + url);
	}

	@Test
	public void unflaggedBrowserComesFromDefaultSupport() throws Exception {
		// The parameters have no -crossfire and the location is /usr/bin/true, so createBrowser is
		// expected to hand out a browser that is not a FirebugBrowser.
		Workbench.chooseBrowser("Plain", "/usr/bin/true", "-new-window");
		IWebBrowser browser = new BrowserSupport().createBrowser("plain");
		assertFalse(browser instanceof FirebugBrowser);
	}

	@Test
	public void scriptResolverMapsScriptsBelowLaunchedPage() throws Exception {
		IScriptResolver resolver = null;
		// Finds the resolver by scanning the scriptResolvers extension point for this plug-in's
		// contribution and instantiating its class attribute.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.wst.jsdt.debug.core.scriptResolvers")) {
			if (FireclipsePlugin.PLUGIN_ID.equals(element.getContributor().getName())) {
				resolver = (IScriptResolver) element.createExecutableExtension("class");
			}
		}
		// The return value is discarded; the resolver checks below rely on this call registering
		// index.html as the launched page that URLs are resolved against.
		FireclipsePlugin.getLaunchURLSpecFor(project.getFile("index.html"));
		IFile script = project.getFile("js/app.js");

		// The query string ?v=2 does not stop the URL from mapping to js/app.js.
		assertEquals(script, resolver.getFile(script("http://localhost:63636/ProjectExplorer/web/js/app.js?v=2")));
		assertTrue(resolver.matches(script("http://localhost:63636/ProjectExplorer/web/js/app.js"), script.getFullPath()));
		assertFalse(resolver.matches(script("http://localhost:63636/ProjectExplorer/web/js/app.js"), project.getFile("index.html").getFullPath()));
		// A URL below the launched page with no matching workspace file, and a URL on another
		// host, both resolve to null.
		assertNull(resolver.getFile(script("http://localhost:63636/ProjectExplorer/web/js/missing.js")));
		assertNull(resolver.getFile(script("http://elsewhere:8080/js/app.js")));
	}

	private static ScriptReference script(String uri) {
		// The lambda works only because ScriptReference has a single abstract method, the one
		// giving the script's URI.
		return () -> URI.create(uri);
	}
}
