/*
 * Read access to a message's headers, body and one named header; header access can throw
 * MessageFormatException.
 */
package unnamed;

import org.owasp.proxy.http.MessageFormatException;

public interface HttpMessage {

	public HttpHeader[] getHeaders()
			throws MessageFormatException;

	public byte[] getBody();

	public String getHeader(String name)
			throws MessageFormatException;

}
