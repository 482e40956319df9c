package unnamed;

import org.owasp.proxy.http.client.HttpClient;

/**
 * Told of each connection an HTTP client opens, before anything is sent on it (for example to set
 * its timeouts).
 */
public interface ConnectionListener extends HttpClient.Listener {

}
