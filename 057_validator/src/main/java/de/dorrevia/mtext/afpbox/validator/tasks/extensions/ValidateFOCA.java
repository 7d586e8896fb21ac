/*
 * Checks fonts, coded fonts and code pages in two stages. Each validate method first replays the
 * object's structured fields through the same kind of handler used for painting. An
 * AFPDataException at that stage is logged as an error and ends the check for that object. Only
 * when the build succeeds are the fields replayed a second time into a collector. What the
 * collector gathers feeds the content checks: unique, known character GIDs and metrics for fonts,
 * and unique code points and a resolvable space character for code pages.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.foca.codepage.BuildCodePageSFHandler;
import de.dorrevia.mtext.afpbox.foca.codepage.CharacterGIDRegistry;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageControl;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.foca.codedfont.BuildPaintCodedFontSFHandler;
import de.dorrevia.mtext.afpbox.paint.foca.font.CollectPaintFontSFHandler;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPHelper;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPPaintContextFactory;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Validation of FOCA objects.
 *
 */
public class ValidateFOCA {

  /**
   * Injected; every log call in this class goes through it.
   */
  @InjectAFPValidationContext
  private AFPValidationContext mContext;

  /**
   * Injected; supplies a new child paint context for each coded font build.
   */
  @InjectAFPHelper
  private AFPPaintContextFactory mPaintContextFactory;

  /**
   * The GID check runs first, then FOCAMetricsValidator checks the orientation, indexes and
   * pattern map the collector gathered. Errors from one check do not stop the next.
   */
  @AFPValidation
  public void validateFont(@WithAFPNodes(13871241) AFPObjectNode font) throws IOException {
    // 1. Build font to see if it could be used in actual paint process
    if (tryBuildFontForPaint(font)) {
      FOCAFontCollector collector = new FOCAFontCollector();
      AFPProcessor afpProcessor = font.newAFPProcessor();
      afpProcessor.processAll(collector);

      // 2. validate character GIDs
      checkCharacterGIDs(collector, font);

      // 3. validate font metrics
      FOCAMetricsValidator focaMetricsValidator = new FOCAMetricsValidator(mContext);
      focaMetricsValidator.checkFontIndexes(collector.mFontOrientation, collector.mFontIndexes, font);
      focaMetricsValidator.checkFontPatternsMap(collector.mFontPatternsMap, font);
    }
  }

  /**
   * Returns false after logging the exception message when the build fails with AFPDataException.
   * Other failures, including IOException, go to the caller.
   */
  private boolean tryBuildFontForPaint(AFPObjectNode font) throws IOException {
    try {
      CollectPaintFontSFHandler collectHandler = new CollectPaintFontSFHandler(false);
      AFPProcessor afpProcessor = font.newAFPProcessor();
      afpProcessor.processAll(collectHandler);

      // build the font as done when painting
      collectHandler.getResult();
      return true;
    } catch (AFPDataException e) {
      mContext.logError(font, e.getMessage());
      return false;
    }
  }

  /**
   * Each GID is looked up in the shared registry. A GID missing from the registry, or mapped to
   * the replacement character, is an error. A GID already seen is a second, separate error.
   * Example: GIDs A, B, A log one duplicate error for the second A; if A is also unknown, it logs
   * two invalid-character errors as well.
   */
  private void checkCharacterGIDs(FOCAFontCollector collector, AFPNode contextNode) {
    if (collector.mFontNameMap == null || collector.mFontNameMap.mCharacterGIDs == null) {
      // No Font Name Map specified -> nothing to validate
      return;
    }

    // Insertion-ordered set; add returns false for a repeat, and that is the duplicate test.
    Set<String> uniqueGIDs = new LinkedHashSet<>();
    for (String characterGID : collector.mFontNameMap.mCharacterGIDs) {
      CharacterGIDRegistry.CharacterGIDEntry entry = CharacterGIDRegistry.INSTANCE.getEntryByCharacterGID(characterGID);
      // 0xFFFD is the Unicode replacement character
      if (entry == null || entry.mUnicodeCodePoint == 0xFFFD) {
        mContext.logError(contextNode, "Unicode code point invalid character: '%s'", characterGID);
      }
      if (!uniqueGIDs.add(characterGID)) {
        mContext.logError(contextNode, "Multiple entries with GID='%s' in Font Name Map", characterGID);
      }
    }
  }

  @AFPValidation
  public void validateCodedFont(@WithAFPNodes(13871242) AFPObjectNode codedFont) throws IOException {
    // 1. Build coded font to see if it could be used in actual paint process
    if (tryBuildCodedFontForPaint(codedFont)) {

      FOCACodedFontCollector collector = new FOCACodedFontCollector();
      AFPProcessor afpProcessor = codedFont.newAFPProcessor();
      afpProcessor.processAll(collector);
    }
  }

  private boolean tryBuildCodedFontForPaint(AFPObjectNode codedFont) throws IOException {
    // Taken before the try block, so each call builds on its own new child context.
    AFPPaintContext paintContext = mPaintContextFactory.newChildContext();
    try {
      AFPProcessor.StructuredFieldHandler handler = new BuildPaintCodedFontSFHandler(paintContext.mResourceContext);
      codedFont.newAFPProcessor().processAll(handler);
      return true;
    } catch (AFPDataException e) {
      mContext.logError(codedFont, e.getMessage());
      return false;
    }
  }

  @AFPValidation
  public void validateCodePage(@WithAFPNodes(13871239) AFPObjectNode codePage) throws IOException {
    // 1. Build code page to see if it could be used in actual paint process
    if (tryBuildCodePageForPaint(codePage)) {

      FOCACodePageCollector collector = new FOCACodePageCollector();
      AFPProcessor afpProcessor = codePage.newAFPProcessor();
      afpProcessor.processAll(collector);

      // 2. validate unique code points in code page index
      checkCharacterCodePoint(collector.mCodePageIndexes, codePage);

      // 3. validate code page control space character code point
      checkSpace(collector.mCodePageControl, collector.mCodePageIndexes, codePage);
    }
  }

  private boolean tryBuildCodePageForPaint(AFPObjectNode codePage) throws IOException {
    try {
      AFPProcessor.StructuredFieldHandler handler = new BuildCodePageSFHandler();
      codePage.newAFPProcessor().processAll(handler);
      return true;
    } catch (AFPDataException e) {
      mContext.logError(codePage, e.getMessage());
      return false;
    }
  }

  /**
   * Code points must be unique across all indexes together, not only within one. Example: if index
   * one holds 64 and 65 and index two holds 64, the second 64 logs one error.
   */
  private void checkCharacterCodePoint(List<CodePageIndex> codePageIndexes, AFPNode contextNode) {
    Set<Integer> uniqueCodePoints = new LinkedHashSet<>();
    for (CodePageIndex codePageIndex : codePageIndexes) {
      for (CodePageIndex.CPIRepeatingGroup group : codePageIndex.mRepeatingGroups) {
        if (!uniqueCodePoints.add(group.mCharacterCodePoint)) {
          mContext.logError(contextNode, "Multiple entries with Code Point = '%s' in Code Page Index",
              group.mCharacterCodePoint);
        }
      }
    }
  }

  /**
   * Finds the first repeating group, across all indexes, whose code point equals the space code
   * point from the code page control. If it is found with a GID other than SP010000, a warning is
   * logged; if it is not found, an error is logged. codePageControl is read on both paths, so it
   * must not be null.
   */
  private void checkSpace(CodePageControl codePageControl, List<CodePageIndex> codePageIndexes, AFPNode contextNode) {
    Optional<CodePageIndex.CPIRepeatingGroup> space = codePageIndexes.stream() //
        .flatMap(cpi -> cpi.mRepeatingGroups.stream()) //
        .filter(group -> group.mCharacterCodePoint == codePageControl.mSpaceCharacterCodePoint) //
        .findFirst();
    if (space.isPresent()) {
      String characterGID = space.get().mCharacterGID;
      if (!characterGID.equals("SP010000")) { //$NON-NLS-1$
        mContext.logWarning(contextNode, "Space character defined in %s has unexpected GID = '%s'", //$NON-NLS-1$
            AFPValidationUtils.typeAsString(13870983), characterGID);
      }
    } else {
      mContext.logError(contextNode, "Space defined in %s not found (code point = '%s')", //$NON-NLS-1$
          AFPValidationUtils.typeAsString(13870983), codePageControl.mSpaceCharacterCodePoint);
    }
  }
}
