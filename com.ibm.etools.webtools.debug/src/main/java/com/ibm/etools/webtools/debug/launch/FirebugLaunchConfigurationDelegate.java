package com.ibm.etools.webtools.debug.launch;

import com.ibm.etools.webtools.debug.FireclipseLogger;
import com.ibm.etools.webtools.debug.FireclipsePlugin;
import com.ibm.etools.webtools.debug.FirefoxExtensionInstaller;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;

/**
 * Starts the configured browser as an external process; for Firefox it also installs or checks
 * extensions and starts a remote JavaScript debug launch.
 */
public class FirebugLaunchConfigurationDelegate implements ILaunchConfigurationDelegate {
	
	private final static int FIREFOX_BROWSER_TYPE = 1;
	private final static int INTERNET_EXPLORER_BROWSER_TYPE = 2;	
	private final static int UNKNOWN_BROWSER_TYPE = 0;
	private static IStringVariableManager stringVariableManager = 
			VariablesPlugin.getDefault().getStringVariableManager();
	
	private static boolean debug(){
		String debugOption = "com.ibm.etools.webtools.debug/debug/launch"; //$NON-NLS-1$
		String optionValue = Platform.getDebugOption(debugOption);
		if ((FireclipsePlugin.getDefault() != null) && (FireclipsePlugin.getDefault().isDebugging() && "true".equalsIgnoreCase(optionValue))) //$NON-NLS-1$
			return true;
		return false;
	}
	
	public FirebugLaunchConfigurationDelegate() {
		
	}

	/**
	 * Cancellation is checked between every step and simply returns; the process is only started
	 * after all checks pass.
	 */
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch,
			IProgressMonitor monitor) throws CoreException {
		if (monitor.isCanceled()) { return; }
		
		FireclipsePlugin plugin = FireclipsePlugin.getDefault();
		// The plugin holds this monitor during launch; early returns skip the reset to null at the
		// end, leaving it set.
		plugin.setCurrentProgressMonitor(monitor);
		
		monitor.subTask(Messages.LaunchConfigurationDelegate_Get_Firefox);
		
		IPath location = getLocation(config);
		if (location == null) { return; }
		String locationString = location.toOSString();

		if (monitor.isCanceled()) { return; }

		// Create subtask
		monitor.subTask(Messages.bind(Messages.LaunchConfigurationDelegate_Using_Firefox_At, locationString));

		// if we are dealing with firefox, check for extensions
		int type = getBrowserType(locationString);
		if (type == FIREFOX_BROWSER_TYPE) {
			monitor.subTask(Messages.LaunchConfigurationDelegate_Checking_if_Firefox_extensions_are_installed);
			FirefoxExtensionInstaller installer = FirefoxExtensionInstaller.getInstance();
			Boolean isInternal = installer.isInternalProfile();
			// Extensions are installed only into the internal profile, and only when Firebug is
			// not already reported as installed (null counts as not installed).
			if (isInternal != null && isInternal)
			{
				Boolean isFirebug = installer.isFirebugInstalled();
				// if falsey, install firefox extensions
				if( isFirebug == null || !isFirebug )
				{
					installer.installExtensions(monitor);
				}
			}
			// A failed installation check stops the launch before the browser process is started.
			if (monitor.isCanceled() || !installer.checkInstallation(monitor))  return;
		}

		// Get working directory
		IPath workingDirectory = getWorkingDirectory(config);
		
		if (monitor.isCanceled()) { return; }

		// Set up arguments
		String[] arguments = getArguments(config);

		if (monitor.isCanceled()) { return; }
		
		// Create command array
		String[] cmdLine = new String[1 + arguments.length];
		cmdLine[0] = locationString;
		System.arraycopy(arguments, 0, cmdLine, 1, arguments.length);

		// Create subtask
		String showArgs = ""; //$NON-NLS-1$
		for (int i = 0; i < arguments.length; i++)
			showArgs += (arguments[i]+" "); //$NON-NLS-1$
		monitor.subTask(Messages.bind(Messages.LaunchConfigurationDelegate_Using_Arguments, showArgs));
		
		// Set up working directory
		File workingDir = null;
		if (workingDirectory != null) {
			workingDir = workingDirectory.toFile();
			monitor.subTask(Messages.bind(Messages.LaunchConfigurationDelegate_Using_WorkingDirectory, workingDirectory.toOSString()));
		}

		if (monitor.isCanceled()) { return; }

		// Set environment
		String[] envp = getEnvironment(config);
		
		if (monitor.isCanceled()) { return; }

		monitor.subTask(Messages.LaunchConfigurationDelegate_Launching_Firefox);
		
        String attrCmdLine = generateCommandLine(cmdLine);
        Map<String, String> processAttrs = new HashMap<String, String>();
        processAttrs.put(IProcess.ATTR_CMDLINE, attrCmdLine);
        String programName = location.lastSegment();
        processAttrs.put(IProcess.ATTR_PROCESS_TYPE, programName);
        IOConsole console = new IOConsole(programName, null, null, true);
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] {console});
        // The process starts here, before the compatibility wait, so an incompatible result or an
        // interrupt destroys the browser that was started.
        final Process p = DebugPlugin.exec(cmdLine, workingDir, envp);        
        
        // when Firebug is installed, wait for the result of the Firefox compatibility check
        FirefoxExtensionInstaller ffExtInstaller = FirefoxExtensionInstaller.getInstance();
        if (ffExtInstaller != null && (ffExtInstaller.isFirebugInstalled() != null && ffExtInstaller.isFirebugInstalled()))
        {
        	int counter = 0;
            // Polls up to 7 times (counter 0 through 6), sleeping 3 seconds while no answer
            // exists, so about 21 seconds at most. An interrupt ends the launch.
            while (counter++ <= 5){
	            String compatMsg = ffExtInstaller.isFirefoxCompatible();
	            if( compatMsg == null )
	            {
	            	try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						p.destroy();
						return;
					}
	            }
	            else
	            {
	            	// Any message other than "FF_COMPAT_VER" is taken as an incompatibility
	            	// warning and ends the launch.
	            	if ("FF_COMPAT_VER".compareToIgnoreCase(compatMsg) != 0){ //$NON-NLS-1$
		            	monitor.subTask(compatMsg);
		            	FireclipseLogger.showWarning(compatMsg);
		            	p.destroy();
		            	return;
	            	}
	            	else
	            	{
	            		// we are cleared
	            		break;
	            	}
	            }
            }
        }
        
        monitor.subTask(Messages.LaunchConfigurationDelegate_wrapping_Firefox_process);
		if (type == FIREFOX_BROWSER_TYPE) {
			String projName = plugin.getWorkspaceNameFromURL();
			LaunchHelper.addProject(launch, projName);
			ILaunchConfiguration configJS = LaunchHelper.newRemoteConfiguration("RAD Default Remote JavaScript", true);
			LaunchHelper.doLaunch(launch, configJS, monitor);
		}
		
		 // create a process, which will add itself to the launch, and start firing events
        if (p != null) {
        	final String msgFormat = ""; //$NON-NLS-1$
        	monitor.beginTask(NLS.bind(msgFormat, new String[] { config.getName() }), IProgressMonitor.UNKNOWN);
            // Wrapping the process adds it to the launch; if that fails the process is killed so
            // it is not left running untracked.
            IProcess process = DebugPlugin.newProcess(launch, p, locationString, processAttrs);
            if (process == null) {
                p.destroy();
                throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.ui.externaltools", 150, "", null)); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        plugin.setCurrentProgressMonitor(null);
	}

	/**
	 * Returns the environment to use when launching the given configuration.
	 * 
	 * @param configuration launch configuration
	 * @return the environment to use when launching or <code>null</code> if a default environment is requested.
	 */
	protected String[] getEnvironment(ILaunchConfiguration configuration) {
		// The launch manager's result may be null for the default environment; on failure the
		// default environment (null) is kept.
		String[] envp = null;
		try {
		    envp = DebugPlugin.getDefault().getLaunchManager().getEnvironment(configuration);
		} catch (CoreException e) {
			FireclipseLogger.showError(Messages.LaunchConfigurationDelegate_Failed_to_get_environment);
		}
		return envp;
	}	
	
	/**
	 * Returns the command line arguments to launch with, possibly empty.
	 * 
	 * @param configuration launch configuration
	 * @return command line arguments
	 */
	protected String[] getArguments(ILaunchConfiguration configuration) throws CoreException {
		String args = configuration.getAttribute("org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS", (String)null); //$NON-NLS-1$
		if (args != null) {
			String expanded = null;
			try {
				// A failed substitution is reported and the arguments are treated as empty instead
				// of failing the launch.
				expanded = stringVariableManager.performStringSubstitution(args);
			} catch (CoreException e) {
				FireclipseLogger.showError(Messages.LaunchConfigurationDelegate_Failed_to_expand_strings_for_arguments);
			}
			if (expanded != null && expanded.length() > 0) {
			    return DebugPlugin.parseArguments(expanded);
			}
			return new String[0];
		}
		return new String[0];
	}	
	
	/**
	 * Returns the working directory to use when launching the given configuration.
	 * Returns <code>null</code> if the working directory is unspecified or
	 * if an error occurs.
	 * 
	 * @param configuration launch configuration
	 * @return the working directory to use when launching or <code>null</code> if an error occurred
	 */
	protected IPath getWorkingDirectory(ILaunchConfiguration configuration) throws CoreException {
		// Null when unset, when the expansion is empty, or when the path is not an existing
		// directory; the launch then uses the default directory.
		if (configuration == null) return null;
		String workingDirectory = configuration.getAttribute("org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY", (String)null); //$NON-NLS-1$
		if (workingDirectory != null) {
			String expandedWorkingDirectory = stringVariableManager.performStringSubstitution(workingDirectory);
			if (expandedWorkingDirectory.length() > 0) {
				File path = new File(expandedWorkingDirectory);
				if (path.isDirectory()) {
					return new Path(expandedWorkingDirectory);
				}
				FireclipseLogger.showError(Messages.bind(Messages.LaunchConfigurationDelegate_Working_directory_does_not_exist_at, expandedWorkingDirectory));
			} else {
				FireclipseLogger.showError(Messages.bind(Messages.LaunchConfigurationDelegate_Variable_expansion_failed_on_working_directory, workingDirectory));
			}
		}
		return null;
	}
	
	/**
	 * Returns the location to use when launching the given configuration.
	 * 
	 * @param configuration launch configuration
	 * @return the location to use when launching the given configuration
	 */
	protected IPath getLocation(ILaunchConfiguration configuration) throws CoreException {
		// Null result stops the launch; an error is shown when the location is unset, expands to
		// empty, or is not an existing file.
		String location = configuration.getAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", (String)null); //$NON-NLS-1$
		if (location == null) {
			FireclipseLogger.showError(Messages.LaunchConfigurationDelegate_Please_Browse_File_System_for_Firefox_Location);			
		} else {
			String expandedLocation = stringVariableManager.performStringSubstitution(location);
			if (expandedLocation != null && expandedLocation.length() != 0) {
				File file = new File(expandedLocation);
				if (file.isFile()) {
					return new Path(expandedLocation);
				} 
				FireclipseLogger.showError(Messages.bind(Messages.LaunchConfigurationDelegate_File_does_not_exist_at, expandedLocation));
			} else {
				FireclipseLogger.showError(Messages.bind(Messages.LaunchConfigurationDelegate_Variable_expansion_failed_on_location, location));
			}
		}
		return null;
	}	
	
	/**
	 * "firefox" is matched anywhere in the path, while Internet Explorer must end in
	 * "iexplore.exe".
	 */
	private static int getBrowserType(String location) {
		if (location.contains("firefox")) {//$NON-NLS-1$
			return FIREFOX_BROWSER_TYPE;
		}
		if (location.endsWith("iexplore.exe")) {//$NON-NLS-1$
			return INTERNET_EXPLORER_BROWSER_TYPE;
		}
		return UNKNOWN_BROWSER_TYPE;
	}
	
    /**
     * Generate a command line string from the given command line
     * array.
     *
     * @param commandLine the command line array
     * @return the corresponding command line string
     */
    private String generateCommandLine(String[] commandLine) {
        // Each argument is preceded by a space, so a non-empty result always starts with one.
        // Double quotes are escaped with a backslash, and an argument containing a space is
        // wrapped in quotes, e.g. a b"c becomes ' "a b\"c"'.
        if (commandLine.length < 1)
            return ""; //$NON-NLS-1$
        StringBuffer buf = new StringBuffer();
        for (int i= 0; i < commandLine.length; i++) {
            buf.append(' ');
            char[] characters = commandLine[i].toCharArray();
            StringBuffer command = new StringBuffer();
            boolean containsSpace= false;
            for (int j = 0; j < characters.length; j++) {
                char character = characters[j];
                if (character == '\"') {
                    command.append('\\');
                } else if (character == ' ') {
                    containsSpace= true;
                }
                command.append(character);
            }
            if (containsSpace) {
                buf.append('\"');
                buf.append(command);
                buf.append('\"');
            } else {
                buf.append(command);
            }
        }
        return buf.toString();
    }
}
