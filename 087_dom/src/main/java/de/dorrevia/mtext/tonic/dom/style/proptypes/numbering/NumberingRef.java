/*
 * Points at a numbering by id together with one of its levels; a null level passed as an Integer
 * becomes level 1.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

public class NumberingRef {

	private final String mNumberingId;
	private final int mLevel;

	public NumberingRef(String numberingId, Integer level) {
		this(numberingId, level == null ? 1 : level);
	}

	public NumberingRef(String numberingId, int numberingLevel) {
		mNumberingId = numberingId;
		mLevel = numberingLevel;
	}

	public String getNumberingId() {
		return mNumberingId;
	}

	public int getLevel() {
		return mLevel;
	}
}
