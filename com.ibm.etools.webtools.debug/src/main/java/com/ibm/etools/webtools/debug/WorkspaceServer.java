package com.ibm.etools.webtools.debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The plugin's HTTP server: serves each workspace file at
 * <code>ProjectExplorer/&lt;project&gt;/&lt;project-relative path&gt;</code>, a page of links to the open
 * projects at <code>ProjectExplorer/</code> and to the members of a project or folder at its URL,
 * and 404 for anything else.
 */
public class WorkspaceServer implements HttpHandler {
	private static final String WORKSPACE_CONTEXT = "/ProjectExplorer/"; //$NON-NLS-1$

	private HttpServer server;

	public void start(String hostname, int port) throws IOException {
		// A backlog of 0 leaves the queue length to the system default.
		server = HttpServer.create(new InetSocketAddress(hostname, port), 0);
		// One context at the root sends every path to handle, so paths outside the workspace get
		// 404 here.
		server.createContext("/", this); //$NON-NLS-1$
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			IResource resource = getResource(exchange.getRequestURI().getPath());
			if (resource == null || !resource.isAccessible()) {
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] content;
			try {
				content = resource instanceof IContainer ? getLinks((IContainer) resource) : getContents((IFile) resource);
			} catch (CoreException e) {
				// A failure while reading the workspace answers 404; an IOException instead
				// propagates, with the exchange still closed below.
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			// The guess can be null for an unknown extension, and then no Content-Type is sent.
			String type = resource instanceof IContainer ? "text/html; charset=UTF-8" : URLConnection.guessContentTypeFromName(resource.getName()); //$NON-NLS-1$
			if (type != null) {
				exchange.getResponseHeaders().set("Content-Type", type); //$NON-NLS-1$
			}
			// An empty file gives 0, which this server takes as chunked; the body then simply ends
			// empty.
			exchange.sendResponseHeaders(200, content.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content);
			}
		} finally {
			exchange.close();
		}
	}

	private static byte[] getContents(IFile file) throws CoreException, IOException {
		// True reads the file even when the workspace is out of sync with the file system.
		try (InputStream in = file.getContents(true)) {
			return in.readAllBytes();
		}
	}

	/** A plain page that links each accessible member; a folder's or project's link ends with /. */
	private static byte[] getLinks(IContainer container) throws CoreException {
		StringBuilder page = new StringBuilder("<html><body>\n"); //$NON-NLS-1$
		for (IResource member : container.members()) {
			if (member.isAccessible()) {
				// E.g. folder "/proj/web" links to "/ProjectExplorer/proj/web/".
				String href = WORKSPACE_CONTEXT + member.getFullPath().makeRelative() + (member instanceof IContainer ? "/" : ""); //$NON-NLS-1$ //$NON-NLS-2$
				page.append("<a href=\"").append(href).append("\">").append(member.getName()).append("</a><br>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		return page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$
	}

	private static IResource getResource(String path) {
		// The added slash lets "/ProjectExplorer" with no trailing slash match as well.
		if (path == null || !(path + "/").startsWith(WORKSPACE_CONTEXT)) { //$NON-NLS-1$
			return null;
		}
		// Keeps the leading slash: "/ProjectExplorer/p/a.html" looks up "/p/a.html", and
		// "/ProjectExplorer/" looks up the root.
		return ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(path.substring(WORKSPACE_CONTEXT.length() - 1)));
	}
}
