/*
 * Collects the font structured fields passed along by an AFPProcessor. It keeps only the last
 * field of each single-valued kind, and every index field in order. Orientation, position,
 * patterns map, index and name map fields are parsed against the font control held at that moment,
 * so the control must arrive first. Name map fields are not parsed on arrival: their raw fields
 * are buffered and combined into one name map in close(), which must run after the last field.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor;
import de.dorrevia.mtext.afpbox.foca.sf.FontIndex;
import de.dorrevia.mtext.afpbox.foca.sf.FontNameMap;
import de.dorrevia.mtext.afpbox.foca.sf.FontOrientation;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatterns;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap;
import de.dorrevia.mtext.afpbox.foca.sf.FontPosition;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressFBWarnings("URF_UNREAD_FIELD")
class FOCAFontCollector implements AFPProcessor.StructuredFieldHandler {

  FontControl mFontControl;
  FontOrientation mFontOrientation;
  List<FontIndex> mFontIndexes = new ArrayList<>();
  FontPatternsMap mFontPatternsMap;
  FontDescriptor mFontDescriptor;
  FontPosition mFontPosition;
  FontPatterns mFontPatterns;
  FontNameMap mFontNameMap;

  /**
   * Raw name map fields held until close(). The list is cleared after use, so a second close()
   * leaves the built map untouched.
   */
  private List<StructuredField> mFontNameMapStructuredFields = new ArrayList<>();

  @Override
  public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
    switch (typeID) {
      // FNC
      case 13870985:
        mFontControl = new FontControl(processor);
        break;

      // FND
      case 13870729:
        mFontDescriptor = new FontDescriptor(processor);
        break;

      // FNO
      case 13872777:
        mFontOrientation = new FontOrientation(processor, mFontControl);
        break;

      // FNP
      case 13872265:
        mFontPosition = new FontPosition(processor, mFontControl);
        break;

      // FNM
      case 13869705:
        mFontPatternsMap = new FontPatternsMap(processor, mFontControl);
        break;

      // FNG
      case 13889161:
        mFontPatterns = new FontPatterns(processor);
        break;

      // FNI
      case 13864073:
        FontIndex fontIndex = new FontIndex(processor, mFontControl);
        mFontIndexes.add(fontIndex);
        break;

      // FNN, may be split over several fields and is parsed on close
      case 13872009:
        // The raw field from processor.current() is kept instead of a parsed object.
        mFontNameMapStructuredFields.add(processor.current());
        break;
    }
  }

  @Override
  public void close() throws IOException {
    // With no name map fields seen, mFontNameMap stays null.
    if (!mFontNameMapStructuredFields.isEmpty()) {
      mFontNameMap = new FontNameMap(mFontNameMapStructuredFields, mFontControl);
      mFontNameMapStructuredFields.clear();
    }
  }

}
