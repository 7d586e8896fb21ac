/*
 * Saves the outline page's current selection to a user-chosen AFP file. update enables the action
 * only when the selection holds structured fields. run reads the selection, asks for a destination
 * through a save dialog that also handles overwriting, turns the selection into a DOM node and
 * writes it out as structured fields. Any failure goes to the shared save-error handler.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.outline.actions;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.obj.handlers.WriteSFHandler;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.views.FileDialogUtils;
import de.dorrevia.mtext.workbench.afpviewer.views.outline.AFPOutlinePage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ActionOutlineSaveSelection extends Action {
    private AFPOutlinePage mOutlinePage;

    public ActionOutlineSaveSelection(AFPOutlinePage outlinePage) {
        mOutlinePage = outlinePage;
        setText(Messages.getString("AFPViewer.Outline.SaveSelection") + "...");
    }

    @Override
    public void run() {
        // The selection is read again on each run, so the action saves whatever is selected at
        // that moment.
        IStructuredSelection selection = (IStructuredSelection) mOutlinePage.getSelection();
        String name = AFPOutlineSelectionUtils.deriveNameFromSelection(selection);

        // Display.getCurrent() returns null off the SWT UI thread, so run must be called on it.
        Shell shell = Display.getCurrent().getActiveShell();

        // 	open dialog to locate (new) output file
        FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
        fileDialog.setFilterNames(new String[] { Messages.getString("AFPViewer.SaveDialog.FileTypeAFP"), Messages.getString("AFPViewer.SaveDialog.FileTypeAll") });
        // Extensions match the filter names above by index.
        fileDialog.setFilterExtensions(new String[] { "*.afp", "*.*" });
        fileDialog.setFileName(name);

        // A null result ends the action without writing anything.
        File destinationFile = FileDialogUtils.showFileDialogIncludingOverwrite(shell, fileDialog);
        if (destinationFile == null)
            return;

        // write afp
        try (OutputStream out = new FileOutputStream(destinationFile)) {
            try (StructuredFieldWriter writer = new StructuredFieldWriter(out)) {
                AFPObjectNode dom = AFPOutlineSelectionUtils.selectionToDOM(selection);
                // The DOM is built inside the try, so a failure there is also reported through
                // handleSaveError.
                AFPBoxDOMLayer.newProcessor(dom).processAll(new WriteSFHandler(writer));
            }
        } catch (Exception e) {
            FileDialogUtils.handleSaveError(getClass(), shell, destinationFile, e);
        }
    }

    /**
     * The enabled state follows the selection only when callers invoke update after it changes.
     */
    public void update() {
        IStructuredSelection selection = (IStructuredSelection) mOutlinePage.getSelection();
        setEnabled(AFPOutlineSelectionUtils.selectionIsStructuredFields(selection));
    }
}
