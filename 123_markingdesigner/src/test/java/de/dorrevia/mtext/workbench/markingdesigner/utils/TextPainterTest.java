/*
 * Paints a TextOperation with the text Marking1 and font size 24000 into a transparent ARGB image
 * sized from the painter, then counts the pixels with any alpha; more than 50 counts as text
 * drawn.
 */
package de.dorrevia.mtext.workbench.markingdesigner.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;
import de.dorrevia.moms.documentprocessor.operation.text.TextOperation;
import de.dorrevia.mtext.editor.ui.SwingFontManager;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * A text marking's figure image, made as the designer's text object makes it (a SwingFontManager,
 * the painter's size in pixels at 96 dpi), shows its text.
 */
class TextPainterTest {

    @Test
    void textMarkingImageShowsItsText() {
        TextOperation operation = new TextOperation();
        operation.setLocation(new PageOperationLocation());
        operation.setText("Marking1");
        operation.setFontSize(24000);
        TextPainter painter = new TextPainter(operation, new SwingFontManager());
        Dimension size = painter.getImageSize();
        // Integer arithmetic: each side is multiplied by 96 before dividing by 72000, so the
        // product is formed before truncation.
        BufferedImage image = new BufferedImage(size.width * 96 / 72000, size.height * 96 / 72000, BufferedImage.TYPE_INT_ARGB);

        painter.paint(image.createGraphics(), new Rectangle(0, 0, image.getWidth(), image.getHeight()));

        int inked = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // The image starts fully transparent, so the top byte of getRGB, the alpha, is
                // non-zero only where the painter drew.
                inked += image.getRGB(x, y) >>> 24 > 0 ? 1 : 0;
            }
        }
        assertTrue(inked > 50, "pixels with text: " + inked);
    }
}
