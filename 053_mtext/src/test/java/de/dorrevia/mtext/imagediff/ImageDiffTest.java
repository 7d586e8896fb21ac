/*
 * Tests ImageDiff.calculate on synthetic pages: unchanged, a box added, a box removed, a box
 * shifted by one pixel, and a different height. It reads the public fields mIsDifferent,
 * mIsTriviallyEqual and mDiffImage. In the diff image the page sits inside a border BORDER pixels
 * wide, and blue pixels in that border mark the changed rows and columns. Pixel positions in the
 * diff image are therefore page positions plus BORDER.
 */
package de.dorrevia.mtext.imagediff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageDiffTest {

    /** Width of the marker border that the diff image has on each side. */
    private static final int BORDER = 16;
    /**
     * Alpha is masked off so the value compares directly with rgb(), which masks the same way.
     */
    private static final int BLUE = Color.BLUE.getRGB() & 0xFFFFFF;
    private static final int WHITE = 0xFFFFFF;

    /** A white page with a line of "text" (a dark bar) and, where given, a box. */
    private static BufferedImage page(int width, int height, Color boxColor, int boxX, int boxY) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(20, 20, 160, 8);
        if (boxColor != null) {
            g.setColor(boxColor);
            g.fillRect(boxX, boxY, 20, 20);
        }
        g.dispose();
        return image;
    }

    /**
     * Drops the alpha byte so only the colour is compared.
     */
    private static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    void theChangedRegionIsMarkedInTheDiffImage() {
        BufferedImage expected = page(200, 200, null, 0, 0);
        // The added box covers x 120 to 139 and y 100 to 119.
        BufferedImage actual = page(200, 200, Color.BLACK, 120, 100);

        ImageDiff diff = ImageDiff.calculate(expected, actual, new ImageDiff.ImageDiffConfig());

        assertTrue(diff.mIsDifferent);
        assertFalse(diff.mIsTriviallyEqual);
        BufferedImage image = diff.mDiffImage;
        assertEquals(200 + 2 * BORDER, image.getWidth());
        // the border marks the rows and columns of the box, and no others
        assertEquals(BLUE, rgb(image, 0, BORDER + 110));
        // Page column 130 falls inside the box columns 120 to 139, so the top border there is
        // blue; column 50 crosses only the text, so it stays white.
        assertEquals(BLUE, rgb(image, BORDER + 130, 0));
        assertEquals(WHITE, rgb(image, 0, BORDER + 24));
        assertEquals(WHITE, rgb(image, BORDER + 50, 0));
        // the added dark box is tinted red (darker), the unchanged text stays gray
        int inBox = image.getRGB(BORDER + 130, BORDER + 110);
        // Inside the box the red channel must exceed the blue one, which is how a darker change is
        // tinted.
        assertTrue(((inBox >> 16) & 0xFF) > (inBox & 0xFF), Integer.toHexString(inBox));
        int inText = image.getRGB(BORDER + 100, BORDER + 24);
        // At page (100,24), inside the unchanged text bar, red equals blue, so the pixel stays
        // untinted gray.
        assertEquals((inText >> 16) & 0xFF, inText & 0xFF);
    }

    @Test
    void equalImagesGiveNoDiffImage() {
        ImageDiff diff = ImageDiff.calculate(page(100, 80, null, 0, 0), page(100, 80, null, 0, 0),
                new ImageDiff.ImageDiffConfig());

        // Pixel-identical pages are trivially equal, and no diff image is made at all.
        assertTrue(diff.mIsTriviallyEqual);
        assertFalse(diff.mIsDifferent);
        assertNull(diff.mDiffImage);
    }

    @Test
    void aShiftWithinTheTranslationThresholdIsNoDifference() {
        BufferedImage expected = page(200, 200, Color.BLACK, 120, 100);
        // The box is moved one pixel to the right. That makes the images unequal pixel by pixel,
        // but the default translation threshold absorbs the shift.
        BufferedImage actual = page(200, 200, Color.BLACK, 121, 100);

        ImageDiff diff = ImageDiff.calculate(expected, actual, new ImageDiff.ImageDiffConfig());
        assertFalse(diff.mIsTriviallyEqual);
        assertFalse(diff.mIsDifferent);

        ImageDiff.ImageDiffConfig strict = new ImageDiff.ImageDiffConfig();
        // With the threshold at 0.0, the same one-pixel shift counts as a difference.
        strict.mTranslationThreshold = 0.0;
        assertTrue(ImageDiff.calculate(expected, actual, strict).mIsDifferent);
    }

    @Test
    void aLighterChangeIsTintedGreen() {
        BufferedImage expected = page(200, 200, Color.BLACK, 120, 100);
        // The box exists only in expected, so actual is lighter there, and green must exceed red
        // inside it.
        BufferedImage actual = page(200, 200, null, 0, 0);

        BufferedImage image = ImageDiff.calculate(expected, actual, new ImageDiff.ImageDiffConfig()).mDiffImage;

        int inBox = image.getRGB(BORDER + 130, BORDER + 110);
        assertTrue(((inBox >> 8) & 0xFF) > ((inBox >> 16) & 0xFF), Integer.toHexString(inBox));
    }

    @Test
    void imagesOfDifferentSizeDiffer() {
        // Heights of 200 and 210 differ; the diff image takes the larger height, 210 + 2 × 16 =
        // 242.
        ImageDiff diff = ImageDiff.calculate(page(200, 200, null, 0, 0), page(200, 210, null, 0, 0),
                new ImageDiff.ImageDiffConfig());

        assertTrue(diff.mIsDifferent);
        assertNotNull(diff.mDiffImage);
        assertEquals(210 + 2 * BORDER, diff.mDiffImage.getHeight());
    }
}
