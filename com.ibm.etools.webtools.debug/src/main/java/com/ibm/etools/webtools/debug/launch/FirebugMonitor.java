/*
 * Blocks the constructor's caller until the plugin reports a debugger connection, the wait runs
 * out, the monitor is cancelled or the thread is interrupted. It then reports on the given
 * progress monitor either the connected version or timeoutMessage. When the installer reports an
 * internal profile where it installed the extension, a longer timeout is used. That timeout is
 * also pushed into the plugin's version offerer, whose earlier value is restored on the way out.
 */
package com.ibm.etools.webtools.debug.launch;

import com.ibm.etools.webtools.debug.FireclipsePlugin;
import com.ibm.etools.webtools.debug.FirefoxExtensionInstaller;
import com.ibm.etools.webtools.debug.IStringOfferer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;

public class FirebugMonitor {
	
	/**
	 * True only when the plugin instance exists, runs in debugging mode and the launch debug
	 * option equals "true" in any case.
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


	public static String timeoutMessage = Messages.FirefoxMonitor_Firebug_did_not_contact_us_in_time;
	public FirebugMonitor(IProcess process, ILaunch launch,
			IProgressMonitor monitor) {
		FirefoxExtensionInstaller extensionInstaller = FirefoxExtensionInstaller.getInstance();
		FireclipsePlugin plugin = FireclipsePlugin.getDefault();
		monitor.setTaskName(Messages.FirefoxMonitor_waiting_for_Firebug);
		IStringOfferer version_queue = plugin.getVersionOfferer();
		monitor.subTask(Messages.FirefoxMonitor_waiting_for_Firebug);
		String version = null;
		int i; //loop iterator
		int timeout = 0; //number of wait units to wait for Firebug
		int wait_unit_ms = 500;
		int reset_timeout = 0;
		try {
			Boolean isInternal = extensionInstaller.isInternalProfile();
			if ((isInternal != null) && isInternal && extensionInstaller.didInstallFirebug()) {
				// setTimeout's return value, divided by 1000, is kept so the finally block can put
				// it back; zero means there is nothing to restore.
				reset_timeout = version_queue.setTimeout(FireclipsePlugin.FIRECLIPSE_INSTALLED_LAUNCH_TIMEOUT) / 1000;
				// Seconds become 500 ms polling steps at 1000 / 500 = 2 steps per second, so a
				// 10-second setting allows 20 waits.
				timeout = FireclipsePlugin.FIRECLIPSE_INSTALLED_LAUNCH_TIMEOUT * (1000 / wait_unit_ms);
			} else {
				timeout = FireclipsePlugin.FIRECLIPSE_DEFAULT_LAUNCH_TIMEOUT * (1000 / wait_unit_ms);
			}
			for (i=0;(i<timeout) && !FireclipsePlugin.getDefault().isCrossfireConnected(); i++)
			{
				if (monitor.isCanceled()) {
					// Returning here still runs the finally block, so the offerer timeout is
					// restored after a cancel too.
					return;
				}
				synchronized (this) {
					try {
						this.wait(wait_unit_ms);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			if (FireclipsePlugin.getDefault().isCrossfireConnected())
			{
				version = plugin.getConnectedFirebugVersion();
				monitor.subTask(Messages.bind(Messages.FirefoxMonitor_Got_Firebug_Version,version));
				monitor.done();
				if (debug()) {
					System.out.println("FirefoxMonitor got version From Firebug "+version); //$NON-NLS-1$
				}
			} else {
				// Ending the loop without a connection, by timeout or interrupt, only reports
				// timeoutMessage; nothing is thrown.
				monitor.subTask(timeoutMessage);

			}
		} finally {
			if (reset_timeout != 0) {
				version_queue.setTimeout(reset_timeout);
			}
		}
		
	}
	public static String getTimeoutMessage() {

		return timeoutMessage;
	}
	
}
