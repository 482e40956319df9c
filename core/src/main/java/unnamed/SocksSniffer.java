package unnamed;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Detects whether or not a socks client request is being received and, if so,
 * performs the socks protocol to establish a connection with the target before
 * passing the socket on to the delegate.
 */
public class SocksSniffer implements TargetedSocketHandler, SocketHandler {

	private TargetedSocketHandler delegate;
	boolean detectProtocol;

	public SocksSniffer(TargetedSocketHandler delegate, boolean detectProtocol) {
		this.delegate = delegate;
		this.detectProtocol = detectProtocol;
	}

	/**
	 * Reads exactly that many bytes and then pushes them back, so the caller's stream is
	 * unchanged. It returns null if the stream ends first, and gives up after as many reads as
	 * there are bytes.
	 */
	private byte[] peek(PushbackSocket in, int number)
			throws IOException {
		PushbackInputStream s = in.getPushbackInputStream();
		byte[] buf = new byte[number];
		int total = 0;
		int i = 0;
		do {
			int read = s.read(buf, total, buf.length - total);
			if (read == -1)
				return null;
			total += read;
		} while (total < buf.length && ++i < buf.length);
		if (total < buf.length)
			throw new IOException("Failed to read " + number
					+ " bytes in as many attempts!");
		s.unread(buf);
		return buf;
	}

	public void connect(Socket socket) throws IOException {
		this.connect(socket, null);
	}
	
	public void connect(Socket socket, InetSocketAddress addr) throws IOException {
		boolean negotiate;
		if (detectProtocol) {
			PushbackSocket in;
			if (socket instanceof PushbackSocket) {
				in = (PushbackSocket) socket;
			} else {
				in = new PushbackSocket(socket);
				// The wrapper replaces the socket so that the peeked bytes reach the delegate.
				socket = in;
			}
			byte[] peek = peek(in, 1);
			if (peek == null)
				return;
			// SOCKS versions 4 and 5 start with their version byte. Any other first byte passes
			// the socket through with the given address.
			negotiate = peek[0] == 4 || peek[0] == 5;
		} else {
			negotiate = true;
		}
		InetSocketAddress isa = (negotiate) ? new SocksConnector(socket, null).connect() : addr;
		delegate.connect(socket, isa);
	}

}
