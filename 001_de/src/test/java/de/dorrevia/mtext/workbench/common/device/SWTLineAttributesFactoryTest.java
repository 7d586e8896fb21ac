package de.dorrevia.mtext.workbench.common.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.device.LineWidth;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

class SWTLineAttributesFactoryTest {

    /** Dash-dot-dot has no pattern of its own, so SWT's pattern for the style is used. */
    @Test
    void aDashDotDotLineGetsItsStyle() {
        assertEquals(SWT.LINE_DASHDOTDOT,
            SWTLineAttributesFactory.createLineStyle(SWT.LINE_DASHDOTDOT, new LineWidth(1), 2).style);
    }
}
