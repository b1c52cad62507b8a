/*
 * Writes debug traces by category and tracks which categories are on. A static block reads a debug
 * property once, through a privileged action, and each instance parses it into a BitSet of
 * category flags via loadOptions unless a BitSet is supplied. The out methods print to standard
 * output, prefixed with the category's name and the thread name, when that category's bit or the
 * OPTS_ALL bit is set. set and unset change the bits, and OPTS_OFF clears them all. Any exception
 * while loading options or printing swaps in an empty BitSet, which turns all output off.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{
  /**
   * These constants are bit indices into options. OPTS_ALL turns on every category in on(int),
   * while OPTS_OFF is only a command to set and unset and is ignored by out.
   */
  public static final int OPTS_ALL = 1;
  public static final int OPTS_OFF = 2;
  /**
   * Only an initial size hint for each BitSet, which grows if a higher bit is set.
   */
  private final int optionCount = 12;

  public static final int OPTS_CAT_APPLICATION = 3;

  public static final int OPTS_CAT_CONTEXT = 4;

  public static final int OPTS_CAT_CREDENTIAL = 5;

  public static final int OPTS_CAT_MARSHAL = 6;

  public static final int OPTS_CAT_MIC = 7;

  public static final int OPTS_CAT_PROVIDER = 8;

  public static final int OPTS_CAT_WRAP = 9;

  public static final int OPTS_CAT_UNMARSHAL = 10;

  public static final int OPTS_CAT_QOP = 11;

  /**
   * A BitSet given to the constructor is used directly, so set and clear change the caller's
   * object, while resets replace it with a new one.
   */
  private BitSet options = new BitSet(optionCount);

  private HexDumpEncoder hexEncoder = new HexDumpEncoder();

  /**
   * Shared by all instances and read once per class load; it is null when reading it threw.
   */
  private static String debugProperty = null;

  private static String helpText = null;

  /**
   * Option tokens and output fragments, all referenced by fixed index, so their order must not
   * change.
   */
  private static String[] strings = { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")) };

  /**
   * Indexed directly by category constant in out, so entry i belongs to category i.
   */
  private static final String[] categoryNames = { decodeString(decodeChars("")), decodeString(decodeChars("")), 
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
    decodeString(decodeChars("")), decodeString(decodeChars("")) };

  static
  {
    try
    {
      // Runs the read through AccessController so it uses this class's permissions rather than
      // those of its callers.
      debugProperty = (String)AccessController.doPrivileged(new DebugPropertyAction());
    }
    catch (Exception e)
    {
      System.err.println(decodeString(decodeChars("")) + e.toString());
      debugProperty = null;
    }

    helpText = decodeString(decodeChars(""));

    // equalsIgnoreCase returns false for null, so nothing extra is printed when the property is
    // missing.
    if (strings[17].equalsIgnoreCase(debugProperty))
      System.out.println(decodeString(decodeChars("")));
  }

  /**
   * A failure in loadOptions leaves every category off instead of failing construction.
   */
  public Debug()
  {
    try
    {
      loadOptions();
    } catch (Exception e) {
      System.out.println(strings[33] + e.toString());

      this.options = new BitSet(optionCount);
    }
  }

  public Debug(BitSet options)
  {
    try
    {
      // A null argument falls back to parsing the property, as the no-argument constructor does.
      if (options != null)
        this.options = options;
      else
        loadOptions();
    }
    catch (Exception e) {
      System.out.println(strings[33] + e.toString());

      this.options = new BitSet(optionCount);
    }
  }

  public void out(int category, String str)
  {
    String threadName = Thread.currentThread().getName();
    try
    {
      // These two are control values, not categories, so nothing is printed for them.
      if ((category == OPTS_ALL) || (category == OPTS_OFF)) {
        return;
      }
      if (on(category)) {
        // The thread name is left out when the message already contains it; with thread "main" and
        // message "main: start", the line is the category name, two spaces, then the message.
        System.out.println(categoryNames[category] + " " + 
          (str.indexOf(threadName) >= 0 ? "" : threadName) + " " + str);
        System.out.flush();
      }
    } catch (Exception e) {
      // Turns every category off, so later calls print nothing.
      System.out.println(strings[34] + e.toString());

      this.options = new BitSet(optionCount);
    }
  }

  public void out(int category, byte[] buf)
  {
    String threadName = Thread.currentThread().getName();
    try
    {
      if ((category == OPTS_ALL) || (category == OPTS_OFF)) {
        return;
      }
      if (!on(category)) {
        return;
      }
      if (buf != null)
      {
        // Byte buffers are printed as a hex dump. Unlike the String form, the thread name is
        // always included here.
        String encArr = this.hexEncoder.encodeBuffer(buf);
        System.out.println(categoryNames[category] + " " + threadName + " " + encArr);
        System.out.flush();
      } else {
        // A null buffer prints the category name followed by a fixed fragment from the table.
        System.out.println(categoryNames[category] + strings[35]);
        System.out.flush();
      }
    } catch (Throwable t) {
      // Any Throwable, errors included, turns output off without printing anything.
      this.options = new BitSet(optionCount);
    }
  }

  void out(int category, byte[] buf, String logStr) {
    // Delegates to the two-argument form with the same category and buffer.
    out(category, buf);
  }

  public boolean on()
  {
    // True if OPTS_ALL or any of the nine category bits is set; the OPTS_OFF bit is not checked.
    return (this.options.get(OPTS_ALL)) || 
      (this.options.get(OPTS_CAT_APPLICATION)) || 
      (this.options.get(OPTS_CAT_CONTEXT)) || 
      (this.options.get(OPTS_CAT_CREDENTIAL)) || 
      (this.options.get(OPTS_CAT_MARSHAL)) || 
      (this.options.get(OPTS_CAT_MIC)) || 
      (this.options.get(OPTS_CAT_PROVIDER)) || 
      (this.options.get(OPTS_CAT_WRAP)) || 
      (this.options.get(OPTS_CAT_UNMARSHAL)) || 
      (this.options.get(OPTS_CAT_QOP));
  }

  public boolean on(int category)
  {
    // The OPTS_ALL bit makes every category report as on.
    return (this.options.get(category)) || (this.options.get(OPTS_ALL));
  }

  public void set(int category)
  {
    // OPTS_OFF replaces the set with an empty one; any other value sets just that bit.
    if (category == OPTS_OFF)
      this.options = new BitSet(optionCount);
    else
      this.options.set(category);
  }

  public void unset(int category)
  {
    // unset(OPTS_OFF) does nothing, and unset(OPTS_ALL) clears every category, not only the ALL
    // bit.
    if (category == OPTS_OFF)
      return;
    if (category == OPTS_ALL)
      this.options = new BitSet(optionCount);
    else
      this.options.clear(category);
  }

  public String toString()
  {
    String operatorList = getClass().getName() + "";

    // With OPTS_ALL set, only the class name and a localized label are returned, and no categories
    // are listed.
    if (this.options.get(OPTS_ALL))
    {
      PropertyResource prg = PropertyResource.getGeneralInstance();

      operatorList = operatorList + prg.getString(strings[9]) + "";

      return operatorList;
    }
    if (!on()) {
      PropertyResource prg = PropertyResource.getGeneralInstance();

      operatorList = operatorList + prg.getString(strings[6]) + "";

      return operatorList;
    }

    // Appends one table fragment per enabled category, in this fixed order rather than in bit
    // order.
    if (this.options.get(OPTS_CAT_APPLICATION))
      operatorList = operatorList + strings[7];
    if (this.options.get(OPTS_CAT_CONTEXT))
      operatorList = operatorList + strings[8];
    if (this.options.get(OPTS_CAT_CREDENTIAL))
      operatorList = operatorList + strings[10];
    if (this.options.get(OPTS_CAT_MARSHAL))
      operatorList = operatorList + strings[0];
    if (this.options.get(OPTS_CAT_MIC))
      operatorList = operatorList + strings[1];
    if (this.options.get(OPTS_CAT_PROVIDER))
      operatorList = operatorList + strings[2];
    if (this.options.get(OPTS_CAT_WRAP))
      operatorList = operatorList + strings[3];
    if (this.options.get(OPTS_CAT_UNMARSHAL))
      operatorList = operatorList + strings[4];
    if (this.options.get(OPTS_CAT_QOP))
      operatorList = operatorList + strings[5];

    operatorList = operatorList + "";

    return operatorList;
  }

  private void loadOptions()
  {
    // With no property value, only the application category is enabled.
    if (debugProperty == null)
    {
      this.options.set(OPTS_CAT_APPLICATION);
    }
    else
    {
      // strings[29] holds the delimiter characters that split the property into tokens.
      StringTokenizer st = new StringTokenizer(debugProperty, strings[29]);

      while (st.hasMoreTokens()) {
        String option = st.nextToken();

        // This token clears every bit set so far and stops parsing, so any later tokens are
        // ignored.
        if (option.equalsIgnoreCase(strings[14])) {
          this.options = new BitSet(optionCount);

          return;
        }

        // This token sets OPTS_ALL and stops parsing; bits set by earlier tokens stay set.
        if (option.equalsIgnoreCase(strings[17])) {
          this.options.set(OPTS_ALL);

          return;
        }

        // Several categories accept more than one token; tokens that match nothing are skipped.
        if ((option.equalsIgnoreCase(strings[19])) || 
          (option.equalsIgnoreCase(strings[7])))
          this.options.set(OPTS_CAT_APPLICATION);
        else if ((option.equalsIgnoreCase(strings[20])) || 
          (option.equalsIgnoreCase(strings[21])))
          this.options.set(OPTS_CAT_CONTEXT);
        else if (option.equalsIgnoreCase(strings[22]))
          this.options.set(OPTS_CAT_WRAP);
        else if (option.equalsIgnoreCase(strings[23]))
          this.options.set(OPTS_CAT_MIC);
        else if ((option.equalsIgnoreCase(strings[24])) || 
          (option.equalsIgnoreCase(strings[25])))
          this.options.set(OPTS_CAT_MARSHAL);
        else if ((option.equalsIgnoreCase(strings[26])) || 
          (option.equalsIgnoreCase(strings[27])))
          this.options.set(OPTS_CAT_UNMARSHAL);
        else if ((option.equalsIgnoreCase(strings[28])) || 
          (option.equalsIgnoreCase(strings[30])) || 
          (option.equalsIgnoreCase(strings[31])) || 
          (option.equalsIgnoreCase(strings[32])))
          this.options.set(OPTS_CAT_PROVIDER);
        else if ((option.equalsIgnoreCase(strings[11])) || 
          (option.equalsIgnoreCase(strings[12])) || 
          (option.equalsIgnoreCase(strings[13])) || 
          (option.equalsIgnoreCase(strings[15])))
          this.options.set(OPTS_CAT_CREDENTIAL);
        else if (option.equalsIgnoreCase(strings[16]))
          this.options.set(OPTS_CAT_QOP);
        else if (option.equalsIgnoreCase(strings[18]))
        {
          // The help token prints the help text and ends the JVM with status 1.
          System.out.println(helpText);

          System.out.flush();

          System.exit(1);
        }
      }

      // Fall back to the application category when no option was recognized.
      if (this.options.isEmpty())
        this.options.set(OPTS_CAT_APPLICATION);
    }
  }

  // Single-character strings get their first character flipped before the main decoding pass.
  private static char[] decodeChars(String str)
  {
    char[] tmpBuf = str.toCharArray();

    // Strings of two or more characters are returned unchanged; the loop body runs at most once.
    while (tmpBuf.length >= 2) {
      return tmpBuf;
    }

    if (tmpBuf.length == 0)
    {
      return tmpBuf;
    }

    // Only the single character of a one-character string reaches this line.
    tmpBuf[0] = (char)(tmpBuf[0] ^ 0x30);

    return tmpBuf;
  }

  // Reverses the repeating five-value XOR applied to the stored strings.
  private static String decodeString(char[] str)
  {
    // Position i selects key i % 5, so index 7 uses the third key; the passed array is changed in
    // place.
    for (int i = 0; i < str.length; i++) {
      switch (i % 5) {
      case 0:
        str[i] = (char)(str[i] ^ 0x37);

        break;
      case 1:
        str[i] = (char)(str[i] ^ 0x9);

        break;
      case 2:
        str[i] = (char)(str[i] ^ 0x14);

        break;
      case 3:
        str[i] = (char)(str[i] ^ 0x66);

        break;
      default:
        str[i] = (char)(str[i] ^ 0x30);
      }

    }

    // Interning makes equal results share one instance.
    return new String(str).intern();
  }
}
