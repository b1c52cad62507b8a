import com.ibm.security.auth.callback.Krb5CallbackHandler;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;

/**
 * Example: hands Krb5CallbackHandler the callbacks a JAAS LoginContext would, then prints what
 * came back. Run it in a terminal: it prompts for a name and a password.
 */
public class Krb5Prompt {
  public static void main(String[] args) throws Exception {
    NameCallback name = new NameCallback("Kerberos name: ");
    // false turns off echo, so the typed password does not show in the terminal.
    PasswordCallback password = new PasswordCallback("Password: ", false);
    TextOutputCallback message = new TextOutputCallback(TextOutputCallback.INFORMATION,
        "Log in to the Kerberos realm");

    new Krb5CallbackHandler().handle(new Callback[] { message, name, password });

    char[] typed = password.getPassword();
    System.out.println("name: " + name.getName());
    // getPassword returns null when nothing was entered; that case is printed as length 0.
    System.out.println("password length: " + (typed == null ? 0 : typed.length));
    // Only the length was needed, so the stored password is wiped right away.
    password.clearPassword();
  }
}
