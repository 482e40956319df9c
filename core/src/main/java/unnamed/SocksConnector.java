package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The server side of a SOCKS 4, 4a or 5 CONNECT request, without authentication. connect() reads
 * the request from the client, answers it, and returns the destination the client asked for: an
 * unresolved address when the client gave a host name.
 */
public class SocksConnector {

	private final Socket socket;
	private final InetSocketAddress bound;

	/**
	 * bound is the address reported to the client as the one connected from; null reports none
	 * (0.0.0.0:0).
	 */
	public SocksConnector(Socket socket, InetSocketAddress bound) {
		this.socket = socket;
		this.bound = bound;
	}

	/**
	 * Every refusal first sends its reply to the client and then throws, so the client learns why
	 * it was turned away.
	 */
	public InetSocketAddress connect() throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		byte[] boundAddr = new byte[4];
		int boundPort = 0;
		if (bound != null && bound.getAddress() != null && bound.getAddress().getAddress().length == 4) {
			boundAddr = bound.getAddress().getAddress();
			boundPort = bound.getPort();
		}
		int version = in.readUnsignedByte();
		// SOCKS 4 has no method negotiation: the request follows the version byte at once.
		if (version == 4) {
			int command = in.readUnsignedByte();
			int port = in.readUnsignedShort();
			byte[] addr = new byte[4];
			in.readFully(addr);
			readString(in); // user id, not checked
			// SOCKS 4a: an address of 0.0.0.x (x not 0) means a host name follows.
			String host = (addr[0] | addr[1] | addr[2]) == 0 && addr[3] != 0 ? readString(in) : null;
			// Only command 1 (CONNECT) is accepted.
			boolean ok = command == 1;
			// The reply is 0, then 90 for granted or 91 for rejected, then the port high byte
			// first (8080 gives 0x1F, 0x90), then the address.
			out.write(new byte[] { 0, (byte) (ok ? 90 : 91), (byte) (boundPort >> 8), (byte) boundPort,
					boundAddr[0], boundAddr[1], boundAddr[2], boundAddr[3] });
			out.flush();
			if (!ok)
				throw new IOException("Unsupported SOCKS 4 command " + command);
			return host != null ? InetSocketAddress.createUnresolved(host, port)
					: new InetSocketAddress(InetAddress.getByAddress(addr), port);
		}
		if (version != 5)
			throw new IOException("Not a SOCKS request: version " + version);
		// The client lists the methods it offers. Method 0 is no authentication, the only one
		// served here.
		byte[] methods = new byte[in.readUnsignedByte()];
		in.readFully(methods);
		boolean noAuth = false;
		for (byte method : methods)
			noAuth |= method == 0;
		// 0xFF tells the client that none of its methods is acceptable.
		out.write(new byte[] { 5, (byte) (noAuth ? 0 : 0xFF) });
		out.flush();
		if (!noAuth)
			throw new IOException("SOCKS 5 client offers no method without authentication");
		// The request repeats the version byte, and it is not checked.
		in.readUnsignedByte(); // version
		int command = in.readUnsignedByte();
		in.readUnsignedByte(); // reserved
		int type = in.readUnsignedByte();
		byte[] addr = null;
		String host = null;
		// Address type 1 is an IPv4 address, 4 is IPv6, and 3 is a host name of up to 255 bytes
		// prefixed by its length.
		if (type == 1 || type == 4) {
			addr = new byte[type == 1 ? 4 : 16];
			in.readFully(addr);
		} else if (type == 3) {
			byte[] name = new byte[in.readUnsignedByte()];
			in.readFully(name);
			// ISO-8859-1 maps every byte to one char, so any name bytes decode without loss.
			host = new String(name, "ISO-8859-1");
		}
		int port = in.readUnsignedShort();
		// Replies: 0 succeeded, 7 command not supported, 8 address type not supported.
		int reply = command != 1 ? 7 : (addr == null && host == null) ? 8 : 0;
		// The 1 before the address marks it as IPv4, matching the 4 address bytes that follow.
		out.write(new byte[] { 5, (byte) reply, 0, 1, boundAddr[0], boundAddr[1], boundAddr[2], boundAddr[3],
				(byte) (boundPort >> 8), (byte) boundPort });
		out.flush();
		if (reply != 0)
			throw new IOException("SOCKS 5 request refused with reply " + reply);
		return host != null ? InetSocketAddress.createUnresolved(host, port)
				: new InetSocketAddress(InetAddress.getByAddress(addr), port);
	}

	/**
	 * Reads a zero-terminated string, turning each byte into the char of the same value.
	 */
	private static String readString(DataInputStream in) throws IOException {
		StringBuilder s = new StringBuilder();
		for (int c = in.readUnsignedByte(); c != 0; c = in.readUnsignedByte())
			s.append((char) c);
		return s.toString();
	}
}
