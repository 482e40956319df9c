package unnamed;

import org.owasp.proxy.http.MessageFormatException;

public class RequestUtils {

	/** Whether the request asks the server for a 100 Continue before its body. */
	public static boolean expectsContinue(StreamBackedPart request) throws MessageFormatException {
		String expect = request.getRequestHeader("Expect");
		// Case and surrounding spaces are ignored, but a header listing other expectations too
		// does not match.
		return expect != null && expect.trim().equalsIgnoreCase("100-continue");
	}
}
