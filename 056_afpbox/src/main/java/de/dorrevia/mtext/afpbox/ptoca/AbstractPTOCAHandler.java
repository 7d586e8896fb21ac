/*
 * Gives every PTOCAHandler callback an empty body. A subclass overrides only the control sequences
 * it needs, and every other call is accepted and ignored. None of the defaults throws, even though
 * each method declares IOException.
 */
package de.dorrevia.mtext.afpbox.ptoca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;

import java.io.IOException;

public abstract class AbstractPTOCAHandler implements PTOCAHandler {
	
	/**
	 * The empty defaults accept null for boxed parameters such as this Integer, so a subclass that
	 * overrides one must handle null itself.
	 */
	@Override
	public void setInlineMargin(Integer displacement) throws IOException { }

	@Override
	public void setIntercharacterAdjustment(Integer adjustment, PTOCAAdjustmentDirection direction)
			throws IOException { }

	@Override
	public void setVariableSpaceCharacterIncrement(Integer increment) throws IOException { }

	@Override
	public void absoluteMoveInline(int displacement) throws IOException { }

	@Override
	public void relativeMoveInline(int increment) throws IOException { }

	@Override
	public void setBaselineIncrement(Integer increment) throws IOException { }

	@Override
	public void absoluteMoveBaseline(int displacement) throws IOException { }

	@Override
	public void relativeMoveBaseline(int increment) throws IOException { }

	@Override
	public void beginLine() throws IOException { }

	@Override
	public void setTextOrientation(AFPRotation rotationInline, AFPRotation rotationBaseline) throws IOException { }

	/**
	 * Text reaches a handler through transparentData, repeatString and freeText. A subclass that
	 * collects text has to override all three, or the bytes are silently dropped.
	 */
	@Override
	public void transparentData(byte[] text) throws IOException { }

	@Override
	public void repeatString(int repeatLength, byte[] text) throws IOException { }

	@Override
	public void noOperation(byte[] data) throws IOException { }

	@Override
	public void drawIAxisRule(int length, Double width) throws IOException { }

	@Override
	public void drawBAxisRule(int length, Double width) throws IOException { }

	@Override
	public void setTextColor(AFPColor foregroundColor, Integer precision) throws IOException { }

	@Override
	public void setExtendedTextColor(AFPProcessColor color) throws IOException { }

	/**
	 * Font changes arrive here as a local id; ignoring them leaves subsequent text without its
	 * font selection.
	 */
	@Override
	public void setCodedFontLocal(Integer lid) throws IOException { }

	/**
	 * beginSuppression and endSuppression share the lid parameter. Overriding only one of them
	 * leaves its partner a no-op.
	 */
	@Override
	public void beginSuppression(int lid) throws IOException { }

	@Override
	public void endSuppression(int lid) throws IOException { }

	@Override
	public void overstrike(int bypass, int overstrikeCharacter) throws IOException { }

	@Override
	public void underscore(int bypass) throws IOException { }

	/**
	 * precision and increment are boxed and may be null, while direction is an enum.
	 */
	@Override
	public void temporaryBaselineMove(PTOCATemporaryBaselineMoveDirection direction, Integer precision, Integer increment)
			throws IOException { }

	@Override
	public void freeText(byte[] text) throws IOException {	}
}
