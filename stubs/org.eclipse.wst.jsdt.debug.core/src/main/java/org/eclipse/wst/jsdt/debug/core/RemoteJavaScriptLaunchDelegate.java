/*
 * Stand-in for the JavaScript debugger bundle org.eclipse.wst.jsdt.debug.core, which no
 * registry serves: the remote JavaScript launch does not connect to a browser, it only
 * records on its launch that it was launched.
 */
package org.eclipse.wst.jsdt.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

public class RemoteJavaScriptLaunchDelegate implements ILaunchConfigurationDelegate {

	public static final String LAUNCHED = "org.eclipse.wst.jsdt.debug.core.launched"; //$NON-NLS-1$

	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch,
			IProgressMonitor monitor) throws CoreException {
		launch.setAttribute(LAUNCHED, Boolean.TRUE.toString());
	}
}
