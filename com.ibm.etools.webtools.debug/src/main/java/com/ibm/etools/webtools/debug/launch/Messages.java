/*
 * Gives the launch code its user-visible texts. NLS fills each public static field from the bundle
 * key with the same name, so a field and its key must be renamed together. A mismatch leaves the
 * field with a placeholder text instead of failing.
 */
package com.ibm.etools.webtools.debug.launch;

import org.eclipse.osgi.util.NLS;

/**
 * Each public static String field below receives the value stored under the same key in the
 * messages bundle of this package once the static initializer runs.
 */
public class Messages extends NLS {
	/**
	 * Resolves to the messages.properties file in this package, plus any locale variants of it.
	 */
	private static final String BUNDLE_NAME = "com.ibm.etools.webtools.debug.launch.messages"; //$NON-NLS-1$

	/**
	 * Field names are bundle keys verbatim. Adding a text means adding both the field here and its
	 * key in the bundle.
	 */
	public static String FirefoxMonitor_Firebug_did_not_contact_us_in_time;
	public static String FirefoxMonitor_Got_Firebug_Version;
	public static String FirefoxMonitor_waiting_for_Firebug;
	public static String LaunchConfigurationDelegate_Checking_if_Firefox_extensions_are_installed;
	public static String LaunchConfigurationDelegate_Failed_to_expand_strings_for_arguments;
	public static String LaunchConfigurationDelegate_Failed_to_get_environment;
	public static String LaunchConfigurationDelegate_File_does_not_exist_at;
	public static String LaunchConfigurationDelegate_Get_Firefox;
	public static String LaunchConfigurationDelegate_Launching_Firefox;
	public static String LaunchConfigurationDelegate_Please_Browse_File_System_for_Firefox_Location;
	public static String LaunchConfigurationDelegate_Using_Arguments;
	public static String LaunchConfigurationDelegate_Using_Firefox_At;
	public static String LaunchConfigurationDelegate_Using_WorkingDirectory;
	public static String LaunchConfigurationDelegate_Variable_expansion_failed_on_location;
	public static String LaunchConfigurationDelegate_Variable_expansion_failed_on_working_directory;
	public static String LaunchConfigurationDelegate_Working_directory_does_not_exist_at;
	public static String LaunchConfigurationDelegate_wrapping_Firefox_process;
	public static String LaunchFirefoxAction_Failed_to_Launch_Firefox;
	public static String LaunchFirefoxAction_Firefox_Job_Started;
	public static String LaunchShortcut_Could_not_obtain_a_workspace_resource_for_this_selection;
	public static String LaunchShortcut_Could_not_obtain_a_workspace_resource_from_editor;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The class only carries static fields, so no instance is ever made.
	 */
	private Messages() {
	}
}
