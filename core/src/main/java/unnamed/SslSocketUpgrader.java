package unnamed;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Upgrades with TLS, checking the server's certificate against the system's trusted ones and the
 * host name.
 */
public class SslSocketUpgrader implements SocketUpgrader {

	public Socket upgrade(Socket socket, String host, int port) throws IOException {
		// true closes the plain socket along with the TLS one.
		SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
				.createSocket(socket, host, port, true);
		SSLParameters parameters = ssl.getSSLParameters();
		// Without this the handshake checks only the certificate chain, not that it names host.
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		ssl.setSSLParameters(parameters);
		// Forces the handshake now, so certificate or host name failures are thrown here rather
		// than at the first read or write.
		ssl.startHandshake();
		return ssl;
	}
}
