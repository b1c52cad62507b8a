/*
 * Holds a URL offered for launching, with a selected flag and an optional owning project. It is
 * built from the plugin's workspace URL, from a string plus project, or from a ready URL.
 */
package com.ibm.etools.webtools.debug.launch;

import com.ibm.etools.webtools.debug.FireclipsePlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IProject;

public class LaunchableURL {
	protected URL url;
	protected Boolean selected;
	private IProject project;

	/**
	 * A malformed workspace URL is only printed, leaving url null.
	 */
	public LaunchableURL() {
		try {
			this.url = new URL(FireclipsePlugin.getDefault().getWorkspaceURL());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.selected = Boolean.valueOf(false);
	}
	
	public IProject getProject() {
		return this.project ;
	}
	
	public LaunchableURL(String url, IProject project) throws MalformedURLException {
		this.url = new URL(url);
		this.project = project;
		this.selected = Boolean.valueOf(false);
	}
	
	/**
	 * Rejects null by throwing MalformedURLException; URLs built this way start selected and have
	 * no project.
	 */
	public LaunchableURL(URL browse_this) throws MalformedURLException {
		if (browse_this == null) {
			throw new MalformedURLException("Launchable URL constructor got a null URL argument");
		}
		this.url = browse_this;
		this.selected = Boolean.valueOf(true);
	}
	public URL getUrl() {
		return url;
	}
	public void setUrl(URL url) {
		this.url = url;
	}
	public Boolean getSelected() {
		return selected;
	}
	public void setSelected(Boolean selected) {
		this.selected = selected;
	}
	public String toString() {
		return this.url.toExternalForm();
	}
	/**
	 * Compares only the URLs through URL.equals, ignoring the selected flag and the project.
	 */
	public boolean contentsEqual(LaunchableURL otherURL) {
		return url.equals(otherURL.url);
	}
}
