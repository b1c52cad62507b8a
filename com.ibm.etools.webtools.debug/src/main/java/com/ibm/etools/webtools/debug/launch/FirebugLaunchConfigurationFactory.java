/*
 * Builds unsaved launch configuration working copies for browsers defined in the workbench. A
 * generic copy comes from the configuration type whose identifier matches LAUNCH_CONFIG_TYPE_ID;
 * then working directory, process factory and browser location are set. For a location containing
 * "firefox", the browser parameters are cleaned of marker flags, their profile argument is quoted
 * or resolved to a workspace profile directory, and they are put before the tool arguments. Other
 * locations keep the generic settings.
 */
package com.ibm.etools.webtools.debug.launch;

import com.ibm.etools.webtools.debug.FireclipseLogger;
import com.ibm.etools.webtools.debug.FireclipsePlugin;
import com.ibm.etools.webtools.debug.FirefoxExtensionInstaller;
import com.ibm.etools.webtools.debug.browser.BrowserSupport;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.ui.internal.browser.IBrowserDescriptor;
import org.eclipse.ui.internal.browser.IBrowserDescriptorWorkingCopy;

public class FirebugLaunchConfigurationFactory {
	
	/**
	 * getParameters strips both flags before use and writes the crossfire flag back in front of
	 * the default internal parameters.
	 */
	public static final String FIRECLIPSE_PARAMETER_FLAG = "-fireclipse";
	public static final String CROSSFIRE_PARAMETER_FLAG = "-crossfire";
	
	public static final String LAUNCH_CONFIG_TYPE_ID = "com.ibm.etools.webtools.debug.launch.configurationType";
	public static final String PROCESS_FACTORY_ID = "com.ibm.etools.webtools.debug.launch.processFactory";
	
	/**
	 * Generate a launch configuration for the current browser.
	 * @return the configuration, or <code>null</code> if it could not be created
	 */
	public static ILaunchConfiguration generateDefaultLaunchConfiguration()
	{
		
		try {
			// Null makes the current browser descriptor supply location and parameters; a
			// CoreException is logged and turned into null.
			ILaunchConfigurationWorkingCopy wc = generateDefaultLaunchConfigurationWorkingCopy(null);
			return wc;
		} catch (CoreException e) {
			FireclipseLogger.logErrorMessage("Failed to create default configuration", e); //$NON-NLS-1$
		}

		return null;
	}
	
	public static ILaunchConfigurationWorkingCopy generateDefaultLaunchConfigurationWorkingCopy(IBrowserDescriptor bd) throws CoreException
	{	
		ILaunchConfigurationWorkingCopy wc = generateGenericLaunchConfiguration();
		
		// The launch delegate expands this variable through the string variable manager when it
		// reads the working directory.
		wc.setAttribute("org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY", "${workspace_loc}"); //$NON-NLS-1$ //$NON-NLS-2$
		
		wc.setAttribute("process_factory_id", FirebugLaunchConfigurationFactory.PROCESS_FACTORY_ID); //$NON-NLS-1$
		
		if( bd == null )
		{
			bd  = BrowserSupport.getCurrentBrowserDescriptor();
		}
		wc = addBrowserDescriptorParamsToWorkingCopy(bd, wc);
		return wc;
	}
	
	public static ILaunchConfigurationWorkingCopy generateLaunchConfigurationForBrowser(IBrowserDescriptor bd)	throws CoreException	{
		return generateDefaultLaunchConfigurationWorkingCopy(bd);		
	}

	private static ILaunchConfigurationWorkingCopy addBrowserDescriptorParamsToWorkingCopy(IBrowserDescriptor bd, ILaunchConfigurationWorkingCopy wc) throws CoreException {
		wc.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", bd.getLocation()); //$NON-NLS-1$
		
		String parameters = getParameters(bd);
		
		// Substring tests on the full path, so a path containing "firefox" is treated as Firefox
		// even if it ends in iexplore.exe.
		if (bd.getLocation().contains("firefox")) //$NON-NLS-1$
		{
			return generateFirefoxLaunchConfiguration(wc, parameters);
		}
		if( bd.getLocation().contains("iexplore.exe") ) //$NON-NLS-1$
		{
			return generateInternetExplorerLaunchConfiguration(wc);
		}
		return wc;
	}

	public static ILaunchConfigurationWorkingCopy generateGenericLaunchConfiguration() throws CoreException {
		ILaunchConfigurationType type = null;
		
		// Types are compared by case-insensitive identifier; with none found the result is null.
		// newInstance with a null container creates a configuration named after the type.
		final ILaunchConfigurationType[]  types = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationTypes();
		for (ILaunchConfigurationType configurationType : types) {
			if( LAUNCH_CONFIG_TYPE_ID.equalsIgnoreCase(configurationType.getIdentifier()) )
			{
				type = configurationType;
				break;
			}
		}
		
		if( type != null )
		{
			ILaunchConfiguration config = type.newInstance(null, type.getName());
			return config.getWorkingCopy();
		}
		return null;
	}
	
	public static ILaunchConfigurationWorkingCopy generateInternetExplorerLaunchConfiguration(ILaunchConfigurationWorkingCopy wc) throws CoreException
	{
		return wc;
	}
	
	/**
	 * Captures the value after "-profile": either a quoted string or one unquoted token, e.g.
	 * group 1 of "-profile \"/a b\" -no-remote" is "\"/a b\"".
	 */
	private static final Pattern profilePattern = Pattern.compile(".*-profile\\s(\"[^\"]*\"|[^\\s]*)\\s?.*");
	private static final Pattern profileNamePattern = Pattern.compile(".*-P\\s(\"[^\"]*\"|[^\\s]*)\\s?.*");
	private static final String WEBTOOLS_PROFILE_SUBSTITUTION_PATTERN = "${webtools.debug.profile}";
	
	public static ILaunchConfigurationWorkingCopy generateFirefoxLaunchConfiguration(ILaunchConfigurationWorkingCopy wc, String params) throws CoreException
	{
		IProgressMonitor progMon = new NullProgressMonitor();
		FirefoxExtensionInstaller extensionInstaller = FirefoxExtensionInstaller.getInstance();
		String profileDir = null;
		StringBuffer ffArgs = new StringBuffer();
		// set the tool arguments attribute with params
		// only do the following if a profile directory is given in the parameters.
		Matcher m = profilePattern.matcher(params);
		// Because of the surrounding .*, this matches when "-profile" and one whitespace occur
		// anywhere; "-profile ${webtools.debug.profile} -no-remote" gives group 1
		// "${webtools.debug.profile}".
		if( m.matches() )
		{
			profileDir = m.group(1);
			// substitute variable if necessary
			if( profileDir.contentEquals(WEBTOOLS_PROFILE_SUBSTITUTION_PATTERN))
			{
				// The profile variable is replaced by the quoted internal profile path; if that
				// directory cannot be made (the error is shown) there is no configuration.
				profileDir = getInternalFirefoxProfileDirectory(progMon);					
				if (profileDir == null) {
					throw new CoreException(new Status(IStatus.ERROR, FireclipsePlugin.PLUGIN_ID, com.ibm.etools.webtools.debug.Messages.FireclipsePlugin_Cannot_get_the_path_to_the_profile_directory));
				}
				// replace swaps every occurrence, e.g. giving "-profile \"<dir>\" -no-remote".
				params = params.replace(WEBTOOLS_PROFILE_SUBSTITUTION_PATTERN, '\"'+profileDir+'\"');
				// The launch delegate later reads this flag to decide whether Firebug extensions
				// must be installed.
				extensionInstaller.setInternalProfile(true);
			}
			else
			{
				// fill the profile directory - this is just if we didn't detect the variable, but the profile is fully qualified
				profileDir = profileDir.replaceAll("^\"|\"$", "");				
				// wrap the matched profile value, quoted or not, in quotes.
				params = params.substring(0, m.start(1)) + '"' + profileDir + '"' + params.substring(m.end(1));
			}
		}
		else
		{
			m.usePattern(profileNamePattern);
			m.matches();
		}
		// Browser parameters come first, then one space and any existing arguments; with none, the
		// result ends in a trailing space.
		String args = wc.getAttribute("org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS", ""); //$NON-NLS-1$ //$NON-NLS-2$
		ffArgs.append(params).append(' ').append(args);
		wc.setAttribute("org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS", ffArgs.toString()); //$NON-NLS-1$

		return wc;
	}

	private static String getParameters(IBrowserDescriptor bd) {
		String parameters = bd.getParameters();
		// The saved form, "-crossfire -profile ${webtools.debug.profile} -no-remote", no longer
		// starts with "(internal", so later calls take the else branch and strip the flag.
		if( parameters.startsWith("(internal"))
		{
			// set the parameters to default internal ones, referencing the profile through ${webtools.debug.profile}
			parameters = "-profile " + WEBTOOLS_PROFILE_SUBSTITUTION_PATTERN + " -no-remote";
			
			// save the parameters to the browser descriptor
			IBrowserDescriptorWorkingCopy bd_wc = bd.getWorkingCopy();
			bd_wc.setParameters(CROSSFIRE_PARAMETER_FLAG + " " + parameters);
			bd_wc.save();
		}
		else
		{
			if( parameters.contains(CROSSFIRE_PARAMETER_FLAG))
			{
				// Removes every occurrence but keeps surrounding spaces, so "-crossfire -profile
				// x" becomes " -profile x", which profilePattern still matches.
				parameters = parameters.replace(CROSSFIRE_PARAMETER_FLAG, "");
			}
			if( parameters.contains(FIRECLIPSE_PARAMETER_FLAG))
			{
				parameters = parameters.replace(FIRECLIPSE_PARAMETER_FLAG, "");
			}
		}
		return parameters;
	}
	
	/**
	 * Ensures the installer's internal profile path is a directory, creating it with parents if
	 * absent, and returns its canonical path. A failed mkdirs, an existing non-directory, or a
	 * failed canonical lookup shows an error and returns null.
	 */
	private static String getInternalFirefoxProfileDirectory(IProgressMonitor monitor)
	{
		// create a directory for the internal firefox profile
		monitor.beginTask(com.ibm.etools.webtools.debug.Messages.FireclipsePlugin_Get_path_to_workspace_Firefox_Profile, 100);
		IPath path = FirefoxExtensionInstaller.getInstance().getInternalProfilePath();
		File profileDirectory = path.toFile();
		String profilePath = null;
		monitor.subTask(com.ibm.etools.webtools.debug.Messages.FireclipsePlugin_check_that_directory_exists);
		if (!profileDirectory.exists()) {
			if (!profileDirectory.mkdirs()) {
				FireclipseLogger.showError(com.ibm.etools.webtools.debug.Messages.bind(com.ibm.etools.webtools.debug.Messages.FireclipsePlugin_Could_not_make_a_directory_for_Firefox_profiles_at_, path.toOSString()));
				return null;
			}
		} else {
			if (!profileDirectory.isDirectory()) {
				FireclipseLogger.showError(com.ibm.etools.webtools.debug.Messages.bind(com.ibm.etools.webtools.debug.Messages.FireclipsePlugin_A_file_at_, path.toOSString()));
				return null;
			}
		}
		monitor.subTask(com.ibm.etools.webtools.debug.Messages.FireclipsePlugin_directory_exists);
		try {
			// The canonical form is absolute, so the quoted path written into the arguments does
			// not depend on the working directory.
			profilePath = profileDirectory.getCanonicalPath();
		} catch (IOException e) {
			FireclipseLogger.showError(e, com.ibm.etools.webtools.debug.Messages.FireclipsePlugin_Cannot_get_the_path_to_the_profile_directory);
			return null;
		}
		monitor.subTask(com.ibm.etools.webtools.debug.Messages.bind(com.ibm.etools.webtools.debug.Messages.FireclipsePlugin_directory_is_, profilePath));
		return profilePath;
	}
}
