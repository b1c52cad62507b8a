/*
 * Stand-in for the JavaScript debugger bundle org.eclipse.wst.jsdt.debug.core, which no
 * registry serves: a script loaded by the debugged page.
 */
package org.eclipse.wst.jsdt.debug.core.jsdi;

import java.net.URI;

public interface ScriptReference {

	/**
	 * @return the URI the script was loaded from
	 */
	URI sourceURI();
}
