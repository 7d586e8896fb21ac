package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

/**
 * Command that sets a property of a part's model. Empty strings are stored as
 * null.
 */
public class EditContributionPropertyCommand extends AbstractTonicCommand {

    private AbstractPart mPart;

    private Object mId;

    private Object mValue;

    public EditContributionPropertyCommand(AbstractPart parent, Object id,
            Object value) {
        mPart = parent;
        mId = id;
        mValue = value;
    }

    /**
     * Executes the command.
     */
    public void execute() {
        super.execute();
        // An empty string is stored as null. mValue itself is replaced, so a repeated execution
        // also sets null.
        if (mValue instanceof String && ((String) mValue).length() == 0) {
            mValue = null;
        }
        // An id that is not a Property leaves the model unchanged.
        if (mId instanceof Property<?>) {
            mPart.getModel().set((Property) mId, mValue);
        }
    }

    @Override
    protected void prepareExecution() {
        UIContributionEditor editor = mPart.getEditor();
        // the stored selection indexes are cleared instead of being stored
        editor.getSelectionManager().clearIndexes();
    }
}
