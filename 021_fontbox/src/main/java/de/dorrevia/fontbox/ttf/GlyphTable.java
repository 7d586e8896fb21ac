/*
 * Reads the glyf table by taking the glyph count from maxp and each glyph's start offset from
 * loca, seeking to every glyph with data and parsing it into a GlyphData. Glyphs with no data all
 * share one empty instance. The font's maxp and loca tables must be readable before this runs.
 */
package de.dorrevia.fontbox.ttf;

import java.io.IOException;

import org.apache.fontbox.ttf.IndexToLocationTable;
import org.apache.fontbox.ttf.MaximumProfileTable;
import org.apache.fontbox.ttf.TrueTypeFont;

/**
 * This class is a reader for the glyf table in a ttf file.
 */
public class GlyphTable extends TTFTable
{
  /**
   * Tag to identify this table.
   */
  public static final String TAG = "glyf";

  private GlyphData[] glyphs;

  /**
   * Shared by every empty slot, so changing it changes all empty glyphs at once.
   */
  private static final GlyphData EMPTY_GLYPH = new GlyphData();

  static
  {
    EMPTY_GLYPH.initEmpty();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void initData(TrueTypeFont ttf, TTFDataStream data) throws IOException
  {
    MaximumProfileTable maxp = ttf.getMaximumProfile();
    IndexToLocationTable loc = ttf.getIndexToLocation();

    long[] offsets = loc.getOffsets();
    int numGlyphs = maxp.getNumGlyphs();
    glyphs = new GlyphData[numGlyphs];
    GlyphData glyph = null;
    for (int i = 0; i < numGlyphs; i++)
    {
      // A glyph's end comes from the next loca entry, so with 3 offsets and 5 glyphs, glyphs 2 to
      // 4 become empty.
      if (i + 1 >= offsets.length)
      {
        glyphs[i] = EMPTY_GLYPH;
        continue;
      }
      long ofs = offsets[i];
      long size = offsets[i + 1] - ofs;
      if (size > 0)
      {
        glyph = new GlyphData();
        // Loca offsets are relative to the start of the glyf table, so the table's own file offset
        // is added.
        data.seek(getOffset() + ofs);
        glyph.initData(ttf, data);
        glyphs[i] = glyph;
      }
      else
      {
        glyphs[i] = EMPTY_GLYPH;
      }
    }
  }

  /**
   * @return Returns the glyphs.
   */
  public GlyphData[] getGlyphs()
  {
    return glyphs;
  }

  /**
   * @param glyphsValue
   *          The glyphs to set.
   */
  public void setGlyphs(GlyphData[] glyphsValue)
  {
    this.glyphs = glyphsValue;
  }
}
