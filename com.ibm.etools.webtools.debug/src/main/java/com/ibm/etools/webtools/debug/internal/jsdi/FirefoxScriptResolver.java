/*
 * Maps a script reported by the JavaScript debugger to a workspace file by turning its source URI
 * into a URL string and looking that up in the plug-in's URL-to-file tree. getFile returns the
 * file; matches compares its full workspace path with the given one. A URI that cannot become a
 * URL, or a failed lookup, prints a stack trace and yields null or false.
 */
package com.ibm.etools.webtools.debug.internal.jsdi;

import com.ibm.etools.webtools.debug.FireclipsePlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.jsdt.debug.core.jsdi.ScriptReference;
import org.eclipse.wst.jsdt.debug.core.model.IScriptResolver;

public class FirefoxScriptResolver implements IScriptResolver {

	public FirefoxScriptResolver()
	{
	}

	public IFile getFile(ScriptReference script) {
		IFile file = null;
		URL url = null;
		try {
			// If the URI scheme has no URL handler, url stays null and the method returns null.
			url = script.sourceURI().toURL();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			if( null == url )
				return null;
		
			file = FireclipsePlugin.getDefault().getUrlsToFileTree().getIFileForUrl(url.toExternalForm());
		} catch (CoreException ce) {
			ce.printStackTrace();
		}
		return file;
	}

	public boolean matches(ScriptReference script, IPath path) {
		IFile file = null;
		URL url = null;
		try {
			url = script.sourceURI().toURL();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			if( null == url )
				return false;
			file = FireclipsePlugin.getDefault().getUrlsToFileTree().getIFileForUrl(url.toExternalForm());
			// A script with no mapped file never matches; equality is on the full workspace path.
			return (null != file && file.getFullPath().equals(path));
		} catch (CoreException ce) {
			ce.printStackTrace();
		}
		return false;
	}
}
