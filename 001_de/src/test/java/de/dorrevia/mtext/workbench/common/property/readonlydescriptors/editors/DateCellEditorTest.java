/*
 * Checks that a DateCellEditor keeps only the calendar day of the date it is given. The editor is
 * built on an SWT shell that the finally block disposes.
 */
package de.dorrevia.mtext.workbench.common.property.readonlydescriptors.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.swt.XvfbDisplay;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class DateCellEditorTest {

    @Test
    void aDateOnlyEditorDropsTheTimeOfDay() throws Exception {
        XvfbDisplay.start();
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        try {
            DateCellEditor editor = new DateCellEditor(shell);
            // The value set is 5 March 2024 at 15:30. The expected value is the same day at 00:00
            // in the default time zone, so the hours and minutes must be gone.
            editor.setValue(new GregorianCalendar(2024, Calendar.MARCH, 5, 15, 30).getTime());

            assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 5).getTime(), editor.getValue());
        } finally {
            shell.dispose();
        }
    }
}
