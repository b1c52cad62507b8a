package com.ibm.etools.webtools.debug.launch;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IProcessFactory;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.RuntimeProcess;

/**
 * The process factory registered under FirebugLaunchConfigurationFactory.PROCESS_FACTORY_ID:
 * wraps the browser process as the launch's IProcess.
 */
public class FirebugProcessFactory implements IProcessFactory {

	/**
	 * Label and attributes go to RuntimeProcess unchanged, and every call makes a new wrapper.
	 */
	public IProcess newProcess(ILaunch launch, Process process, String label, Map<String, String> attributes) {
		return new RuntimeProcess(launch, process, label, attributes);
	}
}
