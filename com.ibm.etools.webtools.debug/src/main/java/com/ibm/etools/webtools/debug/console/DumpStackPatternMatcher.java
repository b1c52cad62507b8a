package com.ibm.etools.webtools.debug.console;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.ui.console.IPatternMatchListener;
import org.eclipse.ui.console.PatternMatchEvent;
import org.eclipse.ui.console.TextConsole;

/**
 * Finds error lines and stack-dump lines in a console and links each to a search for its message:
 * <ul>
 * <li>browser errors such as <code>JavaScript error: http://host/a.js, line 3: x is not defined</code></li>
 * <li>the head of a stack dump such as <code>java.lang.IllegalStateException: not ready</code></li>
 * </ul>
 */
public class DumpStackPatternMatcher implements IPatternMatchListener {
	/** language, severity, and the message without its source location */
	private static final Pattern ERROR_LINE = Pattern.compile("(JavaScript|CSS) (error|warning): (?:\\S+, line \\d+: )?(.+)"); //$NON-NLS-1$
	/** the exception and its message */
	private static final Pattern STACK_DUMP_LINE = Pattern.compile("(?:Exception in thread \"[^\"]*\" )?((?:[a-z]\\w*\\.)+[A-Z]\\w*(?:Exception|Error)(?:: .+)?)"); //$NON-NLS-1$

	private TextConsole console;

	public String getPattern() {
		// The console tests the union of both patterns. matchFound matches the text again to see
		// which alternative applied, trying ERROR_LINE first.
		return ERROR_LINE.pattern() + "|" + STACK_DUMP_LINE.pattern(); //$NON-NLS-1$
	}

	/**
	 * No flags, so matching is case-sensitive: "javascript error:" is not picked up.
	 */
	public int getCompilerFlags() {
		return 0;
	}

	public String getLineQualifier() {
		// No qualifier, so every line is tested against the full pattern.
		return null;
	}

	public void connect(TextConsole console) {
		this.console = console;
	}

	public void disconnect() {
		console = null;
	}

	public void matchFound(PatternMatchEvent event) {
		// The field is read once, so a disconnect between the check and the uses cannot leave a
		// null here.
		TextConsole target = console;
		if (target == null) {
			return;
		}
		try {
			String line = target.getDocument().get(event.getOffset(), event.getLength());
			SearchErrorHyperlink link;
			Matcher m = ERROR_LINE.matcher(line);
			if (m.matches()) {
				// Group 3 is the message, 1 the language and 2 the severity. The sample in the
				// class comment gives JavaScript, error and "x is not defined".
				link = new SearchErrorHyperlink(m.group(3), m.group(1), m.group(2));
			} else {
				m = STACK_DUMP_LINE.matcher(line);
				if (!m.matches()) {
					return;
				}
				link = new SearchErrorHyperlink(m.group(1), "Java", "error"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			target.addHyperlink(link, event.getOffset(), event.getLength());
		} catch (BadLocationException e) {
			// the text is gone from the console
		}
	}
}
