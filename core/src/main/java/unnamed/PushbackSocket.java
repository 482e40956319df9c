package unnamed;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;

/**
 * A socket whose input can be read ahead and pushed back, so that a peek leaves it unchanged for
 * whoever reads it next.
 */
public class PushbackSocket extends WrappedSocket {

	// Bytes that can be pushed back at once.
	private static final int PUSHBACK_SIZE = 16;

	private final PushbackInputStream pushbackInputStream;

	public PushbackSocket(Socket socket) throws IOException {
		// At most 16 bytes can be unread at once; pushing back more throws an IOException.
		this(socket, new PushbackInputStream(socket.getInputStream(), PUSHBACK_SIZE));
	}

	private PushbackSocket(Socket socket, PushbackInputStream in) {
		super(socket, in, null);
		// Kept so callers can unread bytes into the same stream this socket reads from.
		this.pushbackInputStream = in;
	}

	public PushbackInputStream getPushbackInputStream() {
		return pushbackInputStream;
	}
}
