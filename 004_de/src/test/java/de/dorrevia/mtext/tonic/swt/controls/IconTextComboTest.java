package de.dorrevia.mtext.tonic.swt.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.swt.XvfbDisplay;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The style lists of the Properties view's Text tab (and the other combos and cell editors on this
 * combo) apply an item on DefaultSelection: an item clicked in the list is chosen, while the arrow
 * keys in the field only move the selection. SWT runs on the Xvfb display that the surefire
 * configuration names; skipped where Xvfb is missing.
 */
class IconTextComboTest {

    @Test
    void anItemClickedInTheListIsChosenAndTheArrowKeysOnlyMove() throws Exception {
        XvfbDisplay.start();
        Display swt = new Display();
        try {
            IconTextCombo combo = new IconTextCombo(new Shell(swt), SWT.BORDER | SWT.READ_ONLY, false, false);
            combo.add("No style", null, null);
            combo.add("Heading", null, "Heading");
            List<String> events = new ArrayList<>();
            combo.addListener(SWT.Selection, e -> events.add("Selection " + combo.getSelectionIndex()));
            combo.addListener(SWT.DefaultSelection, e -> events.add("DefaultSelection " + combo.getSelectionIndex()));

            combo.mPopupTable.setSelection(1);
            Event click = new Event();
            click.button = 1;
            combo.mPopupTable.notifyListeners(SWT.MouseUp, click);
            Event up = new Event();
            up.keyCode = SWT.ARROW_UP;
            combo.mEditField.notifyListeners(SWT.KeyDown, up);

            assertEquals(List.of("DefaultSelection 1", "Selection 0"), events);
        } finally {
            swt.dispose();
        }
    }

    @Test
    void oneClickOnTheArrowOfAComboInAnActiveWindowOpensTheList() throws Exception {
        XvfbDisplay.start();
        Display swt = new Display();
        try {
            Shell shell = new Shell(swt);
            IconTextCombo combo = new IconTextCombo(shell, SWT.BORDER | SWT.READ_ONLY, false, false);
            combo.add("No style", null, null);
            combo.add("Heading", null, "Heading");
            combo.setBounds(10, 10, 150, 25);
            shell.open();
            shell.forceActive();
            combo.mArrowButton.notifyListeners(SWT.Selection, new Event());
            // The popup took the focus: the window's Deactivate arrives with the next events.
            for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end;) {
                swt.readAndDispatch();
            }

            assertTrue(combo.isDropped());
        } finally {
            swt.dispose();
        }
    }
}
