/*
 * Models a PCL bitmap soft font as a descriptor plus a map from codepoint to bitmap character
 * definition, filled through setCharacterDefinition. fromRawData parses one character from a
 * 14-byte descriptor and its raw or compressed bitmap data. It rejects any data class other than
 * the two bitmap ones and any orientation that differs from the font's. Glyph outlines are built
 * on first request: the bit matrix is vectorized, then scaled by 4 and turned and shifted to match
 * the orientation. The result is cached per character. A clone shares both the descriptor and the
 * character map with its source.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.bitmap;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLCharacterDataClass;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontHeaderFormat;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontOrientation;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PCLBitmapSoftFont implements PCLFont
{
    private final PCLFontDescriptor mFontDescriptor;
    /**
     * The LinkedHashMap makes getCodepoints iterate in insertion order. Replacing an existing
     * codepoint keeps its original position.
     */
    private final Map<Integer, PCLBitmapCharacterDefinition> mCharacterDefinitions;


    /**
     * The font starts with no characters. Only a non-null descriptor with one of the two bitmap
     * header formats is accepted.
     */
    public PCLBitmapSoftFont(PCLFontDescriptor fontDescriptor)
    {
        if (fontDescriptor == null)
        {
            throw new IllegalArgumentException("Null is not allowed here.");
        }

        if (fontDescriptor.mHeaderFormat != PCLFontHeaderFormat.PCL_BITMAP
                && fontDescriptor.mHeaderFormat != PCLFontHeaderFormat.RESOLUTION_SPECIFIED_BITMAP)
        {
            throw new IllegalArgumentException(String.format("Unsupported font header format: %s.",
                    fontDescriptor.mHeaderFormat));
        }

        mFontDescriptor = fontDescriptor;
        mCharacterDefinitions = new LinkedHashMap<>();
    }

    /**
     * Only cloneLiveInstance calls this constructor, so it skips the checks the public constructor
     * already made on the descriptor.
     */
    private PCLBitmapSoftFont(PCLFontDescriptor fontDescriptor, Map<Integer, PCLBitmapCharacterDefinition> characterDefinitions)
    {
        mFontDescriptor = fontDescriptor;
        mCharacterDefinitions = characterDefinitions;
    }

    @Override
    public PCLFont cloneLiveInstance()
    {
        // The clone receives the same map instance, so a character set or removed through either
        // font is seen by both.
        return new PCLBitmapSoftFont(mFontDescriptor, mCharacterDefinitions);
    }

    @Override
    public PCLFontDescriptor getFontDescriptor()
    {
        return mFontDescriptor;
    }

    /**
     * Returns the point size of this font instance.
     *
     * @return the font size in point.
     */
    public float getFontPointSize()
    {
        try
        {
            // The point size is the descriptor height times the vertical scale of this transform.
            // Any IOException from getFontTransform is rethrown as an unchecked exception.
            AffineTransform fontTransform = mFontDescriptor.getFontTransform(0.0F);

            return (float)(mFontDescriptor.mHeight * fontTransform.getScaleY());
        }
        catch (IOException e)
        {
            throw new IllegalStateException("This should never happen.", e);
        }
    }

    @Override
    public Set<Integer> getCodepoints()
    {
        // Returns the map's live key view, not a copy.
        return mCharacterDefinitions.keySet();
    }

    @Override
    public PCLBitmapCharacterDefinition getCharacterDefinition(int codepoint)
    {
        // Returns null for a codepoint that has no definition.
        return mCharacterDefinitions.get(codepoint);
    }

    public void setCharacterDefinition(int codepoint, PCLBitmapCharacterDefinition characterDefinition)
    {
        // Replaces any definition already stored for the codepoint.
        mCharacterDefinitions.put(codepoint, characterDefinition);
    }

    public void removeCharacterDefinition(int codepoint)
    {
        mCharacterDefinitions.remove(Integer.valueOf(codepoint));
    }

    /**
     * Holds one glyph's advance, orientation, bounding box and bit matrix, and is created only
     * through fromRawData.
     */
    public final static class PCLBitmapCharacterDefinition implements PCLCharacterDefinition
    {
        private final int mDeltaX;
        private final PCLFontOrientation mOrientation;
        private final Rectangle mBoundingBox;
        private final BitMatrix mBitMatrix;
        /**
         * Cached outline, which stays null until the first call to getGlyphShape.
         */
        private Shape mShape;

        private PCLBitmapCharacterDefinition(int deltaX, PCLFontOrientation orientation, Rectangle boundingBox, BitMatrix bitMatrix)
        {
            mShape = null;
            mDeltaX = deltaX;
            mOrientation = orientation;
            mBoundingBox = boundingBox;
            mBitMatrix = bitMatrix;
        }

        @Override
        public int getDeltaX()
        {
            return mDeltaX;
        }

        public PCLFontOrientation getOrientation()
        {
            return mOrientation;
        }

        @Override
        public Rectangle getBoundingBox()
        {
            return mBoundingBox;
        }

        public BitMatrix getBitMatrix()
        {
            return mBitMatrix;
        }

        @Override
        public Shape getGlyphShape()
        {
            // The outline is computed once and reused on later calls.
            if (mShape == null)
            {
                BitMatrixVectorizer vectorizer = new BitMatrixVectorizer();
                mShape = vectorizer.vectorize(mBitMatrix);

                AffineTransform transform = getGlyphAdjustmentTransform();
                mShape = transform.createTransformedShape(mShape);
            }
            return mShape;
        }

        private AffineTransform getGlyphAdjustmentTransform()
        {
            switch (mOrientation)
            {
                case PORTRAIT:
                    // With bounding box x 8 and y -40, the point (1, 2) maps to (1*4+8, 2*4-40) =
                    // (12, -32).
                    return new AffineTransform(4, 0, 0, 4, mBoundingBox.x, mBoundingBox.y);
                case LANDSCAPE:
                    // Maps (x, y) to (-4y - box.y, 4x + box.x), a quarter turn of the portrait
                    // mapping.
                    return new AffineTransform(0, 4, -4, 0, -mBoundingBox.y, mBoundingBox.x);
                case REVERSE_PORTRAIT:
                    return new AffineTransform(-4, 0, 0, -4, -mBoundingBox.x, -mBoundingBox.y);
                case REVERSE_LANDSCAPE:
                    return new AffineTransform(0, -4, 4, 0, mBoundingBox.y, -mBoundingBox.x);
                default:
                    // Any orientation other than the four handled above fails here.
                    throw new IllegalStateException("Corrupted code.");
            }
        }

        public static PCLBitmapCharacterDefinition fromRawData(PCLBitmapSoftFont font, byte[] descriptorRaw, byte[] characterData) throws IOException
        {
            // The descriptor is exactly 14 bytes; the data class is read from byte 1 and the
            // orientation from byte 2.
            if (descriptorRaw.length != 14)
            {
                throw new PCLDataException(String.format("Character descriptor size must be 14, actually is %s.", descriptorRaw.length));
            }

            PCLCharacterDataClass characterDataClass = PCLCharacterDataClass.fromCode(ByteArrayUtil.getByte(descriptorRaw, 1));
            if (characterDataClass != PCLCharacterDataClass.BITMAP && characterDataClass != PCLCharacterDataClass.COMPRESSED_BITMAP)
            {
                throw new PCLDataException(String.format("Character data class must be %s or %s (actual %s).",
                        PCLCharacterDataClass.BITMAP, PCLCharacterDataClass.COMPRESSED_BITMAP, characterDataClass));
            }

            PCLFontOrientation orientation = PCLFontOrientation.fromCode(ByteArrayUtil.getByte(descriptorRaw, 2));
            PCLFontOrientation fontOrientation = font.getFontDescriptor().mOrientation;
            // Every character must share the font descriptor's orientation, so mixed-orientation
            // glyphs are rejected.
            if (orientation != fontOrientation)
            {
                throw new PCLDataException(String.format("Character orientation (%s) does not match font orientation (%s).",
                        orientation, fontOrientation));
            }

            // The offsets come from bytes 4 and 6, and the width and height from bytes 8 and 10.
            int leftOffset = ByteArrayUtil.getShort(descriptorRaw, 4);
            int topOffset = ByteArrayUtil.getShort(descriptorRaw, 6);
            int characterWidth = ByteArrayUtil.getWord(descriptorRaw, 8);
            int characterHeight = ByteArrayUtil.getWord(descriptorRaw, 10);

            // Compressed data is decoded into a matrix of the given size. Otherwise the raw bytes
            // go straight to the BitMatrix constructor.
            BitMatrix bitMatrix = (characterDataClass == PCLCharacterDataClass.COMPRESSED_BITMAP) ?
                    CompressedBitmapUtil.decode(characterWidth, characterHeight, characterData) :
                    new BitMatrix(characterWidth, characterHeight, characterData);

            // The advance is kept as read and is not scaled by 4 like the box. For example, left
            // offset 2, top offset 10 and a 5×12 cell give the box (8, -40, 20, 48).
            int deltaX = ByteArrayUtil.getShort(descriptorRaw, 12);

            // The bounding box is scaled by 4, matching the glyph adjustment transform.
            Rectangle boundingBox = new Rectangle(leftOffset * 4, -topOffset * 4, characterWidth * 4, characterHeight * 4);

            return new PCLBitmapCharacterDefinition(deltaX, orientation, boundingBox, bitMatrix);
        }
    }
}
