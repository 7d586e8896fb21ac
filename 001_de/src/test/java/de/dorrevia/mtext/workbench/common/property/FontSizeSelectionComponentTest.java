/*
 * Checks that a fractional font size survives setFontSize and getFontSize while the default locale
 * writes decimals with a comma.
 */
package de.dorrevia.mtext.workbench.common.property;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.swt.XvfbDisplay;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class FontSizeSelectionComponentTest {

    @Test
    void aFractionalSizeSetUnderACommaLocaleKeepsItsValue() throws Exception {
        XvfbDisplay.start();
        Locale locale = Locale.getDefault();
        // Under Locale.GERMANY 10.5 is written 10,5, so a component that formats and parses with
        // different locales would not return 10.5.
        Locale.setDefault(Locale.GERMANY);
        Shell shell = new Shell(Display.getDefault());
        try {
            FontSizeSelectionComponent component = new FontSizeSelectionComponent(shell, SWT.NONE);
            component.setFontSize(null, 10.5);

            assertEquals(10.5, component.getFontSize());
        } finally {
            shell.dispose();
            // The default locale is shared by the whole JVM, so it is restored even when the
            // assertion fails.
            Locale.setDefault(locale);
        }
    }
}
