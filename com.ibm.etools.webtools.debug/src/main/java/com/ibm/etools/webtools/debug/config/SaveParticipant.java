/*
 * Restore and saving form a round trip through a Properties file in the plugin state location.
 * Restore runs with the saved state the workspace hands over and replaces each stored project's
 * URL list in the plugin. Saving rebuilds the whole file from every workspace project and then
 * asks for a save number. The save number keeps a saved state coming back in the next session.
 */
package com.ibm.etools.webtools.debug.config;

import com.ibm.etools.webtools.debug.FireclipsePlugin;
import com.ibm.etools.webtools.debug.launch.LaunchableURL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Keeps the per-project launchable URLs of the plugin in its state location across workbench
 * sessions: one line per project, its name and the URLs separated by spaces.
 */
public class SaveParticipant implements ISaveParticipant {
	private static final String URLS_FILE = "launchableURLs.properties"; //$NON-NLS-1$

	private static File getFile() {
		return FireclipsePlugin.getDefault().getStateLocation().append(URLS_FILE).toFile();
	}

	/**
	 * Reads the launchable URLs back; a null state, on the first run, has nothing to read.
	 */
	public void restore(ISavedState state) throws CoreException {
		File file = getFile();
		// With no saved state or no file, nothing is restored and the plugin keeps whatever URL
		// lists it already holds.
		if (state == null || !file.isFile()) {
			return;
		}
		Properties stored = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			stored.load(in);
		} catch (IOException e) {
			// The file is loaded before any project is touched, so a read failure leaves every URL
			// list unchanged and surfaces as an error status.
			throw new CoreException(new Status(IStatus.ERROR, FireclipsePlugin.PLUGIN_ID, e.getMessage(), e));
		}
		FireclipsePlugin plugin = FireclipsePlugin.getDefault();
		for (String name : stored.stringPropertyNames()) {
			// getProject returns a handle even for a name no longer in the workspace, so a removed
			// project's URLs are still set.
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			List<LaunchableURL> urls = new ArrayList<LaunchableURL>();
			// Saving ends each line with a space, which trim removes; "a b " splits into "a" and
			// "b". This holds only if no URL's text contains a space.
			for (String url : stored.getProperty(name).trim().split(" +")) { //$NON-NLS-1$
				try {
					urls.add(new LaunchableURL(url, project));
				} catch (MalformedURLException e) {
					// a URL that no longer parses is dropped
				}
			}
			// The list may be empty when every URL on the line failed to parse.
			plugin.setLaunchableURLS(project, urls);
		}
	}

	public void saving(ISaveContext context) throws CoreException {
		FireclipsePlugin plugin = FireclipsePlugin.getDefault();
		Properties stored = new Properties();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			StringBuilder line = new StringBuilder();
			// Each URL is written by its toString, with null entries skipped.
			for (LaunchableURL url : plugin.getLaunchableURLS(project)) {
				if (url != null) {
					line.append(url).append(' ');
				}
			}
			// A project with no URLs gets no key, so restore never sees an empty line for it.
			if (line.length() > 0) {
				stored.setProperty(project.getName(), line.toString());
			}
		}
		// The file is rewritten whole on every save, so a project left out here is gone after the
		// next restore.
		try (OutputStream out = new FileOutputStream(getFile())) {
			stored.store(out, null);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, FireclipsePlugin.PLUGIN_ID, e.getMessage(), e));
		}
		// Without a save number the next session's saved state can be null, and restore would then
		// read nothing.
		context.needSaveNumber();
	}

	/**
	 * The file is written in saving alone, so there is nothing to finish, prepare or undo here.
	 */
	public void doneSaving(ISaveContext context) {
	}

	public void prepareToSave(ISaveContext context) throws CoreException {
	}

	public void rollback(ISaveContext context) {
	}
}
