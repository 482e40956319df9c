/*
 * Evaluates ByteFlags.isSet once at construction and keeps the result for getEnabled.
 */
package unnamed;

import java.io.IOException;

public class ByteFlagHolder {

	private final boolean enabled;

	public ByteFlagHolder(byte[] flagData) throws IOException {
		this.enabled = ByteFlags.isSet(flagData, 504);
	}

	public boolean getEnabled() {
		return enabled;
	}
}
