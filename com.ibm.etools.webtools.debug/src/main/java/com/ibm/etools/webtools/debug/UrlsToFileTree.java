package com.ibm.etools.webtools.debug;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Records which workspace file a URL was opened for, so that the URL, and the URLs of what
 * the page loads from below it, can be mapped back to workspace files.
 */
public class UrlsToFileTree {
	private Map<String, IResource> filesByUrl = new HashMap<String, IResource>();

	public synchronized void addContext(String url, IResource file) {
		filesByUrl.put(url, file);
	}

	/**
	 * @return the file recorded for the URL; for a URL below a recorded one, the existing file at
	 *         the same relative place below the recorded file's folder; otherwise null
	 */
	public synchronized IFile getIFileForUrl(String url) throws CoreException {
		IResource recordedFile = filesByUrl.get(url);
		// A recorded container, or no exact entry, falls through to the search below.
		if (recordedFile instanceof IFile) {
			return (IFile) recordedFile;
		}
		IFile file = null;
		// Query and fragment are dropped, e.g. "a/b.js?v=2" becomes "a/b.js".
		String bare = url.replaceFirst("[?#].*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String longestBase = null;
		for (Map.Entry<String, IResource> entry : filesByUrl.entrySet()) {
			String recorded = entry.getKey();
			String base = recorded.substring(0, recorded.lastIndexOf('/') + 1);
			if (base.length() > 0 && bare.startsWith(base)
					&& (longestBase == null || base.length() > longestBase.length())) {
				IFile candidate = entry.getValue().getParent().getFile(new Path(bare.substring(base.length())));
				if (candidate.exists()) {
					longestBase = base;
					file = candidate;
				}
			}
		}
		return file;
	}
}
