package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;

import org.owasp.proxy.http.MessageFormatException;
import org.owasp.proxy.http.client.HttpClient;

/**
 * A factory for producing HttpClient instances. HttpClient instances created in
 * this way should only ever be used by a single thread.
 */
public class HttpClientFactory implements HttpRequestSender {

	private ProxySelector proxySelector = null;
	private LoopDetector loopDetector = null;
	/**
	 * Each thread gets its own client the first time it calls get(), so clients are never shared
	 * between threads.
	 */
	private ThreadLocal<HttpClient> clientHolder = new ThreadLocal<HttpClient>() {
		protected HttpClient initialValue() {
			return createForThread();
		}

		protected HttpClient createForThread() {
			return HttpClientFactory.this.createClient();
		}
	};
	private ConnectionListener connectionListener = null;
	private SocketUpgrader socketUpgrader = null;

	/**
	 * Creates a new factory for producing HttpClient instances.
	 */
	public HttpClientFactory() {
		this(null);
	}

	/**
	 * Creates a new factory for producing HttpClient instances that uses an
	 * SslSocketUpgrader and the specified connection listener.
	 */
	public HttpClientFactory(ConnectionListener connectionListener) {
		this(connectionListener, new SslSocketUpgrader());
	}

	/**
	 * Creates a new factory for producing HttpClient instances that uses the
	 * specified SocketUpgrader and the specified connection listener.
	 */
	public HttpClientFactory(ConnectionListener connectionListener,
			SocketUpgrader socketUpgrader) {
		this.connectionListener = connectionListener;
		this.socketUpgrader = socketUpgrader;
	}

	protected HttpClient createClient() {
		HttpClient client = new HttpClient(socketUpgrader, connectionListener) {
			// Refuses a connection when the loop detector recognises the destination.
			public void checkDestination(SocketAddress remote)
					throws IOException {
				if (loopDetector != null
						&& remote instanceof InetSocketAddress) {
					if (loopDetector.isLoop((InetSocketAddress) remote))
						throw new IOException("Loop detected");
				}
			}
		};
		client.setProxySelector(proxySelector);
		return client;
	}

	public void reset() throws IOException {
		clientHolder.get().reset();
	}

	public StreamBackedResponse send(
			InetAddress sourceAddress, StreamBackedPart request,
			boolean isInResponseToConnectRequest)
			throws IOException, MessageFormatException {
		HttpClient client = clientHolder.get();
		// After CONNECT, only the target is set; no request line or body is sent.
		if (isInResponseToConnectRequest) {
			client.setTarget(request.getTarget());
		} else {
			String method = request.getMethod();
			String uri = request.getUri();
			String version = request.getVersion();
			client.setRequestLine(method, uri, version);
			byte[] body = request.getRequestBody();
			String upgrade = request.getRequestHeader("Upgrade");
			client.setRequestBody(body, upgrade);
			// An explicit target overrides the destination taken from the request.
			if (request.getTarget() != null) {
				client.setTarget(request.getTarget());
			}
		}
		request.recordSent(client.sendRequest());
		/* wrap the streamed response */
		StreamBackedResponse response = new StreamBackedResponse.DefaultStreamBackedResponse();
		response.setResponseHeader(client.readResponseHeader());
		response.markReceived(client.getResponseHeaderTime());
		
		/* 
		 * On an interim 100 response, read the following header and join both
		 */
		if (!RequestUtils.expectsContinue(request) && "100".equals(response.getStatus())) {
			byte[] first = response.getResponseHeader();
			byte[] second = client.readResponseHeader();
			response.markReceived(client.getResponseHeaderTime());
			
			// Example: a 25-byte interim header and a 120-byte final header give a 145-byte
			// combined header.
			byte[] mashed = new byte[first.length + second.length];
			System.arraycopy(first, 0, mashed, 0, first.length);
			System.arraycopy(second, 0, mashed, first.length, second.length);
			
			response.setResponseHeader(mashed);
		}
		
		InputStream in = client.getResponseContent();
		// A null stream means the response has no body.
		if (in != null)
			in = new ResponseInputStream(in, response);
		response.setContent(in);
		return response;
	}

	public void handleSocket(Socket socket) throws IOException {
		HttpClient client = clientHolder.get();
		client.setSocket(socket);
	}

}
