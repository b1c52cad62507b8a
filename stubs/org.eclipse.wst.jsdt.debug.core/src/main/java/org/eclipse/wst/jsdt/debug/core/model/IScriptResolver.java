/*
 * Stand-in for the JavaScript debugger bundle org.eclipse.wst.jsdt.debug.core, which no
 * registry serves: maps scripts to workspace files. Implementations are contributed to the
 * extension point org.eclipse.wst.jsdt.debug.core.scriptResolvers.
 */
package org.eclipse.wst.jsdt.debug.core.model;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.jsdt.debug.core.jsdi.ScriptReference;

public interface IScriptResolver {

	/**
	 * @return the workspace file of the script, or null when there is none
	 */
	IFile getFile(ScriptReference script);

	/**
	 * @return whether the script is the workspace file at the given path
	 */
	boolean matches(ScriptReference script, IPath path);
}
