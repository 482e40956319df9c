package unnamed;

import java.io.IOException;
import java.net.InetAddress;

import org.owasp.proxy.http.MessageFormatException;

/**
 * Sends a request on to its server and hands back the streamed response.
 */
public interface HttpRequestSender {

	/**
	 * A true isInResponseToConnectRequest marks a request made after CONNECT.
	 */
	StreamBackedResponse send(InetAddress sourceAddress, StreamBackedPart request,
			boolean isInResponseToConnectRequest) throws IOException, MessageFormatException;

}
