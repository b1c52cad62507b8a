package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads a password, one line of characters, from an input stream.
 */
public class Password {

  /**
   * Reads one line of password characters. When the input is the terminal the characters
   * are read without echo. The stream is read a byte at a time, so nothing after the line is
   * taken from it.
   *
   * @return the characters of the line without its line end, or null when the input ends
   *         before anything is read
   */
  public static char[] readPassword(InputStream in) throws IOException {
    Console console = System.console();
    // The console is used only when the stream is System.in itself and a terminal exists; any
    // other stream, even one wrapping standard input, is read byte by byte below.
    if (in == System.in && console != null)
      return console.readPassword();

    ByteArrayOutputStream line = new ByteArrayOutputStream();
    // This tells an empty line from end of input: "\n" gives an empty array, and no bytes at all
    // give null.
    boolean readAny = false;
    int c;
    while ((c = in.read()) != -1) {
      readAny = true;
      if (c == '\n')
        break;
      line.write(c);
    }
    if (!readAny)
      return null;
    byte[] bytes = line.toByteArray();
    int length = bytes.length;
    // Only one trailing carriage return is dropped, so "abc\r\n" gives "abc".
    if (length > 0 && bytes[length - 1] == '\r')
      length--;
    CharBuffer chars = Charset.defaultCharset().decode(ByteBuffer.wrap(bytes, 0, length));
    char[] result = new char[chars.remaining()];
    chars.get(result);
    Arrays.fill(bytes, (byte) 0);
    return result;
  }
}
