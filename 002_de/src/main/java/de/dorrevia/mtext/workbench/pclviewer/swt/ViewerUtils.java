package de.dorrevia.mtext.workbench.pclviewer.swt;

import de.dorrevia.mtext.workbench.common.swt.SWTImageUtil;

import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.graphics.ImageData;

/**
 * Helpers of the PCL viewer's toolbar and page renderer.
 */
public final class ViewerUtils {

    private ViewerUtils() {
    }

    /**
     * The number that the pattern's first group finds in the text, e.g. 150 from "150%".
     *
     * @throws NumberFormatException if the pattern doesn't match the text
     */
    public static int extractNumFromText(String text, Pattern pattern) {
        Matcher matcher = pattern.matcher(text.trim());
        if (!matcher.matches()) {
            throw new NumberFormatException("Not a number: " + text);
        }
        return Integer.parseInt(matcher.group(1));
    }

    /** Converts a rendered page to SWT image data. */
    public static ImageData convertImageToSWT(BufferedImage image) {
        return SWTImageUtil.convertToSWT(image);
    }
}
