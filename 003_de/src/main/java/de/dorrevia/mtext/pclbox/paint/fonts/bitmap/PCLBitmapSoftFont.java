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

/**
 * Bitmap soft font that keeps one character definition per codepoint in insertion order. The
 * header format must be PCL_BITMAP or RESOLUTION_SPECIFIED_BITMAP.
 */
public final class PCLBitmapSoftFont implements PCLFont {

  /**
   * The descriptor of the PCL bitmap font.
   */
  private final PCLFontDescriptor mFontDescriptor;

  /**
   * The mapping of character codes to character definitions.
   */
  private final Map<Integer, PCLBitmapCharacterDefinition> mCharacterDefinitions;

  /**
   * Init the font.
   * 
   * @param fontDescriptor The font descriptor to be used. The header format must be either <code>PCL_BITMAP</code> or
   *        <code>RESOLUTION_SPECIFIED_BITMAP</code>.
   */
  public PCLBitmapSoftFont(PCLFontDescriptor fontDescriptor) {
    if (fontDescriptor == null) {
      throw new IllegalArgumentException("Null is not allowed here.");
    } else if ((fontDescriptor.mHeaderFormat == PCLFontHeaderFormat.PCL_BITMAP)
        || (fontDescriptor.mHeaderFormat == PCLFontHeaderFormat.RESOLUTION_SPECIFIED_BITMAP)) {
      // fine
    } else {
      throw new IllegalArgumentException(String.format("Unsupported font header format: %s.", fontDescriptor.mHeaderFormat));
    }

    mFontDescriptor = fontDescriptor;
    mCharacterDefinitions = new LinkedHashMap<>();
  }

  /**
   * Private constructor used for cloning instances.
   * 
   * @param fontDescriptor The font descriptor.
   * @param characterDefinitions The character definitions. This mapping is shared with the new font.
   */
  private PCLBitmapSoftFont(PCLFontDescriptor fontDescriptor, Map<Integer, PCLBitmapCharacterDefinition> characterDefinitions) {
    mFontDescriptor = fontDescriptor;
    mCharacterDefinitions = characterDefinitions;
  }

  @Override
  public PCLFont cloneLiveInstance() {
    // The clone shares both the descriptor and the definition map, so a definition set or removed
    // on either instance shows up in both.
    return new PCLBitmapSoftFont(mFontDescriptor, mCharacterDefinitions);
  }

  @Override
  public PCLFontDescriptor getFontDescriptor() {
    return mFontDescriptor;
  }

  /**
   * Return the font point size computed by the height metric of the descriptor.
   * 
   * @return The font size.
   */
  public float getFontPointSize() {
    try {
      AffineTransform fontTransform = mFontDescriptor.getFontTransform(0f);
      // Point size is the descriptor height times the vertical scale of the font transform, which
      // is requested with an argument of 0.
      return (float) (mFontDescriptor.mHeight * fontTransform.getScaleY());
    } catch (IOException e) {
      // The IOException from getFontTransform is rethrown unchecked, so callers do not have to
      // declare it.
      throw new IllegalStateException("This should never happen.", e);
    }
  }

  @Override
  public Set<Integer> getCodepoints() {
    // This is a live view of the map's keys in insertion order, so later set or remove calls
    // change it.
    return mCharacterDefinitions.keySet();
  }

  @Override
  public PCLBitmapCharacterDefinition getCharacterDefinition(int codepoint) {
    return mCharacterDefinitions.get(codepoint);
  }

  /**
   * Set a new character definition. If a character definition for the given codepoint was already defined, the
   * definition will be replaced.
   * 
   * @param codepoint The code point of the character to be set.
   * @param characterDefinition The new character definition.
   */
  public void setCharacterDefinition(int codepoint, PCLBitmapCharacterDefinition characterDefinition) {
    mCharacterDefinitions.put(codepoint, characterDefinition);
  }

  /**
   * Remove the definition of the character with the given codpoint if it exists.
   * 
   * @param codepoint The code point of the character to be removed. Does nothing if there is no such definition.
   */
  public void removeCharacterDefinition(int codepoint) {
    mCharacterDefinitions.remove(codepoint);
  }

  /**
   * A bitmap character definition.
   */
  public static final class PCLBitmapCharacterDefinition implements PCLFont.PCLCharacterDefinition {

    /**
     * The horizontal glyph advancement in master units. In HP Technical Reference called delta-x field.
     */
    private final int mDeltaX;

    /**
     * The glyph orientation.
     */
    private final PCLFontOrientation mOrientation;

    /**
     * The bounding box of the character in master units.
     */
    private final Rectangle mBoundingBox;

    /**
     * The glyph bit matrix.
     */
    private final BitMatrix mBitMatrix;

    /**
     * The glyph shape used for drawing the character.
     */
    private Shape mShape = null;

    /**
     * Init the character definition.
     * 
     * @param deltaX The horizontal glyph advancement in master units. In HP Technical Reference called delta-x field.
     * @param orientation The glyph orientation.
     * @param boundingBox The bounding box of the character in master units.
     * @param bitMatrix The glyph bit matrix.
     */
    private PCLBitmapCharacterDefinition(int deltaX, PCLFontOrientation orientation, Rectangle boundingBox, BitMatrix bitMatrix) {
      mDeltaX = deltaX;
      mOrientation = orientation;
      mBoundingBox = boundingBox;
      mBitMatrix = bitMatrix;
    }

    @Override
    public int getDeltaX() {
      return mDeltaX;
    }

    /**
     * Return the glyph orientation value.
     * 
     * @return The glyph orientation.
     */
    public PCLFontOrientation getOrientation() {
      return mOrientation;
    }

    @Override
    public Rectangle getBoundingBox() {
      return mBoundingBox;
    }

    /**
     * Return the underlying glyph bit matrix.
     * 
     * @return The bit matrix of the glyph.
     */
    public BitMatrix getBitMatrix() {
      return mBitMatrix;
    }

    @Override
    public Shape getGlyphShape() {
      // The shape is built on the first call and cached, and later calls return the same Shape
      // object.
      if (mShape == null) {
        // compute shape
        BitMatrixVectorizer vectorizer = new BitMatrixVectorizer();
        // The vectorized outline is in matrix cells, one unit per bit, and only becomes page
        // coordinates after the adjustment transform.
        mShape = vectorizer.vectorize(mBitMatrix);

        // now transform the shape to the correct position on the page
        AffineTransform transform = getGlyphAdjustmentTransform();
        mShape = transform.createTransformedShape(mShape);
      }

      return mShape;
    }

    /**
     * Return the adjustment transform used to transform the PCL font data to the page.
     * 
     * @return The adjustment matrix to be used to transform the PCL font data.
     */
    private AffineTransform getGlyphAdjustmentTransform() {
      switch (mOrientation) {
        case PORTRAIT:
          // Each bit becomes 4 units, matching the times-4 bounding box from fromRawData, and the
          // origin moves to the box corner. For example, leftOffset 2 and topOffset 10 put the
          // corner at (8, -40).
          return new AffineTransform(4.0, 0.0, 0.0, 4.0, mBoundingBox.x, mBoundingBox.y);
        case LANDSCAPE:
          // Maps (x, y) to (-4y - box.y, 4x + box.x), a quarter turn of the portrait mapping.
          return new AffineTransform(0.0, 4.0, -4.0, 0.0, -mBoundingBox.y, mBoundingBox.x);
        case REVERSE_PORTRAIT:
          // Negates both axes and the offset of the portrait mapping, a half turn.
          return new AffineTransform(-4.0, 0.0, 0.0, -4.0, -mBoundingBox.x, -mBoundingBox.y);
        case REVERSE_LANDSCAPE:
          return new AffineTransform(0.0, -4.0, 4.0, 0.0, mBoundingBox.y, -mBoundingBox.x);
        default:
          // Any orientation other than the four handled above is rejected here.
          throw new IllegalStateException("Corrupted code.");
      }
    }

    /**
     * Create a new font character definition using the given raw data, descriptor and character data.
     * 
     * @param font The bitmap font used to get the orientation of the descriptor.
     * @param descriptorRaw The raw data of the character descriptor.
     * @param characterData The character bitmap data as raw binary data or in compressed form.
     * @return The newly created PCL bitmap character definition.
     * @throws IOException An I/O error occurred.
     */
    public static PCLBitmapCharacterDefinition fromRawData(PCLBitmapSoftFont font, byte[] descriptorRaw, byte[] characterData) throws IOException {
      // The descriptor must be exactly 14 bytes: class at offset 1, orientation at 2, reserved at
      // 3, then two-byte left offset, top offset, width, height and delta-x at offsets 4, 6, 8, 10
      // and 12.
      if (descriptorRaw.length != 14) {
        throw new PCLDataException(String.format("Character descriptor size must be 14, actually is %s.", descriptorRaw.length));
      }

      // Byte 0 is not read, so parsing starts at offset 1.
      int pos = 1;
      PCLCharacterDataClass characterDataClass = PCLCharacterDataClass.fromCode(ByteArrayUtil.getByte(descriptorRaw, pos));
      pos++;
      if ((characterDataClass == PCLCharacterDataClass.BITMAP) || (characterDataClass == PCLCharacterDataClass.COMPRESSED_BITMAP)) {
        // fine
      } else {
        throw new PCLDataException(String.format("Character data class must be %s or %s (actual %s).", PCLCharacterDataClass.BITMAP,
            PCLCharacterDataClass.COMPRESSED_BITMAP, characterDataClass));
      }

      PCLFontOrientation orientation = PCLFontOrientation.fromCode(ByteArrayUtil.getByte(descriptorRaw, pos));
      PCLFontOrientation fontOrientation = font.getFontDescriptor().mOrientation;
      // A character whose orientation differs from the font's orientation is refused rather than
      // transformed.
      if (orientation != fontOrientation) {
        throw new PCLDataException(String.format("Character orientation (%s) does not match font orientation (%s).", orientation, fontOrientation));
      }
      pos++;

      pos++; // reserved
      int leftOffset = ByteArrayUtil.getShort(descriptorRaw, pos);
      pos += 2;
      int topOffset = ByteArrayUtil.getShort(descriptorRaw, pos);
      pos += 2;
      int characterWidth = ByteArrayUtil.getWord(descriptorRaw, pos);
      pos += 2;
      int characterHeight = ByteArrayUtil.getWord(descriptorRaw, pos);
      pos += 2;

      BitMatrix bitMatrix;
      if (characterDataClass == PCLCharacterDataClass.COMPRESSED_BITMAP) {
        // Compressed data is run-length decoded into a width by height matrix. Rows the data does
        // not reach stay clear.
        bitMatrix = CompressedBitmapUtil.decode(characterWidth, characterHeight, characterData);
      } else {
        // Uncompressed data is taken as rows packed most significant bit first, each padded to
        // whole bytes. Shorter data leaves the remaining bits clear, and longer data is cut off.
        bitMatrix = new BitMatrix(characterWidth, characterHeight, characterData);
      }

      int deltaX = ByteArrayUtil.getShort(descriptorRaw, pos);

      // values as defined for map rectangle
      Rectangle boundingBox = new Rectangle(leftOffset * 4, -topOffset * 4, characterWidth * 4, characterHeight * 4);

      return new PCLBitmapCharacterDefinition(deltaX, orientation, boundingBox, bitMatrix);
    }
  }
}
