/*
 * Base for the designer's JFace actions: it holds the shell and a controller, and refuses to
 * enable any action that changes content while the controller reports read-only. Subclasses opt
 * out by overriding isContentModification or isReadOnly. setEnabled applies the rule on every
 * call, so the normal enable path cannot get past it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.services.IDisposable;

public abstract class AbstractAction extends Action implements IDisposable {
    private ActionHandler mHandler;
    private ContentDesignerController mController;
    private final Shell mShell;

    public AbstractAction(Shell shell) {
        super();
        mShell = shell;
    }

    public AbstractAction(Shell shell, String text, int style) {
        super(text, style);
        mShell = shell;
    }

    /**
     * Built on first request and then reused, so every caller gets the same handler wrapping this
     * action.
     */
    public ActionHandler getActionHandler() {
        if (mHandler == null) {
            mHandler = new ActionHandler(this);
        }
        return mHandler;
    }

    public void setController(ContentDesignerController controller) {
        mController = controller;
        // This only disables; moving to a writable controller does not enable the action again.
        if (isContentModification() && isReadOnly()) {
            setEnabled(false);
        }
    }

    public ContentDesignerController getController() {
        return mController;
    }

    public Shell getShell() {
        return mShell;
    }

    public void setEnabled(boolean enabled) {
        if (isContentModification() && isReadOnly()) {
            enabled = false;
        }
        super.setEnabled(enabled);
    }

    protected boolean isContentModification() {
        return true;
    }

    protected boolean isReadOnly() {
        if (mController != null && mController.isReadOnly()) {
            return true;
        }
        return false;
    }

    @Override
    public void dispose() {
    }
}
