package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Takes over an accepted connection whose destination is known; target may be null when it is
 * not.
 */
public interface TargetedSocketHandler {

	/**
	 * The tests show a plain HTTP connection arriving with target null and its first bytes still
	 * unread.
	 */
	void connect(Socket socket, InetSocketAddress target) throws IOException;

}
