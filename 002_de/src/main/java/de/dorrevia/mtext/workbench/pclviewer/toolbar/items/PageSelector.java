/*
 * A toolbar text field for jumping to a page. When Return is pressed, a number is pulled from the
 * text with NUMBER_PATTERN and the active editor scrolls to that page. Text that yields no number
 * turns the field's background to the error colour, and the next valid entry restores the default.
 * setActiveEditor must be called before the user presses Return, and setFocusedPage lets the
 * viewer show the page currently in view.
 */
package de.dorrevia.mtext.workbench.pclviewer.toolbar.items;

import de.dorrevia.mtext.workbench.pclviewer.editors.PCLViewerEditor;
import de.dorrevia.mtext.workbench.pclviewer.swt.ViewerUtils;

import java.util.regex.Pattern;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class PageSelector extends ControlContribution {

    private static final String DEFAULT_PAGE_CURRENT_TEXT = "00000000";

    static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d+)");

    private Text mPageNum;

    private PCLViewerEditor mPCLViewerEditor;

    public PageSelector(final String id) {
        super(id);
    }

    @Override
    protected Control createControl(final Composite parent) {
        this.mPageNum = new Text(parent, SWT.TRAIL | SWT.BORDER);
        this.mPageNum.setText(DEFAULT_PAGE_CURRENT_TEXT);

        this.mPageNum.addListener(SWT.Traverse, event -> {
            // Other traversal keys pass through unhandled.
            if (event.detail != SWT.TRAVERSE_RETURN) {
                return;
            }

            try {
                final int pageNum = ViewerUtils.extractNumFromText(this.mPageNum.getText(), NUMBER_PATTERN);
                this.mPCLViewerEditor.getViewerPage().scrollToPage(pageNum);
                this.mPageNum.setBackground(PCLViewerColors.CONTROL_DEFAULT_COLOR);
                // update() repaints the field at once, so the colour change shows without waiting
                // for the event loop.
                this.mPageNum.update();

            } catch (NumberFormatException e) {
                this.mPageNum.setBackground(PCLViewerColors.CONTROL_ERROR_COLOR);
                this.mPageNum.update();
            }
        });

        return this.mPageNum;
    }

    public void setActiveEditor(final PCLViewerEditor pclViewerEditor) {

        this.mPCLViewerEditor = pclViewerEditor;
    }

    public void setFocusedPage(final int pageNum) {
        this.mPageNum.setText(String.valueOf(pageNum));
        this.mPageNum.update();
    }

}
