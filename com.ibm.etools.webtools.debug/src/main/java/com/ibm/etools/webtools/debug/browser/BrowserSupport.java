package com.ibm.etools.webtools.debug.browser;

import com.ibm.etools.webtools.debug.FireclipseLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.browser.AbstractWorkbenchBrowserSupport;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.BrowserManager;
import org.eclipse.ui.internal.browser.DefaultBrowserSupport;
import org.eclipse.ui.internal.browser.IBrowserDescriptor;
import org.eclipse.ui.internal.browser.WebBrowserPreference;
import org.eclipse.ui.internal.browser.WebBrowserUtil;

/*
 * Alternative implementation of IWorkbenchBrowserSupport.
 * When an external browser is chosen and the current browser
 * descriptor carries the "-crossfire" or "-fireclipse" parameter,
 * a Firebug browser is created for it; otherwise all calls
 * are passed on to the default workbench browser support.
 */
public class BrowserSupport extends AbstractWorkbenchBrowserSupport {

	/**
	 * Either flag in the browser descriptor parameters marks a browser that this support should
	 * create itself.
	 */
	private static final String FIRECLIPSE_PARAMETER_FLAG = "-fireclipse"; //$NON-NLS-1$
	private static final String CROSSFIRE_PARAMETER_FLAG = "-crossfire";   //$NON-NLS-1$
	/**
	 * Created browsers, keyed by id and shared across all instances; entries are only ever added,
	 * never removed.
	 */
	private static HashMap<String, IWebBrowser> browsers = new HashMap<String, IWebBrowser>();

	private static IProject project;
	private BrowserFactory browserFactory;
	protected static IWorkbenchBrowserSupport defaultSupport;
	
	public static void setActiveProject(IProject p) {
		project = p;
	}
	/* (non-Javadoc)
	 * @see org.eclipse.ui.browser.IWorkbenchBrowserSupport#createBrowser(java.lang.String)
	 */
	public IWebBrowser createBrowser(String browserId) throws PartInitException {
		// Style 0 with the id also used as the name and tooltip.
		return createBrowser(0, browserId, browserId, browserId);
	}

	private static int instanceNumber = 0;
	
	private IWebBrowser currentFirebugBrowser;
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.browser.IWorkbenchBrowserSupport#createBrowser(int, java.lang.String, java.lang.String, java.lang.String)
	 */
	public IWebBrowser createBrowser(int style, final String browserId, String name, String tooltip) throws PartInitException {
		// Reset on each call, because the field is also how the UI-thread runnable passes its
		// result back.
		currentFirebugBrowser = null;
		
		// browser preferences are read on the UI thread
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {	
					boolean useInternal = WebBrowserPreference.getBrowserChoice() == WebBrowserPreference.INTERNAL;
					IBrowserDescriptor currentBrowserDescriptor = getCurrentBrowserDescriptor();
					
					if(useInternal || currentBrowserDescriptor == null) {
						return;
					}
					
					// An already-known id reuses its browser, so no new one is created.
					if(browserId != null && browsers.containsKey(browserId))
						currentFirebugBrowser = browsers.get(browserId);
					if(currentFirebugBrowser == null) {
						// A new browser's own id is the descriptor name plus a counter that keeps
						// rising, so two browsers created from the same descriptor never clash; it is
						// kept under the caller's id when there is one.
						String bid = currentBrowserDescriptor.getName() + ++instanceNumber;
						String location = currentBrowserDescriptor.getLocation();
						String parameters = currentBrowserDescriptor.getParameters();
						currentFirebugBrowser = getBrowserFactory().createBrowser(bid, location, parameters);
						browsers.put(browserId != null ? browserId : bid, currentFirebugBrowser);
					}
				} catch(Exception e) {
					FireclipseLogger.logErrorMessage("Fireclispe createBrowser failed.", e); //$NON-NLS-1$
				}
			}
		});
		// Falls back to the default support when the internal browser is selected, when no flagged
		// descriptor exists, or when creation failed. A null id gets a unique generated one.
		if(currentFirebugBrowser == null) {
			String bid = browserId;
			if(browserId == null) {
				bid = "UserSelectedOtherBrowser" + ++instanceNumber;
			}
			return getDefaultSupport().createBrowser(style, bid, name, tooltip);
		}
		return currentFirebugBrowser;
	}

	/**
	 * Returns the current external browser only if its parameters carry one of the flags or the
	 * "(internal" marker; otherwise returns null.
	 */
	public static IBrowserDescriptor getCurrentBrowserDescriptor() {
		IBrowserDescriptor currentBrowserDescriptor = BrowserManager.getInstance().getCurrentWebBrowser();
	
		if(currentBrowserDescriptor != null) {
			String currentDescriptorParameters = currentBrowserDescriptor.getParameters();
			
			if(currentDescriptorParameters != null &&
					(currentDescriptorParameters.contains(CROSSFIRE_PARAMETER_FLAG)
							|| currentDescriptorParameters.contains(FIRECLIPSE_PARAMETER_FLAG)
							|| currentDescriptorParameters.contains("(internal"))) { //$NON-NLS-1$
				return currentBrowserDescriptor;
			}
		}
		return null;
	}
	
	protected BrowserFactory getBrowserFactory() {
		if(browserFactory == null)
			browserFactory = new BrowserFactory();
		return browserFactory;
	}

	/**
	 * Lazily creates the default workbench browser support.
	 * 
	 * @return the default browser support
	 */
	private IWorkbenchBrowserSupport getDefaultSupport() {
		if(defaultSupport == null)
			defaultSupport = new DefaultBrowserSupport();
		return defaultSupport;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.browser.IWorkbenchBrowserSupport#isInternalWebBrowserAvailable()
	 */
	public boolean isInternalWebBrowserAvailable() {
		return WebBrowserUtil.canUseInternalWebBrowser();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.browser.IWorkbenchBrowserSupport#getExternalBrowser()
	 */
	public IWebBrowser getExternalBrowser() throws PartInitException {
		return getDefaultSupport().getExternalBrowser();
	}

	/**
	 * Lists every configured browser whose parameters carry either flag. Unlike the
	 * current-browser check, this one does not accept "(internal".
	 */
	public static List<IBrowserDescriptor> getBrowserDescriptors() {	
		List browsers = BrowserManager.getInstance().getWebBrowsers();
		Iterator iBrowser = browsers.iterator();
		List<IBrowserDescriptor> browserDescriptors = new ArrayList<IBrowserDescriptor>();
		while (iBrowser.hasNext()) {
			IBrowserDescriptor bd = (IBrowserDescriptor) iBrowser.next();
			String params = bd.getParameters();
			if(params != null && (params.contains(CROSSFIRE_PARAMETER_FLAG)
					|| params.contains(FIRECLIPSE_PARAMETER_FLAG))) { 
				browserDescriptors.add(bd);
			}
		}
		return browserDescriptors;
	}
}
