/*
 * Launches the real browser for the web project's index.html and writes an error line into that
 * launch's process console. It then checks that the console turns the line into a
 * SearchErrorHyperlink. Activating the link writes SearchError.htm into the plug-in's state folder
 * and opens it in a new browser launch, with the error text as the q query. Launches are ended
 * after the test so that later waits on the browser command line start clean.
 */
package com.ibm.etools.webtools.debug.tests;

import static com.ibm.etools.webtools.debug.tests.Workbench.plugin;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.etools.webtools.debug.console.SearchErrorHyperlink;
import com.ibm.etools.webtools.debug.launch.LaunchShortcut;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Error lines in the console of a browser launch become search links. */
public class ConsoleTest {

	@AfterEach
	public void tearDown() throws Exception {
		Workbench.endLaunches();
	}

	@Test
	public void errorLineInLaunchConsoleGetsSearchLinkThatOpensSearchPage() throws Exception {
		Workbench.chooseFirefox();
		new LaunchShortcut().launch(new StructuredSelection(Workbench.webProject().getFile("index.html")), "run");
		IProcess process = Workbench.waitForBrowserLaunch("-url http://localhost:63636/ProjectExplorer/web/index.html").getProcesses()[0];
		// The process console is created in the background, so it is polled while the UI loop runs
		// rather than read right away.
		Workbench.waitFor("the launch's console", 30000, () -> DebugUITools.getConsole(process) != null);
		IOConsole console = (IOConsole) DebugUITools.getConsole(process);

		IOConsoleOutputStream out = console.newOutputStream();
		// The second line follows the form "JavaScript error: url, line n: message"; the search
		// query below is expected to hold only the message part.
		out.write("loading page\nJavaScript error: http://localhost:63636/ProjectExplorer/web/js/app.js, line 3: x is not defined\n");
		out.flush();
		// Links are added after the text reaches the console document, so they too are polled for.
		Workbench.waitFor("a search link", 30000, () -> searchLink(console) != null);

		searchLink(console).linkActivated();
		assertTrue(plugin().getStateLocation().append("SearchError.htm").toFile().isFile());
		// The expected query is the words JavaScript error followed by the message in double
		// quotes, URL-encoded as UTF-8.
		String query = URLEncoder.encode("JavaScript error \"x is not defined\"", StandardCharsets.UTF_8);
		Workbench.waitForBrowserLaunch("SearchError.htm?q=" + query);
	}

	/** The search link on the line written above; the browser may write error lines of its own. */
	private static IHyperlink searchLink(IOConsole console) {
		for (IHyperlink link : console.getHyperlinks()) {
			IRegion region = console.getRegion(link);
			// The link's region is cut from the whole console text to tell which line the link
			// belongs to.
			String text = console.getDocument().get().substring(region.getOffset(), region.getOffset() + region.getLength());
			if (link instanceof SearchErrorHyperlink && text.contains("x is not defined")) {
				return link;
			}
		}
		return null;
	}
}
