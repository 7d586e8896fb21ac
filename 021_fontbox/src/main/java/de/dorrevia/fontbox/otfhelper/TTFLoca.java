package de.dorrevia.fontbox.otfhelper;

import de.dorrevia.fontbox.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents the loca table.
 */
public abstract class TTFLoca
{
  /**
   * Stored only for getNumGlyphs; offset lookups are bounded by the offsets array, not by this
   * count.
   */
  private final int mNumGlyphs;
  
  protected TTFLoca (int numGlyphs) {
    mNumGlyphs = numGlyphs;
  }
  
  /**
   * @return number of glyphs in this loca table
   */
  public int getNumGlyphs() {
    return mNumGlyphs;
  }
  
  /**
   * @param index
   *        Index of the glyph.
   * @return Offset (in bytes from the start of glyf table) of the glyph at the given {@code index}.
   */
  public abstract int getGlyphOffset( int index);

  /**
   * @param index
   *        Index of the glyph.
   * @return Length (in bytes) of the glyph at the given {@code index}.
   */
  public abstract int getGlyphLength( int index);

  /**
   * @param index
   *        Index of the glyph.
   * @return {@code true} if the glyph at the given {@code index} is stored (has a length),
   *         {@code false} otherwise.
   */
  public boolean isGlyphStored( int index) { return getGlyphLength( index) > 0; }
  
  /**
   * Creates a new instance of {@link TTFLoca} class, reading the data from the given {@code stream}.
   *
   * @param indexToLocFormat
   *        {@code IndexToLocFormat} field of the head table ({@code 0} means {@code short} format,
   *        {@code 1} means {@code long} format).
   * @param numGlyphs
   *        {@code NumGlyphs} field of the maxp table.
   * @param in
   *        An {@link InputStream} to read data from.
   * @return A new instance of the {@link TTFLoca} class (of the {@link Short} or {@link Long}
   *         subclass, depending on {@code indexToLocFormat}).
   * @throws IOException
   *         if an I/O error occurs or {@code indexToLocFormat} is invalid.
   */
  public static TTFLoca create( int indexToLocFormat, int numGlyphs, InputStream in) throws IOException
  {
    switch (indexToLocFormat)
    {
      case 0: return new Short( numGlyphs, in);
      case 1: return new Long( numGlyphs, in);
      default:
        throw new IOException( "Invalid indexToLocFormat reading loca table.");
    }
  }
  
  private static class Short extends TTFLoca {
    private short[] offsets;
    
    public Short( int numGlyphs, InputStream in) throws IOException {
      super( numGlyphs);
      offsets = StreamUtil.readAllAsShortArray( in);
    }

    @Override
    public int getGlyphOffset( int index) {
      // The short format stores offset / 2 as an unsigned value, so it is masked before doubling.
      // For example, 0x8000 becomes 65536.
      return (offsets[ index] & 0xFFFF) * 2;
    }

    @Override
    public int getGlyphLength( int index) {
      // A length needs the following entry, so index + 1 must be within the offsets array.
      return getGlyphOffset( index + 1) - getGlyphOffset( index);
    }
  }
  
  private static class Long extends TTFLoca {
    private int[] offsets;
    
    public Long( int numGlyphs, InputStream in) throws IOException {
      super( numGlyphs);
      offsets = StreamUtil.readAllAsIntArray( in);
    }

    @Override
    public int getGlyphOffset( int index) {
      // The long format holds byte offsets directly, with no scaling.
      return offsets[ index];
    }

    @Override
    public int getGlyphLength( int index) {
      // Same rule as the short format: index + 1 must exist in offsets.
      return offsets[ index + 1] - offsets[ index];
    }
  }
}
