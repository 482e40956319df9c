package unnamed;

import java.net.InetSocketAddress;

import org.owasp.proxy.http.MessageFormatException;

/**
 * A request to be sent on: its request line, body and headers, the destination it was meant for
 * (null when it is to be taken from the request), and the time it was sent.
 */
public interface StreamBackedPart {

	InetSocketAddress getTarget();

	String getMethod();

	/**
	 * This can be an absolute URI. The tests rely on it for the host and port when getTarget is
	 * null.
	 */
	String getUri();

	String getVersion();

	byte[] getRequestBody();

	/** The value of the named header, or null when the request has none. */
	String getRequestHeader(String name) throws MessageFormatException;

	void recordSent(long time);

}
