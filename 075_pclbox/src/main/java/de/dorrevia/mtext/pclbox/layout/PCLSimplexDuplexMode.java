package de.dorrevia.mtext.pclbox.layout;

import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;
import de.dorrevia.mtext.pclbox.internal.common.EnumCodes;

/**
 * Mode of simplex and duplex printing.
 * 
 */
public enum PCLSimplexDuplexMode {
	SIMPLEX(0), DUPLEX_LONG_EDGE_BINDING(1), DUPLEX_SHORT_EDGE_BINDING(2);

	public final int mCode;

	private PCLSimplexDuplexMode(int code) {
		mCode = code;
		// Each constant registers its code when the enum is initialized, so fromCode can resolve
		// it.
		EnumCodes.register(mCode, this);
	}

	/**
	 * Resolves this enum from its representing integer code.
	 * 
	 * @param code
	 *            The code representing this enum.
	 * @return The corresponding enum instance. If this code is unknown, {@code null}
	 *         is returned.
	 */
	public static final PCLSimplexDuplexMode fromCode(int code) {
		try {
			// An unknown code yields null instead of an exception. Callers then keep the current
			// mode.
			return EnumCodes.getEnumInstance(code, PCLSimplexDuplexMode.class);
		} catch (PCLEnumException e) {
			return null;
		}
	}
}
