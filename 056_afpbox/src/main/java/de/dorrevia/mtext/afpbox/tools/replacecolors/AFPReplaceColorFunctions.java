/*
 * Color replacement functions: ControlFile maps a color to the output of the first replace entry
 * whose input equals it or lies within that entry's per-channel RGB tolerance, and returns null
 * when no entry matches, which callers such as the replace-colors worker treat as leaving the
 * color unchanged.
 */
package de.dorrevia.mtext.afpbox.tools.replacecolors;

import de.dorrevia.mtext.afpbox.color.AFPGeneralColor;
import de.dorrevia.mtext.afpbox.color.DefaultAFPColorManager;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;

import java.util.Objects;
import java.util.function.Function;

/**
 * Color replacement functions.
 */
public class AFPReplaceColorFunctions {

  private AFPReplaceColorFunctions() {
  }

  /**
   * Replaces a color matching the input color of a replace entry (within its tolerance) with the entry's output color.
   * Returns null if no entry matches.
   */
  public static final class ControlFile implements Function<AFPGeneralColor, AFPGeneralColor> {
    public final XMLReplaceColorsControlFile mControlFile;

    public ControlFile(XMLReplaceColorsControlFile controlFile) throws AFPException {
      mControlFile = controlFile;
      // Validating here makes an invalid control file fail at construction with an AFPException
      // rather than during replacement.
      mControlFile.validate();
    }

    @Override
    public AFPGeneralColor apply(AFPGeneralColor src) {
      // Entries are tried in order, so with overlapping tolerances the earlier entry wins.
      for (var replace: mControlFile.mReplaces) {
        if (isColorInTolerance(replace.mInput, src, replace.mTolerance)) {
          return replace.mOutput;
        }
      }
      return null;
    }

    private static boolean isColorInTolerance(AFPGeneralColor expected, AFPGeneralColor actual, int tolerance) {
      if (Objects.equals(expected, actual)) {
        return true;
      }
      try {
        var expectedRGB = expected.toAWTColor(DefaultAFPColorManager.INSTANCE).getRGB();
        var actualRGB = actual.toAWTColor(DefaultAFPColorManager.INSTANCE).getRGB();
        // Checks the low three bytes of getRGB (blue, green, red) and ignores alpha; with
        // tolerance 5 and expected red 100, actual 104 passes but 106 fails.
        for (int i = 0; i < 3; i++) {
          var expectedComponent = (expectedRGB >> (i * 8)) & 0xff;
          var actualComponent = (actualRGB >> (i * 8)) & 0xff;
          if (Math.abs(actualComponent - expectedComponent) > tolerance) {
            return false;
          }
        }
      } catch (AFPException e) {
        // Colors that can't be converted don't match
        return false;
      }
      return true;
    }
  }
}
