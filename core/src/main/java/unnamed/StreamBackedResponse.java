package unnamed;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.owasp.proxy.http.MessageFormatException;

/**
 * A response whose header has been read and whose content is still to be read from a stream.
 */
public interface StreamBackedResponse {

	/** The header as received, up to and including its empty line. */
	byte[] getResponseHeader();

	void setResponseHeader(byte[] header);

	/** The status code of the header's first line, such as "200". */
	String getStatus() throws MessageFormatException;

	/** Records when the response (or the last of it) was received. */
	void markReceived(long time);

	/** The content, or null when the response has none. */
	InputStream getContent();

	void setContent(InputStream content);

	class DefaultStreamBackedResponse implements StreamBackedResponse {
		private byte[] header;
		private long received;
		private InputStream content;

		public byte[] getResponseHeader() {
			return header;
		}

		public void setResponseHeader(byte[] header) {
			this.header = header;
		}

		public String getStatus() throws MessageFormatException {
			// Null or empty headers fall through to the exception below.
			String head = header == null ? "" : new String(header, StandardCharsets.ISO_8859_1);
			// With a limit of 3, "HTTP/1.1 200 OK\r\n..." splits into "HTTP/1.1", "200" and the
			// rest.
			String[] line = head.split("[ \r\n]", 3);
			// The code must be exactly three digits. Two spaces in a row leave an empty second
			// part, which fails here.
			if (line.length < 2 || !line[0].startsWith("HTTP/") || !line[1].matches("\\d{3}"))
				throw new MessageFormatException("No status line in the response header");
			// Only the first line is read. With a 100 Continue joined before a 200, this returns
			// "100".
			return line[1];
		}

		public void markReceived(long time) {
			this.received = time;
		}

		public InputStream getContent() {
			return content;
		}

		public void setContent(InputStream content) {
			this.content = content;
		}
	}
}
