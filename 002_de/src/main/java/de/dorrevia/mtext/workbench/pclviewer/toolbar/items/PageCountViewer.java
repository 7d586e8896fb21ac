/*
 * A toolbar label that shows the total page count as "/N" and can read that count back from its
 * own text. createControl must run before setNumPages or getNumPages, because both use the label
 * it creates.
 */
package de.dorrevia.mtext.workbench.pclviewer.toolbar.items;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PageCountViewer extends ControlContribution {

    /**
     * Eight-digit placeholder shown until setNumPages is called; getNumPages reads it as 0.
     */
    private static final String NUM_PAGES_DEFAULT = "/00000000";

    private CLabel mNumPagesLabel;

    public PageCountViewer(final String id) {
        super(id);
    }

    @Override
    protected Control createControl(final Composite parent) {
        this.mNumPagesLabel = new CLabel(parent, SWT.NONE);
        this.mNumPagesLabel.setMargins(2, 3, 2, 3);
        this.mNumPagesLabel.setText(NUM_PAGES_DEFAULT);

        return this.mNumPagesLabel;
    }

    public void setNumPages(final int numPages) {
        this.mNumPagesLabel.setText("/" + numPages);
    }

    public int getNumPages() {
        // Strips the slash and parses the rest, e.g. "/42" gives 42.
        final String pageNumStr = this.mNumPagesLabel.getText().replace("/", "");
        return Integer.parseInt(pageNumStr);
    }

}
