package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Krb5Debug is a debugging class which encapsulates information about Kerberos debugging
 * messages and the facility it uses to format and output this information.
 */
public class Krb5Debug {

	/** Turn on message for all debug levels */
	public static final int ALL = 1;
	/** Turn off all debugging messages */
	public static final int OFF = 2;
	/** Turn on messages for the credentials cache debug level */
	public static final int CCACHE = 3;
	/** Turn on messages for the authentication debug level */
	public static final int AS = 4;
	/** Turn on messages for the configuration debug level */
	public static final int CONFIG = 5;
	/** Turn on messages for the exception debug level */
	public static final int EXCEPTION = 6;
	/** Turn on messages for the cryptography debug level */
	public static final int CRYPTO = 7;
	/** Turn on messages for the keytab file debug level */
	public static final int KTAB = 8;
	/** Turn on messages for the KDC debug level */
	public static final int KDC = 9;
	/** Turn on messages for the replay cache debug level */
	public static final int RCACHE = 10;
	/** Turn on messages for the ticket granting server debug level */
	public static final int TGS = 11;
	/** Turn on messages for the tool debug level */
	public static final int TOOL = 12;
	/** Turn on messages for the utility debug level */
	public static final int UTIL = 13;
	/** Largest value for the debug category */
	public static final int LAST = UTIL;

	/**
	 * Count of the defined debugging categories
	 */
	private static final int categoryCount = LAST + 1;

	/**
	 * Set of debug categories that are turned on
	 */
	private static BitSet enabledCategories = new BitSet(categoryCount);

	private static String debugProperty;
	private static String helpMessage;
	private static String description;

	/**
	 * Encoded message texts and configuration tokens.
	 */
	private static String[] messages = { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };

	/**
	 * Constant array of debug category prefixes for all possible debug levels.
	 */
	private static final String categoryPrefixes[];
	static {
		categoryPrefixes = new String[] {
		/*
		 * Setup the mapping for the debug category codes to the category
		 * prefix. Use the integer value of the debug level as the numeric index
		 * into the category prefixes array.
		 */
		fromXorChars(toXorChars("")),
				fromXorChars(toXorChars("")),
				fromXorChars(toXorChars("")),
				fromXorChars(toXorChars("")),
				fromXorChars(toXorChars("")),
				fromXorChars(toXorChars("")),
				fromXorChars(toXorChars("")),
				fromXorChars(toXorChars("")),
				fromXorChars(toXorChars("")),
				fromXorChars(toXorChars("")),
				fromXorChars(toXorChars("")),
				fromXorChars(toXorChars("")),
				fromXorChars(toXorChars("")),
				fromXorChars(toXorChars(""))
		};
	}

	static {
		String help = fromXorChars(toXorChars(""));
		
		try {
			helpMessage = help;
			debugProperty = (String) AccessController.doPrivileged(new DebugPropertyAction()); 
			loadConfig();

			/*
			 * Initialize the enabled/disabled description.
			 */
			updateDescription();
		} catch (Exception e) {
			System.err.println(fromXorChars(toXorChars("")) + e.toString());
			/*
			 * Always turn debugging on if we encounter an error getting the
			 * native system value.
			 */
			enabledCategories.set(KDC);
			debugProperty = null;
		}
	}

	private String label;
	private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	/**
	 * Construct an Krb5Debug instance with an empty label.
	 */
	public Krb5Debug() {
		this(null);
	}

	/**
	 * Construct an Krb5Debug instance with specific label.
	 * 
	 * @param label
	 *            labels the source of the debugging message.
	 */
	public Krb5Debug(String label) {
		if (label != null) {
			this.label = label;
		} else {
			this.label = "";
		}
	}

	/**
	 * Generates a print line that is identified with the debug category and the
	 * label of the Krb5Debug instance (if any). The message parameter is output
	 * as the value. If the debug category is enabled and is neither "ALL" nor
	 * "OFF" the print line is output.
	 * 
	 * @param module
	 *            is a value that describes the component that is being debugged
	 *            and is used to categorize the debugging output.
	 * @param message
	 *            is the debugging text that will be displayed.
	 */
	public void out(int module, String message) {
		String threadName = Thread.currentThread().getName();

		if (module == ALL || module == OFF) {
			return;
		}

		try {
			if (on(module)) {
				String line;
				if (this.label != null) {
					line = Krb5Debug.categoryPrefixes[module]
							+ this.label
							+ " "
							+ (this.label.indexOf(threadName) >= 0 ? ""
									: threadName) + " " + message;
				} else {
					line = Krb5Debug.categoryPrefixes[module]
							+ " "
							+ (this.label.indexOf(threadName) >= 0 ? ""
									: threadName) + " " + message;
				}

				System.out.println(line);
				System.out.flush();
			}
		} catch (Exception ex) {
			System.out.println(messages[16] + ex.toString());
			enabledCategories = new BitSet(categoryCount);
			updateDescription();
		}
	}

	/**
	 * Generates a print line that is identified with the debug category and the
	 * label of the Krb5Debug instance (if any). The supplied byte array is
	 * displayed in hex format. If the debug category is enabled and is neither
	 * "ALL" nor "OFF" the print line is output.
	 * 
	 * @param module
	 *            is a value that describes the component that is being debugged
	 *            and is used to categorize the debugging output.
	 * @param data
	 *            is the debugging data that will be displayed in hex format.
	 */
	public void out(int module, byte[] data) {
		String threadName = Thread.currentThread().getName();

		if (module == ALL || module == OFF) {
			return;
		}

		try {
			if (on(module)) {
				String line = null;
				if (data == null) {
					if (this.label != null) {
						line = Krb5Debug.categoryPrefixes[module] + this.label
								+ messages[37];
					} else {
						line = Krb5Debug.categoryPrefixes[module]
								+ messages[37];
					}
				} else {
					String hex = this.hexEncoder.encodeBuffer(data);

					if (this.label != null) {
						line = Krb5Debug.categoryPrefixes[module]
								+ this.label
								+ " "
								+ (this.label.indexOf(threadName) >= 0 ? ""
										: threadName) + " " + hex;
					} else {
						line = Krb5Debug.categoryPrefixes[module]
								+ " "
								+ (this.label.indexOf(threadName) >= 0 ? ""
										: threadName) + " " + hex;
					}
				}

				System.out.println(line);
				System.out.flush();
			}
		} catch (Throwable t) {
			enabledCategories = new BitSet(categoryCount);
			updateDescription();
		}
	}

	/**
	 * Display the specified keyval bytes in hex format. This is the same
	 * functionality as out(int, byte[]); the label is ignored.
	 */
	void outBytes(int module, byte[] keyval, String label) {
		out(module, keyval);
	}

	/**
	 * Determine if we have enabled debugging for at least one of the debug
	 * categories.
	 * 
	 * This should be used by calling functions that want to find out if any of
	 * the debug categories are enabled.
	 * 
	 * @return boolean TRUE if any debugging is enabled; FALSE otherwise.
	 */
	public static boolean on() {
		/*
		 * Examine each debug category that has some connection to Krb5Debug
		 * (other than OFF) to determine if any one has been turned on.
		 */
		return (enabledCategories.get(ALL) || enabledCategories.get(KDC)
				|| enabledCategories.get(CCACHE)
				|| enabledCategories.get(CONFIG)
				|| enabledCategories.get(EXCEPTION)
				|| enabledCategories.get(CRYPTO) || enabledCategories.get(AS)
				|| enabledCategories.get(TGS) || enabledCategories.get(KTAB)
				|| enabledCategories.get(RCACHE) || enabledCategories.get(UTIL) || enabledCategories
					.get(TOOL));
	}

	/**
	 * Determine if we have enabled debugging for the debug category specified
	 * by the indexing argument.
	 * 
	 * @param module
	 *            is the debug category, selected from the various category
	 *            constants.
	 * @return boolean TRUE if the debug category is enabled; FALSE otherwise.
	 */
	public static boolean on(int module) {
		return (enabledCategories.get(module) || enabledCategories.get(ALL));
	}

	/**
	 * Enable debugging for the debug category specified by the indexing
	 * argument.
	 * 
	 * @param module
	 *            is the debug category, selected from the various category
	 *            constants.
	 */
	public synchronized void set(int module) {
		if (module == OFF) {
			enabledCategories = new BitSet(categoryCount);
		} else {
			if (isValidCategory(module)) {
				enabledCategories.set(module);
			}
		}
		updateDescription();
	}

	/**
	 * Determines if the supplied category is valid
	 * 
	 * @param module
	 *            is an integer representing a debug category
	 * @return boolean representing if the category is valid.
	 */
	private boolean isValidCategory(int module) {
		return (module >= ALL && module <= LAST);
	}

	/**
	 * Disable debugging for the debug category specified by the indexing
	 * argument.
	 * 
	 * @param module
	 *            is the debug category, selected from the various category
	 *            constants.
	 */
	public void unset(int module) {
		if (module == OFF) {
			return;
		} else if (module == ALL) {
			enabledCategories = new BitSet(categoryCount);
		} else {
			if (isValidCategory(module)) {
				enabledCategories.clear(module);
			}
		}
		updateDescription();
	}

	/**
	 * Return the description of the current debug settings.
	 * 
	 * @return String the description that summarizes the set of debug settings.
	 */
	public String toString() {
		return Krb5Debug.description;
	}

	/**
	 * Update the description of the debug settings. The description
	 * reflects which debug levels are turned on.
	 */
	private synchronized static void updateDescription() {
		String en = messages[2];

		if (enabledCategories.get(ALL)) {
			Krb5Debug.description = en + messages[4];
		} else if (!on()) {
			Krb5Debug.description = en + messages[7];
		} else {
			StringBuffer buf = new StringBuffer(en);

			if (enabledCategories.get(KDC)) {
				buf.append(messages[11]);
			}
			if (enabledCategories.get(CONFIG)) {
				buf.append(messages[1]);
			}
			if (enabledCategories.get(EXCEPTION)) {
				buf.append(messages[3]);
			}
			if (enabledCategories.get(CCACHE)) {
				buf.append(messages[5]);
			}
			if (enabledCategories.get(AS)) {
				buf.append(messages[6]);
			}
			if (enabledCategories.get(TGS)) {
				buf.append(messages[8]);
			}
			if (enabledCategories.get(CRYPTO)) {
				buf.append(messages[9]);
			}
			if (enabledCategories.get(KTAB)) {
				buf.append(messages[10]);
			}
			if (enabledCategories.get(RCACHE)) {
				buf.append(messages[12]);
			}
			if (enabledCategories.get(UTIL)) {
				buf.append(messages[13]);
			}
			if (enabledCategories.get(TOOL)) {
				buf.append(messages[0]);
			}

			/*
			 * Put the closing bracket on the buffer when there is a space at
			 * the end of the description.
			 */
			int index = buf.length() - 1;
			if (buf.charAt(index) == ' ') {
				buf.setCharAt(index, ']');
			} else {
				buf.append("");
			}

			Krb5Debug.description = buf.toString();
		}
	}

	/**
	 * Prints the exception's string form. Exceptions of the EXCEPTION category
	 * are always printed; other categories only when they are enabled.
	 * 
	 * @param module
	 *            is a value that describes the component that is being debugged
	 *            and is used to categorize the debugging output.
	 * @param e
	 *            is the exception that will be displayed.
	 */
	public void out(int module, Exception e) {
		if (e == null) {
			return;
		}

		try {
			if ((module != EXCEPTION) && !on(module)) {
				return;
			}

			System.out.println(e.toString());
			System.out.flush();
		} catch (Exception ex) {
			System.out.println(messages[14] + ex.toString());
			enabledCategories = new BitSet(categoryCount);
			updateDescription();
		}
	}

	/**
	 * Generates a print line that is identified with the debug category and the
	 * label of the Krb5Debug instance (if any), followed by the stack trace of
	 * the exception. Exceptions of the EXCEPTION category are always printed;
	 * other categories only when they are enabled.
	 * 
	 * @param module
	 *            is a value that describes the component that is being debugged
	 *            and is used to categorize the debugging output.
	 * @param e
	 *            is the exception that will have the stack trace printed.
	 */
	public void exception(int module, Exception e) {
		if (e == null) {
			return;
		}

		try {
			if ((module != EXCEPTION) && !on(module)) {
				return;
			}

			String line = null;
			if (this.label != null) {
				line = Krb5Debug.categoryPrefixes[module] + this.label;
			} else {
				line = Krb5Debug.categoryPrefixes[module];
			}

			System.out.println(line);
			e.printStackTrace();
			System.out.flush();

		} catch (Exception ex) {
			System.out.println(messages[15] + ex.toString());
			enabledCategories = new BitSet(categoryCount);
			updateDescription();
		}
	}

	/**
	 * Examines the debug configuration string that activates selective
	 * debugging and turns on debugging for the debug categories that are
	 * specified in the string. A help token prints the help message and
	 * exits the VM.
	 */
	private static void loadConfig() {
		if (debugProperty == null) {
			enabledCategories.set(OFF);

			return;
		}

		StringTokenizer st = null;
		boolean done = false;

		st = new StringTokenizer(debugProperty, messages[26]);

		while (!done && st.hasMoreTokens()) {
			String token = st.nextToken();

			if (token.equalsIgnoreCase(messages[17])) {
				// We're told to turn all debugging off.
				enabledCategories = new BitSet(categoryCount);
				done = true;
			} else if (token.equalsIgnoreCase(messages[23])) {
				// We're told to turn all debugging on.
				enabledCategories.set(ALL);
				done = true;
			} else if (token.equalsIgnoreCase(messages[25])) {
				enabledCategories.set(KDC);
			} else if (token.equalsIgnoreCase(messages[28])) {
				enabledCategories.set(CCACHE);
			} else if (token.equalsIgnoreCase(messages[30])) {
				enabledCategories.set(AS);
			} else if (token.equalsIgnoreCase(messages[32])) {
				enabledCategories.set(TGS);
			} else if (token.equalsIgnoreCase(messages[34])) {
				enabledCategories.set(CRYPTO);
			} else if (token.equalsIgnoreCase(messages[36])
					|| token.equalsIgnoreCase(messages[19])) {
				enabledCategories.set(CONFIG);
			} else if (token.equalsIgnoreCase(messages[20])) {
				enabledCategories.set(KTAB);
			} else if (token.equalsIgnoreCase(messages[22])
					|| token.equalsIgnoreCase(messages[24])) {
				enabledCategories.set(EXCEPTION);
			} else if (token.equalsIgnoreCase(messages[27])) {
				enabledCategories.set(RCACHE);
			} else if (token.equalsIgnoreCase(messages[29])) {
				enabledCategories.set(UTIL);
			} else if (token.equalsIgnoreCase(messages[31])
					|| token.equalsIgnoreCase(messages[33])) {
				enabledCategories.set(TOOL);
			} else if (token.equalsIgnoreCase(messages[35])
					|| token.equalsIgnoreCase(messages[18])
					|| token.equalsIgnoreCase("")
					|| token.equalsIgnoreCase(messages[21])) {
				System.out.println(helpMessage);
				System.out.flush();
				System.exit(0);
			}
		}

		if (enabledCategories.isEmpty()) {
			enabledCategories.set(KDC);
		}
	}

	/**
	 * First step of decoding an XOR-encoded string; a single character gets
	 * an extra XOR.
	 * 
	 * @param argString
	 *            the encoded string
	 * @return the characters of the string
	 */
	private static char[] toXorChars(String argString) {
		char[] chars = argString.toCharArray();

		if (chars.length < 2) {
			chars[0] ^= 0x53;
		}

		return chars;
	}

	/**
	 * Decodes XOR-encoded characters with a repeating five-value key.
	 * 
	 * @param argChars
	 *            the characters to be decoded
	 * @return a string from the specified character array
	 */
	private static String fromXorChars(char[] argChars) {
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 13;
				break;
			case 1:
				key = 60;
				break;
			case 2:
				key = 93;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 83;
				break;
			}
			argChars[i] = (char) (argChars[i] ^ key);
			i++;
		} while (i < argChars.length);
		return new String(argChars).intern();
	}
}
