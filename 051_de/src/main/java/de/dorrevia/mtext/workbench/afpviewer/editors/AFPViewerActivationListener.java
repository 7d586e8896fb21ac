package de.dorrevia.mtext.workbench.afpviewer.editors;

import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * Recognizes the activation of an AFP viewer editor: each time the editor becomes the active part,
 * it checks whether its input file was changed or deleted outside the editor
 * ({@link AFPViewerEditor#checkSynchronized()}).
 */
class AFPViewerActivationListener implements IPartListener2 {

    private AFPViewerEditor mEditor;
    private IPartService mPartService;

    AFPViewerActivationListener(AFPViewerEditor editor, IPartService partService) {
        mEditor = editor;
        mPartService = partService;
        partService.addPartListener(this);
    }

    @Override
    public void partActivated(IWorkbenchPartReference partRef) {
        IWorkbenchPart part = partRef.getPart(false);
        if (mEditor != null && part == mEditor) {
            mEditor.checkSynchronized();
        }
    }

    /** Removes this listener from the part service. */
    public void dispose() {
        if (mPartService != null) {
            mPartService.removePartListener(this);
        }
        mPartService = null;
        mEditor = null;
    }
}
