/*
 * Turns dropped resource names into new designer objects, choosing each object's class from the
 * file extension. run creates one object per recognized name at the drop position given by the
 * inherited parent, sibling and insert-before values, and skips names with other extensions.
 * setDocumentNames must be called before run.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AbstractAction.IContentActionListener.DesignerObjectChangeType;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject.DocumentTemplateItemType;

import java.util.Locale;

import org.eclipse.core.runtime.Path;

/**
 * Action for adding dropped models, included documents or insertion point rules files to the document template.
 */
public class DropResourcesAction extends AbstractDropAction
{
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

            Class childClass = getChildClass(docName);
            if (childClass == CONTENT_ELEMENT_CLASSES.get(DocumentTemplateItemType.INSERTION_POINT))
            {
                // Rules files are handed on as their full name; other recognized files are handed
                // on as the document name itself.
                mRulesResourceName = docName.getFullName(true);
            }
            else if (childClass != null)
            {
                mCreatedDocumentName = docName;
            }
            if (childClass != null)
            {
                createdObject = createDesignerObject(getParent(), childClass, getSibling(), isInsertBefore());
                notifyActionExecuted(createdObject, DesignerObjectChangeType.ADD, isLastCreated(i));
            }
        }
    }

    /**
     * The class of the object created for a dropped name, or null when the name creates none.
     */
    private static Class getChildClass(DocumentName docName)
    {
        String ext = new Path(docName.getName()).getFileExtension();
        // The extension is compared in lower case, so X.MTXM counts as a model. A name without an
        // extension yields null and no object.
        ext = (ext == null) ? null : ext.toLowerCase(Locale.ROOT);
        if ("mtxm".equals(ext))
        {
            return CONTENT_ELEMENT_CLASSES.get(DocumentTemplateItemType.MODEL);
        }
        else if ("mtxt".equals(ext) || "mtx".equals(ext))
        {
            return CONTENT_ELEMENT_CLASSES.get(DocumentTemplateItemType.INCLUDE);
        }
        else if ("mipr".equals(ext))
        {
            return CONTENT_ELEMENT_CLASSES.get(DocumentTemplateItemType.INSERTION_POINT);
        }
        return null;
    }

    /**
     * Returns true when no later name creates an object, so the final flag goes to the last
     * recognized name even if unrecognized names follow it. For a.mtxm, b.txt, c.mipr, index 0
     * gives false and index 2 gives true.
     */
    private boolean isLastCreated(int index)
    {
        for (int j = index + 1; j < mDocumentNames.length; j++)
        {
            if (getChildClass(mDocumentNames[j]) != null)
            {
                return false;
            }
        }
        return true;
    }
}
