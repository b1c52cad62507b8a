package com.ibm.etools.webtools.debug.help;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Error dialog with an OK and a Continue button.
 */
public class ContinuableErrorDialog extends HelpfulErrorDialog {

	/**
	 * OK is button 0 of the message dialog; Continue follows it.
	 */
	private static final int CONTINUE_ID = 1;

	public ContinuableErrorDialog(Shell parentShell, StackTraceElement[] elements, String dialogMessage, String recoveryUrl) {
		super(parentShell, elements, dialogMessage, recoveryUrl);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Passing false keeps Continue from being the default button, so Enter does not choose it.
		createButton(parent, CONTINUE_ID, "Continue", false); //$NON-NLS-1$
	}

	/**
	 * @return true when the dialog was closed with Continue
	 */
	public boolean wantsToContinue() {
		// Any other return code, OK included, gives false.
		return getReturnCode() == CONTINUE_ID;
	}
}
