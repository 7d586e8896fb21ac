/*
 * Checks on a real SWT display that IndentedStyledText.setStyleRange adds a range next to the
 * ranges already set instead of replacing them.
 */
package de.dorrevia.mtext.workbench.common.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.swt.XvfbDisplay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class IndentedStyledTextTest {

    /** Styling one more range keeps the styles already set. */
    @Test
    void setStyleRangeKeepsTheOtherStyles() throws Exception {
        // Starts a virtual X display so that an SWT Display can be created on a machine without a
        // screen.
        XvfbDisplay.start();
        Display display = new Display();
        try {
            IndentedStyledText text = new IndentedStyledText(new Shell(display), SWT.MULTI);
            text.setText("ab\ncd");
            text.setStyleRanges(new StyleRange[] { new StyleRange(0, 2, null, null, SWT.BOLD) });
            // Bold covers offsets 0 to 1 and italic 3 to 4, on either side of the newline, so the
            // two ranges do not overlap and both must remain.
            text.setStyleRange(new StyleRange(3, 2, null, null, SWT.ITALIC));
            assertEquals(2, text.getStyleRanges().length);
        } finally {
            // Disposing the display also frees the shell created on it.
            display.dispose();
        }
    }
}
