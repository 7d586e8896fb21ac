/*
 * Wraps another GEF command so undo and redo first switch the designer to the page that was active
 * around the original execution. Execute records the active page before and after running the
 * delegate; every other call, including equality, hashing and chaining, is forwarded to the
 * delegate.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutBundleDesigner;

import org.eclipse.gef.commands.Command;

/**
 * Command that restores the original layout page after undo or redo.
 */
public class RestorePageCommand extends Command {
    private final LayoutBundleDesigner mDesigner;
    private final Command mDelegate;
    private int mPageBefore;
    private int mPageAfter;

    /**
     * Creates the command that wraps <code>delegate</code>.
     * 
     * @param designer the layout designer
     * @param delegate the delegate command
     */
    public RestorePageCommand(LayoutBundleDesigner designer, Command delegate) {
        mDesigner = designer;
        mDelegate = delegate;
    }

    public boolean canExecute() {
        return mDelegate.canExecute();
    }

    public boolean canUndo() {
        return mDelegate.canUndo();
    }

    public Command chain(Command command) {
        return mDelegate.chain(command);
    }

    public void dispose() {
        mDelegate.dispose();
    }

    public void execute() {
        // Recorded on both sides of the call, since the delegate itself may change the active
        // page.
        mPageBefore = mDesigner.getActivePage();
        mDelegate.execute();
        mPageAfter = mDesigner.getActivePage();
    }

    public String getDebugLabel() {
        return mDelegate.getDebugLabel();
    }

    public String getLabel() {
        return mDelegate.getLabel();
    }

    public void redo() {
        // Only values above -1 are applied; a negative page index leaves the current page
        // untouched.
        if(mPageAfter > -1) {
            mDesigner.setActivePage(mPageAfter);
        }
        mDelegate.redo();
    }

    public void setDebugLabel(String label) {
        mDelegate.setDebugLabel(label);
    }

    public void setLabel(String label) {
        mDelegate.setLabel(label);
    }

    public void undo() {
        // The page is switched before the delegate undoes, so the change is reverted on the page
        // where it was made.
        if(mPageBefore > - 1)
        mDesigner.setActivePage(mPageBefore);
        mDelegate.undo();
    }

    public boolean equals(Object obj) {
        // The wrapper compares and hashes exactly as its delegate does.
        return mDelegate.equals(obj);
    }

    public int hashCode() {
        return mDelegate.hashCode();
    }

    public String toString() {
        return mDelegate.toString();
    }

    /**
     * Returns the delegate command.
     * 
     * @return the delegate command
     */
    public Command getDelegate() {
        return mDelegate;
    }
}
