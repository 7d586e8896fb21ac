/*
 * Paints a TitledBorderWithMnemonics onto an offscreen image and expects no exception. The title
 * ends in an ampersand, with nothing after it.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * A titled border paints whatever its title holds.
 */
class TitledBorderWithMnemonicsTest {

    @Test
    void titleEndingInTheMnemonicMarkerIsPainted() {
        JPanel panel = new JPanel();
        panel.setSize(200, 80);
        TitledBorderWithMnemonics border = new TitledBorderWithMnemonics(panel, "Options&");
        BufferedImage image = new BufferedImage(200, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The clip covers the whole 200 by 80 image, the same size as the panel and the painted
        // area.
        g.setClip(0, 0, 200, 80);
        try {
            assertDoesNotThrow(() -> border.paintBorder(panel, g, 0, 0, 200, 80));
        } finally {
            // dispose runs in finally, so the graphics are released even when the assertion fails.
            g.dispose();
        }
    }
}
