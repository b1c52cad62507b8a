package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{
  public static final int OPTS_ALL = 1;
  public static final int OPTS_OFF = 2;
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

  private BitSet options = new BitSet(12);

  private HexDumpEncoder hexEncoder = new HexDumpEncoder();

  private static String debugProperty = null;

  private static String helpText = null;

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

  private static final String[] categoryNames = { decodeString(decodeChars("")), decodeString(decodeChars("")), 
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
    decodeString(decodeChars("")), decodeString(decodeChars("")) };

  static
  {
    try
    {
      debugProperty = (String)AccessController.doPrivileged(new b());
    }
    catch (Exception e)
    {
      System.err.println(decodeString(decodeChars("")) + e.toString());
      debugProperty = null;
    }

    helpText = decodeString(decodeChars(""));

    if (strings[17].equalsIgnoreCase(debugProperty))
      System.out.println(decodeString(decodeChars("")));
  }

  public Debug()
  {
    try
    {
      loadOptions();
    } catch (Exception e) {
      System.out.println(strings[33] + e.toString());

      this.options = new BitSet(12);
    }
  }

  public Debug(BitSet options)
  {
    try
    {
      if (options != null)
        this.options = options;
      else
        loadOptions();
    }
    catch (Exception e) {
      System.out.println(strings[33] + e.toString());

      this.options = new BitSet(12);
    }
  }

  public void out(int category, String str)
  {
    String threadName = Thread.currentThread().getName();
    try
    {
      if ((category == 1) || (category == 2)) {
        return;
      }
      if (on(category)) {
        System.out.println(categoryNames[category] + " " + 
          (str.indexOf(threadName) >= 0 ? "" : threadName) + " " + str);
        System.out.flush();
      }
    } catch (Exception e) {
      System.out.println(strings[34] + e.toString());

      this.options = new BitSet(12);
    }
  }

  public void out(int category, byte[] buf)
  {
    String threadName = Thread.currentThread().getName();
    try
    {
      if ((category == 1) || (category == 2)) {
        return;
      }
      if (!on(category)) {
        return;
      }
      if (buf != null)
      {
        String encArr = this.hexEncoder.encodeBuffer(buf);
        System.out.println(categoryNames[category] + " " + threadName + " " + encArr);
        System.out.flush();
      } else {
        System.out.println(categoryNames[category] + strings[35]);
        System.out.flush();
      }
    } catch (Throwable t) {
      this.options = new BitSet(12);
    }
  }

  void out(int category, byte[] buf, String logStr) {
    out(category, buf);
  }

  public boolean on()
  {
    return (this.options.get(1)) || 
      (this.options.get(3)) || 
      (this.options.get(4)) || 
      (this.options.get(5)) || 
      (this.options.get(6)) || 
      (this.options.get(7)) || 
      (this.options.get(8)) || 
      (this.options.get(9)) || 
      (this.options.get(10)) || 
      (this.options.get(11));
  }

  public boolean on(int category)
  {
    return (this.options.get(category)) || (this.options.get(1));
  }

  public void set(int category)
  {
    if (category == 2)
      this.options = new BitSet(12);
    else
      this.options.set(category);
  }

  public void unset(int category)
  {
    if (category == 2)
      return;
    if (category == 1)
      this.options = new BitSet(12);
    else
      this.options.clear(category);
  }

  public String toString()
  {
    String operatorList = getClass().getName() + "";

    if (this.options.get(1))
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

    if (this.options.get(3))
      operatorList = operatorList + strings[7];
    if (this.options.get(4))
      operatorList = operatorList + strings[8];
    if (this.options.get(5))
      operatorList = operatorList + strings[10];
    if (this.options.get(6))
      operatorList = operatorList + strings[0];
    if (this.options.get(7))
      operatorList = operatorList + strings[1];
    if (this.options.get(8))
      operatorList = operatorList + strings[2];
    if (this.options.get(9))
      operatorList = operatorList + strings[3];
    if (this.options.get(10))
      operatorList = operatorList + strings[4];
    if (this.options.get(11))
      operatorList = operatorList + strings[5];

    operatorList = operatorList + "";

    return operatorList;
  }

  private void loadOptions()
  {
    if (debugProperty == null)
    {
      this.options.set(3);
    }
    else
    {
      Object localObject = null;

      StringTokenizer st = new StringTokenizer(debugProperty, strings[29]);

      while (st.hasMoreTokens()) {
        String option = st.nextToken();

        if (option.equalsIgnoreCase(strings[14])) {
          this.options = new BitSet(12);

          return;
        }

        if (option.equalsIgnoreCase(strings[17])) {
          this.options.set(1);

          return;
        }

        if ((option.equalsIgnoreCase(strings[19])) || 
          (option.equalsIgnoreCase(strings[7])))
          this.options.set(3);
        else if ((option.equalsIgnoreCase(strings[20])) || 
          (option.equalsIgnoreCase(strings[21])))
          this.options.set(4);
        else if (option.equalsIgnoreCase(strings[22]))
          this.options.set(9);
        else if (option.equalsIgnoreCase(strings[23]))
          this.options.set(7);
        else if ((option.equalsIgnoreCase(strings[24])) || 
          (option.equalsIgnoreCase(strings[25])))
          this.options.set(6);
        else if ((option.equalsIgnoreCase(strings[26])) || 
          (option.equalsIgnoreCase(strings[27])))
          this.options.set(10);
        else if ((option.equalsIgnoreCase(strings[28])) || 
          (option.equalsIgnoreCase(strings[30])) || 
          (option.equalsIgnoreCase(strings[31])) || 
          (option.equalsIgnoreCase(strings[32])))
          this.options.set(8);
        else if ((option.equalsIgnoreCase(strings[11])) || 
          (option.equalsIgnoreCase(strings[12])) || 
          (option.equalsIgnoreCase(strings[13])) || 
          (option.equalsIgnoreCase(strings[15])))
          this.options.set(5);
        else if (option.equalsIgnoreCase(strings[16]))
          this.options.set(11);
        else if (option.equalsIgnoreCase(strings[18]))
        {
          System.out.println(helpText);

          System.out.flush();

          System.exit(1);
        }
      }

      // Fall back to the application category when no option was recognized.
      if (this.options.isEmpty())
        this.options.set(3);
    }
  }

  // Single-character strings get their first character flipped before the main decoding pass.
  private static char[] decodeChars(String str)
  {
    char[] tmpBuf = str.toCharArray();

    while (tmpBuf.length >= 2) {
      return tmpBuf;
    }

    if (tmpBuf.length == 0)
    {
      return tmpBuf;
    }

    tmpBuf[0] = (char)(tmpBuf[0] ^ 0x30);

    return tmpBuf;
  }

  // Reverses the repeating five-value XOR applied to the stored strings.
  private static String decodeString(char[] str)
  {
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

    return new String(str).intern();
  }
}
