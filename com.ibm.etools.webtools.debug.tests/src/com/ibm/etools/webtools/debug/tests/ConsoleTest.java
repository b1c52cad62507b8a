package com.ibm.etools.webtools.debug.tests;

import static com.ibm.etools.webtools.debug.tests.Workbench.plugin;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Error lines in the console named after the launch type become search links. */
public class ConsoleTest {
	private IOConsole console;

	@AfterEach
	public void tearDown() throws Exception {
		ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { console });
		Workbench.endLaunches();
	}

	@Test
	public void errorLineGetsSearchLinkThatOpensSearchPage() throws Exception {
		Workbench.webProject();
		Workbench.chooseFirefox();
		String typeName = plugin().getCurrentLaunchConfiguration().getType().getName();
		console = new IOConsole(typeName, null);
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });

		IOConsoleOutputStream out = console.newOutputStream();
		out.write("loading page\nJavaScript error: http://localhost:63636/ProjectExplorer/web/js/app.js, line 3: x is not defined\n");
		out.flush();
		Workbench.waitFor("a search link", 30000, () -> console.getHyperlinks().length > 0);
		IHyperlink link = console.getHyperlinks()[0];

		link.linkActivated();
		assertTrue(plugin().getStateLocation().append("SearchError.htm").toFile().isFile());
		String query = URLEncoder.encode("JavaScript error \"x is not defined\"", StandardCharsets.UTF_8);
		Workbench.waitForBrowserLaunch("SearchError.htm?q=" + query);
	}
}
