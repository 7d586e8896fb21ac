/*
 * Wraps another PTOCA handler and forwards every text control call to it unchanged, except the two
 * text-color calls. Both color calls pass through handleSetColor. It records that a color was
 * seen, maps the color through the replacement function, and forwards the result to whichever
 * delegate color method matches the result's runtime class. A caller can therefore read
 * mIsSetColorFound after the text has been processed to tell whether any color instruction
 * occurred.
 */
package de.dorrevia.mtext.afpbox.tools.replacecolors;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPGeneralColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAAdjustmentDirection;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAHandler;
import de.dorrevia.mtext.afpbox.ptoca.PTOCATemporaryBaselineMoveDirection;

import java.io.IOException;
import java.util.function.Function;

/**
 * PTOCA handler which intercepts colored text and tries to replace it.
 */
final class ReplaceColorsPTOCAHandler implements PTOCAHandler {
    /**
     * Receives every call, including the color calls after they have been rewritten by
     * handleSetColor.
     */
    private final PTOCAHandler mDelegate;
    /**
     * Maps a source color to its replacement; a null result means the source color is kept as it
     * is.
     */
    private final Function<AFPGeneralColor, AFPGeneralColor> mReplaceFunction;
    /**
     * Set to true by the first color call and never reset by this class, so it stays true for the
     * rest of this handler's life.
     */
    public boolean mIsSetColorFound = false;

    public ReplaceColorsPTOCAHandler(PTOCAHandler delegate,
                                     Function<AFPGeneralColor, AFPGeneralColor> replaceFunction) {
        this.mDelegate = delegate;
        this.mReplaceFunction = replaceFunction;
    }

    @Override
    public void setInlineMargin(final Integer displacement) throws IOException {
        this.mDelegate.setInlineMargin(displacement);
    }

    @Override
    public void setIntercharacterAdjustment(final Integer adjustment, final PTOCAAdjustmentDirection direction)
            throws IOException {
        this.mDelegate.setIntercharacterAdjustment(adjustment, direction);
    }

    @Override
    public void setVariableSpaceCharacterIncrement(final Integer increment) throws IOException {
        this.mDelegate.setVariableSpaceCharacterIncrement(increment);
    }

    @Override
    public void absoluteMoveInline(final int displacement) throws IOException {
        this.mDelegate.absoluteMoveInline(displacement);
    }

    @Override
    public void relativeMoveInline(final int increment) throws IOException {
        this.mDelegate.relativeMoveInline(increment);
    }

    @Override
    public void setBaselineIncrement(final Integer increment) throws IOException {
        this.mDelegate.setBaselineIncrement(increment);
    }

    @Override
    public void absoluteMoveBaseline(final int displacement) throws IOException {
        this.mDelegate.absoluteMoveBaseline(displacement);
    }

    @Override
    public void relativeMoveBaseline(final int increment) throws IOException {
        this.mDelegate.relativeMoveBaseline(increment);
    }

    @Override
    public void beginLine() throws IOException {
        this.mDelegate.beginLine();
    }

    @Override
    public void setTextOrientation(final AFPRotation rotationInline, final AFPRotation rotationBaseline)
            throws IOException {
        this.mDelegate.setTextOrientation(rotationInline, rotationBaseline);
    }

    @Override
    public void transparentData(final byte[] text) throws IOException {
        this.mDelegate.transparentData(text);
    }

    @Override
    public void repeatString(final int repeatLength, final byte[] text) throws IOException {
        this.mDelegate.repeatString(repeatLength, text);
    }

    @Override
    public void noOperation(final byte[] data) throws IOException {
        this.mDelegate.noOperation(data);
    }

    @Override
    public void drawIAxisRule(final int length, final Double width) throws IOException {
        this.mDelegate.drawIAxisRule(length, width);
    }

    @Override
    public void drawBAxisRule(final int length, final Double width) throws IOException {
        this.mDelegate.drawBAxisRule(length, width);
    }

    /**
     * The precision only reaches the delegate if the color, after replacement, is still an
     * AFPColor; a replacement with a process color drops it.
     */
    @Override
    public void setTextColor(AFPColor foregroundColor, Integer precision) throws IOException {
        this.handleSetColor(foregroundColor, precision);
    }

    /**
     * Extended colors carry no precision, so null is passed; if the replacement turns out to be an
     * AFPColor, the delegate's setTextColor receives that null precision.
     */
    @Override
    public void setExtendedTextColor(AFPProcessColor color) throws IOException {
        this.handleSetColor(color, null);
    }

    private void handleSetColor(AFPGeneralColor srcColor, Integer precision) throws IOException {
        // The flag is set before the function runs, so it is true even when the function throws.
        this.mIsSetColorFound = true;
        final AFPGeneralColor replaced = this.mReplaceFunction.apply(srcColor);
        // A null from the function falls back to the original, so the delegate always receives a
        // color.
        final AFPGeneralColor dstColor = replaced != null ? replaced : srcColor;
        // The target method is chosen from the result's class, not from the incoming call, so a
        // standard OCA color can come out as setExtendedTextColor and a process color as
        // setTextColor.
        if (dstColor instanceof AFPColor) {
            this.mDelegate.setTextColor((AFPColor) dstColor, precision);
        } else if (dstColor instanceof AFPProcessColor) {
            this.mDelegate.setExtendedTextColor((AFPProcessColor) dstColor);
        } else {
            // Reached only if the function returns some other AFPGeneralColor subtype.
            throw new IllegalStateException("This should never happen - unsupported color class.");
        }
    }

    @Override
    public void setCodedFontLocal(final Integer lid) throws IOException {
        this.mDelegate.setCodedFontLocal(lid);
    }

    @Override
    public void beginSuppression(final int lid) throws IOException {
        this.mDelegate.beginSuppression(lid);
    }

    @Override
    public void endSuppression(final int lid) throws IOException {
        this.mDelegate.endSuppression(lid);
    }

    @Override
    public void overstrike(final int bypass, final int overstrikeCharacter) throws IOException {
        this.mDelegate.overstrike(bypass, overstrikeCharacter);
    }

    @Override
    public void underscore(final int bypass) throws IOException {
        this.mDelegate.underscore(bypass);
    }

    @Override
    public void temporaryBaselineMove(final PTOCATemporaryBaselineMoveDirection direction, final Integer precision,
                                      final Integer increment) throws IOException {
        this.mDelegate.temporaryBaselineMove(direction, precision, increment);
    }

    @Override
    public void freeText(final byte[] text) throws IOException {
        this.mDelegate.freeText(text);
    }
}
