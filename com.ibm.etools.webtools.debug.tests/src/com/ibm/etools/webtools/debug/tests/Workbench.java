/*
 * Static helpers for the workbench tests, meant to run on the UI thread because they rely on
 * Display.getCurrent. Fixtures come from webProject and the browser choosers, and waits keep the
 * SWT event loop dispatching while a condition is polled. Browser launches are found by matching
 * text in the process command line, and endLaunches clears jobs and launches between tests.
 * DialogAnswer presses a button from a timer on the same display, so it can answer a dialog while
 * the test's own call is still waiting for it to close.
 */
package com.ibm.etools.webtools.debug.tests;

import static org.junit.jupiter.api.Assertions.fail;

import com.ibm.etools.webtools.debug.FireclipsePlugin;
import com.ibm.etools.webtools.debug.FirefoxExtensionInstaller;
import com.ibm.etools.webtools.debug.launch.FirebugLaunchConfigurationFactory;
import com.ibm.etools.webtools.debug.launch.LaunchBrowserJob;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.browser.BrowserManager;
import org.eclipse.ui.internal.browser.IBrowserDescriptor;
import org.eclipse.ui.internal.browser.IBrowserDescriptorWorkingCopy;
import org.eclipse.ui.internal.browser.WebBrowserPreference;

import com.ibm.etools.webtools.debug.help.HelpfulErrorDialog;

/**
 * What the workbench tests share: a web project, the real firefox-esr as the chosen external
 * browser, waiting on the UI thread, answering the plug-in's error dialogs, and cleaning up
 * launches.
 */
final class Workbench {
	/**
	 * Absolute path of the browser binary; tests that start it need firefox-esr installed there.
	 */
	static final String FIREFOX = "/usr/bin/firefox-esr";
	/**
	 * index.html loads js/app.js, the script that the resolver and console tests refer to.
	 */
	static final String PAGE = "<html><head><script src=\"js/app.js\"></script></head><body>hello</body></html>";

	private Workbench() {
	}

	static FireclipsePlugin plugin() {
		return FireclipsePlugin.getDefault();
	}

	/** The project "web" with index.html and js/app.js. */
	static IProject webProject() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("web");
		if (!project.exists()) {
			project.create(null);
		}
		// Reuses the project from an earlier test, and opens it in either case since an existing
		// project may be closed.
		project.open(null);
		IFile page = project.getFile("index.html");
		// js/app.js is created only together with index.html, so once index.html exists the script
		// is taken to exist as well.
		if (!page.exists()) {
			page.create(new ByteArrayInputStream(PAGE.getBytes(StandardCharsets.UTF_8)), true, null);
			IFolder js = project.getFolder("js");
			js.create(true, true, null);
			js.getFile("app.js").create(new ByteArrayInputStream("var x = 1;".getBytes(StandardCharsets.UTF_8)), true, null);
		}
		return project;
	}

	/** Makes a browser with these parameters the workbench's chosen external browser. */
	static IBrowserDescriptor chooseBrowser(String name, String location, String parameters) {
		IBrowserDescriptorWorkingCopy wc = BrowserManager.getInstance().createExternalWebBrowser();
		wc.setName(name);
		wc.setLocation(location);
		wc.setParameters(parameters);
		IBrowserDescriptor bd = wc.save();
		// Making the saved descriptor current changes the browser preferences that
		// BrowserPreferenceListener observes.
		BrowserManager.getInstance().setCurrentWebBrowser(bd);
		// Selects external browsers, so that the current descriptor is the one the workbench uses.
		WebBrowserPreference.setBrowserChoice(WebBrowserPreference.EXTERNAL);
		return bd;
	}

	/** firefox-esr, headless, on a new profile folder, flagged for this plug-in. */
	static IBrowserDescriptor chooseFirefox() throws Exception {
		// Each call gets a fresh temporary profile, so each Firefox run starts without earlier
		// state; -no-remote keeps it from handing the URL to an instance that is already running.
		String profile = Files.createTempDirectory("profile").toString();
		// Switched off so that the -profile given here is used rather than the installer's
		// internal profile.
		FirefoxExtensionInstaller.getInstance().setInternalProfile(false);
		return chooseBrowser("Firefox", FIREFOX, "-crossfire -headless -no-remote -profile " + profile);
	}

	/** Runs the UI event loop until the condition holds; fails after the timeout. */
	static void waitFor(String what, long millis, BooleanSupplier condition) {
		// Display.getCurrent is null off the UI thread, so callers must be on it.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The timeout is checked before each dispatch, so a condition that never holds fails
			// once millis has passed plus the handling time of at most one event.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			if (!display.readAndDispatch()) {
				// When no event is pending, a 50 ms timer makes sure that sleep wakes up and the
				// condition is tested again, even if nothing else happens.
				display.timerExec(50, () -> { });
				display.sleep();
			}
		}
	}

	static void spin(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The extra 5000 ms keep waitFor's own timeout from firing before the end time; spin(500),
		// for example, returns after 500 ms and would fail only after 5500.
		waitFor("time", millis + 5000, () -> System.currentTimeMillis() > end);
	}

	/** Launches of the plug-in's type whose browser process command line contains the text. */
	static List<ILaunch> browserLaunches(String commandLinePart) {
		List<ILaunch> found = new ArrayList<ILaunch>();
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			ILaunchConfiguration config = launch.getLaunchConfiguration();
			try {
				// Only launches of the plug-in's configuration type are searched, and a launch
				// whose type cannot be read is skipped.
				if (config == null || !FirebugLaunchConfigurationFactory.LAUNCH_CONFIG_TYPE_ID.equals(config.getType().getIdentifier())) {
					continue;
				}
			} catch (Exception e) {
				continue;
			}
			for (IProcess process : launch.getProcesses()) {
				String cmdline = process.getAttribute(IProcess.ATTR_CMDLINE);
				if (cmdline != null && cmdline.contains(commandLinePart)) {
					// A launch is added once for each matching process, so it may appear more than
					// once.
					found.add(launch);
				}
			}
		}
		return found;
	}

	static ILaunch waitForBrowserLaunch(String commandLinePart) {
		waitFor("a browser launch with " + commandLinePart, 60000, () -> !browserLaunches(commandLinePart).isEmpty());
		// Lists the launches again after the wait and returns the first match, in launch-manager
		// order.
		return browserLaunches(commandLinePart).get(0);
	}

	/** Ends every launch job, then every launch, so that the next test starts with none. */
	static void endLaunches() throws Exception {
		// Launch jobs are cancelled and awaited first, because a job still running could add a
		// launch after the removal loop below.
		for (Job job : Job.getJobManager().find(null)) {
			if (job instanceof LaunchBrowserJob) {
				job.cancel();
			}
		}
		waitFor("launch jobs to end", 30000, () -> {
			for (Job job : Job.getJobManager().find(null)) {
				if (job instanceof LaunchBrowserJob) {
					return false;
				}
			}
			return true;
		});
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			// A launch that has already ended cannot be terminated, but it is removed all the
			// same.
			if (launch.canTerminate()) {
				launch.terminate();
			}
			DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
		}
		// The plug-in's current launch is cleared so that it does not keep pointing at a removed
		// launch.
		plugin().setCurrentLaunch(null);
	}

	/**
	 * Answers the next error dialog of the plug-in with the button of that label, from inside
	 * whatever event loop is running when it opens.
	 */
	static final class DialogAnswer {
		/**
		 * Label of the button to press; it is compared after & mnemonic markers are stripped, so
		 * "OK" matches "&OK".
		 */
		private final String button;
		/**
		 * The dialog's label texts, one per line; null until the dialog has been answered.
		 */
		volatile String message;
		/**
		 * Set by await so that a pending poll stops rescheduling itself.
		 */
		private volatile boolean done;

		DialogAnswer(String button) {
			this.button = button;
			// Polling starts in the constructor, so the answer has to exist before the call that
			// opens the dialog.
			poll();
		}

		private void poll() {
			Display display = Display.getCurrent();
			// Every 100 ms the timer looks for a visible shell whose data is a HelpfulErrorDialog;
			// when none is found it schedules itself again, until done is set.
			display.timerExec(100, () -> {
				if (done) {
					return;
				}
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof HelpfulErrorDialog && shell.isVisible()) {
						StringBuilder text = new StringBuilder();
						Button pressed = find(shell, text);
						// message is set before the button is pressed, so await sees the text as
						// soon as the dialog goes away.
						message = text.toString();
						pressed.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				poll();
			});
		}

		private Button find(Composite composite, StringBuilder text) {
			// Walks the widget tree depth first and appends every label's text. A matching button
			// directly in a composite replaces an earlier find, while a match from a nested
			// composite is kept only when nothing was found before it.
			Button found = null;
			for (Control child : composite.getChildren()) {
				if (child instanceof Label) {
					text.append(((Label) child).getText()).append('\n');
				} else if (child instanceof Button && button.equals(((Button) child).getText().replace("&", ""))) {
					found = (Button) child;
				} else if (child instanceof Composite) {
					Button inner = find((Composite) child, text);
					found = found != null ? found : inner;
				}
			}
			return found;
		}

		/** Waits until the dialog was answered and gives its text. */
		String await() {
			try {
				waitFor("an error dialog", 60000, () -> message != null);
				return message;
			} finally {
				// done is set even when the wait fails, so the polling timer does not go on
				// pressing buttons in later tests.
				done = true;
			}
		}
	}
}
