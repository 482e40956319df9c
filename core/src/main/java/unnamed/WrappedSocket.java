/*
 * Socket that forwards most operations to a wrapped socket but can replace its streams.
 * getInputStream and getOutputStream return the supplied streams when they are non-null and
 * otherwise return the wrapped socket's. Addresses, options, state queries and close all act on
 * the wrapped socket. The encrypted flag is only stored and reported.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

/**
 * A socket that wraps another socket, providing input and output streams other
 * than the socket's.
 */
public class WrappedSocket extends Socket {
	
	/**
	 * Set only through the four-argument constructor; the three-argument form passes false.
	 */
	private boolean encrypted;
	private Socket socket;
	/**
	 * Null means getInputStream falls back to the wrapped socket's stream; the same rule holds for
	 * outputStream.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;

	public WrappedSocket(Socket socket, InputStream inputStream, OutputStream outputStream) {
		this(socket, inputStream, outputStream, false);
	}
	
	/**
	 * The implicit superclass constructor builds an unconnected base Socket whose own state the
	 * overridden methods here ignore.
	 */
	public WrappedSocket(Socket socket, InputStream inputStream, OutputStream outputStream, boolean encrypted) {
		this.socket = socket;
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.encrypted = encrypted;
	}
	
	public boolean getEncrypted() {
		return encrypted;
	}

	public void bind(SocketAddress bindpoint) throws IOException {
		socket.bind(bindpoint);
	}

	/**
	 * Closes only the wrapped socket; the supplied streams are not closed here.
	 */
	public synchronized void close() throws IOException {
		socket.close();
	}

	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		socket.connect(endpoint, timeout);
	}

	public void connect(SocketAddress endpoint) throws IOException {
		socket.connect(endpoint);
	}

	public SocketChannel getChannel() {
		return socket.getChannel();
	}

	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	public InputStream getInputStream() throws IOException {
		// The null check runs on every call, so the stream is chosen when it is requested.
		return (inputStream == null) ? socket.getInputStream() : inputStream;
	}

	public boolean getKeepAlive() throws SocketException {
		return socket.getKeepAlive();
	}

	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public SocketAddress getLocalSocketAddress() {
		return socket.getLocalSocketAddress();
	}

	public boolean getOOBInline() throws SocketException {
		return socket.getOOBInline();
	}

	public OutputStream getOutputStream() throws IOException {
		return (outputStream == null) ? socket.getOutputStream() : outputStream;
	}

	public int getPort() {
		return socket.getPort();
	}

	public synchronized int getReceiveBufferSize() throws SocketException {
		return socket.getReceiveBufferSize();
	}

	public SocketAddress getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}

	public boolean getReuseAddress() throws SocketException {
		return socket.getReuseAddress();
	}

	public synchronized int getSendBufferSize() throws SocketException {
		return socket.getSendBufferSize();
	}

	public int getSoLinger() throws SocketException {
		return socket.getSoLinger();
	}

	public synchronized int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	public boolean getTcpNoDelay() throws SocketException {
		return socket.getTcpNoDelay();
	}

	public int getTrafficClass() throws SocketException {
		return socket.getTrafficClass();
	}

	public boolean isBound() {
		return socket.isBound();
	}

	/**
	 * Reports the wrapped socket's state, since close never touches the base Socket.
	 */
	public boolean isClosed() {
		return socket.isClosed();
	}

	public boolean isConnected() {
		return socket.isConnected();
	}

	public boolean isInputShutdown() {
		return socket.isInputShutdown();
	}

	public boolean isOutputShutdown() {
		return socket.isOutputShutdown();
	}

	public void sendUrgentData(int value) throws IOException {
		socket.sendUrgentData(value);
	}

	public void setKeepAlive(boolean on) throws SocketException {
		socket.setKeepAlive(on);
	}

	public void setOOBInline(boolean on) throws SocketException {
		socket.setOOBInline(on);
	}

	public void setPerformancePreferences(int connectionTime, int latency,
			int bandwidth) {
		socket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

	public synchronized void setReceiveBufferSize(int size)
			throws SocketException {
		socket.setReceiveBufferSize(size);
	}

	public void setReuseAddress(boolean on) throws SocketException {
		socket.setReuseAddress(on);
	}

	public synchronized void setSendBufferSize(int size) throws SocketException {
		socket.setSendBufferSize(size);
	}

	public void setSoLinger(boolean on, int linger) throws SocketException {
		socket.setSoLinger(on, linger);
	}

	public synchronized void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public void setTcpNoDelay(boolean on) throws SocketException {
		socket.setTcpNoDelay(on);
	}

	public void setTrafficClass(int value) throws SocketException {
		socket.setTrafficClass(value);
	}

	public void shutdownInput() throws IOException {
		// Acts on the wrapped socket only; the supplied streams are not shut down here.
		socket.shutdownInput();
	}

	public void shutdownOutput() throws IOException {
		socket.shutdownOutput();
	}

	public String toString() {
		// Returns the wrapped socket's text, so the wrapper itself does not appear in logs.
		return socket.toString();
	}

}
