/*
 * Builds a console hyperlink whose click opens a local HTML search page in a browser, passing a
 * quoted search string made from language, severity and message. The page is copied once from a
 * template bundled with the plugin into the plugin's state location, and is opened with the
 * encoded search string as its q query parameter.
 */
package com.ibm.etools.webtools.debug.console;

import com.ibm.etools.webtools.debug.FireclipseLogger;
import com.ibm.etools.webtools.debug.FireclipsePlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.console.IHyperlink;

/**
 * Click/linkActivated on a console error message in the console view search document and open the search page.
 */
public class SearchErrorHyperlink implements IHyperlink {
	/**
	 * Tracing is on only when the plugin instance exists, the plugin is debugging, and the console
	 * debug option is "true".
	 */
	private static boolean debug(){
		final String key = "com.ibm.etools.webtools.debug/debug/console";
		final String flag = Platform.getDebugOption(key);
		if( null != FireclipsePlugin.getDefault() && FireclipsePlugin.getDefault().isDebugging() && "true".equalsIgnoreCase(flag) ) {
			return true;
		} else return false;
	}

	private static final String DOC_SEARCH_PAGE_TEMPLATE_HTM = "doc/SearchPage_Template.htm";

	private String search_string;

	/**
	 * Example: language "JavaScript", severity "error", message "x is not defined" gives:
	 * JavaScript error "x is not defined". A null language or message becomes the text "null".
	 */
	public SearchErrorHyperlink (String source_independent_message, String language, String severity) {
		search_string = new StringBuilder(String.valueOf(language)).
		append(' ').append(severity).append(" \"").append(source_independent_message).append("\"").toString();
	}

		public void linkActivated() {
		if(debug()) System.out.println("Fireclipse.SearchErrorHyperlink.linkActivated for " + search_string);
		IPath state = FireclipsePlugin.getDefault().getStateLocation();
		IPath search_page = state.append("SearchError.htm");
		File search_page_file = search_page.toFile();
		// The template is copied only when the file cannot be read. If the file exists but is
		// unreadable, createNewFile returns false, so no copy is made, yet the browser is still
		// launched below.
		if( ! search_page_file.canRead()) {
			try {
				if( search_page_file.createNewFile() ) {
					IPath template_file_path = new Path(DOC_SEARCH_PAGE_TEMPLATE_HTM);
					InputStream in =  FileLocator.openStream(FireclipsePlugin.getDefault().getBundle(), template_file_path, false);
					OutputStream out = new FileOutputStream(search_page_file);
					byte[] buf = new byte[1024];
					int len;
					// The loop ends when read returns -1 at end of stream.
					while((len = in.read(buf))>0){
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				}
			} catch (FileNotFoundException e) {
				// A page that could not be copied is removed, so the next click copies again.
				search_page_file.delete();
				FireclipseLogger.showError(e, "FireclipsePlugin needs " + DOC_SEARCH_PAGE_TEMPLATE_HTM + " for search error hyperlinks");
				return;
			} catch (IOException e) {
				search_page_file.delete();
				FireclipseLogger.showError(e, "FireclipsePlugin failed to copy " + DOC_SEARCH_PAGE_TEMPLATE_HTM + " for search error hyperlinks");
				return;
			} 
		}
		try {
			URL file_url = search_page_file.toURI().toURL();
			// URLEncoder with UTF-8 turns spaces into "+" and quotes into "%22", e.g.
			// ?q=JavaScript+error+%22x+is+not+defined%22.
			String search_url = new StringBuilder(file_url.toString()).append("?q=").append(URLEncoder.encode(search_string, "UTF-8")).toString();
			FireclipsePlugin.launchBrowser(search_url, "Fireclipse Search Error");
		} catch (MalformedURLException e) {
			if(debug()) FireclipseLogger.logTraceMessage("Fireclipse SearchErrorHyperlink fails to form search page url", e);
		} catch (UnsupportedEncodingException e) {
			if(debug()) FireclipseLogger.logTraceMessage("Fireclipse SearchErrorHyperlink fails to form search page url", e);
		}
	}

	public void linkEntered() {
		if(debug()) System.out.println("Fireclipse.SearchErrorHyperlink.linkEntered");
	}

	public void linkExited() {
		if(debug()) System.out.println("Fireclipse.SearchErrorHyperlink.linkExited");
	}

}
