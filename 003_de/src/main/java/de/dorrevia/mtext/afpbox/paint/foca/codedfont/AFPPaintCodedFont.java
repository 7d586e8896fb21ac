/*
 * Models a coded font as a map from section key to section, where each section pairs a paint font
 * and a code page with optional vertical size, horizontal size and horizontal scale. A coded font
 * can be made from a whole map, as one section 0, or as a section-by-section copy of another coded
 * font. isVariableSpaceEnabled checks every section's code page.
 */
package de.dorrevia.mtext.afpbox.paint.foca.codedfont;

import de.dorrevia.mtext.afpbox.foca.codepage.AFPCodePage;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Logical representation of an AFP Coded Font.
 *
 */
public final class AFPPaintCodedFont {

  public final Map<Integer, AFPPaintCodedFontSection> mSections;

  public AFPPaintCodedFont(final AFPPaintCodedFont that) {
    // LinkedHashMap keeps the source's iteration order in the copy.
    mSections = new LinkedHashMap<>();
    for (Map.Entry<Integer, AFPPaintCodedFontSection> thatEntry : that.mSections.entrySet()) {
      Integer thatKey = thatEntry.getKey();
      AFPPaintCodedFontSection thatSection = thatEntry.getValue();
      // Each section object is new, but it refers to the same font and code page objects as the
      // source section.
      AFPPaintCodedFontSection thisSection = new AFPPaintCodedFontSection(thatSection);
      mSections.put(thatKey, thisSection);
    }
  }

  public AFPPaintCodedFont(final AFPPaintFont font,
                           final AFPCodePage codePage,
                           final Integer verticalSize,
                           final Integer horizontalSize,
                           final Integer horizontalScale) {
    // The one section gets key 0 and section number 0. The map is an immutable singleton, so later
    // puts on mSections fail.
    this(Collections.singletonMap(0, new AFPPaintCodedFontSection(font, codePage, verticalSize, horizontalSize, horizontalScale, 0)));
  }

  public AFPPaintCodedFont(final Map<Integer, AFPPaintCodedFontSection> sections) {
    // The given map is stored as is and not copied.
    mSections = sections;
  }

  public boolean isVariableSpaceEnabled() {
    for (AFPPaintCodedFontSection section : mSections.values()) {
      if (!section.mCodePage.isVariableSpace()) {
        return false;
      }
    }
    // Returns true when there are no sections.
    return true;
  }

  /**
   * Complete information for a single section of an AFP coded font.
   *
   */
  public static class AFPPaintCodedFontSection {

    public int mSectionNumber;
    public AFPPaintFont mFont;
    public AFPCodePage mCodePage;
    public Integer mVerticalSize;
    public Integer mHorizontalSize;
    public Integer mHorizontalScale;

    /**
     * Leaves all fields null, with section number 0.
     */
    public AFPPaintCodedFontSection() {
    }

    public AFPPaintCodedFontSection(AFPPaintCodedFontSection that) {
      this(that.mFont, that.mCodePage, that.mVerticalSize, that.mHorizontalSize, that.mHorizontalScale, that.mSectionNumber);
    }

    public AFPPaintCodedFontSection(final AFPPaintFont font,
                                    final AFPCodePage codePage,
                                    final Integer verticalSize,
                                    final Integer horizontalSize,
                                    final Integer horizontalScale,
                                    final int sectionNumber) {
      mFont = font;
      mCodePage = codePage;
      mVerticalSize = verticalSize;
      mHorizontalSize = horizontalSize;
      mHorizontalScale = horizontalScale;
      mSectionNumber = sectionNumber;
    }
  }
}
