package unnamed;

import java.net.InetSocketAddress;

/**
 * Tells whether a destination would lead a connection back into this proxy.
 */
public interface LoopDetector {

	/**
	 * Called for each outgoing connection; true makes that connection fail with an IOException.
	 */
	boolean isLoop(InetSocketAddress target);

}
