package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AbstractAction.IContentActionListener.DesignerObjectChangeType;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject.DocumentTemplateItemType;

import org.eclipse.core.runtime.Path;

/**
 * Action for adding dropped models, included documents or insertion point rules files to the document template.
 */
public class DropResourcesAction extends AbstractDropAction
{
    /**
     * Must be set before run; run reads its length without a null check.
     */
    private DocumentName[] mDocumentNames;

    public void setDocumentNames(DocumentName[] names)
    {
        mDocumentNames = names;
    }

    /**
     * Run the action.
     */
    @Override
    public void run()
    {
        AbstractDesignerObject createdObject = null;
        for (int i = 0; i < mDocumentNames.length; i++)
        {
            DocumentName docName = mDocumentNames[i];

            Path p = new Path(docName.getName());
            String ext = p.getFileExtension();
            // Extensions are matched case-insensitively, so "Letter.MTXM" becomes a model; a name
            // without an extension gives null and is skipped.
            ext = (ext == null) ? null : ext.toLowerCase();
            Class childClass = null;
            if ("mtxm".equals(ext))
            {
                childClass = CONTENT_ELEMENT_CLASSES.get(DocumentTemplateItemType.MODEL);
                mCreatedDocumentName = docName;
            }
            else if ("mtxt".equals(ext) || "mtx".equals(ext))
            {
                childClass = CONTENT_ELEMENT_CLASSES.get(DocumentTemplateItemType.INCLUDE);
                mCreatedDocumentName = docName;
            }
            else if ("mipr".equals(ext))
            {
                childClass = CONTENT_ELEMENT_CLASSES.get(DocumentTemplateItemType.INSERTION_POINT);
                // Rules files are passed on by full name, not as a DocumentName.
                mRulesResourceName = docName.getFullName(true);
            }
            // Names with any other extension create no object and send no notification.
            if (childClass != null)
            {
                createdObject = createDesignerObject(getParent(), childClass, getSibling(), isInsertBefore());
                notifyActionExecuted(createdObject, DesignerObjectChangeType.ADD, i == (mDocumentNames.length - 1));
            }
        }
    }
}
