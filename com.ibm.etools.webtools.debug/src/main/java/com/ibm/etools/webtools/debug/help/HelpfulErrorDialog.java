/*
 * Shows an error or warning message dialog with one OK button and, when a help path is given, a
 * second button that opens a help page in a browser and then closes the dialog. The stack trace
 * elements are never displayed; createCustomArea only prints them to standard output when console
 * debugging is on. The help address is built on click by appending the stored help path to the
 * plug-in's help service URL.
 */
package com.ibm.etools.webtools.debug.help;

import com.ibm.etools.webtools.debug.FireclipsePlugin;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class HelpfulErrorDialog extends MessageDialog {

	/**
	 * True only when the plug-in instance exists, it runs in debug mode and the console option
	 * reads "true" in any case; a missing option yields null and so false.
	 */
	private static boolean debug(){
		String debugOption = "com.ibm.etools.webtools.debug/debug/console"; //$NON-NLS-1$
		String optionValue = Platform.getDebugOption(debugOption);
		if ((FireclipsePlugin.getDefault() != null) && (FireclipsePlugin.getDefault().isDebugging() && "true".equalsIgnoreCase(optionValue))) //$NON-NLS-1$
			return true;
		return false;
	}
	/**
	 * Used both as the help button label and in the name passed to the browser launch.
	 */
	protected static final String title = "Error Recovery Help"; //$NON-NLS-1$
	
	private String help_url;
	private StackTraceElement[] elements;
	
	/**
	 * @param parentShell
	 * @param elements
	 * @param dialogMessage
	 * @param help_url URL to help for specific interpretation and recovery action
	 */
	public HelpfulErrorDialog(Shell parentShell, StackTraceElement[] elements, String dialogMessage, String help_url) {
		// Fixed "Error" title and error image; OK is the only button, at index 0, which is also
		// the default.
		super(parentShell, "Error", null, dialogMessage, MessageDialog.ERROR//$NON-NLS-1$
		, new String[] { IDialogConstants.OK_LABEL }, 0);//$NON-NLS-1$
		this.help_url = help_url;
		this.elements = elements;
	}

	
	/**
	 * @param parentShell
	 * @param elements
	 * @param dialogMessage
	 * @param help_url URL to help for specific interpretation and recovery action
	 * @param msgToken image type of the dialog
	 */
	public HelpfulErrorDialog(Shell parentShell, StackTraceElement[] elements, String dialogMessage, String help_url, Integer msgToken) {
		// Same as the other constructor but titled "Warning", with the image taken from msgToken,
		// which is unboxed and so must not be null.
		super(parentShell, "Warning", null, dialogMessage, msgToken//$NON-NLS-1$
		, new String[] { IDialogConstants.OK_LABEL }, 0);//$NON-NLS-1$
		this.help_url = help_url;
		this.elements = elements;
	}
	
	
	@Override
	protected Control createCustomArea(Composite parent) {
		if (elements != null){
			for (int i=0; i < elements.length; i++){
				if (debug()){
					System.out.println(elements[i].toString());
				}
			}
		}
		// add a help button
		if (help_url != null){
			// The button goes into the parent composite supplied by MessageDialog; without a help
			// path no custom area is created.
			Button b = new Button(parent, SWT.PUSH);
			b.setText(title);
			b.addSelectionListener(new LaunchingListener(title, this));
			return b;
		}
		return null;
	}
	
	protected class LaunchingListener implements SelectionListener {		
		private String title;
		private HelpfulErrorDialog dialog;

		public LaunchingListener (String title, HelpfulErrorDialog dialog) {
			this.title = title;
			this.dialog = dialog;
		}
		public void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);			
			
		}

		public void widgetSelected(SelectionEvent e) {
			// Plain concatenation with no separator added, so a help service URL ending in "/"
			// plus "topic.html" gives ".../topic.html".
			final String URL = FireclipsePlugin.getDefault().getHelpServiceURL();
			FireclipsePlugin.launchBrowser(URL+help_url, this.getClass().getName() + " " + title);//$NON-NLS-1$
			this.dialog.close();						
		}
		
	}


}
