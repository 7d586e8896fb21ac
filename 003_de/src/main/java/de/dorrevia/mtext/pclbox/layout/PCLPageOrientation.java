/*
 * Lists the four page orientations with codes 0 to 3 and builds a code-to-constant map once in the
 * static initializer.
 */
package de.dorrevia.mtext.pclbox.layout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * PCL page orientation with its numeric code.
 *
 */
public enum PCLPageOrientation {
	PORTRAIT(0), LANDSCAPE(1), REVERSE_PORTRAIT(2), REVERSE_LANDSCAPE(3);

	public final int mCode;

	private static final Map<Integer, PCLPageOrientation> mLookup;

	private PCLPageOrientation(final int code) {
		mCode = code;
	}

	static {
		final Map<Integer, PCLPageOrientation> lookup = new HashMap<>();
		for (final PCLPageOrientation value : values()) {
			lookup.put(value.mCode, value);
		}
		mLookup = Collections.unmodifiableMap(lookup);
	}

	public final static PCLPageOrientation fromCode(final int code) {
		// Returns null for any code without a constant; for example, fromCode(4) gives null.
		return mLookup.get(code);
	}
}
