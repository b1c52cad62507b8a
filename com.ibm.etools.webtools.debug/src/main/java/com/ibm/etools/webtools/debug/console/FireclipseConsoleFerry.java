package com.ibm.etools.webtools.debug.console;

import com.ibm.etools.webtools.debug.FireclipseLogger;
import com.ibm.etools.webtools.debug.FireclipsePlugin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleListener;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.console.IPatternMatchListener;

/**
 * Observe IConsole lifecycle methods consolesAdded(...) and consolesRemoved(...) to listen for console "bring up" that will set up an output stream on it.
 * Bind to a specific console in Eclipse using name convention.
 */
public class FireclipseConsoleFerry implements Runnable, IConsoleListener {
		/**
		 * Tracing is on only when the plugin instance exists, the plugin is in debug mode and the
		 * console debug option is exactly "true" in any letter case.
		 */
		private static boolean debug(){
			final String key = "com.ibm.etools.webtools.debug/debug/console";
			final String flag = Platform.getDebugOption(key);
			if( null != FireclipsePlugin.getDefault() && FireclipsePlugin.getDefault().isDebugging() && "true".equalsIgnoreCase(flag) ) {
				return true;
			} else return false;
		}
	/**
	 * Messages waiting to be written to the console.
	 */
	protected LinkedList queue = new LinkedList();
	protected Display display;
	IOConsole console;
	HashMap unlinked_messages = new HashMap();

	public FireclipseConsoleFerry() {
		display = Display.getDefault();
	}

	protected IOConsoleOutputStream out = null;
	
	/**
	 * Bind to the given console: listen to its document, open an output stream on it and
	 * attach the stack dump pattern matcher.
	 */
	protected void consoleChanged(IOConsole new_console) {
		// The field is assigned before the null check, so passing null unbinds this ferry from any
		// earlier console and its stream.
		this.console = new_console;
		if( null == this.console ) {
			out = null;
			if(debug()) System.out.println("FireclipseConsole.changed to null");
			return;
		}
		if(debug()) System.out.println("FireclipseConsole.changed to " + this.console.getName());
		IDocument logdoc =console.getDocument();
		// Every rebind adds another document listener and pattern matcher to the new console;
		// nothing here removes those added to a previous one.
		logdoc.addDocumentListener(new LinkingDocumentListener( console ));
		out = console.newOutputStream();
		// Writing to the stream brings the console to the front, so each ferried message makes it
		// visible.
		out.setActivateOnWrite( true );
		console.activate();
		IPatternMatchListener dumpStackMatcher = new DumpStackPatternMatcher();
		console.addPatternMatchListener(dumpStackMatcher);
	}

	public static Pattern regex_matching_backslash = Pattern.compile( "\\\\");
	
	/**
	 * Display a line of text into this console.
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
					String msg = null;
					synchronized(queue ) {
						// Throws NoSuchElementException if the queue is empty, so each run must
						// follow exactly one enqueued message.
						msg = (String)queue.removeFirst();
					}
					// When no console is bound yet, the message has already been removed from the
					// queue and is dropped.
					if( null == out ) {
						if(debug()) FireclipseLogger.logTraceMessage("Fireclipse has no console for message \"" + msg, null);
						return;
					}
					if( null == msg ) {
						if(debug()) FireclipseLogger.logTraceMessage("Fireclipse got null message to link into console \"", null);
						return;
					}
					try {
						// The base translation returns null, so a subclass must override it to
						// return text before anything can be written.
						out.write( this.replaceURLwithPathAndQueuePathForLinking( msg ) );
					} catch (IOException e) {
						if(debug()) FireclipseLogger.logTraceMessage("Fireclipse could not process console message \"" + msg, e);
					}
	}

	/**
	 * Override this method to translate message text, for example to shorten file path prefixes
	 */
	protected String replaceURLwithPathAndQueuePathForLinking(String msg) {
		return null;
	}

	public static IOConsole showConsole(IOConsole console) {
		if( null == console ) 
			return null;
		try {
			/**
			 * Show the console in the console view of the active page.
			 */
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// A null page is only logged; the next line then fails and the failure reaches the
			// catch below, which shows the error.
			if(null == page) {
				if(debug()) FireclipseLogger.logMessage("Eclipse workbench not active, called too early");
			} 
			IConsoleView view = (IConsoleView) page.showView(IConsoleConstants.ID_CONSOLE_VIEW);
			view.display(console);
		} catch( Exception e ) {
			FireclipseLogger.showError(e, Messages.FireclipseConsoleFerry_FireclipseConsoleFerry_Failed_to_open_console_view);
		}
		// The console passed in is returned even when showing it failed.
		return console;
	}

	
	/**
	 * Find the IOConsole whose name is exactly the given name.
	 */
	public static IOConsole findConsole(String name) {
		IOConsole myConsole = null;
		IConsoleManager console_manger = ConsolePlugin.getDefault().getConsoleManager();
		myConsole = FireclipseConsoleFerry.findIOConsoleByExactName(name,console_manger);
		return myConsole;
	}
	
	/**
	 * Prefix match that keeps scanning, so the last matching IOConsole in manager order wins, not
	 * the first.
	 */
	public static IOConsole findIOConsoleByName (String name, IConsoleManager console_manger) {
		IOConsole myConsole = null;
		IConsole[] existing = console_manger.getConsoles();

		for( int i=0;i<existing.length;i++) {
			IConsole con = existing[i];
			if(debug()) FireclipseLogger.logMessage("FireclipseConsoleFerry looking for " + name + " starting " + con.getName());
			if( existing[i].getName().startsWith(name) && con instanceof IOConsole) {
				myConsole = (IOConsole)con;
			} 
		}
		return myConsole;
	}

	/**
	 * Exact, case-sensitive name match; the first matching IOConsole wins and non-IO consoles with
	 * the name are skipped.
	 */
	public static IOConsole findIOConsoleByExactName(String name, IConsoleManager console_manger) {
		IOConsole myConsole = null;
		IConsole[] existing = console_manger.getConsoles();

		for( int i=0;i<existing.length;i++) {
			IConsole con = existing[i];
			if(debug()) System.out.println("FireclipseConsoleFerry looking for " + name + " in " + con.getName());
			if( name.equals(existing[i].getName()) && con instanceof IOConsole){
				myConsole = (IOConsole)con;
				break;
			}
		}
		return myConsole;
	}
	
	final static Pattern lineBreaks = Pattern.compile("^(.*)$", Pattern.MULTILINE);

	public class LinkingDocumentListener implements IDocumentListener {
		protected IOConsole console;

		public LinkingDocumentListener( IOConsole console ) {
			this.console = console;
		}

		public void documentAboutToBeChanged(DocumentEvent event) {
		}
		public void documentChanged(DocumentEvent event) {
		}
		/**
		 * Prints a diff mask of each pending key against the line: a dot where characters agree,
		 * the key's character where they differ, only up to the shorter length.
		 */
		private void dumpComparison(String line) {
			Set keys = unlinked_messages.keySet();
			for(Iterator ik = keys.iterator(); ik.hasNext();) {
				String key = (String) ik.next();
				if(debug()) System.out.println("line length=" + line.length() + " key length="+key.length());
				if(debug()) System.out.println(line);
				int max = Math.min(line.length(),key.length());
				for(int i=0;i<max;i++) {
					if(key.charAt(i)==line.charAt(i)) {
						System.out.print(".");
					} else 	 {
						System.out.print(key.charAt(i));
					}
				}
			}

		}
	}

	/**
	 * When the key mentions "Projects", map each workspace project name to its full path.
	 */
	public Properties getProperties(String key) {
		Properties props = new Properties();
		// The key only has to contain "Projects" anywhere; any other key yields an empty set.
		Pattern project_regexp = Pattern.compile("Projects(.*)");
		Matcher m = project_regexp.matcher(key);
		if( m.find() ) {
			IProject [] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();	
			for( int iproj=0; iproj<projects.length; iproj++ ) {
				IProject p = projects[iproj];
				// Values are IPath objects rather than strings, so Properties.getProperty returns
				// null for them.
				props.put(p.getName(),p.getFullPath());
			}
			return props;
		} else return props;
	}

	public IOConsole getConsole() {
		return this.console;
	}

	/*
	 (non-Javadoc)
	 * @see org.eclipse.ui.console.IConsoleListener#consolesAdded(org.eclipse.ui.console.IConsole[])
	 */
	public void consolesAdded(IConsole[] consoles) {
		try {
			processConsoles(consoles);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/*
	 (non-Javadoc)
	 * @see org.eclipse.ui.console.IConsoleListener#consolesRemoved(org.eclipse.ui.console.IConsole[])
	 */
	public void consolesRemoved(IConsole[] consoles) {
		try {
			// Removal takes the same path as addition; since the lookup then no longer finds the
			// console, this ferry rebinds to the newest remaining one, or to null.
			processConsoles(consoles);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	public static final String IMARKER_ERR_MSG_PREFIX = "ERR_PREFIX";
	public static final String IMARKER_ERR_MSG_SUFFIX = "ERR_SUFFIX";
	public static final String IMARKER_ERR_TOKEN = "ERR_TOKEN";

	/**
	 * When a console named after the current launch configuration type is added or removed,
	 * rebind to the newest console whose name starts with that name.
	 * @param consoles
	 */
	protected void processConsoles(IConsole[] consoles) throws CoreException {
		String currentLaunchConfigTypeName = null;
		try {
			if( null != FireclipsePlugin.getDefault() ) {
				ILaunchConfiguration config = FireclipsePlugin.getDefault().getCurrentLaunchConfiguration();
				if( null != config ) currentLaunchConfigTypeName = config.getType().getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no plugin or no current launch configuration, console changes are ignored.
		if(null == currentLaunchConfigTypeName) return;
		boolean affects_me = false;
		for( int i=0; i<consoles.length; i++ ) {
			// The trigger test is a substring match; the rebind lookup below takes the newest console
			// whose name starts with the type name, as a launch's process console does.
			if( consoles[i].getName().contains(currentLaunchConfigTypeName)) {
				affects_me = true;
			}
		}
		if( !affects_me ) return;
		IOConsole delta_console = FireclipseConsoleFerry.findIOConsoleByName(currentLaunchConfigTypeName, ConsolePlugin.getDefault().getConsoleManager());
		// Identity comparison avoids re-adding listeners when the same console is reported again.
		if(delta_console != this.console ) {
			consoleChanged( delta_console );
		}
	}
}
