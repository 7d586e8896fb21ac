package de.dorrevia.mtext.afpbox.paint.foca.font;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.sf.BeginFont;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor;
import de.dorrevia.mtext.afpbox.foca.sf.FontIndex;
import de.dorrevia.mtext.afpbox.foca.sf.FontNameMap;
import de.dorrevia.mtext.afpbox.foca.sf.FontOrientation;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatterns;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap;
import de.dorrevia.mtext.afpbox.foca.sf.FontPosition;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link AbstractSFHandler} that collects Structured Fields describing an AFP font resource and uses these
 * to build a {@link AFPPaintFont}.
 * <p>
 * For this purpose, it implements the {@link AbstractSFHandler#onStructuredField(int, AFPProcessor)} operation,
 * collecting the Structured Fields necessary to generate a {@link AFPPaintFont} instance.
 * <p>
 * When all Structured Fields for this font have been collected, {@link #getResult()} provides a
 * corresponding {@link AFPPaintFont}.
 */
public final class CollectPaintFontSFHandler extends AbstractSFHandler {

  /*
   * General information about this font.
   */
  public BeginFont mBeginFont = null;
  public FontControl mFontControl = null;
  public FontDescriptor mFontDescriptor = null;

  public List<FontIndex> mFontIndexes = new ArrayList<>();
  public FontNameMap mFontNameMap = null;
  public FontOrientation mFontOrientation = null;

  public FontPosition mFontPosition = null;

  /*
   * Raw Font Name Map structured fields, parsed with the Font Control when the result is requested.
   */
  public List<StructuredField> mFontNameMapStructuredFields = new ArrayList<>();

  /*
   * Only one font patterns map can exist.
   */
  public FontPatternsMap mFontPatternsMap = null;

  public List<FontPatterns> mFontPatternsStructuredFields = new ArrayList<>();

  /*
   * whether to build each raster into a bitmap glyph
   */
  private final boolean mBuildGlyphData;

  /*
   * The result of the fully collected and parsed AFP font
   */
  private AFPPaintFont mResult = null;

  /**
   * The first IOException is kept and rethrown by every later call, so a failed handler stays
   * failed.
   */
  private IOException mCollectedException = null;

  /**
   * Create an instance with the given {@code buildGlyphData} flag.
   *
   * @param buildGlyphData {@code true} if every raster should be build into a bitmap glyph
   */
  public CollectPaintFontSFHandler(boolean buildGlyphData) {
    mBuildGlyphData = buildGlyphData;
  }

  /**
   * Provide access to the font contained in this reference.
   *
   * @return The font loaded using this class.
   * @throws IOException If a problem occurred while reading the font.
   */
  public AFPPaintFont getResult() throws IOException {
    // A failure from collecting or from an earlier build attempt is rethrown here.
    checkCollectedException();

    // The font is built only once. Later calls return the same instance.
    if (mResult != null) {
      return mResult;
    }

    try {
      // The collected Font Name Map fields are parsed together. Font Control therefore only has to
      // be present by now, not when they arrived.
      if (!mFontNameMapStructuredFields.isEmpty()) {
        mFontNameMap = new FontNameMap(mFontNameMapStructuredFields, needFontControl());
      }

      AFPPaintFontBuilder afpPaintFontBuilder = new AFPPaintFontBuilder(mBuildGlyphData);

      afpPaintFontBuilder.setFontDescriptor(mFontDescriptor);
      afpPaintFontBuilder.setFontControl(mFontControl);
      afpPaintFontBuilder.setFontOrientation(mFontOrientation);
      afpPaintFontBuilder.setFontPosition(mFontPosition);
      afpPaintFontBuilder.setFontNameMap(mFontNameMap);
      afpPaintFontBuilder.setFontPatternsMap(mFontPatternsMap);

      // Patterns and indexes are handed over in the order they arrived.
      for (FontPatterns fontPatterns : mFontPatternsStructuredFields) {
        afpPaintFontBuilder.addFontPatterns(fontPatterns);
      }

      for (FontIndex fio : mFontIndexes) {
        afpPaintFontBuilder.addFontIndex(fio);
      }

      mResult = afpPaintFontBuilder.toPaintFont();
    } catch (IOException e) {
      mCollectedException = e;
      throw e;
    }

    return mResult;
  }

  @Override
  public void onStructuredField(final int typeID, final AFPProcessor processor) throws IOException {
    // Once a field has failed, every further field is rejected with the same exception.
    checkCollectedException();

    try {
      // Begin Font
      if (typeID == 13871241) {
        // Single-occurrence fields are rejected on repeat instead of being overwritten.
        if (mBeginFont != null) {
          throw new AFPDataException("Begin Font can be set only once.");
        }
        mBeginFont = new BeginFont(processor);
      // Font Control
      } else if (typeID == 13870985) {
        if (mFontControl != null) {
          throw new AFPDataException("Font Control can be set only once.");
        }
        mFontControl = new FontControl(processor);
      // Font Descriptor
      } else if (typeID == 13870729) {
        if (mFontDescriptor != null) {
          throw new AFPDataException("Font Descriptor is allowed only once.");
        }
        mFontDescriptor = new FontDescriptor(processor);
      // Font Index
      } else if (typeID == 13864073) {
        // Font Index may repeat. It is parsed immediately and, like Orientation, Position and
        // Patterns Map, requires Font Control to have come first.
        mFontIndexes.add(new FontIndex(processor, needFontControl()));
      // Font Orientation
      } else if (typeID == 13872777) {
        if (mFontOrientation != null) {
          throw new AFPDataException("Font Orientation can be set only once.");
        }

        mFontOrientation = new FontOrientation(processor, needFontControl());
      // Font Position
      } else if (typeID == 13872265) {
        if (mFontPosition != null) {
          throw new AFPDataException("Font Position can be set only once.");
        }

        mFontPosition = new FontPosition(processor, needFontControl());
      // Font Name Map
      } else if (typeID == 13872009) {
        // Kept raw, because parsing is deferred to getResult().
        mFontNameMapStructuredFields.add(processor.current());
      // Font Patterns Map
      } else if (typeID == 13869705) {
        if (mFontPatternsMap != null) {
          throw new AFPDataException("Font Patterns Map can be set only once.");
        }

        mFontPatternsMap = new FontPatternsMap(processor, needFontControl());
      // Font Patterns
      } else if (typeID == 13889161) {
        // Font Patterns may repeat and do not depend on Font Control.
        mFontPatternsStructuredFields.add(new FontPatterns(processor));
      }
    } catch (IOException e) {
      mCollectedException = e;
      throw e;
    }
  }

  private void checkCollectedException() throws IOException {
    if (mCollectedException != null) {
      throw mCollectedException;
    }
  }

  /**
   * Throws if Font Control has not been collected yet, whatever the order of the remaining fields.
   */
  private FontControl needFontControl() throws AFPException {
    if (mFontControl == null) {
      throw new AFPDataException("Missing Font Control.");
    }
    return mFontControl;
  }
}
