/*
 * Runs in a background job so that launching does not block the caller. Only a launch that
 * produced a process becomes current and gets watched for Firebug.
 */
package com.ibm.etools.webtools.debug.launch;

import com.ibm.etools.webtools.debug.FireclipsePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;

/**
 * Launches a browser configuration, records the launch as the plugin's current launch and waits
 * for Firebug on the launch's process.
 */
public class LaunchBrowserJob extends Job {
	private ILaunchConfiguration config;
	private String mode;

	public LaunchBrowserJob(ILaunchConfiguration config, String mode) {
		super(Messages.LaunchConfigurationDelegate_Launching_Firefox);
		this.config = config;
		this.mode = mode;
	}

	protected IStatus run(IProgressMonitor monitor) {
		try {
			ILaunch launch = config.launch(mode, monitor);
			IProcess[] processes = launch.getProcesses();
			// A launch without processes is not recorded, and no Firebug wait starts.
			if (processes.length > 0) {
				FireclipsePlugin.getDefault().setCurrentLaunch(launch);
				// Only the first process is watched, and the monitor object is not kept.
				new FirebugMonitor(processes[0], launch, monitor);
			}
		} catch (CoreException e) {
			// The failure becomes the job's result, so the job framework reports it.
			return e.getStatus();
		}
		return Status.OK_STATUS;
	}
}
