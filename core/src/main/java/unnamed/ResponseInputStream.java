package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A response's content; when its end is reached, the response is marked as received then.
 */
public class ResponseInputStream extends FilterInputStream {

	private final StreamBackedResponse response;
	private boolean ended;

	public ResponseInputStream(InputStream in, StreamBackedResponse response) {
		super(in);
		this.response = response;
	}

	public int read() throws IOException {
		return ended(super.read());
	}

	/**
	 * FilterInputStream's read(byte[]) goes through this method, so it is tracked too.
	 */
	public int read(byte[] buffer, int offset, int count) throws IOException {
		return ended(super.read(buffer, offset, count));
	}

	private int ended(int result) {
		// Only the first end of stream marks the response; later reads keep that first time.
		if (result == -1 && !ended) {
			ended = true;
			response.markReceived(System.currentTimeMillis());
		}
		return result;
	}
}
