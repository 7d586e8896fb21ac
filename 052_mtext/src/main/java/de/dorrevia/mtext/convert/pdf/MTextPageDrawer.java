package de.dorrevia.mtext.convert.pdf;

import org.apache.pdfbox.pdfviewer.PageDrawer;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDGraphicsState;
import org.apache.pdfbox.pdmodel.text.PDTextState;
import org.apache.pdfbox.util.CharacterCode;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.TextPosition;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This can override any methods to change how pdfbox draws.
 *
 */
public class MTextPageDrawer extends PageDrawer {

    private static final Log LOG = LogFactory.getLog(MTextPageDrawer.class);

    /**
     * Constructor.
     */
    public MTextPageDrawer() throws IOException {
        super();
    }

    /**
     * Groups consecutive characters into runs that share one transform and one drawString call. A
     * run ends when the distance between the run's expected cursor and the character's X position
     * reaches spaceWidth.
     */
    protected void processPositionedText(List<TextPosition> text) {
        if (text.isEmpty()) {
            return;
        }

        StringBuilder unicodeText = null;
        String unicodeChar = null;
        AffineTransform currentTextPositionAt = new AffineTransform();

        PDGraphicsState graphicsState = getGraphicsState();
        PDTextState textState = graphicsState.getTextState();
        //Get some information how the font is built up
        PDFont font = textState.getFont();
        // Percent to factor: 100 gives 1.0.
        float horizontalScalingText = textState.getHorizontalScalingPercent() / 100f;
        float fontSizeText =  textState.getFontSize();
        float fontMatrixXScaling = font.getFontMatrix().getValue(0, 0);

        float spaceWidth = 0.0F;
        float cursorPositionX = 0.0F;

        try {
            // If the space width cannot be read, spaceWidth stays 0.
            spaceWidth = font.getFontWidth(CharacterCode.SPACE) * horizontalScalingText * fontSizeText * fontMatrixXScaling;
        } catch (IOException e) {
            LOG.warn(e, e);
        }

        try {
            // One point size, taken from the first character, is used for the whole list.
            double pointsize = getFontSizePt(text.get(0), font);

            for (final TextPosition character : text) {
                unicodeChar = character.extractCharacter();

                // Null characters are skipped without advancing the cursor.
                if (unicodeChar == null) {
                    //Handle empty characters return by the glyph list
                    continue;
                }

                AffineTransform currentCharAt = character.getTextPos().createAffineTransform();
                currentCharAt.scale(1, -1);

                //Check how far the cursor is away from the current position. This allows us to decide if that we have
                //reset the cursor position and that we have to output the changed text-rendering-matrix.
                boolean canAppend = Math.abs(cursorPositionX - character.getTextPos().getXPosition()) < spaceWidth;
                //Build current substring value and draw now, in case we have no space character anymore
                //but only if we have a transform matrix change that would move the cursor to the beginning
                //of the current character.
                if (!canAppend) {
                    // If the run is still empty here, drawString gets null text and writes
                    // nothing.
                    graphicsState.applyPaint();
                    ((MTextGraphics2D) graphicsState.getGraphics2D()).drawString(unicodeText, font, currentTextPositionAt, pointsize);

                    unicodeText = null;
                }

                //Initialise the unicodeText string.
                if (unicodeText == null) {
                    unicodeText = new StringBuilder();
                    // A run is placed by the transform of its first character.
                    currentTextPositionAt.setTransform(currentCharAt);
                    cursorPositionX = character.getTextPos().getXPosition();
                }

                //Append it.
                unicodeText.append(unicodeChar);
                // Only the first individual width advances the cursor.
                cursorPositionX += character.getIndividualWidths()[0];
            }

            //Process last text
            graphicsState.applyPaint();
            ((MTextGraphics2D) graphicsState.getGraphics2D()).drawString(unicodeText, font, currentTextPositionAt, pointsize);
        } catch (IOException e) {
            LOG.warn(e, e);
        }
    }

    private double getFontSizePt(TextPosition character, PDFont font) {
        //Point size is the Y scale of the text position, corrected by the font adjustment matrix.
        double result = character.getTextPos().getYScale();

        // Without a font adjustment matrix the raw Y scale is the point size: Y scale 12 gives
        // 12.0.
        Matrix fontAdjMatrix = font.getFontAdjustmentMatrix();
        if (fontAdjMatrix != null) {
            result /= fontAdjMatrix.getYScale();
        }

        return result;
    }
}
