package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * The base class for all Kerberos-related exceptions.
 */
public class KrbException extends Exception {

	private static final long serialVersionUID = 2128533996461728859L;
	/**
	 * The Kerberos return code associated with this exception. It is set to zero if the KrbException does
	 * not have an associated Kerberos return code.
	 */
	private int returnCode;
	/**
	 * If an error message has been specified at the KrbException level, this variable will contain the error
	 * message.
	 */
	private String message;
	/**
	 * When a KrbException is built from a Kerberos error message, this is a reference to that error message.
	 */
	private KRBError krbError = null;
	/**
	 * The name of the class that is using this exception object.
	 */
	private String className = strings[0];

	/**
	 * Construct a KrbException instance with a specific return code value.
	 * 
	 * @param code
	 *            Kerberos error code.
	 */
	public KrbException(int code) {
		returnCode = code;
		message = errorMessage(code);
	}

	/**
	 * Construct a KrbException instance with a specific message string index argument.
	 * 
	 * @param msgKey
	 *            message key associated with the desired exception message.
	 * @param literal
	 *            flag specifying if the msgKey is actually in fact the literal error message string.
	 */
	public KrbException(String msgKey, boolean literal) {
		if (literal) {
			message = msgKey;
		} else {
			PropertyResource bundle = PropertyResource.getExceptionInstance();

			message = bundle.getString(msgKey);
		}
	}

	/**
	 * Construct a KrbException instance with a specific Kerberos error.
	 * 
	 * @param code
	 *            Kerberos error code.
	 * @param krbError
	 *            original error message.
	 */
	public KrbException(int code, KRBError krbError) {
		returnCode = code;
		message = errorMessage(code);
		this.krbError = krbError;
	}

	/**
	 * Construct a KrbException instance with a specific return code error and message index arguments.
	 * 
	 * @param code
	 *            Kerberos error code.
	 * @param msgKey
	 *            message key associated with the desired exception message. If this parameter is
	 *            <code>null</code>, no message is set.
	 * @param msgArgs
	 *            the desired exception message arguments or the value <code>null</code> if there are no
	 *            arguments.
	 */
	public KrbException(int code, String msgKey, Object[] msgArgs) {
		this(msgKey, msgArgs);

		returnCode = code;
	}

	/**
	 * Construct a KrbException instance with a specific return code error and message index arguments.
	 * 
	 * @param code
	 *            Kerberos error code.
	 * @param msgKey
	 *            message key associated with the desired exception message.
	 * @param literal
	 *            flag specifying if the msgKey is actually in fact the literal error message string.
	 */
	public KrbException(int code, String msgKey, boolean literal) {
		this(msgKey, literal);

		returnCode = code;
	}

	/**
	 * Create a KrbException with a detail message specified by the msgKey and msgArg arguments for the
	 * exception message.
	 * 
	 * @param msgKey
	 *            message key associated with the desired exception message.
	 * @param msgArgs
	 *            the desired exception message arguments or the value <code>null</code> if there are no
	 *            arguments.
	 */
	public KrbException(String msgKey, Object[] msgArgs) {
		if (msgKey != null) {
			PropertyResource bundle = PropertyResource.getExceptionInstance();

			if (msgArgs != null) {
				message = bundle.getFormattedString(msgKey, msgArgs);
			} else {
				message = bundle.getString(msgKey);
			}
		}
	}

	/**
	 * Create a KrbException with a detail message looked up in the supplied resource.
	 * 
	 * @param msgKey
	 *            message key associated with the desired exception message.
	 * @param msgArgs
	 *            the desired exception message arguments or the value <code>null</code> if there are no
	 *            arguments.
	 * @param resource
	 *            the resource that holds the message; if it or msgKey is <code>null</code>, no message is
	 *            set.
	 */
	public KrbException(String msgKey, Object[] msgArgs, I18NResource resource) {
		if (msgKey != null && resource != null) {
			if (msgArgs != null) {
				message = resource.getFormattedString(msgKey, msgArgs);
			} else {
				message = resource.getString(msgKey);
			}
		}
	}

	/**
	 * Create a KrbException with a return code and a detail message looked up in the supplied resource.
	 * 
	 * @param code
	 *            Kerberos error code.
	 * @param msgKey
	 *            message key associated with the desired exception message.
	 * @param msgArgs
	 *            the desired exception message arguments or the value <code>null</code> if there are no
	 *            arguments.
	 * @param resource
	 *            the resource that holds the message.
	 */
	public KrbException(int code, String msgKey, Object[] msgArgs, I18NResource resource) {
		this(msgKey, msgArgs, resource);

		returnCode = code;
	}

	/**
	 * Construct a KrbException instance with a specific return code value.
	 * 
	 * @param className
	 *            name of the class that is creating this exception. If this parameter is <code>null</code>,
	 *            the default class name is kept.
	 * @param code
	 *            Kerberos error code.
	 */
	protected KrbException(String className, int code) {
		this(code);

		if (className != null) {
			this.className = className;
		}
	}

	/**
	 * Construct a KrbException instance with a specific message key and message arguments.
	 * 
	 * @param className
	 *            name of the class that is creating this exception. If this parameter is <code>null</code>,
	 *            the default class name is kept.
	 * @param msgKey
	 *            message key associated with the desired exception message.
	 * @param msgArgs
	 *            the desired exception message arguments or the value <code>null</code> if there are no
	 *            arguments.
	 */
	protected KrbException(String className, String msgKey, Object[] msgArgs) {
		this(msgKey, msgArgs);

		if (className != null) {
			this.className = className;
		}
	}

	/**
	 * Construct a KrbException instance with a specific message string index argument.
	 * 
	 * @param className
	 *            name of the class that is creating this exception. If this parameter is <code>null</code>,
	 *            the default class name is kept.
	 * @param msgKey
	 *            message key associated with the desired exception message.
	 * @param literal
	 *            flag specifying if the msgKey is actually in fact the literal error message string.
	 */
	protected KrbException(String className, String msgKey, boolean literal) {
		this(msgKey, literal);

		if (className != null) {
			this.className = className;
		}
	}

	/**
	 * Construct a KrbException instance with a specific return code error and message index arguments.
	 * 
	 * @param className
	 *            name of the class that is creating this exception. If this parameter is <code>null</code>,
	 *            the default class name is kept.
	 * @param code
	 *            Kerberos error code.
	 * @param msgKey
	 *            message key associated with the desired exception message. If this parameter is
	 *            <code>null</code>, no message is set.
	 * @param msgArgs
	 *            the desired exception message arguments or the value <code>null</code> if there are no
	 *            arguments.
	 */
	protected KrbException(String className, int code, String msgKey, Object[] msgArgs) {
		this(code, msgKey, msgArgs);

		if (className != null) {
			this.className = className;
		}
	}

	/**
	 * Construct a KrbException instance with a specific return code error whose message is extended by a
	 * second message string argument.
	 * 
	 * @param className
	 *            name of the class that is creating this exception. If this parameter is <code>null</code>,
	 *            the default class name is kept.
	 * @param code
	 *            Kerberos error code.
	 * @param msgKey
	 *            second message string to be appended to the end of the return code message.
	 */
	protected KrbException(String className, int code, String msgKey) {
		this(code);

		if (className != null) {
			this.className = className;
		}
		// Append the second parameter to the end of the exception message
		// already created from the return code value.
		StringBuffer tempMessage = new StringBuffer();

		tempMessage.append(message).append(" ").append(msgKey);
		message = tempMessage.toString();
		returnCode = code;
	}

	/**
	 * Retrieves the Kerberos return code associated with this exception.
	 * 
	 * @return the KRB error code value or zero if the exception was not created from a Kerberos error code
	 *         value.
	 */
	public int returnCode() {
		return returnCode;
	}

	/**
	 * Returns the message associated with the Kerberos return code value.
	 * 
	 * @return the return code message or <code>null</code> if the exception was not created from a Kerberos
	 *         error code value.
	 */
	public String returnCodeMessage() {
		return errorMessage(returnCode);
	}

	/**
	 * Returns the description of the specified KRB error code value.
	 * 
	 * @param errorCode
	 *            an integer indicating the error type.
	 * @return the exception message.
	 */
	public static String errorMessage(int errorCode) {
		PropertyResource bundle = PropertyResource.getExceptionInstance();
		String errKey = Krb5.getErrorMessageKey(errorCode);

		if (errKey != null) {
			return bundle.getString(errKey);
		}

		return null;
	}

	/**
	 * Returns the KrbException as a detailed string. This includes the internal error message string, also
	 * the Kerberos error code.
	 * 
	 * @return the exception message.
	 */
	public String toString() {
		PropertyResource bundle = PropertyResource.getGeneralInstance();

		if (message != null) {
			return bundle.getFormattedString(strings[2], new Object[] { className, new Integer(returnCode),
					message });
		} else {
			return bundle.getFormattedString(strings[1], new Object[] { className, new Integer(returnCode) });
		}
	}

	/**
	 * Returns the description of the type of KRB exception.
	 * 
	 * @return the exception message.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the original KRBError message (if one exists).
	 * 
	 * @return the KRBError message.
	 */
	public KRBError getError() {
		return krbError;
	}

	/**
	 * Provides a hash code of the KrbException.
	 * 
	 * @return the hashcode.
	 */
	public int hashCode() {
		int result = 17; // This is a prime number.

		result = 37 * result + returnCode;

		if (krbError != null) {
			result = 37 * result + krbError.hashCode();
		}

		return result;
	}

	/**
	 * Determines if another object is equal to this KrbException.
	 * 
	 * @param object
	 *            the Object to be compared.
	 * @return <code>true</code> if the KrbExceptions have the same error code and Kerberos error,
	 *         <code>false</code> otherwise.
	 */
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}

		if (!(object instanceof KrbException)) {
			return false;
		}

		KrbException e = (KrbException) object;

		if (returnCode != e.returnCode) {
			return false;
		} else {
			if (krbError == null) {
				return (e.krbError == null);
			} else {
				return krbError.equals(e.krbError);
			}
		}
	}

	/**
	 * Decodes XOR-encoded characters with a repeating five-value key.
	 * 
	 * @param chars
	 *            the characters to be decoded
	 * @return a string from the specified character array
	 */
	private static String fromXorChars(char[] chars) {
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 33;
				break;
			case 1:
				key = 91;
				break;
			case 2:
				key = 14;
				break;
			case 3:
				key = 87;
				break;
			default:
				key = 15;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	static {
		String[] decoded = new String[] {
			fromXorChars("".toCharArray()),
			fromXorChars("".toCharArray()),
			fromXorChars("".toCharArray())
		};

		strings = decoded;
	}
	private static String[] strings;
}
