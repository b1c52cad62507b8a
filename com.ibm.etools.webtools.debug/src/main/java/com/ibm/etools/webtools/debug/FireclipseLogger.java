package com.ibm.etools.webtools.debug;

import com.ibm.etools.webtools.debug.help.ContinuableErrorDialog;
import com.ibm.etools.webtools.debug.help.HelpfulErrorDialog;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Logger for the Fireclipse debugging framework.
 */
public final class FireclipseLogger {

  /**
   * This is sent as the message token by showWarning, which routes to the non-logging,
   * non-continuable HelpfulErrorDialog.
   */
  private static int WARNING = MessageDialog.WARNING;

  /**
   * Returns true the debug flag is set on and we are running in Debug.
   * 
   * @return boolean
   */
  private static boolean debug() {
    // check that we are running in Debug mode (via debug launcher) and that
    // the trace flag is turned on
    String debugOption =
        "com.ibm.etools.webtools.debug/debug"; //$NON-NLS-1$
    String optionValue = Platform.getDebugOption(debugOption);
    // Both conditions are needed: the plugin must be running in debug mode and the option must
    // read "true", in any case. The null check covers calls made before the plugin instance
    // exists.
    if (FireclipsePlugin.getDefault() != null
        && FireclipsePlugin.getDefault().isDebugging()
        && "true".equalsIgnoreCase(optionValue)) { //$NON-NLS-1$
      return true;
    }
    return false;
  }

  /**
   * Logs an ERROR and its stack to the plugin log, and optionally a message
   * to the console if we are in the Debug phase.
   * 
   * @param message
   * @param ex
   */
  public static synchronized void logErrorMessage(String message, Throwable ex)
  {
    // A null message becomes empty so that the status always carries text.
    if (message == null) {
      message = ""; //$NON-NLS-1$
    }
    Status errorStatus;
    // With an exception, the status records it with code OK so the log shows its stack. Without
    // one, the message-only constructor is used.
    if (ex != null) {
      errorStatus = new Status(IStatus.ERROR, FireclipsePlugin.PLUGIN_ID,
          IStatus.OK, message, ex);
    } else {
      errorStatus = new Status(IStatus.ERROR, FireclipsePlugin.PLUGIN_ID,
          message);
    }
    // The entry always goes to the plugin log. The console copy below is added only when debug()
    // is true.
    FireclipsePlugin.getDefault().getLog().log(errorStatus);
    
    // print to the console in Debug  
    if (debug()) {
      System.err.println(errorStatus.toString());
    }
  }

  /**
   * Logs a generic TRACE entry below ERROR level to the plugin log, and
   * optionally to the console if we are in the Debug phase.
   * 
   * @param message
   * @param ex
   */
  public static synchronized void logTraceMessage(String message, Throwable ex)
  {
    if (message == null) {
      message = ""; //$NON-NLS-1$
    }
    Status errorStatus;
    if (ex != null) {
      errorStatus = new Status(IStatus.INFO, FireclipsePlugin.PLUGIN_ID,
          IStatus.OK, message, ex);
    } else {
      errorStatus = new Status(IStatus.INFO, FireclipsePlugin.PLUGIN_ID,
          message);
    }
    FireclipsePlugin.getDefault().getLog().log(errorStatus);
    
    // print to the console in Debug  
    if (debug()) {
      System.err.println(errorStatus.toString());
    }
  }

  /**
   * Logs a generic TRACE entry below ERROR level, only if we are in the
   * Debug phase.
   */
  public static void logMessage(String message) {
    // The check is made here as well, so outside debug mode no trace entry reaches the plugin log
    // at all.
    if (debug()) {
      logTraceMessage(message, null);
    }
  }

  /**
   * Walks through the list of Throwables using the "getCause()" method and
   * creates a cause stack string, appends it to the msg string and returns.
   */
  public static String appendCauseStack(String msg, Exception e) {
    // A null exception returns msg unchanged.
    if (e != null) {
      // A null msg is concatenated as the text "null" in front of the first " caused by".
      msg += " caused by " + e.toString(); //$NON-NLS-1$
      Throwable t = e.getCause();
      // The walk is capped at ten causes after e, so a long chain or a cycle of causes cannot loop
      // forever. With a chain of fifteen, e and the first ten causes are appended.
      int depth = 10;
      while (depth-- > 0 && t != null) {
        msg += " caused by " + t.toString(); //$NON-NLS-1$
        t = t.getCause();
      }
    }
    return msg;
  }

  // *****************************************************************************
  // Methods sending to Error dialog
  // *****************************************************************************

  /**
   * Shows a warning dialog without logging it. The UI shows only the generic
   * message, no exception stack trace info. The UI button : OK
   * 
   * @param failed_what
   *          A message stating what operation failed.
   */
  public static boolean showWarning(String failed_what) {
    // This passes through the token overload, so nothing is written to the plugin log.
    return showError(failed_what, false, Integer.valueOf(WARNING));
  }
  
  /**
   * Logs an ERROR to the plugin log, and optionally to the console if we
   * are in the Debug phase. The UI shows only the generic error, no exception
   * stack trace info. The UI button : OK
   * 
   * @param failed_what
   *          A message stating what operation failed.
   */
  public static boolean showError(String failed_what)
  {
    return showError(failed_what, false);    
  }

  /**
   * Logs an ERROR and its stack to the plugin log, and optionally to the
   * console if we are in the Debug phase. The UI shows only the generic error
   * with exception stack trace info. The UI buttons : OK
   * 
   * @param e -
   *          An exception to be printed with a message when dumped to the
   *          console.
   * @param failed_what
   *          A message stating what operation failed. The log will print
   *          that message along with the specific Cause exceptions returned
   *          by e.getCause(). These will be in the error log.
   */
  public static boolean showError(Exception e, String failed_what)
  {
    return showError(e, failed_what, false);
  }

  /**
   * Shows an error dialog without logging it. The UI buttons : OK or CONTINUE
   * 
   * @param failed_what
   *          A message stating what operation failed.
   * @param canContinue
   *          Switch that selects the UI button set or:<br>
   *          true: OK & CONTINUE<br>
   *          false:OK only
   * @param msgToken
   *          Token passed to the dialog to select its kind of message.
   * @return boolean true : the user pressed CONTINUE<br>
   *         false: one of the other 2 buttons or OK was pressed.
   */
  public static boolean showError(String failed_what, boolean canContinue, Integer msgToken)
  {
    return showError(null, failed_what, null, canContinue, msgToken);
  }
  
  
  /**
   * Logs an ERROR to the plugin log, and optionally to the console if we are
   * in the Debug phase. The UI buttons : OK or CONTINUE
   * 
   * @param failed_what
   *          A message stating what operation failed.
   * @param canContinue
   *          Switch that selects the UI button set or:<br>
   *          true: OK & CONTINUE<br>
   *          false:OK only
   * @return boolean true : the user pressed CONTINUE<br>
   *         false: one of the other 2 buttons or OK was pressed.
   */
  public static boolean showError(String failed_what, boolean canContinue)
  {
    return showError(null, failed_what, null, canContinue);
  }

  /**
   * Logs an ERROR and its stack to the plugin log, and optionally to the
   * console if we are in the Debug phase.The UI shows only the generic error
   * with exception stack trace info. The UI buttons : OK or CONTINUE
   * 
   * @param e -
   *          An exception to be printed with a message when dumped to the
   *          console.
   * @param failed_what
   *          A message stating what operation failed. The log will print
   *          that message along with the specific Cause exceptions returned
   *          by e.getCause(). These will be in the dialog.
   * @param canContinue
   *          Switch that selects the UI button set or:<br>
   *          true: OK & CONTINUE<br>
   *          false:OK only
   * @return boolean true : the user pressed CONTINUE<br>
   *         false: one of the other 2 buttons or OK was pressed.
   */
  public static boolean showError(Exception e, String failed_what, boolean canContinue)
  {
    return showError(e, failed_what, null, canContinue);
  }

  /**
   * Allow to display a UI in case of error. Can optionally display an URL to
   * recover from it. Is composed of Warning icon, Link to URL (if any),
   * Stack trace of passed exceptions, and a possible cause stack attached to
   * the classic returned exception from the Eclipse API (e.getCause()).
   * @param e
   *          The exception to be tracked if needed
   * @param failed_what
   *          Generic error message,
   * @param canContinue
   *          Should the user be able to continue ?
   * @param successURL
   *          The URL to use in order to attempt to recover.
   * @return True if the user pressed Continue
   */
  public static boolean showError(Exception e, String failed_what, String successURL, boolean canContinue)
  {
    String msg = null;
    // The trace stays null when there is no exception, and the dialog gets no stack to show.
    StackTraceElement[] trace = null;
    if (e != null) {    
      // Appends the cause stack to the message.
      msg = appendCauseStack(failed_what, e);    
    
      trace = e.getStackTrace();
      // The child statuses of a CoreException are appended directly after the cause stack, with no
      // separator. A status without children adds nothing.
      if (e instanceof CoreException) {
        CoreException ce = ((CoreException)e);
        IStatus[] subinfos = ce.getStatus().getChildren();
        for (int i=0;i<subinfos.length;i++) {
          msg += subinfos[i].toString();
        }
      }
    } else {
      msg = failed_what;
    }
    // log everything
    logErrorMessage(msg, e);
    return openDialogOnUIThread(msg, trace, successURL, canContinue);
  }

  /**
   * Allow to display a UI in case of error, without logging it. Can
   * optionally display an URL to recover from it. Is composed of an icon,
   * Link to URL (if any), Stack trace of passed exceptions, and a possible
   * cause stack attached to the classic returned exception from the Eclipse
   * API (e.getCause()).
   * @param e
   *          The exception to be tracked if needed
   * @param failed_what
   *          Generic error message,
   * @param canContinue
   *          Should the user be able to continue ?
   * @param successURL
   *          The URL to use in order to attempt to recover.
   * @param msgToken
   *          Token passed to the dialog to select its kind of message.
   * @return True if the user pressed Continue
   */
  public static boolean showError(Exception e, String failed_what, String successURL, boolean canContinue, Integer msgToken)
  {
    String msg = null;
    StackTraceElement[] trace = null;
    if (e != null) {    
      // Appends the cause stack to the message.
      msg = appendCauseStack(failed_what, e);    
    
      trace = e.getStackTrace();
      if (e instanceof CoreException) {
        CoreException ce = ((CoreException)e);
        IStatus[] subinfos = ce.getStatus().getChildren();
        for (int i=0;i<subinfos.length;i++) {
          msg += subinfos[i].toString();
        }
      }
    } else {
      msg = failed_what;
    }
    // Unlike the four-argument overload, this one never logs. It only builds the message and the
    // trace for the dialog.
    return openDialogOnUIThread(msg, trace, successURL, canContinue, msgToken);
  }
  
  /**
   * Opens the dialog on the UIThread to be sure to work correctly.
   * 
   * @param msg
   *          A short title, e.g. of what operation failed
   * @param stackTraceElements
   *          The stack trace at the time the exception is being caught. If
   *          no trace is available, can be <code>null</code>.
   * @param continuable
   *          If the user can ignore this error and continue processing.
   * @return whether the user wants to continue; meaningful only if
   *         continuable is <code>true</code>
   */
  protected static boolean openDialogOnUIThread(final String msg,
      final StackTraceElement[] stackTraceElements, String recoveryUrl, final boolean continuable) {

    // The runner is created on the calling thread but only used on the UI thread through syncExec.
    DialogRunner dialogRunner = new DialogRunner(msg, stackTraceElements,
        recoveryUrl, continuable);
    // this tries to process the message
    Display.getDefault().syncExec(dialogRunner);
    if (continuable) {
      // This cast holds because run() builds a ContinuableErrorDialog whenever continuable is
      // true; with no active window there is no dialog and the answer is false.
      return dialogRunner.getDialog() != null && ((ContinuableErrorDialog) dialogRunner.getDialog())
          .wantsToContinue();
    }
    // A non-continuable dialog always yields false, whichever button was pressed.
    return false;
  }
  
  
  /**
   * Opens the dialog on the UIThread to be sure to work correctly.
   * 
   * @param msg
   *          A short title, e.g. of what operation failed
   * @param stackTraceElements
   *          The stack trace at the time the exception is being caught. If
   *          no trace is available, can be <code>null</code>.
   * @param canContinue
   *          If the user can ignore this error and continue processing.
   * @return whether the user wants to continue; meaningful only if
   *         canContinue is <code>true</code>
   */
  protected static boolean openDialogOnUIThread(final String msg,
      final StackTraceElement[] stackTraceElements, String recoveryUrl,
      final boolean canContinue, Integer msgToken) {

    DialogRunner dialogRunner = new DialogRunner(msg, stackTraceElements,
        recoveryUrl, canContinue, msgToken);
    // this tries to process the message
    Display.getDefault().syncExec(dialogRunner);
    if (canContinue) {
      // This cast holds because run() builds a ContinuableErrorDialog whenever canContinue is
      // true, even when msgToken is set; with no active window there is no dialog and the
      // answer is false.
      return dialogRunner.getDialog() != null && ((ContinuableErrorDialog) dialogRunner.getDialog())
          .wantsToContinue();
    }
    return false;
  }
  
  // -------------------------------------------------------------------
  
  private static class DialogRunner implements Runnable {
    private String message;
    private StackTraceElement[] elements;
    private String recoveryUrl; 
    private boolean continuable;
    /**
     * This is written on the UI thread inside run() and read by the caller after syncExec returns.
     */
    private IconAndMessageDialog dialog;
    private Integer tokenMsg;

    public DialogRunner(String msg,
        StackTraceElement[] stackTraceElements, String recoveryUrl,
        boolean continuable) {
      super();
      this.message = msg;
      this.elements = stackTraceElements;
      this.continuable = continuable;
      this.recoveryUrl = recoveryUrl;
      // With no token, the non-continuable path uses the HelpfulErrorDialog constructor that takes
      // none.
      this.tokenMsg = null;
    }
    
    public DialogRunner(String msg,
        StackTraceElement[] stackTraceElements, String recoveryUrl,
        boolean continuable, Integer token) {
      super();
      this.message = msg;
      this.elements = stackTraceElements;
      this.continuable = continuable;
      this.recoveryUrl = recoveryUrl;
      this.tokenMsg = token;
    }

    /**
     * Runs on the UI thread through syncExec, so the caller is blocked until this returns. The
     * dialog field is therefore set, or left null, before getDialog is read.
     */
    public void run() {
      IWorkbenchWindow window = PlatformUI.getWorkbench()
          .getActiveWorkbenchWindow();
      // With no active workbench window nothing is shown, dialog stays null, and the user is never
      // asked.
      if (window != null) { // be sure the UI is up
        Shell shell = window.getShell();
        // The shell is restored and brought to the front first so that the modal dialog is not
        // hidden behind a minimized or inactive window.
        shell.setMinimized(false);
        shell.forceActive();
        // A continuable dialog ignores tokenMsg. Only the non-continuable HelpfulErrorDialog
        // receives a token.
        if (continuable) {
          dialog = new ContinuableErrorDialog(shell, elements, message, recoveryUrl);
        } else {
          if (tokenMsg == null) {
            dialog = new HelpfulErrorDialog(shell, elements, message, recoveryUrl);
          } else {
            dialog = new HelpfulErrorDialog(shell, elements, message, recoveryUrl, tokenMsg);
          }
        }

        try {
          dialog.open();
        } catch (Exception e) {
          logErrorMessage(
              Messages.FireclipsePlugin_FireclipsePlugin_Failed_to_open_dialog_,
              e);
        }
      }
    }

    /**
     * 
     * @return IconAndMessageDialog the cast dialog ready to query.
     */
    public IconAndMessageDialog getDialog() {
      return dialog;
    }

  }

}
