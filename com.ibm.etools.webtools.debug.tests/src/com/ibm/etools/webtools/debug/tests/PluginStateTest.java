/*
 * Tests plug-in state that outlives a single launch. It covers the boolean that FireclipseLogger's
 * error dialogs return for each button, and the server port written to the plug-in's own
 * preferences file and read back. It also covers launchable URLs kept across a workspace save and
 * a SaveParticipant restore, the delayed display of a problem marker, and the version queue that
 * tells whether Firebug is listening. Each dialog is answered by a Workbench.DialogAnswer created
 * before the call that opens it.
 */
package com.ibm.etools.webtools.debug.tests;

import static com.ibm.etools.webtools.debug.tests.Workbench.plugin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.etools.webtools.debug.FireclipseLogger;
import com.ibm.etools.webtools.debug.FireclipsePlugin;
import com.ibm.etools.webtools.debug.StringQueue;
import com.ibm.etools.webtools.debug.config.SaveParticipant;
import com.ibm.etools.webtools.debug.launch.FirebugMonitor;
import com.ibm.etools.webtools.debug.launch.LaunchableURL;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** Error dialogs, preferences and saved state, markers, and the version queue. */
public class PluginStateTest {

	@Test
	public void errorDialogsAnswerWhetherToContinue() {
		Workbench.DialogAnswer ok = new Workbench.DialogAnswer("OK");
		// With only OK offered, the dialog returns false, and its text joins the message and the
		// exception as "message caused by class: text".
		assertFalse(FireclipseLogger.showError(new IllegalStateException("broken"), "Loading failed"));
		assertTrue(ok.message.contains("Loading failed caused by java.lang.IllegalStateException: broken"));

		Workbench.DialogAnswer proceed = new Workbench.DialogAnswer("Continue");
		// Passing true offers a Continue button: pressing Continue returns true, and pressing OK
		// returns false.
		assertTrue(FireclipseLogger.showError("Some step failed", true));
		assertTrue(proceed.message.contains("Some step failed"));

		Workbench.DialogAnswer stop = new Workbench.DialogAnswer("OK");
		assertFalse(FireclipseLogger.showError("Some step failed", true));
		assertNotNull(stop.message);
	}

	@Test
	public void serverPortSurvivesSaveAndReload() throws Exception {
		FireclipsePlugin plugin = plugin();
		IPersistentPreferenceStore store = plugin.getPersistentPreferenceStore();
		try {
			store.setValue(FireclipsePlugin.FIRECLIPSE_SERVER_PORT, 64646);
			plugin.saveThePreferenceStore();
			// The file WebtoolsDebugPreferences.txt in the state location is read by a separate
			// PreferenceStore, which shows that the value was saved to disk and not only held in
			// memory.
			PreferenceStore reloaded = new PreferenceStore(plugin.getStateLocation().append("WebtoolsDebugPreferences.txt").toOSString());
			reloaded.load();
			assertEquals(64646, reloaded.getInt(FireclipsePlugin.FIRECLIPSE_SERVER_PORT));
		} finally {
			// Resets and saves again even when the assertion fails, so the test port does not leak
			// into other tests.
			store.setToDefault(FireclipsePlugin.FIRECLIPSE_SERVER_PORT);
			plugin.saveThePreferenceStore();
		}
	}

	@Test
	public void launchableUrlsSurviveWorkspaceSaveAndRestore() throws Exception {
		IProject project = Workbench.webProject();
		String url = "http://localhost:63636/ProjectExplorer/web/index.html";
		plugin().setLaunchableURLS(project, List.of(new LaunchableURL(url, project)));
		// The save lets SaveParticipant write the launchable URLs; clearing them afterwards means
		// the restore below must read them back.
		ResourcesPlugin.getWorkspace().save(true, null);
		plugin().setLaunchableURLS(project, null);

		// A proxy whose every method returns null; restore is expected to need nothing else from
		// the saved state.
		ISavedState state = (ISavedState) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ISavedState.class }, (proxy, method, args) -> null);
		new SaveParticipant().restore(state);
		List<LaunchableURL> restored = plugin().getLaunchableURLS(project);
		assertEquals(1, restored.size());
		// LaunchableURL.toString is expected to give back the URL it was built with.
		assertEquals(url, restored.get(0).toString());
	}

	@Test
	public void markerIsShownAfterQuietPeriod() throws Exception {
		IProject project = Workbench.webProject();
		IMarker marker = project.getFile("index.html").createMarker(IMarker.PROBLEM);
		marker.setAttribute(IMarker.MESSAGE, "x is not defined");
		marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewPart problems = page.findView(IPageLayout.ID_PROBLEM_VIEW);
		if (problems != null) {
			// The Problems view is hidden first, so that its opening can only come from
			// showMarker.
			page.hideView(problems);
		}

		plugin().showMarker(marker);
		// The view must stay closed for two seconds after showMarker and open within the next
		// twenty, so showMarker reveals the marker only after a delay.
		Workbench.spin(2000);
		assertEquals(null, page.findView(IPageLayout.ID_PROBLEM_VIEW));
		Workbench.waitFor("the problems view", 20000, () -> page.findView(IPageLayout.ID_PROBLEM_VIEW) != null);
		marker.delete();
	}

	@Test
	public void firebugListensOnlyWhenItReportsAVersion() throws Exception {
		// With the offerer's timeout set to 1, calls that find the queue empty return quickly.
		plugin().getVersionOfferer().setTimeout(1);
		// Each isFirebugListening call takes one value from the queue. The version gives true, the
		// second call finds the queue empty and gives false, and the quit value also gives false.
		plugin().getVersionAcceptor().put("1.5");
		assertTrue(FireclipsePlugin.isFirebugListening());
		assertFalse(FireclipsePlugin.isFirebugListening());

		plugin().getVersionAcceptor().put("quit");
		assertFalse(FireclipsePlugin.isFirebugListening());

		// A StringQueue built with a message and a timeout of 1 throws a TimeoutException carrying
		// that message when take finds nothing in time.
		StringQueue queue = new StringQueue(FirebugMonitor.getTimeoutMessage(), 1);
		TimeoutException e = assertThrows(TimeoutException.class, queue::take);
		assertEquals("Firebug did not contact us in time", e.getMessage());
	}
}
