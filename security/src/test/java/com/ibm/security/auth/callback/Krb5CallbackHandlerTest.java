/*
 * Tests the Kerberos callback handler by swapping the process's standard streams: scripted lines
 * replace standard input, standard output captures messages, and standard error captures prompts.
 * Each test builds its callbacks, passes them to one handle call, then checks what each callback
 * received and what was printed. The real streams are saved per test instance and put back after
 * every test.
 */
package com.ibm.security.auth.callback;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Krb5CallbackHandlerTest {

  /**
   * JUnit makes a new instance for each test method, so these fields hold the streams as they were
   * before that test replaced any of them.
   */
  private final InputStream stdin = System.in;
  private final PrintStream stdout = System.out;
  private final PrintStream stderr = System.err;

  @AfterEach
  void restore() {
    System.setIn(stdin);
    System.setOut(stdout);
    System.setErr(stderr);
  }

  /** Standard input as a terminal delivers it: one line per read, nothing more available. */
  private static void typeLines(String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    System.setIn(new InputStream() {
      int pos;

      @Override
      public int read() {
        // Masking with 0xff keeps bytes 128 to 255 positive, so a byte such as 0xFF is not
        // mistaken for the end-of-stream value -1.
        return pos < bytes.length ? bytes[pos++] & 0xff : -1;
      }

      @Override
      public int read(byte[] b, int off, int len) {
        // A bulk read stops after a newline, so a buffering reader cannot take more than one line
        // at once; for "alice\nse cret\r\n" the first read returns the 6 bytes "alice\n".
        if (pos >= bytes.length)
          return -1;
        int n = 0;
        while (n < len && pos < bytes.length) {
          b[off + n++] = bytes[pos];
          if (bytes[pos++] == '\n')
            break;
        }
        return n;
      }
    });
  }

  @Test
  void readsNamePasswordAndTextAndPrintsMessage() throws Exception {
    // The password line ends in "\r\n", so the password check below expects the carriage return to
    // be dropped, and the inner space to be kept.
    typeLines("alice\nse cret\r\nsome text\n");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream prompts = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    System.setErr(new PrintStream(prompts, true, StandardCharsets.UTF_8));

    NameCallback name = new NameCallback("Name: ");
    PasswordCallback password = new PasswordCallback("Password: ", false);
    TextInputCallback text = new TextInputCallback("Text: ");
    TextOutputCallback message = new TextOutputCallback(TextOutputCallback.WARNING, "ticket expires soon");
    new Krb5CallbackHandler().handle(new Callback[] { name, password, text, message });

    assertEquals("alice", name.getName());
    assertArrayEquals("se cret".toCharArray(), password.getPassword());
    assertEquals("some text", text.getText());
    assertTrue(out.toString(StandardCharsets.UTF_8).contains("ticket expires soon"));
    // Prompts are expected on standard error exactly as given, with no line breaks added between
    // them.
    assertEquals("Name: Password: Text: ", prompts.toString(StandardCharsets.UTF_8));
  }

  @Test
  void rejectsUnsupportedCallback() {
    Callback unsupported = new Callback() {
    };
    UnsupportedCallbackException e = assertThrows(UnsupportedCallbackException.class,
        () -> new Krb5CallbackHandler().handle(new Callback[] { new NameCallback("Name: "), unsupported }));
    assertEquals(unsupported, e.getCallback());
  }

  @Test
  void passwordAtEndOfInputGivesNoPassword() throws Exception {
    // Only one line is supplied, so the password read meets end of input and is expected to leave
    // the password null rather than throw.
    typeLines("bob\n");
    System.setErr(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
    NameCallback name = new NameCallback("Name: ");
    PasswordCallback password = new PasswordCallback("Password: ", false);
    new Krb5CallbackHandler().handle(new Callback[] { name, password });

    assertEquals("bob", name.getName());
    assertNull(password.getPassword());
  }
}
