/*
 * Maps the four orientations to codes 0 to 3 and back; fromCode returns null for any other code,
 * such as 4.
 */
package de.dorrevia.mtext.pclbox.layout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum PCLPageOrientation {

	PORTRAIT(0x0000),
	LANDSCAPE(0x0001),
	REVERSE_PORTRAIT(0x0002),
	REVERSE_LANDSCAPE(0x0003);

	private static final Map<Integer, PCLPageOrientation> mLookup;

	static {
		// Built here because an enum constructor cannot use the enum's static fields.
		Map<Integer, PCLPageOrientation> lookup = new HashMap<>();
		for (PCLPageOrientation value : values()) {
			lookup.put(value.mCode, value);
		}
		mLookup = Collections.unmodifiableMap(lookup);
	}

	public final int mCode;

	PCLPageOrientation(int code) {
		mCode = code;
	}

	public static final PCLPageOrientation fromCode(int code) {
		return mLookup.get(code);
	}
}
