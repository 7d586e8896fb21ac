/*
 * Base for actions that insert an element into the designer, labelled by a fixed string and
 * carrying an insert code, with a lazily built helper limited to the models a subclass allows.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

import java.util.List;

public abstract class AbstractEditorInsertElementAction extends AbstractContentDesignerAction {
    protected String mLabel;
    protected InsertActionCode mCode;
    private InsertActionHelper mInsertActionHelper;
    
    public AbstractEditorInsertElementAction(String label, ContentDesigner contentDesigner, InsertActionCode code) {
        super(contentDesigner.getSite().getShell(), contentDesigner);
        mCode = code;
        mLabel = label;
    }

    /**
     * Returns the constructor label, whatever text is later set through setText.
     */
    @Override
    public String getText() {
        return mLabel;
    }
    
    protected abstract List<Class> getAllowedModels();

    public InsertActionHelper getInsertActionHelper() {
        // getAllowedModels is read only here, once; later changes in its result do not reach the
        // cached helper.
        if (mInsertActionHelper == null) {
            mInsertActionHelper = new InsertActionHelper(getContentDesigner(), getShell(), getAllowedModels());
        }
        return mInsertActionHelper;
    }
}
