/*
 * Error dialog whose details area is a list built from its own error string rather than from the
 * status. The text after the first line is split into lines, and the first tab in each line is
 * widened to spaces. The Details button is routed to toggleOwnDetailsArea, which disposes or
 * recreates that list, swaps the button label and resizes the shell. mListCreated records whether
 * the list exists at the moment and decides which way the next toggle goes.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

final class ContentHubViewErrorDialog extends ErrorDialog {

    private final String mError;
    private List mList;
    private boolean mListCreated = false;

    ContentHubViewErrorDialog(Shell parentShell, String dialogTitle, String message, IStatus status, int displayMask, String error) {
        super(parentShell, dialogTitle, message, status, displayMask);
        mError = error;
    }

    @Override
    protected List createDropDownList(final Composite parent) {

        mList = new List(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        // For example, "Failed\n\tat a\n\tat b" gives the lines "\tat a" and "\tat b". Without any
        // newline, indexOf returns -1, so substring(0) keeps the whole text.
        String [] lines = mError.substring(mError.indexOf("\n") + 1).split("\\n");

        Arrays.stream(lines).map(line -> line.replaceFirst("\\t","     ")).forEach(mList::add);

        GridData data = new GridData(GridData.FILL_BOTH);
        // Fixed preferred height of 150 pixels; spanning two columns lets the list take the full
        // width of the dialog's grid.
        data.heightHint = 150;
        data.horizontalSpan = 2;
        mList.setLayoutData(data);
        mList.setFont(parent.getFont());
        // Marks the list as shown so the next Details press disposes it instead of building a
        // second one.
        mListCreated = true;
        return mList;
    }

    @Override
    protected boolean shouldShowDetailsButton() {
        // we want a "Show Details" button to toggle our own details
        // widget.
        return true;
    }

    @Override
    protected void buttonPressed(int id) {
        // Intercepting DETAILS_ID keeps the superclass's own details handling from running; every
        // other button behaves as usual.
        if (id == IDialogConstants.DETAILS_ID) {
            // was the details button pressed?
            toggleOwnDetailsArea();
        } else {
            super.buttonPressed(id);
        }
    }

    private void toggleOwnDetailsArea() {

        boolean opened = false;
        // The size is captured before the change so the height difference can be measured
        // afterwards.
        Point windowSize = getShell().getSize();

        // show the created list if it not yet opened or dispose it
        if (mListCreated) {

            mList.dispose();
            mListCreated = false;
            getButton(IDialogConstants.DETAILS_ID).setText(IDialogConstants.SHOW_DETAILS_LABEL);
            opened = false;
        } else {

            // The list is added to the dialog's content composite, and the shell is then laid out
            // again to make room for it.
            mList = createDropDownList((Composite) getContents());
            getButton(IDialogConstants.DETAILS_ID).setText(IDialogConstants.HIDE_DETAILS_LABEL);
            getContents().getShell().layout();
            opened = true;
        }
        // This gives the preferred size after the change.
        Point newSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        int diffY = newSize.y - windowSize.y;
        // The shell only grows on opening and only shrinks on closing. For example, height 400
        // with a preferred height of 550 after opening gives diffY 150, so the shell is set to
        // 550; a negative diff on opening leaves the size alone.
        if ((opened && diffY > 0) || (!opened && diffY < 0)) {
            getShell().setSize(new Point(windowSize.x, windowSize.y + diffY));
        }
    }
}
