/*
 * Runs the launch path end to end in a running workbench. It covers the launch shortcut on a
 * selection or an editor, the Project Explorer toolbar action, and
 * FirebugLaunchConfigurationFactory turning a browser descriptor into an external-tool style
 * configuration. It also covers the error dialogs of the launch delegate. Each test starts with
 * firefox-esr chosen as the flagged browser and the web project present; afterwards launches are
 * ended and the installer's internal-profile setting is reset to false. Error dialogs are answered
 * by Workbench.DialogAnswer, which has to be created before the call that opens the dialog.
 */
package com.ibm.etools.webtools.debug.tests;

import static com.ibm.etools.webtools.debug.tests.Workbench.plugin;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.etools.webtools.debug.FirefoxExtensionInstaller;
import com.ibm.etools.webtools.debug.launch.FirebugLaunchConfigurationFactory;
import com.ibm.etools.webtools.debug.launch.LaunchHelper;
import com.ibm.etools.webtools.debug.launch.LaunchShortcut;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.browser.IBrowserDescriptor;
import org.eclipse.wst.jsdt.debug.core.RemoteJavaScriptLaunchDelegate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Launching the browser: the shortcut, the toolbar action, the configuration factory, the delegate. */
public class LaunchTest {
	/**
	 * Keys under which the configurations hold the browser location, its arguments and the working
	 * directory, shared with external tool launches.
	 */
	private static final String ATTR_LOCATION = "org.eclipse.ui.externaltools.ATTR_LOCATION";
	private static final String ATTR_TOOL_ARGUMENTS = "org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS";
	private static final String ATTR_WORKING_DIRECTORY = "org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY";

	private IProject project;

	@BeforeEach
	public void setUp() throws Exception {
		project = Workbench.webProject();
		Workbench.chooseFirefox();
	}

	@AfterEach
	public void tearDown() throws Exception {
		Workbench.endLaunches();
		FirefoxExtensionInstaller.getInstance().setInternalProfile(false);
	}

	@Test
	public void shortcutOpensWorkspaceFileInBrowser() throws Exception {
		IFile page = project.getFile("index.html");
		String url = "http://localhost:63636/ProjectExplorer/web/index.html";

		new LaunchShortcut().launch(new StructuredSelection(page), "run");
		ILaunch launch = Workbench.waitForBrowserLaunch("-url " + url);
		assertFalse(launch.getProcesses()[0].isTerminated());
		// The launch registers a URL pattern that covers every page served on localhost:63636.
		assertTrue(Arrays.asList(plugin().getURLPatterns()).contains("http://localhost:63636.*"));
		// Fetching the URL from the plug-in's server must return the file's bytes unchanged.
		try (InputStream in = new URL(url).openStream(); InputStream file = page.getContents()) {
			assertArrayEquals(file.readAllBytes(), in.readAllBytes());
		}
		// After the process starts, a remote JavaScript debug launch is expected to report itself
		// as launched, and the browser launch is expected to become the plug-in's current launch;
		// both are polled.
		Workbench.waitFor("the remote JavaScript launch", 30000, () -> remoteJavaScriptLaunched());
		Workbench.waitFor("the launch to become current", 30000, () -> plugin().getCurrentLaunch() == launch);
		// The launches are removed here, so the second wait below can only be met by the launch
		// from the editor.
		Workbench.endLaunches();

		IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Launching from an editor opened on the same file must produce the same URL.
		new LaunchShortcut().launch(IDE.openEditor(workbenchPage, page, "org.eclipse.ui.DefaultTextEditor"), "run");
		Workbench.waitForBrowserLaunch("-url " + url);
		// The editors are closed without saving so that none stays open for later tests.
		workbenchPage.closeAllEditors(false);
	}

	@Test
	public void selectionWithoutFileShowsErrorAndStartsNothing() throws Exception {
		Workbench.DialogAnswer answer = new Workbench.DialogAnswer("OK");
		// A project is not a file, so the shortcut has nothing to launch and shows an error dialog
		// instead.
		new LaunchShortcut().launch(new StructuredSelection(project), "run");
		assertTrue(answer.await().contains("Could not obtain a workspace resource for this selection"));
		// Gives any launch that might still be scheduled time to appear before the check that none
		// exists.
		Workbench.spin(500);
		assertEquals(0, DebugPlugin.getDefault().getLaunchManager().getLaunches().length);
	}

	@Test
	public void toolbarActionLaunchesDefaultUrlAndFollowsFirebugConnection() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewPart explorer = page.showView("org.eclipse.ui.navigator.ProjectExplorer");
		// The action is looked up by id in the Project Explorer toolbar, where the plug-in
		// contributes it.
		IAction action = ((ActionContributionItem) explorer.getViewSite().getActionBars().getToolBarManager()
				.find("com.ibm.etools.webtools.debug.launch.LaunchFirefoxAction")).getAction();

		action.run();
		// With nothing selected, the action opens the workspace URL itself.
		Workbench.waitForBrowserLaunch("-url http://localhost:63636/ProjectExplorer/");
		// The server lists directories. The root links each project, and a project folder links
		// its files and subfolders with root-relative hrefs. A missing folder gives an error
		// status, which openStream reports as FileNotFoundException.
		assertTrue(read("http://localhost:63636/ProjectExplorer/").contains("<a href=\"/ProjectExplorer/web/\">web</a>"));
		String projectPage = read("http://localhost:63636/ProjectExplorer/web/");
		assertTrue(projectPage.contains("<a href=\"/ProjectExplorer/web/index.html\">index.html</a>"), projectPage);
		assertTrue(projectPage.contains("<a href=\"/ProjectExplorer/web/js/\">js</a>"), projectPage);
		assertThrows(FileNotFoundException.class, () -> read("http://localhost:63636/ProjectExplorer/web/missing/"));

		// The action's checked state follows the connected Firebug version: setting a version
		// checks it, and setting null clears it.
		plugin().setConnectedFirebugVersion("1.5");
		assertTrue(action.isChecked());
		plugin().setConnectedFirebugVersion(null);
		assertFalse(action.isChecked());
	}

	@Test
	public void factoryTakesBrowserDescriptorWithoutFlag() throws Exception {
		// The -crossfire in the descriptor marks it for the plug-in. The factory must copy the
		// location and pass the remaining parameters on without that flag.
		IBrowserDescriptor bd = Workbench.chooseBrowser("Firefox flagged", Workbench.FIREFOX, "-crossfire -headless -no-remote");
		ILaunchConfigurationWorkingCopy wc = FirebugLaunchConfigurationFactory.generateLaunchConfigurationForBrowser(bd);
		assertEquals(Workbench.FIREFOX, wc.getAttribute(ATTR_LOCATION, ""));
		String arguments = wc.getAttribute(ATTR_TOOL_ARGUMENTS, "");
		assertTrue(arguments.contains("-headless -no-remote"), arguments);
		assertFalse(arguments.contains("-crossfire"), arguments);
		// The process_factory_id attribute makes the debug framework create the browser process
		// through the plug-in's process factory.
		assertEquals(FirebugLaunchConfigurationFactory.PROCESS_FACTORY_ID, wc.getAttribute("process_factory_id", ""));

		// A quoted path that contains a space must come through as one quoted argument after
		// -crossfire is removed; trim drops the spacing left where the flag was.
		bd = Workbench.chooseBrowser("Firefox quoted profile", Workbench.FIREFOX, "-crossfire -profile \"/tmp/a b\" -no-remote");
		arguments = FirebugLaunchConfigurationFactory.generateLaunchConfigurationForBrowser(bd).getAttribute(ATTR_TOOL_ARGUMENTS, "");
		assertEquals("-profile \"/tmp/a b\" -no-remote", arguments.trim());
	}

	@Test
	public void internalProfileLaunchStopsAtInstallerCheck() throws Exception {
		// "(internal profile)" asks for the installer's internal profile. The factory replaces it
		// with -profile and the canonical, quoted profile path, and it also rewrites the
		// descriptor's own parameters to begin with -crossfire -profile.
		IBrowserDescriptor bd = Workbench.chooseBrowser("Firefox internal", Workbench.FIREFOX, "(internal profile)");
		ILaunchConfigurationWorkingCopy wc = FirebugLaunchConfigurationFactory.generateLaunchConfigurationForBrowser(bd);
		String profile = FirefoxExtensionInstaller.getInstance().getInternalProfilePath().toFile().getCanonicalPath();
		assertTrue(wc.getAttribute(ATTR_TOOL_ARGUMENTS, "").contains("-profile \"" + profile + "\""));
		assertTrue(bd.getParameters().startsWith("-crossfire -profile"));

		Workbench.DialogAnswer answer = new Workbench.DialogAnswer("OK");
		// The launch is expected to stop at the installer check with a "Firebug is not installed"
		// dialog and start no process.
		ILaunch launch = wc.launch("run", null);
		assertTrue(answer.await().contains("Firebug is not installed"));
		assertEquals(0, launch.getProcesses().length);
	}

	@Test
	public void delegateErrorPathsShowTheirMessage() throws Exception {
		// A generic configuration has no location, which is the first thing the delegate reports.
		ILaunchConfigurationWorkingCopy wc = FirebugLaunchConfigurationFactory.generateGenericLaunchConfiguration();
		assertLaunchFails(wc, "Please browse the file system for the Firefox location");

		wc.setAttribute(ATTR_LOCATION, "/no/such/firefox");
		assertLaunchFails(wc, "File does not exist at /no/such/firefox");

		// a working directory that does not exist is reported; the launch goes on in the default one
		wc.setAttribute(ATTR_LOCATION, "/bin/true");
		wc.setAttribute(ATTR_WORKING_DIRECTORY, "/no/such/folder");
		Workbench.DialogAnswer answer = new Workbench.DialogAnswer("OK");
		// Unlike the two failures above, this dialog does not stop the launch; with /bin/true as
		// the location, the process ends at once.
		wc.launch("run", null);
		assertTrue(answer.await().contains("Working directory does not exist at /no/such/folder"));
	}

	@Test
	public void changingChosenBrowserDropsCurrentConfiguration() throws Exception {
		// The plug-in builds this configuration from the currently chosen browser, which setUp
		// made firefox-esr.
		ILaunchConfiguration first = plugin().getCurrentLaunchConfiguration();
		assertEquals(Workbench.FIREFOX, first.getAttribute(ATTR_LOCATION, ""));

		// Choosing another browser notifies BrowserPreferenceListener, which clears the current
		// configuration, so the next get builds a new one with the new location.
		Workbench.chooseBrowser("Other", "/usr/bin/other-firefox", "-crossfire");
		ILaunchConfiguration next = plugin().getCurrentLaunchConfiguration();
		assertNotSame(first, next);
		assertEquals("/usr/bin/other-firefox", next.getAttribute(ATTR_LOCATION, ""));
	}

	/**
	 * Each expected failure must show a dialog that contains the message and leave a launch with
	 * no process. answer.message serves as the assertion text, so a different dialog shows up in
	 * the report.
	 */
	private static void assertLaunchFails(ILaunchConfigurationWorkingCopy wc, String message) throws Exception {
		Workbench.DialogAnswer answer = new Workbench.DialogAnswer("OK");
		ILaunch launch = wc.launch("run", null);
		assertTrue(answer.await().contains(message), answer.message);
		assertEquals(0, launch.getProcesses().length);
	}

	private static String read(String url) throws Exception {
		// Reads the whole response as UTF-8; HTTP error statuses surface as exceptions from
		// openStream.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * True when some launch of the remote JavaScript type has its LAUNCHED attribute set to the
	 * string "true"; a launch whose type cannot be read is passed over.
	 */
	private static boolean remoteJavaScriptLaunched() {
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			ILaunchConfiguration config = launch.getLaunchConfiguration();
			try {
				if (config != null && LaunchHelper.REMOTE_JAVASCRIPT_TYPE_ID.equals(config.getType().getIdentifier())
						&& "true".equals(launch.getAttribute(RemoteJavaScriptLaunchDelegate.LAUNCHED))) {
					return true;
				}
			} catch (Exception e) {
				// not a launch of the debugger
			}
		}
		return false;
	}
}
