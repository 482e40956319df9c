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
	private ThreadLocal<HttpClient> clientHolder = new ThreadLocal() {
		protected Object initialValue() {
			return createForThread();
		}

		protected HttpClient createForThread() {
			return HttpClientFactory.this.createClient();
		}
	};
	private ConnectionListener config = null;
	private SocketUpgrader factory = null;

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
	public HttpClientFactory(ConnectionListener config) {
		this(config, new SslSocketUpgrader());
	}

	/**
	 * Creates a new factory for producing HttpClient instances that uses the
	 * specified SocketUpgrader and the specified connection listener.
	 */
	public HttpClientFactory(ConnectionListener config,
			SocketUpgrader factory) {
		this.config = config;
		this.factory = factory;
	}

	protected HttpClient createClient() {
		HttpClient client = new HttpClient(factory, config) {
			// Refuses a connection when the loop detector recognises the destination.
			public void ˋ(SocketAddress remote)
					throws IOException {
				if (loopDetector != null
						&& remote instanceof InetSocketAddress) {
					if (loopDetector.isLoop((InetSocketAddress) remote))
						throw new IOException("Loop detected");
				}
			}
		};
		client.ˎ(proxySelector);
		return client;
	}

	public void reset() throws IOException {
		clientHolder.get().ˋ();
	}

	public StreamBackedResponse send(
			InetAddress sourceAddress, StreamBackedPart request,
			boolean isInResponseToConnectRequest)
			throws IOException, MessageFormatException {
		HttpClient client = clientHolder.get();
		// After CONNECT, only the target is set; no request line or body is sent.
		if (isInResponseToConnectRequest) {
			client.ˊ(request.getTarget());
		} else {
			String method = request.getMethod();
			String uri = request.getUri();
			String version = request.getVersion();
			client.ˏ(method, uri, version);
			byte[] body = request.getRequestBody();
			String upgrade = request.getRequestHeader("Upgrade");
			client.ˋ(body, upgrade);
			// An explicit target overrides the destination taken from the request.
			if (request.getTarget() != null) {
				client.ˊ(request.getTarget());
			}
		}
		request.recordSent(client.ˎ());
		/* wrap the streamed response */
		StreamBackedResponse response = new StreamBackedResponse.DefaultStreamBackedResponse();
		response.setResponseHeader(client.ˏ());
		response.markReceived(client.ʽ());
		
		/* 
		 * On an interim 100 response, read the following header and join both
		 */
		if (!RequestUtils.expectsContinue(request) && "100".equals(response.getStatus())) {
			byte[] first = response.getResponseHeader();
			byte[] second = client.ˏ();
			response.markReceived(client.ʽ());
			
			// Example: a 25-byte interim header and a 120-byte final header give a 145-byte
			// combined header.
			byte[] mashed = new byte[first.length + second.length];
			System.arraycopy(first, 0, mashed, 0, first.length);
			System.arraycopy(second, 0, mashed, first.length, second.length);
			
			response.setResponseHeader(mashed);
		}
		
		InputStream in = client.ˊ();
		// A null stream means the response has no body.
		if (in != null)
			in = new ResponseInputStream(in, response);
		response.setContent(in);
		return response;
	}

	public void handleSocket(Socket socket) throws IOException {
		HttpClient client = clientHolder.get();
		client.ˊ(socket);
	}

}
