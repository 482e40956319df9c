/*
 * Stand-in for org.owasp.proxy.http.client.HttpClient of the OWASP Proxy library, which is not
 * served by Maven Central. A small HTTP/1.1 client over one socket: each request asks the server to
 * close the connection after its response (or to switch protocols, when it carries an Upgrade
 * header); a connection opened without a request (a CONNECT tunnel) or handed over stays for the
 * next request.
 */
package org.owasp.proxy.http.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpClient {

	/** Turns a plain connection to host:port into an encrypted one. */
	public interface Upgrader {
		Socket upgrade(Socket socket, String host, int port) throws IOException;
	}

	/** Told of each connection the client opens, before anything is sent on it. */
	public interface Listener {
		void connected(Socket socket) throws IOException;
	}

	private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^content-length:\\s*(\\d+)");

	private final Upgrader upgrader;
	private final Listener listener;
	private ProxySelector proxySelector;
	private InetSocketAddress target;
	private String method, uri, version, upgrade, sentMethod;
	private byte[] body;
	private Socket socket;
	private InputStream in;
	private boolean keep, tunnel;
	private byte[] header;
	private long received;

	public HttpClient(Upgrader upgrader, Listener listener) {
		this.upgrader = upgrader;
		this.listener = listener;
	}

	/** Chooses the proxy (SOCKS or none) for new connections; null connects directly. */
	public void setProxySelector(ProxySelector proxySelector) {
		this.proxySelector = proxySelector;
	}

	/** Sets where the next request goes. */
	public void setTarget(InetSocketAddress target) {
		this.target = target;
	}

	/** Sets the next request's line; an absolute http or https URI also sets the target. */
	public void setRequestLine(String method, String uri, String version) {
		this.method = method;
		this.uri = uri;
		this.version = version;
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			URI u = URI.create(uri);
			int port = u.getPort() != -1 ? u.getPort() : uri.startsWith("https") ? 443 : 80;
			target = InetSocketAddress.createUnresolved(u.getHost(), port);
		}
	}

	/** Sets the next request's body (null for none) and Upgrade header (null for none). */
	public void setRequestBody(byte[] body, String upgrade) {
		this.body = body;
		this.upgrade = upgrade;
	}

	/** Called with each destination before connecting to it; throw to refuse the connection. */
	public void checkDestination(SocketAddress remote) throws IOException {
	}

	/**
	 * Sends the request that was set, opening a connection to the target if none is kept. With no
	 * request line set, only the connection is opened (a tunnel). Returns the time it was sent.
	 */
	public long sendRequest() throws IOException {
		if (target == null)
			throw new IOException("No target for the request");
		if (socket == null || socket.isClosed() || !keep)
			open(uri != null && method != null && uri.startsWith("https://"));
		tunnel = method == null;
		keep = tunnel;
		header = null;
		if (!tunnel) {
			String path = uri.matches("https?://.*") ? uri.replaceFirst("^https?://[^/]*", "") : uri;
			StringBuilder head = new StringBuilder();
			head.append(method).append(' ').append(path.isEmpty() ? "/" : path).append(' ').append(version)
					.append("\r\nHost: ").append(target.getHostString()).append(':').append(target.getPort())
					.append("\r\n");
			if (body != null)
				head.append("Content-Length: ").append(body.length).append("\r\n");
			head.append(upgrade != null ? "Connection: Upgrade\r\nUpgrade: " + upgrade : "Connection: close");
			head.append("\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (body != null)
				out.write(body);
			out.flush();
		}
		sentMethod = method;
		method = null;
		body = null;
		upgrade = null;
		return System.currentTimeMillis();
	}

	/**
	 * Reads the next response header, up to and including its empty line. For a tunnel, answers
	 * that the connection is established.
	 */
	public byte[] readResponseHeader() throws IOException {
		if (tunnel) {
			header = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		} else {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int matched = 0;
			while (matched < 4) {
				int b = in.read();
				if (b == -1)
					throw new IOException("Connection closed before the end of the response header");
				head.write(b);
				matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
			}
			header = head.toByteArray();
		}
		received = System.currentTimeMillis();
		return header;
	}

	/** The time the last response header was read. */
	public long getResponseHeaderTime() {
		return received;
	}

	/**
	 * The last response's content as it comes (Content-Length bytes, else until the connection
	 * closes), or null when the response has none.
	 */
	public InputStream getResponseContent() throws IOException {
		if (tunnel || header == null)
			return null;
		String head = new String(header, StandardCharsets.ISO_8859_1);
		String[] statusLine = head.split("[ \r]", 3);
		if (statusLine.length < 2 || !statusLine[1].matches("\\d{3}"))
			throw new IOException("No status in the response header");
		int status = Integer.parseInt(statusLine[1]);
		if (status < 200 && status != 101)
			return null;
		if ("HEAD".equals(sentMethod) || status == 204 || status == 304) {
			socket.close();
			return null;
		}
		Matcher length = CONTENT_LENGTH.matcher(head);
		if (status == 101 || !length.find())
			return in;
		final long total = Long.parseLong(length.group(1));
		return new FilterInputStream(in) {
			private long left = total;

			public int read() throws IOException {
				int b = left > 0 ? super.read() : -1;
				if (b != -1)
					left--;
				return b;
			}

			public int read(byte[] buf, int off, int len) throws IOException {
				int n = left > 0 ? super.read(buf, off, (int) Math.min(len, left)) : -1;
				if (n > 0)
					left -= n;
				return n;
			}
		};
	}

	/** Takes a connected socket (for example one already encrypted) for the next request. */
	public void setSocket(Socket socket) throws IOException {
		close();
		this.socket = socket;
		this.in = new BufferedInputStream(socket.getInputStream());
		this.keep = true;
	}

	/** Closes the connection and forgets the target and any request not yet sent. */
	public void reset() throws IOException {
		close();
		target = null;
		method = null;
		body = null;
		upgrade = null;
	}

	private void open(boolean secure) throws IOException {
		close();
		checkDestination(target);
		Proxy proxy = Proxy.NO_PROXY;
		if (proxySelector != null) {
			List<Proxy> proxies = proxySelector.select(
					URI.create("socket://" + target.getHostString() + ":" + target.getPort()));
			if (!proxies.isEmpty())
				proxy = proxies.get(0);
		}
		Socket s = new Socket(proxy);
		s.connect(target.isUnresolved() && proxy.type() == Proxy.Type.DIRECT
				? new InetSocketAddress(target.getHostString(), target.getPort()) : target);
		if (listener != null)
			listener.connected(s);
		if (secure)
			s = upgrader.upgrade(s, target.getHostString(), target.getPort());
		socket = s;
		in = new BufferedInputStream(s.getInputStream());
	}

	private void close() throws IOException {
		keep = false;
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
