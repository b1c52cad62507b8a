/*
 * Opens a URL by first finding the workspace file it belongs to, recording the URL-to-file link in
 * the plugin's tree, then launching the URL through LaunchShortcut. The file comes from the
 * plugin's launching file when set, else the selected resource, else the first element of the
 * current selection. The launching file is cleared after every call, so it applies to a single
 * open.
 */
package com.ibm.etools.webtools.debug.browser;

import com.ibm.etools.webtools.debug.FireclipsePlugin;
import com.ibm.etools.webtools.debug.launch.LaunchShortcut;

import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.internal.ui.stringsubstitution.SelectedResourceManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.browser.AbstractWebBrowser;

/*
 * Alternative implementation of an IWebBrowser that records
 * which workspace file a URL is opened for and then launches
 * the URL through the launch shortcut.
 */
public class FirebugBrowser extends AbstractWebBrowser {
	private LaunchShortcut launchShortCut = new LaunchShortcut();
	
	/**
	 * True only when the plugin exists, is in debugging mode, and the tracing option equals "true"
	 * ignoring case.
	 */
	private static boolean debug() {
		// enabled by the plugin's "/debug" tracing option
		String debugOption = "com.ibm.etools.webtools.debug/debug"; //$NON-NLS-1$
		String optionValue = Platform.getDebugOption(debugOption);
	
		if( FireclipsePlugin.getDefault() != null && 
				FireclipsePlugin.getDefault().isDebugging() &&
				"true".equalsIgnoreCase(optionValue)) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	public FirebugBrowser(String id) {
		super(id);
	}

	public void openURL(URL url) throws PartInitException {
		FireclipsePlugin plugin = FireclipsePlugin.getDefault();

		try
		{
			IResource file = plugin.getLaunchingFile();
		
			if( file == null)
			{
				// A selected resource is used only when it is a file; folders and projects fall
				// through to the selection.
				IResource resource = SelectedResourceManager.getDefault().getSelectedResource();
				if(resource != null && resource instanceof IFile)
				{
					file = (IFile)resource;
				}
				else
				{
					// The first selected element may be a file, a file editor input, or an editor
					// whose input is a file.
					IStructuredSelection ss = SelectedResourceManager.getDefault().getCurrentSelection();
					Object o = ss.getFirstElement();
					if(o instanceof IFile) {
						file = (IFile)o;
					}
					else if( o instanceof IEditorInput) {
						IEditorInput input = (IEditorInput) o;
						if(input instanceof IFileEditorInput) {
							file = ((IFileEditorInput)input).getFile();
						}
					}
					else if( o instanceof IEditorPart) {
						IEditorPart part = (IEditorPart) o;
						try {
							file = ((IFileEditorInput)part.getEditorInput()).getFile();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}
			}
			
			// Without a file the URL is still launched, just with no recorded link.
			if(file != null)
				plugin.getUrlsToFileTree().addContext(url.toString(), file);
		}
		catch(Exception e)
		{
			if(debug())
				e.printStackTrace();
		}
		// Cleared even when finding the file failed, so a stale launching file cannot be tied to a
		// later URL.
		plugin.setLaunchingFile(null);

		launchShortCut.launch(url.toExternalForm());
	}
}
