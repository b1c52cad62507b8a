package com.ibm.etools.webtools.debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The plugin's HTTP server: serves each workspace file at
 * <code>ProjectExplorer/&lt;project&gt;/&lt;project-relative path&gt;</code>, and 404 for anything else.
 */
public class WorkspaceServer implements HttpHandler {
	private static final String WORKSPACE_CONTEXT = "/ProjectExplorer/"; //$NON-NLS-1$

	private HttpServer server;

	public void start(String hostname, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(hostname, port), 0);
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
			IFile file = getFile(exchange.getRequestURI().getPath());
			if (file == null || !file.exists()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] content;
			try (InputStream in = file.getContents(true)) {
				content = in.readAllBytes();
			} catch (CoreException e) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String type = URLConnection.guessContentTypeFromName(file.getName());
			if (type != null) {
				exchange.getResponseHeaders().set("Content-Type", type); //$NON-NLS-1$
			}
			exchange.sendResponseHeaders(200, content.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content);
			}
		} finally {
			exchange.close();
		}
	}

	private static IFile getFile(String path) {
		if (path == null || !path.startsWith(WORKSPACE_CONTEXT)) {
			return null;
		}
		String rest = path.substring(WORKSPACE_CONTEXT.length());
		int slash = rest.indexOf('/');
		if (slash <= 0 || slash == rest.length() - 1) {
			return null;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(rest.substring(0, slash));
		return project.getFile(new Path(rest.substring(slash + 1)));
	}
}
