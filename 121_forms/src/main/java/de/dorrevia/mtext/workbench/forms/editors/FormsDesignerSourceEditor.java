package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.workbench.common.editor.MTextSourceEditor;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;

/**
 * Variant of a designer source editor which does not activate a source page context. 
 */
public class FormsDesignerSourceEditor extends MTextSourceEditor
{
     public FormsDesignerSourceEditor()
     {
         super(false);
     }

    protected boolean canActivateSourcePageContext()
    {
        return false;
    }

    protected ResourceProperties createResourceProperties()
    {
        // The properties come from the model properties of the file currently opened in the
        // editor.
        return ModelProperties.getModelProperties(getCurrentFile());
    }
}
