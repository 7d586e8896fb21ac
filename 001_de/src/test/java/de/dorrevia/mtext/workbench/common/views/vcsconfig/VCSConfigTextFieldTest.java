package de.dorrevia.mtext.workbench.common.views.vcsconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.swt.XvfbDisplay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * A value set into the field while it shows its placeholder stays when the field is refreshed.
 * The field is made with SWT on the Xvfb display that the surefire configuration names; skipped
 * where Xvfb is missing.
 */
class VCSConfigTextFieldTest {

    @Test
    void aValueSetOverThePlaceholderSurvivesARefresh() throws Exception {
        XvfbDisplay.start();
        Display display = new Display();
        try {
            VCSConfigTextField field = new VCSConfigTextField(new Shell(display), SWT.NONE, null, false);
            field.setDefaultText(() -> "placeholder");

            field.setText("value");
            field.refresh();

            assertEquals("value", field.getText());
        } finally {
            display.dispose();
        }
    }
}
