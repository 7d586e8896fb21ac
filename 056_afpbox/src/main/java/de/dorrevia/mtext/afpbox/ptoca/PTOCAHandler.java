/*
 * Callback interface with one method for each function code in PTOCAFunctions, plus freeText. Each
 * control sequence is reported as a typed call. AbstractPTOCAHandler implements every method as a
 * no-op, so implementers can extend it and override selectively.
 */
package de.dorrevia.mtext.afpbox.ptoca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;

import java.io.IOException;

public interface PTOCAHandler {

	/*
	 * (Operations on the inline direction.)
	 */

	void setInlineMargin(Integer displacement) throws IOException;

	/**
	 * Boxed Integer and Double parameters, as here, can carry null while int parameters cannot, so
	 * implementations must handle a missing value.
	 */
	void setIntercharacterAdjustment(Integer adjustment, PTOCAAdjustmentDirection direction)
		throws IOException;

	void setVariableSpaceCharacterIncrement(Integer increment) throws IOException;

	/**
	 * Absolute moves take a displacement and relative moves an increment, both as plain int that
	 * is never null.
	 */
	void absoluteMoveInline(int displacement) throws IOException;

	void relativeMoveInline(int increment) throws IOException;

	/*
	 * (Operations on the baseline direction.)
	 */

	void setBaselineIncrement(Integer increment) throws IOException;

	void absoluteMoveBaseline(int displacement) throws IOException;

	void relativeMoveBaseline(int increment) throws IOException;

	void beginLine() throws IOException;

	/*
	 * (Text orientation.)
	 */

	/**
	 * Set inline and baseline direction to the given rotations.
	 */
	void setTextOrientation(AFPRotation rotationInline, AFPRotation rotationBaseline)
		throws IOException;

	/*
	 * (Data transparency.)
	 */

	/** Text transparency. */
	void transparentData(byte[] text) throws IOException;

	/** Repeated character data. */
	void repeatString(int repeatLength, byte[] text) throws IOException;

	void noOperation(byte[] data) throws IOException;

	/*
	 * Rules.
	 */

	void drawIAxisRule(int length, Double width) throws IOException;

	/**
	 * width is a Double and may be null, while length is always present as an int.
	 */
	void drawBAxisRule(int length, Double width) throws IOException;

	/*
	 * (Simulation.)
	 */

	void setTextColor(AFPColor foregroundColor, Integer precision)
		throws IOException;

	void setExtendedTextColor(AFPProcessColor color) throws IOException;

	/**
	 * Specify the LID of the coded font for subsequent text.
	 */
	void setCodedFontLocal(Integer lid) throws IOException;

	/**
	 * beginSuppression and endSuppression take the same lid, which ties an end to its begin.
	 */
	void beginSuppression(int lid) throws IOException;

	void endSuppression(int lid) throws IOException;

	void overstrike(int bypass, int overstrikeCharacter) throws IOException;

	void underscore(int bypass) throws IOException;

	void temporaryBaselineMove(PTOCATemporaryBaselineMoveDirection direction, Integer precision, Integer increment)
		throws IOException;

	/*
	 * (Special transparent data.)
	 */

	void freeText(byte[] text) throws IOException;
}
