/*
 * Launches the browser for debugging as an asynchronous job and keeps a toolbar button's checked
 * state in step with the plugin's connection state. The static launchBrowser methods fill in a
 * missing URL from the plugin's default launchable URL and a missing mode from existing launches.
 * They write the URL into the tool-arguments attribute of a working copy of the launch
 * configuration and schedule a LaunchBrowserJob with it. init must run first: it stores the view
 * that getAction searches and registers this object for the plugin property events that
 * propertyChange handles.
 */
package com.ibm.etools.webtools.debug.launch;

import com.ibm.etools.webtools.debug.FireclipsePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;

public class LaunchBrowserAction implements IViewActionDelegate, IPropertyChangeListener {

	/**
	 * Gate for launch tracing: plugin present, in debugging mode, and the launch option is "true"
	 * ignoring case.
	 */
	private static boolean debug() {
		String debugOption = "com.ibm.etools.webtools.debug/debug/launch"; //$NON-NLS-1$
		String optionValue = Platform.getDebugOption(debugOption);
		if ((FireclipsePlugin.getDefault() != null) && (FireclipsePlugin.getDefault().isDebugging()) && ("true".equalsIgnoreCase(optionValue))) //$NON-NLS-1$
		{
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same gate for the heartbeat trace option; propertyChange logs only when both this and
	 * debug() are on.
	 */
	private static boolean traceHeartbeat() {
		String debugOption = "com.ibm.etools.webtools.debug/debug/heartbeatTrace"; //$NON-NLS-1$
		String optionValue = Platform.getDebugOption(debugOption);
		if ((FireclipsePlugin.getDefault() != null) && (FireclipsePlugin.getDefault().isDebugging()) && ("true".equalsIgnoreCase(optionValue))) //$NON-NLS-1$
		{
			return true;
		} else {
			return false;
		}
	}
	private IViewPart view;
	private IAction action;
	
	public LaunchBrowserAction() {
		
	}
	
	public void init(IViewPart newView) {
		if (debug()) {
			System.out.println("Fireclipse.LaunchFirefoxAction.init"); //$NON-NLS-1$
		}
		view = newView;
		FireclipsePlugin.getDefault().addPropertyChangeListener(this);
	}
	
	public void run(IAction action) {
		launchBrowser(null, null);
	}
	
	/**
	 * Found lazily by its toolbar contribution id and cached. It stays null, and is searched again
	 * on the next call, while no item with that id exists; a found item must be an
	 * ActionContributionItem or the cast fails.
	 */
	public IAction getAction() {
		if (action == null)
		{
			IViewSite site = (IViewSite) view.getSite();
			IContributionItem item = site.getActionBars().getToolBarManager().find("com.ibm.etools.webtools.debug.launch.LaunchFirefoxAction"); //$NON-NLS-1$
			if (item != null)
			{
				action = ((ActionContributionItem)item).getAction();
			}
		}
		return action;
	}

	public static IStatus launchBrowser(String href, String mode) {
		FireclipsePlugin plugin = FireclipsePlugin.getDefault();
		ILaunchConfiguration config = plugin.getCurrentLaunchConfiguration();
		return launchBrowser(config, href, mode);
	}
	
	/**
	 * The returned status only says whether the job was scheduled, not whether the browser
	 * started. ERROR comes back when the working copy or its arguments cannot be read, or when
	 * creating or scheduling the job throws.
	 */
	public static IStatus launchBrowser(ILaunchConfiguration config, String href, String mode) {
		StringBuffer newArgs = new StringBuffer(); 
		
		if (href == null) {
			LaunchableURL lu = FireclipsePlugin.getDefault().getDefaultLaunchableURL();
			href = lu.getUrl().toExternalForm();
		}
		if (mode == null) {
			// If the mode lookup throws, mode stays null and is handed to the job as is.
			try {
				mode = getCurrentLaunchMode(href);
			} catch (CoreException e1) {
				if (debug()) {
					e1.printStackTrace();
				}
			}
		}
		ILaunchConfigurationWorkingCopy wc = null;
		String args = null;
		try {
			// If the working copy cannot be obtained, no job is scheduled and an ERROR status is
			// returned.
			wc = config.getWorkingCopy();
			args = wc
			.getAttribute("org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (CoreException e) {
			return new Status(IStatus.ERROR, FireclipsePlugin.PLUGIN_ID, Messages.LaunchFirefoxAction_Failed_to_Launch_Firefox, e);
		}
		if (args != null) {
			if (args.contains("%URL%")) {
				newArgs.append(
						args.replace("%URL%",
								href));
			} else {
				newArgs.append(args);
				newArgs.append(" -url "+href); //$NON-NLS-1$
			}
		}
		if (wc != null) {
			// Only the working copy is changed here, and the job receives that copy rather than
			// config.
			wc.setAttribute("org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS", newArgs.toString()); //$NON-NLS-1$
		}
		try {
			Job async = new LaunchBrowserJob(wc, mode);
			async.schedule();
		} catch (Exception e) {
			return new Status(IStatus.ERROR, FireclipsePlugin.PLUGIN_ID, Messages.LaunchFirefoxAction_Failed_to_Launch_Firefox,e);
		}
		return new Status(
				IStatus.OK, FireclipsePlugin.PLUGIN_ID, Messages.LaunchFirefoxAction_Firefox_Job_Started);
	}
	
	public void selectionChanged(IAction action, ISelection selection) {
		if (debug()) {
			System.out.println("Fireclipse.LaunchBrowserAction.selectionChanged"); //$NON-NLS-1$
		}
	}
	/**
	 * Only the connection-state property is handled; its new value must be a Boolean and becomes
	 * the button's checked state.
	 */
	public void propertyChange(PropertyChangeEvent event)
	{
		if (event.getProperty() == "connectedToFirebug")
		{
			boolean isConnectedToFirebug = ((Boolean)event.getNewValue()).booleanValue();
			if (isConnectedToFirebug)
			{
				getAction().setChecked(true);
			} else {
				getAction().setChecked(false);
			}
			if (debug() && traceHeartbeat()) {
				System.out.println("LaunchFirefoxAction got event FirefoxLaunch with newValue:"+event.getNewValue()); //$NON-NLS-1$
			}
		}
	}


	
	private static String getCurrentLaunchMode(String href) throws CoreException {
		FireclipsePlugin plugin = FireclipsePlugin.getDefault();
		ILaunch currentLaunch = plugin.getCurrentLaunch();
		String launchMode = null;
		if (currentLaunch != null)
		{
			launchMode = currentLaunch.getLaunchMode();
		}
		else {
			if (href.endsWith("/")) { //$NON-NLS-1$
				href = href.substring(0,href.length()-1);
			}
			String name = href.substring(href.lastIndexOf("/")+1, href.length()); //$NON-NLS-1$
		    ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		    ILaunch[] launches = manager.getLaunches();
		    if (launches.length != 1) {
		    	for (ILaunch launch : launches) {
		    		ILaunchConfiguration config = launch.getLaunchConfiguration();
		    		if (config != null && config.getName().startsWith(name)) {
		    			launchMode = launch.getLaunchMode();
		    		}
		      	}
		    } else {
		    	launchMode = launches[0].getLaunchMode();
		    	
		    }
	      	
		}
		if (launchMode == null) {
			launchMode = ILaunchManager.RUN_MODE;
		}
		return launchMode;
	}
}
