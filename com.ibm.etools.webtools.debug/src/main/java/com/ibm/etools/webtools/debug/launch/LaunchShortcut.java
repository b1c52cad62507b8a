/*
 * Turns a selected workspace file, or the file open in an editor, into a launch URL. It then
 * either starts a browser launch or reuses an existing debugger connection. Both entry points end
 * in launch(href, mode), which first records the URL with the plugin as the launch href and as a
 * URL pattern. It then picks the path by the plugin's connection state.
 */
package com.ibm.etools.webtools.debug.launch;

import com.ibm.etools.webtools.debug.FireclipseLogger;
import com.ibm.etools.webtools.debug.FireclipsePlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

public class LaunchShortcut implements ILaunchShortcut {
	
	private static boolean debug() {
		String debugOption = "com.ibm.etools.webtools.debug/debug/launch"; //$NON-NLS-1$
		String optionValue = Platform.getDebugOption(debugOption);
		if ((FireclipsePlugin.getDefault() != null) && (FireclipsePlugin.getDefault().isDebugging()) && ("true".equalsIgnoreCase(optionValue))) //$NON-NLS-1$
		{
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the first selected element is used, and only if it is an IFile; anything else shows an
	 * error and stops.
	 */
	public void launch(ISelection selection, String mode) {
		IResource resource = null;
	    if (selection instanceof IStructuredSelection) {
	      IStructuredSelection ss = (IStructuredSelection) selection;
	      Object first = ss.getFirstElement();
	      if (first instanceof IFile) {
	    	resource = (IFile) first;
	      }
	    }
	    if (resource == null) {
    		FireclipseLogger.showError(Messages.LaunchShortcut_Could_not_obtain_a_workspace_resource_for_this_selection);
    		return;
	    }
	    String href = FireclipsePlugin.getLaunchURLSpecFor(resource);
	    launch(href, mode);
	}

	/**
	 * Only editors whose input is a file editor input yield a resource; others show an error.
	 */
	public void launch(IEditorPart editor, String mode) {
		IResource resource = null;
		IEditorInput input = editor.getEditorInput();
		if (input instanceof IFileEditorInput) {
			resource = ((IFileEditorInput)input).getFile(); 
		}
	    if (resource == null) {
    		FireclipseLogger.showError(Messages.LaunchShortcut_Could_not_obtain_a_workspace_resource_from_editor);
    		return;
	    }
	    String href = FireclipsePlugin.getLaunchURLSpecFor(resource);
	    launch(href, mode);
	}

	public void launch(String href, String mode) {
		FireclipsePlugin.getDefault().setLaunchHref(href);
		FireclipsePlugin.getDefault().addURLPattern(href);
		// Without a connection, a new browser launch starts with the plugin's current launch
		// configuration; with one, the commander opens href in the connected browser and mode is
		// not used.
		if (!FireclipsePlugin.getDefault().isCrossfireConnected()) {
			LaunchBrowserAction.launchBrowser(href, mode);
		} else {
			FireclipsePlugin.getDefault().getFirebugCommander().open(href);
		}
		
	}

	/**
	 * A null mode lets launchBrowser derive it from existing launches.
	 */
	public void launch(String href) {
		launch(href, null);
	}

}
