package de.dorrevia.mtext.workbench.modeldesigner;

import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributor;
import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributorFactory;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetadataPageEditorActionBarContributor;
import de.dorrevia.mtext.workbench.datamapping.editors.metadata.MetadataEditor;
import de.dorrevia.mtext.workbench.modeldesigner.editor.ModelDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.modeldesigner.editor.ModelDesignerGraphicalEditorContributor;

/** 
 * Factory fuer ActionContributor der Model-Designer-Editoren.
 */
public final class ModelDesignerActionBarContributorFactory extends SinglePageActionBarContributorFactory
{

    /** 
     * Replies a new matching contributor instance for the given editor.
     * @see de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributorFactory#createContributor(java.lang.Class)
     * 
     * @param editorClass Class of the editor that is to contribute the actions of the contributor.
     * @return SinglePageActionBarContributor (guaranteed to return a non-null)
     */
    @Override
    public SinglePageActionBarContributor createContributor(Class editorClass) 
    {
    	if (editorClass == MetadataEditor.class)
    		return new MetadataPageEditorActionBarContributor();

    	return new ModelDesignerGraphicalEditorContributor();
    }

    /** 
     * Replies list of contributed editor classes.
     * 
     * @return Class[]
     */
    @Override
    public Class[] getContributedEditorClasses() 
    {
        return new Class[] { ModelDesignerGraphicalEditor.class, MetadataEditor.class};
    }

}
