/*
 * Turns encoded text bytes into a list of positioned glyphs, using a coded font that has a single
 * section. setCodedFont must run before append, because it supplies the code page, its converter
 * and the font. append decodes the bytes to code points and character GIDs, looks up each
 * character's metrics, and steps a pen transform forward by each character increment.
 * makeCurrentTransform builds that pen transform from the font size, the unit base and the inline
 * rotation; makeGlyphTransform places each glyph box relative to it. The pen position is kept
 * between calls, and the glyph list grows across all append calls until it is read with
 * toGlyphVector.
 */
package de.dorrevia.mtext.afpbox.paint.foca.glyphvector;

import de.dorrevia.fontbox.type1.CIDFontUtils;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.codepage.AFPCodePage;
import de.dorrevia.mtext.afpbox.foca.codepage.AFPCodePageConverter;
import de.dorrevia.mtext.afpbox.foca.codepage.CharacterGIDRegistry;
import de.dorrevia.mtext.afpbox.foca.sf.FontOrientation;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.paint.foca.codedfont.AFPPaintCodedFont;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.afpbox.paint.foca.glyphs.CIDFontGlyphData;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class AFPGlyphVectorBuilder
{
    private static final Log log = LogFactory.getLog(AFPGlyphVectorBuilder.class);

    /**
     * Separate X and Y factors from inches to user units; makeCurrentTransform multiplies them
     * with the per-metric-unit inch scales.
     */
    private final Point2D mUserUnitsPerInch;

    private AFPPaintCodedFont mCodedFont;

    private AFPCodePage mCodePage;

    private AFPCodePageConverter mCodePageConverter;

    private AFPPaintFont mFont;

    /**
     * Pen position in user units. append starts from it and writes it back when it ends, so
     * consecutive append calls continue one text run.
     */
    private Point2D mCurrentPosition = new Point2D.Double();

    private AFPRotation mInlineRotation = AFPRotation.ROTATION_0;

    private AFPRotation mCharacterRotation = AFPRotation.ROTATION_0;

    /**
     * Collects glyphs from every append call; nothing shown here clears it.
     */
    private List<AFPPositionedGlyph> mGlyphVector = new ArrayList<>();

    public AFPGlyphVectorBuilder(final Point2D userUnitsPerInch)
    {
        mUserUnitsPerInch = userUnitsPerInch;
    }

    public void setCodedFont(final AFPPaintCodedFont codedFont) throws AFPException
    {
        mCodedFont = codedFont;

        // The section supplies the code page, the converter and the font used by every later
        // append; makeCurrentTransform reads its size fields again on each call.
        AFPPaintCodedFont.AFPPaintCodedFontSection section = mCodedFont.mSections.get(0);
        if (mCodedFont.mSections.size() > 1 || section == null) throw new AFPAssortedException("Only coded fonts with single section are supported.");

        mCodePage = section.mCodePage;
        mCodePageConverter = new AFPCodePageConverter(mCodePage);
        mFont = section.mFont;
    }

    public void setInlineRotation(final AFPRotation inlineRotation)
    {
        mInlineRotation = inlineRotation;
    }

    public void setCharacterRotation(final AFPRotation characterRotation)
    {
        mCharacterRotation = characterRotation;
    }

    public void setCurrentPosition(final double x, final double y)
    {
        mCurrentPosition.setLocation(x, y);
    }

    public Point2D getCurrentPosition()
    {
        // Returns a copy, so callers cannot move the internal pen by mutating the result.
        return new Point2D.Double(mCurrentPosition.getX(), mCurrentPosition.getY());
    }

    public void append(final byte[] text) throws AFPException
    {
        // The transform maps font metric units to user units, and its translation is the pen.
        // translate(dx, 0) on it moves the pen dx metric units along the inline direction, already
        // scaled and rotated.
        AffineTransform currentTransform = makeCurrentTransform();

        AFPPaintFontMetrics fontMetrics = mFont.needMetrics(mCharacterRotation);

        int spaceCodePoint = mCodePage.getSpaceCharacterCodePoint();

        int[] codePoints = mCodePage.getCodePointCodec().decodeCodePoints(text);
        // Parallel to codePoints: index i of both arrays describes the same character.
        String[] characterGIDs = mCodePageConverter.fromCodePointsToCharacterGIDs(codePoints);
        for (int i = 0; i < codePoints.length; ++i)
        {
            int codePoint = codePoints[i];
            String characterGID = characterGIDs[i];
            // Use flags come from the code page entry for this GID and decide, below, whether a
            // glyph is drawn and whether the pen advances.
            int characterUseFlags = mCodePage.getRepeatingGroupByCharacterGID(characterGID).mCharacterUseFlags;

            AFPPaintFontMetrics.AFPPaintCharacterMetrics characterMetrics = getCharacterMetrics(fontMetrics, codePoint, characterGID);

            // Characters whose use flags have bit 0x40 set produce no glyph but still move the
            // position by their increment, unless bit 0x20 is set too.
            if ((characterUseFlags & 0x40) != 0)
            {
                // A space, or a character without metrics, advances by the font's space increment.
                // For example, a non-presented space with space increment 250 moves the pen 250
                // metric units, unless 0x20 is also set.
                int noPresentationIncrement = (codePoint == spaceCodePoint || characterMetrics == null) ? fontMetrics.mSpaceCharacterIncrement : characterMetrics.mCharacterIncrement;
                if ((characterUseFlags & 0x20) == 0) currentTransform.translate(noPresentationIncrement, 0);
                continue;
            }

            // Presentable character without metrics: log it and advance as a space, but add no
            // glyph.
            if (characterMetrics == null)
            {
                log.warn(String.format("Missing character metrics for character %s in %s, character rotation %s.",
                        CharacterGIDRegistry.INSTANCE.toHumanReadable(characterGID), mFont, mCharacterRotation));

                currentTransform.translate(fontMetrics.mSpaceCharacterIncrement, 0);
                continue;
            }

            Object glyphID = characterMetrics.mGlyphID;

            // Built before the pen advances, so the glyph box sits at the reference point rather
            // than after it.
            AffineTransform glyphTransform = makeGlyphTransform(currentTransform, characterMetrics);
            // The reference point is the pen position in user units before this character's
            // increment.
            Point2D referencePoint = new Point2D.Double(currentTransform.getTranslateX(), currentTransform.getTranslateY());

            // With flag 0x20 the glyph is still emitted, but the pen stays put, so the next
            // character starts at the same position.
            boolean carrierCase = (characterUseFlags & 0x20) != 0;
            if (!carrierCase)
            {
                int characterIncrement;
                // The code page's space character always uses the font-wide space increment, even
                // when it has its own metrics.
                if (codePoint == spaceCodePoint) characterIncrement = fontMetrics.mSpaceCharacterIncrement;
                else characterIncrement = characterMetrics.mCharacterIncrement;
                currentTransform.translate(characterIncrement, 0);
            }

            // Equals the reference point in the carrier case; otherwise it is the pen after the
            // increment.
            Point2D escapementPoint = new Point2D.Double(currentTransform.getTranslateX(), currentTransform.getTranslateY());

            AFPPositionedGlyph positionedGlyph = new AFPPositionedGlyph(mFont, glyphID, glyphTransform, characterGID, referencePoint, escapementPoint);
            mGlyphVector.add(positionedGlyph);
        }

        // Stores the pen so a later append, or getCurrentPosition, continues from the end of this
        // text.
        mCurrentPosition.setLocation(currentTransform.getTranslateX(), currentTransform.getTranslateY());
    }

    /**
     * For CID glyph data the metrics are keyed by the formatted code point; for any other glyph
     * data they are keyed by character GID.
     */
    private AFPPaintFontMetrics.AFPPaintCharacterMetrics getCharacterMetrics(final AFPPaintFontMetrics fontMetrics, final int codePoint, final String characterGID)
    {
        if (mFont.mGlyphData instanceof CIDFontGlyphData)
        {
            return getCharacterMetricsUsingCodePoint(fontMetrics, codePoint);
        }
        else
        {
            return getCharacterMetricsUsingCharacterGID(fontMetrics, characterGID);
        }
    }

    private static AFPPaintFontMetrics.AFPPaintCharacterMetrics getCharacterMetricsUsingCodePoint(final AFPPaintFontMetrics fontMetrics, final int codePoint)
    {
        String codePointGlyphID = CIDFontUtils.formatCodePoint(codePoint);
        return fontMetrics.mCharacters.get(codePointGlyphID);
    }

    /**
     * Tries the exact GID first, then the registry's alternatives in the order they are returned.
     * The first alternative found is used, with a warning. Returns null when none matches, and
     * append then treats the character as missing.
     */
    private AFPPaintFontMetrics.AFPPaintCharacterMetrics getCharacterMetricsUsingCharacterGID(final AFPPaintFontMetrics fontMetrics, final String characterGID)
    {
        AFPPaintFontMetrics.AFPPaintCharacterMetrics characterMetrics = fontMetrics.mCharacters.get(characterGID);
        if (characterMetrics != null) return characterMetrics;

        Collection<String> alternativeCharacterGIDs = CharacterGIDRegistry.INSTANCE.getAlternativeCharacterGIDs(characterGID);
        for (String alternativeCharacterGID : alternativeCharacterGIDs)
        {
            characterMetrics = fontMetrics.mCharacters.get(alternativeCharacterGID);
            if (characterMetrics != null)
            {
                log.warn(String.format("Character %s not found in %s, character rotation %s. Used %s instead.",
                        CharacterGIDRegistry.INSTANCE.toHumanReadable(characterGID), mFont, mCharacterRotation,
                        CharacterGIDRegistry.INSTANCE.toHumanReadable(alternativeCharacterGID)));
                return characterMetrics;
            }
        }

        return null;
    }

    /**
     * Builds the pen transform from a font size in points, a horizontal scale and the inline
     * rotation, with the translation set to the current position.
     */
    private AffineTransform makeCurrentTransform() throws AFPException
    {
        AFPPaintCodedFont.AFPPaintCodedFontSection section = mCodedFont.mSections.get(0);

        Double verticalSizePoints;
        Double horizontalScalePoints;

        AFPPaintFontMetrics fontMetrics = mFont.needMetrics(mCharacterRotation);

        boolean isVerticalSizeInCodedFont = (section.mVerticalSize != null);
        boolean isHorizontalSizeInCodedFont = (section.mHorizontalSize != null);

        verticalSizePoints = null;
        // Size sources in priority order: coded-font vertical size in twentieths of a point (240
        // gives 12 pt), coded-font horizontal size, descriptor nominal vertical size in tenths
        // (120 gives 12 pt), and descriptor nominal horizontal size.
        if (isVerticalSizeInCodedFont)
        {
            verticalSizePoints = section.mVerticalSize / 20.0;
        }
        else if (isHorizontalSizeInCodedFont)
        {
            // With a uniform increment the horizontal size is converted through the space
            // increment. Horizontal size 120 with 1000 units per base and space increment 500
            // gives 6 pt × 1000 / 500 = 12 pt. Otherwise size × 3 / 20, so 120 gives 18 pt.
            if (FontOrientation.FNOOrientationControlFlags.isUniformCharacterIncrement(fontMetrics.mOrientationControlFlags))
                verticalSizePoints = section.mHorizontalSize / 20.0 * fontMetrics.mMetricUnitsPerUnitBaseX / fontMetrics.mSpaceCharacterIncrement;
            else
                verticalSizePoints = section.mHorizontalSize * 3 / 20.0;
        }
        else if (mFont.mFontDescriptor.mNominalVerticalSize != null)
        {
            verticalSizePoints = mFont.mFontDescriptor.mNominalVerticalSize / 10.0;
        }
        else if (mFont.mFontDescriptor.mNominalHorizontalSize != null)
        {
            // With a uniform increment but a non-logical X unit base, no size is derived here and
            // verticalSizePoints stays null.
            if (FontOrientation.FNOOrientationControlFlags.isUniformCharacterIncrement(fontMetrics.mOrientationControlFlags))
            {
                if (fontMetrics.mMetricUnitBaseX == UnitBase.LOGICAL)
                    verticalSizePoints = mFont.mFontDescriptor.mNominalHorizontalSize / 20.0 * fontMetrics.mMetricUnitsPerUnitBaseX / fontMetrics.mSpaceCharacterIncrement;
            }
            else
                verticalSizePoints = mFont.mFontDescriptor.mNominalHorizontalSize * 3 / 20.0;
        }

        // Without an explicit horizontal scale the glyphs keep the proportions implied by the
        // vertical size.
        if (section.mHorizontalScale != null)
            horizontalScalePoints = section.mHorizontalScale / 20.0;
        else
            horizontalScalePoints = verticalSizePoints;

        double scaleYInches;
        // A logical unit base makes metric units fractions of the point size: 12 pt with 1000
        // units per base gives 12 / 72 / 1000 ≈ 0.000167 inch per unit. A fixed unit base ignores
        // the point size.
        if (fontMetrics.mMetricUnitBaseY == UnitBase.LOGICAL)
        {
            if (verticalSizePoints == null) throw new AFPAssortedException("Missing font vertical size information.");
            scaleYInches = verticalSizePoints / 72.0 / fontMetrics.mMetricUnitsPerUnitBaseY;
        }
        else
        {
            scaleYInches = fontMetrics.mMetricUnitBaseY.toInches() / fontMetrics.mMetricUnitsPerUnitBaseY;
        }

        double scaleXInches;
        if (fontMetrics.mMetricUnitBaseX == UnitBase.LOGICAL)
        {
            if (horizontalScalePoints == null) throw new IllegalStateException("Corrupted code.");
            scaleXInches = horizontalScalePoints / 72.0 / fontMetrics.mMetricUnitsPerUnitBaseX;
        }
        else
        {
            scaleXInches = fontMetrics.mMetricUnitBaseX.toInches() / fontMetrics.mMetricUnitsPerUnitBaseX;
        }

        // The metric x axis, which is the inline advance, maps to +x, -y, -x and +y of user space
        // for rotations 0, 90, 180 and 270, and the metric y axis turns with it.
        if (Objects.equals(mInlineRotation, AFPRotation.ROTATION_0))
        {
            return new AffineTransform(mUserUnitsPerInch.getX() * scaleXInches, 0, 0, mUserUnitsPerInch.getY() * scaleYInches, mCurrentPosition.getX(), mCurrentPosition.getY());
        }
        else if (Objects.equals(mInlineRotation, AFPRotation.ROTATION_90))
        {
            return new AffineTransform(0, -mUserUnitsPerInch.getY() * scaleXInches, mUserUnitsPerInch.getX() * scaleYInches, 0, mCurrentPosition.getX(), mCurrentPosition.getY());
        }
        else if (Objects.equals(mInlineRotation, AFPRotation.ROTATION_180))
        {
            return new AffineTransform(-mUserUnitsPerInch.getX() * scaleXInches, 0, 0, -mUserUnitsPerInch.getY() * scaleYInches, mCurrentPosition.getX(), mCurrentPosition.getY());
        }
        else if (Objects.equals(mInlineRotation, AFPRotation.ROTATION_270))
        {
            return new AffineTransform(0, mUserUnitsPerInch.getY() * scaleXInches, -mUserUnitsPerInch.getX() * scaleYInches, 0, mCurrentPosition.getX(), mCurrentPosition.getY());
        }

        throw new AFPDataException(String.format("Unsupported inline rotation: %s", mInlineRotation));
    }

    /** Returns the glyph transform that transforms the unit glyph square into the positioned glyph
     * described by the character metrics. */
    @SuppressWarnings("OverlyComplexArithmeticExpression")
    private AffineTransform makeGlyphTransform(final AffineTransform currentTransform, final AFPPaintFontMetrics.AFPPaintCharacterMetrics characterMetrics)
            throws AFPException
    {
        // Every case maps the unit square onto the same metric box, x from A-space to A-space +
        // B-space and y from -descender to ascender; only the axes' directions differ. At rotation
        // 0 with A 10, B 500, ascender 700 and descender 200, the corner (0,0) goes to (10,-200)
        // and (1,1) goes to (510,700).
        AffineTransform glyphTransform;

        if (Objects.equals(mCharacterRotation, AFPRotation.ROTATION_0))
        {
            glyphTransform = new AffineTransform(
                    characterMetrics.mBSpace, 0,
                    0, characterMetrics.mAscenderHeight + characterMetrics.mDescenderDepth,
                    characterMetrics.mASpace, -characterMetrics.mDescenderDepth);
        }
        else if (Objects.equals(mCharacterRotation, AFPRotation.ROTATION_90))
        {
            glyphTransform = new AffineTransform(
                    0, -characterMetrics.mAscenderHeight - characterMetrics.mDescenderDepth,
                    characterMetrics.mBSpace, 0,
                    characterMetrics.mASpace, characterMetrics.mAscenderHeight);
        }
        else if (Objects.equals(mCharacterRotation, AFPRotation.ROTATION_180))
        {
            glyphTransform = new AffineTransform(
                    -characterMetrics.mBSpace, 0,
                    0, -characterMetrics.mAscenderHeight - characterMetrics.mDescenderDepth,
                    characterMetrics.mASpace + characterMetrics.mBSpace, characterMetrics.mAscenderHeight);
        }
        else if (Objects.equals(mCharacterRotation, AFPRotation.ROTATION_270))
        {
            glyphTransform = new AffineTransform(
                    0, characterMetrics.mAscenderHeight + characterMetrics.mDescenderDepth,
                    -characterMetrics.mBSpace, 0,
                    characterMetrics.mASpace + characterMetrics.mBSpace, -characterMetrics.mDescenderDepth);
        }
        else
            throw new AFPDataException(String.format("Unsupported character rotation: %s", mCharacterRotation));

        // Applies the pen transform after the box mapping, so the metric box lands in user units
        // at the current pen position.
        glyphTransform.preConcatenate(currentTransform);

        return glyphTransform;
    }

    /**
     * Returns the live internal list, so later append calls keep adding to it.
     */
    public List<AFPPositionedGlyph> toGlyphVector()
    {
        return mGlyphVector;
    }
}
