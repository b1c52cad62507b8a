/*
 * Implements a progress monitor that writes progress as plain text to a console output stream
 * through a PrintWriter; its cancel flag changes only through setCanceled.
 */
package com.ibm.etools.webtools.debug.launch;

import java.io.PrintWriter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.console.IOConsoleOutputStream;

public class StdoutProgressMonitor implements IProgressMonitor {
	private boolean _canceled;
	/**
	 * Created without auto-flush, so lines from beginTask, done, setCanceled, setTaskName and
	 * terminating stay buffered until worked, internalWorked, subTask or isCanceled flushes.
	 */
	private PrintWriter out;
	private IOConsoleOutputStream consoleStream;

	public StdoutProgressMonitor(IOConsoleOutputStream newOutputStream) {
		consoleStream = newOutputStream;
		out = new PrintWriter(consoleStream);
	}

	/**
	 * totalWork is not used; only the task name is printed.
	 */
	public void beginTask(String name, int totalWork) {
		out.println("Begin: "+name); //$NON-NLS-1$
	}

	public void done() {
		out.println("done"); //$NON-NLS-1$
	}

	public void internalWorked(double work) {
		out.print("..."+(work)+"..."); //$NON-NLS-1$ //$NON-NLS-2$
		out.flush();
	}

	public boolean isCanceled() {
		out.flush();
		return _canceled;
	}

	public void setCanceled(boolean value) {
		out.println("canceling "+value); //$NON-NLS-1$
		_canceled = value;
	}

	public void setTaskName(String name) {
		out.println(" "+name); //$NON-NLS-1$
	}

	public void subTask(String name) {
		out.println("..."+(name)); //$NON-NLS-1$
		out.flush();
	}

	public void worked(int work) {
		out.print("..."+(work)+"..."); //$NON-NLS-1$ //$NON-NLS-2$
		out.flush();
	}
	
	public void terminating() {
		out.println("teminating"); //$NON-NLS-1$
	}
}
