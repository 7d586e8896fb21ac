/*
 * Registers the plain-model visual editor with the shared single-page action bar mechanism.
 * getContributedEditorClasses names AbstractModelContentVisualEditor as the only editor class
 * served, and createContributor supplies a PlainModelVisualEditorContributor for it.
 */
package de.dorrevia.mtext.workbench.plainmodel;

import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributor;
import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributorFactory;
import de.dorrevia.mtext.workbench.plainmodel.editor.AbstractModelContentVisualEditor;
import de.dorrevia.mtext.workbench.plainmodel.editor.PlainModelVisualEditorContributor;

public final class PlainModelActionBarContributorFactory extends SinglePageActionBarContributorFactory
{

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Interface SinglePageActionBarContributorFactory
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public SinglePageActionBarContributor createContributor(Class editorClass)
    {
        // The editorClass argument is not consulted, and every call returns a fresh contributor
        // instance.
        return new PlainModelVisualEditorContributor();
    }

    /**
     * {@inheritDoc}
     */
    public Class[] getContributedEditorClasses()
    {
        // A new one-element array is built on each call.
        return new Class[] {AbstractModelContentVisualEditor.class};
    }

}
