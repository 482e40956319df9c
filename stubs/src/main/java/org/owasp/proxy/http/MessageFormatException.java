/*
 * Stand-in for org.owasp.proxy.http.MessageFormatException of the OWASP Proxy library, which is
 * not served by Maven Central: an HTTP message that cannot be parsed.
 */
package org.owasp.proxy.http;

public class MessageFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageFormatException(String message) {
		super(message);
	}
}
