/*
 * Plugin activator and shared session state for debugging web pages in a browser from the
 * workspace. start sets the singleton, restores saved workspace state, reads host, port and the
 * full-build flag from a file-backed preference store, builds serverURL and starts a
 * WorkspaceServer on that host and port; stop undoes these steps in reverse. The plugin, help,
 * recovery, workspace and per-resource launch URLs are all built on serverURL, so they need
 * loadFromPreferenceStore to have run first. The current launch, Firebug connection state, linking
 * flag and URL patterns are broadcast as JFace property changes to registered listeners. Version
 * messages are read from a StringQueue with a timeout, and marker display requests are batched
 * into a background job that waits for a quiet period.
 */
package com.ibm.etools.webtools.debug;

import com.ibm.etools.webtools.debug.config.SaveParticipant;
import com.ibm.etools.webtools.debug.console.FireclipseConsoleFerry;
import com.ibm.etools.webtools.debug.launch.FirebugLaunchConfigurationFactory;
import com.ibm.etools.webtools.debug.launch.FirebugMonitor;
import com.ibm.etools.webtools.debug.launch.LaunchableURL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.views.markers.MarkerViewUtil;
import org.osgi.framework.BundleContext;

/**
 * The framework calls start and stop on this class; getDefault returns this object only between
 * those two calls.
 */
public class FireclipsePlugin extends AbstractUIPlugin {
	 
    /* Names of plugins and such */
    public static final String PLUGIN_ID = "com.ibm.etools.webtools.debug"; //$NON-NLS-1$
   
    public static final String BUILDER_ID = "com.ibm.etools.webtools.debug.build.Builder";  //$NON-NLS-1$
   
    public static final String NATURE_ID  = "com.ibm.etools.webtools.debug.nature";  //$NON-NLS-1$
   
    public static final String PROJECT_SETTINGS_FILENAME = ".webtools.debug.txt";  //$NON-NLS-1$
   
    /**
     * Each preference key below has a matching _DEFAULT constant, which
     * initializeDefaultPreferences registers and loadFromPreferenceStore reads back.
     */
    public static final String FIRECLIPSE_SERVER_HOSTNAME         = "server_hostname"; //$NON-NLS-1$ 
    public static final String FIRECLIPSE_SERVER_HOSTNAME_DEFAULT = "localhost"; //$NON-NLS-1$ 
    
    public static final String FIRECLIPSE_SERVER_PORT              = "server_port"; //$NON-NLS-1$ 
    public static final int    FIRECLIPSE_SERVER_PORT_DEFAULT      = 63636; 
                            
    public static final String FIRECLIPSE_FULL_BUILD_LAUNCHES      = "full_build_launches"; //$NON-NLS-1$ 
    public static final boolean FIRECLIPSE_FULL_BUILD_LAUNCHES_DEFAULT = false;
    
    /* Timeout to check if firefox is present */
    public static final int FIRECLIPSE_DEFAULT_LAUNCH_TIMEOUT = 30;
    
    /* longer timeout if we think it should be present */
	public static final int FIRECLIPSE_INSTALLED_LAUNCH_TIMEOUT = 60;
    
    public static final int FIRECLIPSE_UPDATE_TIMEOUT = 7;
    
    // singleton instance
    protected static FireclipsePlugin INSTANCE;
    
    /*
     * the ferry of update messages sent by the browser
     */
	protected StringQueue update_ferry;
	
	/**
	 * Created lazily by getVersionFerry; its acceptor and offerer views are the same queue object.
	 */
	protected StringQueue version_ferry;
	
	/**
	 * Copied from the full_build_launches preference each time loadFromPreferenceStore runs.
	 */
	public boolean _full_build_launch = false;  

    /**
     * Stays 0 until loadFromPreferenceStore copies the preference value in.
     */
    private int serverPort = 0;

    private String serverHostname;

    /**
     * Started in start with serverHostname and serverPort, and stopped in stop.
     */
    private WorkspaceServer workspaceServer = new WorkspaceServer();

    /**
     * Registered as a console listener in start and removed in stop.
     */
    private FireclipseConsoleFerry consoleFerry = new FireclipseConsoleFerry();

    /**
     * Created on first call to getPersistentPreferenceStore; _preference_file_name is set at the
     * same moment.
     */
    private PreferenceStore _store;
    
    private String _preference_file_name;

    /**
     * Defaults to true and changes only through setReloadOnSave.
     */
    private boolean reloadOnSave = true;
    /**
     * A null or empty value means no Firebug is connected; setConnectedFirebugVersion turns
     * changes into connectedToFirebug events.
     */
    private String connectedFirebugVersion = null;
    private FirebugCommander commander;
    private ILaunchConfiguration currentLaunchConfiguration;
   
    /**
     * True only when the plugin instance exists, the platform reports debugging, and the option
     * PLUGIN_ID + "/debug" equals "true" in any case; before start or after stop it is always
     * false.
     */
    private static boolean debug(){
        boolean result = false;
        String debugOption = PLUGIN_ID+"/debug"; //$NON-NLS-1$
        String optionValue = Platform.getDebugOption( debugOption );
        if(  getDefault() != null && getDefault().isDebugging()  &&  "true".equalsIgnoreCase(optionValue)  ){ //$NON-NLS-1$
            result = true;
        }
        return result;
    }

    /**
     * Null before start and after stop, so static helpers that dereference it need the plugin to
     * be running.
     */
    public static FireclipsePlugin getDefault() {
        return INSTANCE;
    }
    
    /**
     * Get the offerer that offers the update messages sent by the browser
     * @return the offerer
     */
    public IStringOfferer getUpdateMessageOfferer(){
    	return getUpdateFerry();
    }
    
    /**
     * Returns the same queue as getUpdateMessageOfferer, so strings accepted here are the ones the
     * offerer hands out.
     */
    public IStringAcceptor getUpdateMessageAcceptor(){
    	return getUpdateFerry();
    }
    
    private StringQueue getUpdateFerry(){
    	return update_ferry;
    }

	public IStringAcceptor getVersionAcceptor() {
		return getVersionFerry();
	}
	
    public IStringOfferer getVersionOfferer(){
    	return getVersionFerry();
    }

	/**
	 * Synchronized so that concurrent first calls create only one queue; the queue waits up to
	 * FIRECLIPSE_DEFAULT_LAUNCH_TIMEOUT (30) and is built with FirebugMonitor's timeout message.
	 */
	private synchronized StringQueue getVersionFerry(){
		if( version_ferry == null) {
			version_ferry = new StringQueue( FirebugMonitor.getTimeoutMessage(), FIRECLIPSE_DEFAULT_LAUNCH_TIMEOUT);
		}
    	return version_ferry;
    }
    
		public IPreferenceStore getPreferenceStore() {
			return null;
		}
		
		/**
		 * setDefault changes only the default layer, so values loaded from the file still win over
		 * these defaults.
		 */
		protected void initializeDefaultPreferences(IPreferenceStore store) {
			store.setDefault(FIRECLIPSE_SERVER_HOSTNAME, FIRECLIPSE_SERVER_HOSTNAME_DEFAULT);
			store.setDefault(FIRECLIPSE_SERVER_PORT, FIRECLIPSE_SERVER_PORT_DEFAULT);
			store.setDefault(FIRECLIPSE_FULL_BUILD_LAUNCHES, FIRECLIPSE_FULL_BUILD_LAUNCHES_DEFAULT);
		}
		
    /**
     * Lazily creates a PreferenceStore backed by WebtoolsDebugPreferences.txt in the plugin's
     * state location; on a missing or unreadable file it continues with defaults only.
     */
    public IPersistentPreferenceStore getPersistentPreferenceStore() {
    	if (_store == null) {
    		_preference_file_name = getStateLocation().append("WebtoolsDebugPreferences.txt").toOSString();
    		_store = new PreferenceStore(_preference_file_name);
    		try {
    			_store.load();
    		} catch (FileNotFoundException fnfe) {
    			if (debug()) {
    				FireclipseLogger.logTraceMessage("Failed to find preferences file " + _preference_file_name + "; creating new file from defaults", fnfe);
    			}
    			
    			// Re-entry is harmless because _store is already assigned, so
    			// saveThePreferenceStore gets this same store and writes a new file.
    			saveThePreferenceStore();
    		} catch (IOException e) {
    			if (debug()) {
    				FireclipseLogger.logTraceMessage("Failed to load preferences, continuing with defaults", e);
    			}
    		}
    		
    		// Runs on every path, including after a load failure, so the getInt, getString and
    		// getBoolean calls made by the callers always have a default to fall back on.
    		initializeDefaultPreferences(_store);
    	}
		
    	return _store;
	}
    
    public void loadFromPreferenceStore() {
    	IPreferenceStore store = getPersistentPreferenceStore();
    	// When the file holds no port, getInt returns the registered default, 63636.
    	int prefServerPort = store.getInt(FIRECLIPSE_SERVER_PORT);
		/*
		 * we always set the server port to the user defined value
		 */
		serverPort = prefServerPort;
		serverHostname = store.getString(FIRECLIPSE_SERVER_HOSTNAME);
		serverURL = "http://" + serverHostname + ":" + serverPort + "/"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		_full_build_launch = store.getBoolean(FIRECLIPSE_FULL_BUILD_LAUNCHES);
		
		if (debug()) {
			System.out.println("FireclipsePlugin loadFromPreferenceStore port=" + prefServerPort + " full build launch=" + _full_build_launch);
    	}
    }
    
    /**
     * A write failure is shown to the user through FireclipseLogger and is not rethrown.
     */
    public void saveThePreferenceStore() {
    	IPersistentPreferenceStore store = getPersistentPreferenceStore();
    	try {
    		store.save();
    		
    		if (debug()) {
    			System.out.println("FireclipsePlugin saveThePreferenceStore");
    		}
    	} catch (IOException e) {
    		FireclipseLogger.showError(e, Messages.FireclipsePlugin_Failed_to_store_preferences);
    	}
	}
    
    /**
     * load the state that we save with this plugin
     * the save and recovery is done by an instance of
     * com.ibm.etools.webtools.debug.config.SaveParticipant
     */
    private void loadSavedState(){
    	SaveParticipant sp = new SaveParticipant();
    	try {
			// Registers the SaveParticipant for later workspace saves and passes it the state from
			// the previous session to restore.
			ISavedState lastState = ResourcesPlugin.getWorkspace().addSaveParticipant(this, sp);
			sp.restore(lastState);
        } catch (CoreException e) {
            FireclipseLogger.showError(e, Messages.FireclipsePlugin_Failed_to_loadSavedState);
        }
    }
    
    /**
     * called by the plug-in framework.  
     * we initialize the instance, load the saved state
     * and get the ports
     */
    public void start(BundleContext context) throws Exception {
    	// INSTANCE is set before the other steps so that getDefault and debug() work while saved
    	// state and preferences load.
    	super.start(context);
    	
    	INSTANCE = this;
    	// Initialize the url/project association
    	loadSavedState();
    	// Must precede workspaceServer.start, which needs serverHostname and serverPort; if the
    	// server fails to start, the error is shown and startup continues.
    	loadFromPreferenceStore();
    	try {
    		workspaceServer.start(serverHostname, serverPort);
    	} catch (IOException e) {
    		FireclipseLogger.showError(e, Messages.FireclipsePlugin_Failed_to_start_HTTP_server);
    	}
    	ConsolePlugin.getDefault().getConsoleManager().addConsoleListener(consoleFerry);
    	
    	// initialize preference listener
    	browserPreferenceListener = new BrowserPreferenceListener();
    }
    
	/**
	 * called by the plug-in framework.
	 */
	public void stop(BundleContext context) throws Exception {
		// Null when start did not reach its last step.
		if(browserPreferenceListener != null) {
			browserPreferenceListener.stop();
		}
		ConsolePlugin.getDefault().getConsoleManager().removeConsoleListener(consoleFerry);
		workspaceServer.stop();
		// Cleared before super.stop, so getDefault returns null from here on.
		INSTANCE = null;
    	super.stop(context);
    }
    
    // track associate between projects and launchableURLs
    private Map<IProject, List<LaunchableURL>> urlsByProject
        = new HashMap<IProject, List<LaunchableURL>>();
	private IProgressMonitor progressMonitor;
	private BrowserPreferenceListener preferenceListener;
	
	/**
	 * A project with no stored list gets a fresh list holding only the default URL; that list is
	 * not stored, and it holds a null when getDefaultLaunchableURL fails.
	 */
	public List<LaunchableURL> getLaunchableURLS(IProject project){		
		List<LaunchableURL> urls = urlsByProject.get(project);
		if(urls == null){
			urls = new ArrayList<LaunchableURL>();
			urls.add(getDefaultLaunchableURL(project));
		}
		return urls;
	}
	
	/**
	 * Combines getWorkspaceURL with the project; a MalformedURLException is shown as an error and
	 * null is returned.
	 */
	public LaunchableURL getDefaultLaunchableURL(IProject project){
		try {
			return new LaunchableURL(getWorkspaceURL(), project);
		} catch (MalformedURLException e) {
            FireclipseLogger.showError(
		            e,
		            Messages.FireclipsePlugin_Failed_to_create_default_launchable_URl_from_getWorkspaceURL
        );
		}
		return null;
	}
	
	/**
	 * Stores the caller's list object, so later changes to that list show through
	 * getLaunchableURLS.
	 */
	public void setLaunchableURLS(IProject project, List<LaunchableURL> urls){
		urlsByProject.put(project, urls);
	}
	
	/**
	 * The most recently accessed LaunchableURL is the default.  When none have
	 * been accessed we just return a generic LaunchableURL.
	 * @return
	 */
	public LaunchableURL getDefaultLaunchableURL(){
		// previousLaunchableURL is set only through setDefaultLaunchableURL; until then each call
		// returns a new LaunchableURL.
		if(previousLaunchableURL != null)
			return previousLaunchableURL;
		else
			return new LaunchableURL();
	}
	
	public void setDefaultLaunchableURL(LaunchableURL lu){
		previousLaunchableURL = lu;
	}
	
	public boolean isLinkingFirebugToEditor() {
		return linkFirebugToEditor;
	}
	
	public void setLinkingFirebugToEditor(boolean enable) {
		boolean oldValue = linkFirebugToEditor;
		linkFirebugToEditor = enable;
		// The event is fired even when the value does not change.
		firePropertyChange("linkingFirebugToEditor", oldValue, linkFirebugToEditor);
	}
	
	// JFace property change support
	protected ListenerList listeners = new ListenerList(); 
	private ILaunch currentLaunch;
	private LaunchableURL previousLaunchableURL;
	private boolean linkFirebugToEditor = true;
	
	public void addPropertyChangeListener(IPropertyChangeListener l) {
		listeners.add(l);
    }

	public void removePropertyChangeListener(IPropertyChangeListener l) {
		listeners.remove(l);
    }

	/**
	 * Fires a property change event.
	 * @param property
	 * @param oldValue
	 * @param newValue
	 */
	public void firePropertyChange(String property, Object oldValue, Object newValue) {
		// Listeners run synchronously on the caller's thread, with the plugin as the event source.
		PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue, newValue);

		// getListeners returns a snapshot array, so a listener may add or remove listeners while
		// this loop runs.
		Object[] listeners = this.listeners.getListeners();
	    for (int i = 0; i < listeners.length; ++i) {
	    	((IPropertyChangeListener) listeners[i]).propertyChange(event);
	    }
	}
    
    /**
     * Holds base patterns built by addURLPattern; a HashSet stores duplicates once, and
     * getURLPatterns returns them in no fixed order.
     */
    private HashSet urlPatterns = new HashSet();
	private boolean browserIsRunning = false;
	private UrlsToFileTree urlsToFileTree;
	private IOConsole theConsole;
	private String launchHref;

	/** Get the active urlPatterns */
	public String[] getURLPatterns() {
		// Copies the set into an array of exactly its size; an empty set gives an empty array.
		Iterator iter = urlPatterns.iterator();
		String[] result = new String[urlPatterns.size()];
		int i = 0;
		while (iter.hasNext()) {
			result[i++] = (String) iter.next();
		}
		return result;
	}

	/** Add a string to the list of patterns matched by Open In Browser */
	public void addURLPattern(String href) {
		String base = null;
		if (href == null) {
			return;
		}
		
		/* Build a base of protocol://host:port */
		try {
			URL url = new URL(href);
			base = url.getProtocol() + "://" +  url.getHost().toLowerCase(); //$NON-NLS-1$
			int port = url.getPort();
			int defaultPort = url.getDefaultPort();
			
			// the port if it is > 0
			// the port if it is the default
			if (defaultPort > 0) {
				String portString = ":" + (port > 0 ? port : url.getDefaultPort());  //$NON-NLS-1$
				base += portString;
			}
			
			// lastly we add a .* and that will match anything of this protocol:host:port
			base += ".*"; //$NON-NLS-1$

		} catch (MalformedURLException e) {
			if (debug()) {
				FireclipseLogger.logTraceMessage("Failed to add " + href, e);
			}
			return;
		}
	    // Snapshots are taken before and after the change so listeners get both arrays; the event
	    // fires even when the base was already in the set.
	    String[] oldValue = getURLPatterns();
		urlPatterns.add(base);
	    String[] newValue = getURLPatterns();
		firePropertyChange("urlPatterns", oldValue, newValue);
	}

	/** Remove a string from the list of patterns matched by Open In Browser */
	public void removeURLPattern(String regexp) {
	    String[] oldValue = getURLPatterns();
		urlPatterns.remove(regexp);
	    String[] newValue = getURLPatterns();
	    firePropertyChange("urlPatterns", oldValue, newValue);
	}

	public ILaunchConfiguration getCurrentLaunchConfiguration() {
		if (currentLaunchConfiguration == null) {
			// The first request creates a default configuration from the factory; it is then kept
			// until setCurrentLaunchConfiguration replaces it.
			currentLaunchConfiguration = FirebugLaunchConfigurationFactory.generateDefaultLaunchConfiguration();
		}
		
		return currentLaunchConfiguration; 
	}
	
	public void setCurrentLaunchConfiguration(ILaunchConfiguration c) {
		currentLaunchConfiguration = c;
	}
	
    public ILaunch getCurrentLaunch() {
        return currentLaunch;
    }

    public void setCurrentLaunch(ILaunch launch) {
        // The event fires before the field is assigned, so a listener that calls getCurrentLaunch
        // during the event still sees the old launch.
        if (currentLaunch != launch) {
            firePropertyChange("FirefoxLaunch", currentLaunch, launch); //$NON-NLS-1$
            currentLaunch = launch;
        }
    }

    private IProcess currentProcess;
    private IProgressMonitor currentProgressMonitor;
    private BrowserPreferenceListener browserPreferenceListener;
	private IOConsoleOutputStream consoleOutputStream;
	private IResource launchingFile;

    
    /**
     * @return Returns the currentProcess.
     */
    public IProcess getCurrentProcess() {
        return currentProcess;
    }

    /**
     * @param currentProcess The currentProcess to set.
     */
    public void setCurrentProcess( IProcess currentProcess ) {
        this.currentProcess = currentProcess;
    }

    /**
     * Records the connected firebug version and notifies listeners of the connection state.
     * @param firebugVersion The version of firebug that is listening, <code>null</code> when 
     * disconnecting.
     */
	public void setConnectedFirebugVersion(String firebugVersion) {
        // Both event values are connection states, not versions: a null or empty string counts as
        // disconnected.
        Boolean oldValue = Boolean.valueOf(connectedFirebugVersion != null && !connectedFirebugVersion.isEmpty());
		connectedFirebugVersion = firebugVersion;
        Boolean newValue = Boolean.valueOf(connectedFirebugVersion != null && !connectedFirebugVersion.isEmpty());
		firePropertyChange("connectedToFirebug", oldValue, newValue);
	}
    
    /**
     * @return Returns the connectFirebugVersion.
     */
    public String getConnectedFirebugVersion() {
        return connectedFirebugVersion;
    }
    
    public void setConsoleOutputStream(IOConsoleOutputStream consoleOutputStream) {
    	this.consoleOutputStream = consoleOutputStream;
    }

    public IOConsoleOutputStream getConsoleOutputStream() {
    	return consoleOutputStream; 
    }

    public String getPluginURL(){
		return getServerURL() + "webtools.debug/";   //$NON-NLS-1$
	}
	
	public FirebugCommander getFirebugCommander(){
		// Created on first use and wired to the update-message acceptor; later calls return the
		// same commander.
		if(commander == null)
			commander = new FirebugCommander(getUpdateMessageAcceptor());
		return commander;
	}
	
	public boolean isReloadingOnSave(){
		return reloadOnSave;
	}

	/*
	 * This sets the reloadOnSave bit.
	 */
	public void setReloadOnSave(boolean reload){
		reloadOnSave = reload;
	}

	private String serverURL;
	
	public String getServerURL() {
		return serverURL;
	}
	
	public String getHelpServiceURL() {
		// Uses the serverURL field directly, set when the preferences load.
		String helpUrl = serverURL + "webtools.debug/doc/";
        if (debug()) {
            System.out.println("Help on: " + helpUrl);  //$NON-NLS-1$
        }
		return helpUrl;
	}
	
	public String getRecoveryURL(String problem) {
	    String result;
	    try {
                // URL-encodes the problem text, so "bad port" gives
                // ".../doc/recovery/bad+port.htm"; UTF-8 is a charset the platform must support.
                String encoded_problem = URLEncoder.encode(problem,"UTF-8");
	        result = getHelpServiceURL() + "recovery/" + encoded_problem + ".htm" ;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                result = e.toString();	    
	    }
	    return result; 
	}
	
	public String getWorkspaceURL() {
		return serverURL + "ProjectExplorer/"; //$NON-NLS-1$
	}

	public void setCurrentProgressMonitor(IProgressMonitor currentProgressMonitor) {
		this.currentProgressMonitor = currentProgressMonitor;
	}

	public IProgressMonitor getCurrentProgressMonitor() {
		return currentProgressMonitor;
	}

	/**
	 * Records whether the browser is running
	 * @param isRunning
	 */
	public void setBrowserRunning(boolean isRunning) {
		// This flag is what isCrossfireConnected reports.
		this.browserIsRunning  = isRunning;
	}
	
	public boolean isCrossfireConnected() {
		return browserIsRunning;
	}

	/**
	 * Any exception, including a malformed location, is shown as an error naming the title and is
	 * not thrown to the caller.
	 */
	public static void launchBrowser(String location, String title) {
		try {
			// Launch browser
			URL url = new URL(location);
			IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
			IWebBrowser browser = browserSupport.createBrowser(title);
			browser.openURL(url);
		} catch (Exception e) {
			FireclipseLogger.showError(e, Messages.bind(Messages.FireclipsePlugin_Failed_to_launch_browser_for_, title));
		}
	}
	
	/**
	 * Checks whether firebug reports a version before the version ferry times out.
	 */
	public static boolean isFirebugListening(){
		String version;
		try {
			if(debug()){
				System.out.print(FireclipsePlugin.PLUGIN_ID+".isFirebugListening: "); //$NON-NLS-1$
			}
			
			// take consumes the message and blocks until one arrives or the queue's timeout (30
			// seconds by default) passes; a TimeoutException yields false.
			version = FireclipsePlugin.getDefault().getVersionOfferer().take();
			// A null, an empty string or "quit" all count as not listening.
			if( version == null || version.length() == 0 || "quit".equals(version) ){ //$NON-NLS-1$
				if(debug()){
					System.out.println( "false for version: "+version ); //$NON-NLS-1$
				}
				return false;
			}
			if(debug()){
				System.out.println("true for version: "+version); //$NON-NLS-1$
			}
			return true;
		} catch (TimeoutException e) {
			if(debug()){
				System.out.println( "false: "+e.getMessage() ); //$NON-NLS-1$
			}
		}
		
		return false;
	}
	public UrlsToFileTree getUrlsToFileTree() {
		if (urlsToFileTree == null) {
			urlsToFileTree = new UrlsToFileTree();
		}
		return urlsToFileTree;
	}

	public void setLaunchingFile(IResource launchingFile) {
		this.launchingFile = launchingFile;
	}

	public static String getLaunchURLSpecFor(IResource resource) {
		if (resource == null) {
			return null;
		}
		FireclipsePlugin plugin = getDefault();
		String base = plugin.getWorkspaceURL();
		base += resource.getProject().getName() + "/"; //$NON-NLS-1$
		String href = base + resource.getProjectRelativePath().toPortableString();
		
		/*
		 * we cache the generated name  
		 */
		try {
			// For a folder or project this cast throws; the exception is traced only in debug
			// mode, and the href is still returned without being added to the tree.
			IFile file = (IFile) resource;
	
			// TODO: this is not the accurate determination.  The context is not available
			// for external resources that are loaded from the file system
			plugin.getUrlsToFileTree().addContext(href, file );
		} catch(Exception e){
			if(debug()){
				e.printStackTrace();
			}
		}
		return href;
	}

	/**
	 * Get the URL that should launch the specified resource
	 * @param resource
	 * @return
	 */
	public static URL getLaunchURLFor(IResource resource) {
		String spec = getLaunchURLSpecFor(resource);
		// getLaunchURLSpecFor returns null for a null resource, which has no URL.
		if (spec == null) {
			return null;
		}
		try {
			// A malformed spec is shown as an error naming the resource's full path, and null is
			// returned.
			return new URL(spec);
		} catch (MalformedURLException e) {
            FireclipseLogger.showError(e, Messages.bind(Messages.FireclipsePlugin_Failed_to_create_URL_for_, resource.getFullPath()));
		}
		return null;
	}

	public IResource getLaunchingFile() {
		return launchingFile;
	}
	
    
    private ShowMarkerJob markerJob;
    /**
     * Synchronized on the plugin, together with the job's final block: a marker is either added to
     * a job that has not yet handed its queue to the UI, or a new job is created for it. The first
     * marker is added before scheduling, so the job's queue is never empty when it starts.
     */
    public synchronized void showMarker(IMarker marker) {
    	if(markerJob == null ){
    		markerJob =new ShowMarkerJob("showMarkers"); //$NON-NLS-1$
    		markerJob.addMarker(marker);
        	markerJob.schedule();
    	} else {
    		markerJob.addMarker(marker);
    	}
    }
	
	/**
	 * The show marker requests can come close together, so we buffer up
	 * repeated requests and do them only when it is quiet
	 */
    private class ShowMarkerJob extends Job {

        private List<IMarker> markerQueue;

        /**
         * A system job, so it is hidden from the user's progress views.
         */
        public ShowMarkerJob(String name) {
            super(name);
            setSystem(true);
            markerQueue = new ArrayList<IMarker>();
        }

        /**
         * Waits for a quiet period before showing markers. For example, with 2 markers queued, a
         * third arriving after 1 second wakes the wait; the size grew, so the loop goes round
         * again, and after 3 seconds with no new markers the size is unchanged and the loop ends.
         */
        protected IStatus run(IProgressMonitor monitor) {
            int numMarkers = 0;
            synchronized (this) {
                while (true) {
                    numMarkers = markerQueue.size();
                    try {
                        // Ends when addMarker calls notify or after 3000 ms; an interrupt is
                        // traced in debug mode and then treated as a normal wake-up.
                        wait(3000);
                    } catch (InterruptedException e) {
                        if (FireclipsePlugin.debug()) {
                            e.printStackTrace();
                        }
                    }
                    // The zero check only matters if the queue is empty, which the first addMarker
                    // in showMarker prevents.
                    if (numMarkers == 0 || numMarkers < markerQueue.size()) {
                        continue;
                    } else {
                        break;
                    }
                }
            }
            // Under the plugin lock, so that showMarker either queues before the markers are
            // handed to the UI thread or finds no job and starts a new one.
            synchronized (FireclipsePlugin.this) {
                // After this the job is detached, so the next showMarker call starts a new job.
                displayMarkers();
                // job done
                FireclipsePlugin.this.markerJob = null;
            }
            return new Status(IStatus.OK, FireclipsePlugin.PLUGIN_ID, "showMarkers"); //$NON-NLS-1$
        }

        /**
         * Synchronized on the job so that notify can wake a wait in run.
         */
        public synchronized void addMarker(IMarker marker) {
            markerQueue.add(marker);
            notify();
        }

        /**
         * Uses the active window, or else the first open window; with no window, or no active
         * page, nothing is shown and the queued markers are dropped with the job.
         */
        private void displayMarkers() {
                IWorkbench workbench = FireclipsePlugin.getDefault().getWorkbench();
    			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
    			if (window == null) {
    				IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
                    if (windows == null || windows.length <= 0) {
                        return;
                    }
    				window = windows[0];
    			}
    			final IWorkbenchPage page = window.getActivePage();
                if (page != null) {
                    // MarkerViewUtil works with UI objects, so the markers are shown on the UI
                    // thread; asyncExec returns right away, before they appear.
                    Display.getDefault().asyncExec(new Runnable() {

                        public void run() {
                            Iterator iterator = markerQueue.iterator();
                            while (iterator.hasNext()) {
                                IMarker element = (IMarker) iterator.next();
                                MarkerViewUtil.showMarker(page, element, true);
                            }
                            // Cleared only after every queued marker has been passed to
                            // MarkerViewUtil with its view shown.
                            markerQueue.clear();
                        }

                    });
                }
    	}

    }

		public String getLaunchHref() {
			return launchHref;
		}

		public void setLaunchHref(String href) {
			launchHref = href;
		}

		/**
		 * Returns the first path segment after the host and port of launchHref, or null if no href
		 * is set.
		 */
		public String getWorkspaceNameFromURL() {
			
			if(getLaunchHref() == null)
				return null;
			else {
				String url = getLaunchHref();

				// find the workspace from the url =Project Explorer name, if it exists.
				String afterProtocol = url.substring(url.indexOf(":")+1);
				String beforePort = afterProtocol.substring(afterProtocol.indexOf(":")+1);
				String startWS = beforePort.substring(beforePort.indexOf("/")+1);
				// If no "/" follows the segment, indexOf returns -1 and substring throws
				// StringIndexOutOfBoundsException; an href with no explicit port gives an empty
				// string.
				String wName = startWS.substring(0,startWS.indexOf("/"));
				
				return wName;
			
			}
		}
    
}
