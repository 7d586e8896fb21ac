/*
 * Runs a GEF compound command's children inside a single compound operation of the editor it was
 * built with, bracketing execute with start and end calls. The part passed in must be a
 * UIContributionEditor, because both calls cast it.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Extension of a CompoundCommand that runs its execution inside a compound
 * operation of the editor.
 */

public class TonicCompoundCommand extends CompoundCommand {

    private IWorkbenchPart mEditor;

    public TonicCompoundCommand(IWorkbenchPart part) {
        mEditor = part;
    }

    @Override
    public void execute() {
        startCompoundOperation();
        try {
            super.execute();
        } finally {
            endCompoundOperation();
        }
    }

    protected void endCompoundOperation() {
        ((UIContributionEditor) mEditor).endCompoundOperation();
    }

    protected void startCompoundOperation() {
        ((UIContributionEditor) mEditor).startCompoundOperation();
    }
}
