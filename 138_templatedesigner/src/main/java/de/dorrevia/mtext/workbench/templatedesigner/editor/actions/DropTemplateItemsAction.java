/*
 * Copies dragged designer objects, with their whole subtrees, to a drop position. A single dropped
 * template becomes an include object that refers to the template's resource. A single else block
 * dropped under a different parent is copied as it is. In every other case template objects and
 * then and else blocks are left out, the other items are copied one by one, and notifications are
 * held back one step so that only the final created object is reported with true.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AbstractAction.IContentActionListener.DesignerObjectChangeType;
import de.dorrevia.mtext.workbench.templatedesigner.editor.dnd.DNDUtils;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionElseBlockObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionThenBlockObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.IncludeObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * Action for dropping selected template items.
 */
public class DropTemplateItemsAction extends AbstractDropAction
{
    private AbstractDesignerObject[] mTemplateItems;

    /**
     * @param templateItems
     *            the templateItems to set
     */
    public void setTemplateItems(AbstractDesignerObject[] templateItems)
    {
        mTemplateItems = templateItems;
    }

    /**
     * Run the action.
     */
    @Override
    public void run()
    {
        AbstractDesignerObject createdObject = null;
        AbstractDesignerObject parent = getParent();
        AbstractDesignerObject sibling = getSibling();

        if (mTemplateItems.length == 1)
        {
            if (mTemplateItems[0] instanceof DocumentTemplateObject)
            {
                DocumentTemplateObject template = (DocumentTemplateObject)mTemplateItems[0];
                // The include's document name is resolved against the edited file's project, or
                // with no project when no file is open.
                createdObject = createDesignerObject(parent, IncludeObject.class, sibling, isInsertBefore());
                if (template.getTemplateResource() != null)
                {
                    IFile editedFile = mEditor.getEditedFile();
                    mCreatedDocumentName = DNDUtils.getDocumentName(template.getTemplateResource(),
                            (editedFile == null) ? null : editedFile.getProject());
                }
                notifyActionExecuted(createdObject, DesignerObjectChangeType.ADD, true);
                return;
            }
            else if (mTemplateItems[0] instanceof ConditionElseBlockObject)
            {
                // An else block dropped on its own parent skips this branch and is then left out
                // by the loop, so nothing is created for it.
                if (!parent.equals(mTemplateItems[0].getParent()))
                {
                    // The block is appended with no sibling and insertBefore false, instead of
                    // being placed at the drop position.
                    createdObject = createDesignerObjects(parent, mTemplateItems[0], null, false);
                    notifyActionExecuted(createdObject, DesignerObjectChangeType.ADD, true);
                    return;
                }
            }
        }
        // Holds the latest created object until the next one exists. For items A, B and C where B
        // yields null, A is notified with false when C is created, and C with true after the loop.
        AbstractDesignerObject pendingObject = null;
        for (int i = 0; i < mTemplateItems.length; i++)
        {
            AbstractDesignerObject item = mTemplateItems[i];
            if ((item instanceof DocumentTemplateObject) || (item instanceof ConditionThenBlockObject)
                    || (item instanceof ConditionElseBlockObject))
                continue;
            createdObject = createDesignerObjects(parent, item, sibling, isInsertBefore());
            if (createdObject != null)
            {
                if (pendingObject != null)
                    notifyActionExecuted(pendingObject, DesignerObjectChangeType.ADD, false);
                pendingObject = createdObject;
            }
        }
        if (pendingObject != null)
            notifyActionExecuted(pendingObject, DesignerObjectChangeType.ADD, true);
    }

    private AbstractDesignerObject createDesignerObjects(AbstractDesignerObject parent, AbstractDesignerObject source,
            AbstractDesignerObject sibling, boolean insertBefore)
    {
        return createDesignerObjects(parent, source, sibling, insertBefore, new ArrayList<AbstractDesignerObject>());
    }

    /**
     * Creates a copy of source under parent, copies its properties with copyFrom, and repeats this
     * for every child, each appended with no sibling. A then block dropped onto a condition reuses
     * that condition's existing then block instead of creating another. Children already in the
     * list of created objects are skipped, so a copy made inside source's own subtree is not
     * copied again. Returns the top copy, or null when it could not be created, in which case no
     * children are copied.
     */
    private AbstractDesignerObject createDesignerObjects(AbstractDesignerObject parent, AbstractDesignerObject source,
            AbstractDesignerObject sibling, boolean insertBefore, List<AbstractDesignerObject> createdObject)
    {
        AbstractDesignerObject result;

        if ((parent instanceof ConditionObject) && ((source instanceof ConditionThenBlockObject)))
                  result = ((ConditionObject)parent).getThenBlock();
            else
                  result = createDesignerObject(parent, source.getClass(), sibling, insertBefore);
        if (result != null)
        {
            createdObject.add(result);

            result.copyFrom(source);

            for (AbstractDesignerObject child : source.getChildren())
            {
                if (createdObject.contains(child))
                    continue;
                createDesignerObjects(result, child, null, insertBefore, createdObject);
            }
        }
        return result;
    }
}
