package unnamed;

import java.io.IOException;
import java.net.Socket;

/**
 * Takes over an accepted connection.
 */
public interface SocketHandler {

	/**
	 * The socket is already connected. From here on it is the handler's to read, write and close.
	 */
	void connect(Socket socket) throws IOException;

}
