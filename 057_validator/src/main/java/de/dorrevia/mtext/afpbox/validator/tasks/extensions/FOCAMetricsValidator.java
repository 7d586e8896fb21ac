/*
 * Checks the metrics that a font's index fields give each character against the limits in its
 * orientation and control fields. It also checks the pattern map's character boxes and where each
 * pattern sits in the raster data. checkFontIndexes pairs the i-th orientation group with the i-th
 * index field and runs the A space, character increment and baseline offset checks on every index
 * group. checkFontPatternsMap tests box sizes against the control maxima, then walks the patterns
 * by offset to find overlaps, out-of-bounds patterns and unused data. Problems are reported to the
 * validation context as errors or warnings, and nothing is thrown.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.afpbox.foca.sf.FontIndex;
import de.dorrevia.mtext.afpbox.foca.sf.FontOrientation;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

class FOCAMetricsValidator {

  /**
   * Receives every error and warning this class reports.
   */
  private AFPValidationContext mContext;

  FOCAMetricsValidator(AFPValidationContext context) {
    mContext = context;
  }

  /**
   * Expects one index field per orientation repeating group, in the same order. The assert checks
   * this only when assertions are enabled. If there are fewer groups than index fields, get(i)
   * throws IndexOutOfBoundsException; if there are more groups, the extra ones go unchecked.
   */
  void checkFontIndexes(FontOrientation fno, List<FontIndex> fnis, AFPNode contextNode) {
    assert fnis.size() == fno.mRepeatingGroups.size();

    for (int i = 0; i < fnis.size(); i++) {
      FontOrientation.FNORepeatingGroup fnoRepeatingGroup =
        fno.mRepeatingGroups.get(i);

      FontIndex fni = fnis.get(i);

      for (FontIndex.FNIRepeatingGroup fniRepeatingGroup : fni.mRepeatingGroups) {
        checkFontIndex(fnoRepeatingGroup, fniRepeatingGroup, contextNode);
      }
    }
  }

  private void checkFontIndex(FontOrientation.FNORepeatingGroup fno, FontIndex.FNIRepeatingGroup fni,
      AFPNode contextNode) {
    checkASpace(fno, fni, contextNode);
    checkCharacterIncrement(fno, fni, contextNode);
    checkBaselineOffset(fno, fni, contextNode);
  }

  /**
   * With the uniform flag, every A space must equal the orientation minimum, and that minimum must
   * not be negative. Without it, each A space only has to reach the minimum: for example, a
   * minimum of -5 accepts -5 and 0 but rejects -6.
   */
  private void checkASpace(FontOrientation.FNORepeatingGroup fno, FontIndex.FNIRepeatingGroup fni,
      AFPNode contextNode) {
    if (FontOrientation.FNOOrientationControlFlags.isUniformASpace(fno.mOrientationControlFlags)) {
      if (fno.mMinASpace < 0) {
        mContext.logError(
          contextNode,
          "The minimum A space '%d' defined in FNO cannot be negative when the uniform flag is set",
          fno.mMinASpace
        );
      }

      if (fno.mMinASpace != fni.mASpace) {
        mContext.logError(
          contextNode,
          "The uniform A space flag is set but the A space '%d' defined in FNI (GID = '%s')" +
            " differs from the minimum A space '%d' defined in FNO",
          fni.mASpace,
          fni.mCharacterGID,
          fno.mMinASpace
        );
      }
    } else {
      if (fni.mASpace < fno.mMinASpace) {
        mContext.logError(
          contextNode,
          "The A space '%d' defined in FNI (GID = '%s') is less than the min A space '%d' defined in FNO",
          fni.mASpace,
          fni.mCharacterGID,
          fno.mMinASpace
        );
      }
    }
  }

  /**
   * With the uniform flag, each increment must equal the maximum; without it, it must not exceed
   * the maximum, so a maximum of 60 rejects 61. Either way, A plus B plus C space must equal the
   * increment: A 5, B 40 and C 5 need an increment of 50.
   */
  private void checkCharacterIncrement(FontOrientation.FNORepeatingGroup fno, FontIndex.FNIRepeatingGroup fni,
      AFPNode contextNode) {
    if (FontOrientation.FNOOrientationControlFlags.isUniformCharacterIncrement(fno.mOrientationControlFlags)) {
      if (fno.mMaxCharacterIncrement != fni.mCharacterIncrement) {
        mContext.logError(
          contextNode,
          "The uniform character increment flag is set but the character increment '%d' defined in FNI"
            + " (GID = '%s') differs from the maximum character increment '%d' defined in FNO",
          fni.mCharacterIncrement,
          fni.mCharacterGID,
          fno.mMaxCharacterIncrement
        );
      }
    } else {
      if (fni.mCharacterIncrement > fno.mMaxCharacterIncrement) {
        mContext.logError(
          contextNode,
          "The character increment '%d' defined in FNI (GID = '%s') is greater than"
            + " the max character increment '%d' defined in FNO",
          fni.mCharacterIncrement,
          fni.mCharacterGID,
          fno.mMaxCharacterIncrement
        );
      }
    }

    if (fni.mASpace + fni.mBSpace + fni.mCSpace != fni.mCharacterIncrement) {
      mContext.logError(
        contextNode,
        "The sum of A space '%d', B space '%d' and C space '%d' does not match the character increment"
          + " '%d' in FNI (GID = '%s')",
        fni.mASpace,
        fni.mBSpace,
        fni.mCSpace,
        fni.mCharacterIncrement,
        fni.mCharacterGID
      );
    }
  }

  /**
   * Follows the same rule as the increment check: under the uniform flag every baseline offset
   * equals the orientation maximum, otherwise any value up to that maximum passes.
   */
  private void checkBaselineOffset(FontOrientation.FNORepeatingGroup fno, FontIndex.FNIRepeatingGroup fni,
      AFPNode contextNode) {
    if (FontOrientation.FNOOrientationControlFlags.isUniformBaselineOffset(fno.mOrientationControlFlags)) {
      if (fno.mMaxBaselineOffset != fni.mBaselineOffset) {
        mContext.logError(
          contextNode,
          "The uniform baseline offset flag is set but the baseline offset '%d' defined in FNI"
            + " (GID = '%s') differs from the maximum baseline offset '%d' defined in FNO",
          fni.mBaselineOffset,
          fni.mCharacterGID,
          fno.mMaxBaselineOffset
        );
      }
    } else {
      if (fni.mBaselineOffset > fno.mMaxBaselineOffset) {
        mContext.logError(
          contextNode,
          "The baseline offset '%d' defined in FNI (GID = '%s') is greater than"
            + " the max baseline offset '%d' defined in FNO",
          fni.mBaselineOffset,
          fni.mCharacterGID,
          fno.mMaxBaselineOffset
        );
      }
    }
  }

  /**
   * A null map, meaning no patterns map field was collected, is skipped without any message. Box
   * sizes are compared with the maxima of the control field the map was parsed with.
   */
  void checkFontPatternsMap(FontPatternsMap fnm, AFPNode contextNode) {
    if (fnm != null) {
      FontControl fnc = fnm.mFontControl;

      for (FontPatternsMap.FNMRepeatingGroup group : fnm.mRepeatingGroups) {
        if (group.mCharacterBoxWidth > fnc.mMaxCharacterBoxWidth) {
          mContext.logError(
            contextNode,
            "The character box width '%s' defined in FNM is larger than max character box width '%s' defined in FNC",
            group.mCharacterBoxWidth,
            fnc.mMaxCharacterBoxWidth
          );
        }

        if (group.mCharacterBoxHeight > fnc.mMaxCharacterBoxHeight) {
          mContext.logError(
            contextNode,
            "The character box height '%s' defined in FNM is larger than max character box height '%s' defined in FNC",
            group.mCharacterBoxHeight,
            fnc.mMaxCharacterBoxHeight
          );
        }
      }

      checkPatternsNotOverlap(fnm, contextNode);
    }
  }

  private void checkPatternsNotOverlap(FontPatternsMap fnm, AFPNode contextNode) {
    // Starting from offset 0 and length 0 means the first pattern can never count as overlapping.
    int lastOffset = 0;
    int lastLength = 0;

    PriorityQueue<FontPatternsMap.FNMRepeatingGroup> sorted =
      new PriorityQueue<>(Comparator.comparingInt(g -> g.mPatternDataOffset));

    sorted.addAll(fnm.mRepeatingGroups);

    // poll() yields the groups in ascending pattern data offset order
    while (!sorted.isEmpty()) {
      FontPatternsMap.FNMRepeatingGroup group = sorted.poll();
      // The code treats the box values as one less than the pixel size, and pads each scan line to
      // whole bytes. For example, width 9 and height 15 give 10 pixels, so (10+7)>>>3 = 2 bytes
      // per line, times 16 lines, for 32 bytes.
      int width = group.mCharacterBoxWidth + 1;
      int height = group.mCharacterBoxHeight + 1;
      int scanlineStride = (width + 7) >>> 3;

      int currentLength = scanlineStride * height;
      // The stored offset is in units of the control's alignment size; an offset of 4 with an
      // alignment of 8 starts at byte 32.
      int currentOffset = group.mPatternDataOffset * fnm.mFontControl.mPatternDataAlignment.mAlignmentSize;

      // Only the previous pattern in offset order is compared. If the previous pattern starts at
      // 32 and is 32 bytes long, it ends at 64, so a pattern at 48 warns. A pattern at 32 that is
      // also 32 bytes long is treated as shared and does not warn.
      if ((lastOffset + lastLength) > currentOffset) {
        if (!(currentOffset == lastOffset && currentLength == lastLength)) {
          mContext.logWarning(contextNode, "Font patterns overlap");
        }
      }

      // Each pattern must end within the raster pattern data count given in the control field.
      if (currentOffset + currentLength > fnm.mFontControl.mRasterPatternDataCount) {
        mContext.logWarning(contextNode, "Font pattern out of bounds");
      }

      lastLength = currentLength;
      lastOffset = currentOffset;
    }

    // After the loop, lastOffset and lastLength describe the pattern with the highest offset; if
    // it ends before the data count, the trailing data is unused. With no groups, used is 0, so
    // any non-zero count warns.
    int size = fnm.mFontControl.mRasterPatternDataCount;
    int used = lastOffset + lastLength;

    if (used < size) {
      mContext.logWarning(contextNode, "Pattern data is not fully used");
    }
  }

}
