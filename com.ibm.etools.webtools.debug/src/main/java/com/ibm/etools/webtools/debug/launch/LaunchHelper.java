package com.ibm.etools.webtools.debug.launch;

import com.ibm.etools.webtools.debug.FireclipsePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * Starts the remote JavaScript debugger beside a browser launch.
 */
public class LaunchHelper {

	public static final String REMOTE_JAVASCRIPT_TYPE_ID = "org.eclipse.wst.jsdt.debug.core.remoteJavaScript"; //$NON-NLS-1$

	/**
	 * Key under which addProject stores the project name on an ILaunch; code that reads the name
	 * back must use this same constant.
	 */
	public static final String PROJECT_ATTRIBUTE = FireclipsePlugin.PLUGIN_ID + ".project"; //$NON-NLS-1$

	/**
	 * Records the project on the launch.
	 */
	public static void addProject(ILaunch launch, String projectName) {
		launch.setAttribute(PROJECT_ATTRIBUTE, projectName);
	}

	/**
	 * Makes a remote JavaScript debug configuration of the debugger's type.
	 * @param save whether the configuration is saved with the others, or stays a working copy
	 */
	public static ILaunchConfiguration newRemoteConfiguration(String name, boolean save) throws CoreException {
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(REMOTE_JAVASCRIPT_TYPE_ID);
		// A null container keeps the configuration in the workspace metadata instead of in a file
		// inside a project.
		ILaunchConfigurationWorkingCopy wc = type.newInstance(null, name);
		return save ? wc.doSave() : wc;
	}

	/**
	 * Launches the configuration in the mode of the browser launch.
	 */
	public static ILaunch doLaunch(ILaunch launch, ILaunchConfiguration config, IProgressMonitor monitor) throws CoreException {
		// The debugger launch reuses the browser launch's mode, so a browser started in debug mode
		// gets a debugger launched in debug mode too.
		return config.launch(launch.getLaunchMode(), monitor);
	}
}
