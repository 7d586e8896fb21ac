/*
 * Level definition for symbol bullets: it holds one BulletSymbol, reports CHAR_SYMBOL as its
 * numbering type, and turns the symbol into one of four fixed text constants, which isBullet can
 * also recognize in a string.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

public class SymbolDefinition extends LevelDefinition {
	final private BulletSymbol mBulletSymbol;

	public SymbolDefinition(BulletSymbol bulletSymbol) {
		mBulletSymbol = bulletSymbol;
	}

	@Override
	public NumberingType getNumberingType() {
		return NumberingType.CHAR_SYMBOL;
	}

	public BulletSymbol getBulletSymbol() {
		return mBulletSymbol;
	}

	@Override
	public String getNumberingTextRepresentation() {
		String result;
		// ARROW, SQUARE and CIRCLE get their own constants; every other symbol, BULLET included,
		// falls through to BULLET_VALUE.
		switch (mBulletSymbol) {
		case ARROW:
			result = ARROW_VALUE;
			break;
		case SQUARE:
			result = SQUARE_VALUE;
			break;
		case CIRCLE:
			result = CIRCLE_VALUE;
			break;
		default:
			result = BULLET_VALUE;
		}
		return result;
	}

	private static final String ARROW_VALUE = "\u2192";
	private static final String SQUARE_VALUE = "\u25A0";
	private static final String CIRCLE_VALUE = "\u25CB";
	private static final String BULLET_VALUE = "\u2022";

	/**
	 * True only for an exact match with one of the four constants; null gives false because equals
	 * never matches null.
	 */
	public static boolean isBullet(String bullet) {
		return ARROW_VALUE.equals(bullet) || SQUARE_VALUE.equals(bullet)
				|| CIRCLE_VALUE.equals(bullet) || BULLET_VALUE.equals(bullet);
	}

	public static SymbolDefinition getDefaultInstance() {
		return new SymbolDefinition(BulletSymbol.BULLET);
	}
}
