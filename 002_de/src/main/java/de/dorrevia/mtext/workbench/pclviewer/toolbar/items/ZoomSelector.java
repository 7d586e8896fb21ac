/*
 * A toolbar combo for choosing the zoom as a percentage, either from the list of fixed levels or
 * by typing a value and pressing Return. Both paths divide the percentage by 100 and pass the
 * factor to the active editor's viewer page, which setActiveEditor must provide beforehand. Typed
 * text that yields no number turns the combo's background to the error colour. setZoom shows a
 * zoom factor as a rounded percentage.
 */
package de.dorrevia.mtext.workbench.pclviewer.toolbar.items;

import de.dorrevia.mtext.workbench.pclviewer.editors.PCLViewerEditor;
import de.dorrevia.mtext.workbench.pclviewer.swt.ViewerUtils;

import java.util.regex.Pattern;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ZoomSelector extends ControlContribution {

    private static final String SUFFIX_ZOOM = "%";

    /**
     * Takes the digits with an optional trailing percent sign, so both "250" and "250%" are
     * accepted.
     */
    static final Pattern PATTERN_NUMBER = Pattern.compile("(\\d+)%?");

    private Combo mComboZoom;

    private PCLViewerEditor mPCLViewerEditor;

    public ZoomSelector(final String id) {
        super(id);
    }

    @Override
    protected Control createControl(final Composite parent) {
        this.mComboZoom = new Combo(parent, SWT.NONE);
        this.mComboZoom.setLayoutData(GridDataFactory.fillDefaults());

        // The selection listener maps the combo index back into this array, so the list items must
        // be added in the same order.
        final int[] zoomLevels = {10, 20, 40, 60, 80, 100, 150, 200, 300, 400, 600, 700, 800};
        for (final int zoomLevel : zoomLevels) {
            this.mComboZoom.add(zoomLevel + SUFFIX_ZOOM);
        }

        this.mComboZoom.addListener(SWT.Selection, event -> {
            // Example: selecting "150%", at index 6, sets a zoom factor of 1.5.
            final int zoomLevel = zoomLevels[this.mComboZoom.getSelectionIndex()];
            this.mPCLViewerEditor.getViewerPage().setZoom(zoomLevel / 100d);
        });

        this.mComboZoom.addTraverseListener(event -> {
            if (event.detail != SWT.TRAVERSE_RETURN) {
                return;
            }

            // Consumes the Return so that it is not also handled as a traversal by the surrounding
            // controls.
            event.doit = false;
            event.detail = SWT.TRAVERSE_NONE;

            try {
                final int zoom = ViewerUtils.extractNumFromText(this.mComboZoom.getText(), PATTERN_NUMBER);
                this.mPCLViewerEditor.getViewerPage().setZoom(zoom / 100d);
                this.mComboZoom.setBackground(PCLViewerColors.CONTROL_DEFAULT_COLOR);
                this.mComboZoom.update();

            } catch (NumberFormatException e) {
                this.mComboZoom.setBackground(PCLViewerColors.CONTROL_ERROR_COLOR);
                this.mComboZoom.update();
            }
        });

        return this.mComboZoom;
    }

    public void setActiveEditor(final PCLViewerEditor pclViewerEditor) {

        this.mPCLViewerEditor = pclViewerEditor;
    }

    public void setZoom(final double zoom) {
        // Rounds to a whole percent, e.g. 1.234 is shown as "123%".
        this.mComboZoom.setText(((int) Math.round(zoom * 100)) + ZoomSelector.SUFFIX_ZOOM);
        this.mComboZoom.update();
    }

}
