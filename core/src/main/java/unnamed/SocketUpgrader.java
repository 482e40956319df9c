package unnamed;

import org.owasp.proxy.http.client.HttpClient;

/**
 * Turns an HTTP client's plain connection to a host into an encrypted one.
 */
public interface SocketUpgrader extends HttpClient.Upgrader {

}
