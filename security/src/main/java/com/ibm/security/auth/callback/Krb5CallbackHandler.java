/*
 * Answers JAAS callbacks on the console in two passes. The first pass sorts the callbacks by type
 * and prints each text-output message to standard output at once, with a localized label chosen by
 * its message type. The second pass prompts on standard error and reads standard input to fill the
 * name, password and text-input callbacks, in that order. A callback of any other type ends the
 * first pass with an exception, before any prompt is shown.
 */
package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.util.Password;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class Krb5CallbackHandler implements CallbackHandler {
  public void handle(Callback[] callbacks)
    throws IOException, UnsupportedCallbackException
  {
    // A null array is treated as having nothing to handle.
    if (callbacks == null)
      return;

    TextOutputCallback toCb = null;
    NameCallback nameCb = null;
    PasswordCallback pwdCb = null;
    TextInputCallback tiCb = null;

    PropertyResource prg = PropertyResource.getGeneralInstance();

    // A later callback of the same input type replaces an earlier one, so only the last of each
    // type is answered.
    for (int i = 0; i < callbacks.length; i++) {
      if (callbacks[i] instanceof NameCallback) {
        nameCb = (NameCallback)callbacks[i];
      } else if (callbacks[i] instanceof PasswordCallback) {
        pwdCb = (PasswordCallback)callbacks[i];
      } else if (callbacks[i] instanceof TextInputCallback) {
        tiCb = (TextInputCallback)callbacks[i];
      } else if (callbacks[i] instanceof TextOutputCallback) {
        toCb = (TextOutputCallback)callbacks[i];
        String info = null;
        // Maps message type to table slot: 0 to slot 1, 1 to slot 2, 2 to slot 3, and any other
        // value to slot 0.
        switch (toCb.getMessageType()) {
        case 0:
          info = prg.getString(strings[1]);
          break;
        case 2:
          info = prg.getString(strings[3]);
          break;
        case 1:
          info = prg.getString(strings[2]);
          break;
        default:
          info = prg.getString(strings[0]);
        }
        // The text found in the table is looked up again as a resource key, so the printed label
        // comes from two getString calls.
        info = prg.getString(info);
        System.out.println(info + " " + toCb.getMessage() + "\n");
        System.out.flush();
      } else {
        // Thrown mid-loop, so text-output messages already reached have been printed but no input
        // has been read.
        throw new UnsupportedCallbackException(callbacks[i]);
      }
    }

    if (nameCb != null) {
      System.err.print(nameCb.getPrompt());
      System.err.flush();
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

      // readLine returns null at end of input, and that null is passed on as the name.
      nameCb.setName(in.readLine());
    }

    if (pwdCb != null) {
      System.err.print(pwdCb.getPrompt());
      System.err.flush();

      // A null result leaves the callback's password unset.
      char[] result = Password.readPassword(System.in);

      if (result != null) {
        pwdCb.setPassword(result);
      }

    }

    if (tiCb != null) {
      System.err.print(tiCb.getPrompt());
      System.err.flush();
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

      tiCb.setText(in.readLine());
    }
  }

  /**
   * Four labels, indexed by the slot chosen from a message type in handle.
   */
  private static String[] strings;

  static
  {
    String[] strs = new String[4];
    String[] tmp = strs;
    int tmpTwo = 0;

    // Slots are filled in order 0 to 3; handle depends on this order.
    tmp[tmpTwo] = decodeString("".toCharArray()); tmpTwo++;
    tmp[tmpTwo] = decodeString("".toCharArray()); tmpTwo++;
    tmp[tmpTwo] = decodeString("".toCharArray()); tmpTwo++;
    tmp[tmpTwo] = decodeString("".toCharArray());
    strings = strs;
  }

  // Reverses the repeating five-value XOR applied to the stored strings.
  private static String decodeString(char[] str)
  {
    // Position i selects key i % 5, so index 7 uses the third key; the passed array is changed in
    // place.
    for (int i = 0; i < str.length; i++) {
      switch (i % 5) {
      case 0:
        str[i] = (char)(str[i] ^ 56);

        break;
      case 1:
        str[i] = (char)(str[i] ^ 79);

        break;
      case 2:
        str[i] = (char)(str[i] ^ 36);

        break;
      case 3:
        str[i] = (char)(str[i] ^ 107);

        break;
      default:
        str[i] = (char)(str[i] ^ 38);
      }

    }

    return new String(str).intern();
  }
}
