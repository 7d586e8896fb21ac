/*
 * Copy command for the structure tree. It takes the objects selected in the tree viewer, turns
 * them into an array and hands them to the controller as structured clipboard content, with a busy
 * cursor shown meanwhile. The action is enabled only for a non-empty selection whose items all
 * have parents of one class, and it reports that it does not change content. Its icons, text and
 * command id come from an overridable initAction called by the constructor, which the cut action
 * replaces.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchMessages;

/**
 * Action to copy structured tree content.
 */
public class TreeCopyAction extends AbstractTreeAction
{
    /**
     * Creates an instance.
     * 
     * @param treeViewer the tree viewer.
     * @param contentDesigner the content designer.
     */
    public TreeCopyAction(TreeViewer treeViewer, ContentDesigner contentDesigner)
    {
        super(treeViewer, contentDesigner);

        // This is a virtual call, so a subclass override such as TreeCutAction.initAction runs
        // here, before that subclass's constructor body, and must not depend on the subclass's
        // fields.
        initAction();
    }

    /**
     * Inits the action
     */
    protected void initAction()
    {
        ISharedImages images = Workbench.getInstance().getSharedImages();

        setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
        setDisabledImageDescriptor(images
                .getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
        setActionDefinitionId(ActionFactory.COPY.getCommandId());
        setToolTipText(WorkbenchMessages.Workbench_copyToolTip);
        setText(WorkbenchMessages.Workbench_copy);
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        // BusyIndicator runs the copy synchronously on the UI thread while a busy cursor is shown
        // on the shell's display.
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
        {
            public void run()
            {
                final List<AbstractObject> sourceObjects = getSelectedObjects();

                // With a null selection the controller is not called, so this action leaves the
                // clipboard unchanged.
                if (sourceObjects != null)
                {
                    final AbstractObject[] objects = (AbstractObject[]) sourceObjects
                            .toArray(new AbstractObject[0]);
                    // Copy the selected tree item objects to the clipboard
                    getController().setStructuredTreeClipboardContent(objects);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public boolean isEnabled()
    {
        final List<AbstractObject> selected = getSelectedObjects();

        if (selected != null && selected.size() > 0)
        {
            // all elements must have parents of the same class.
            final AbstractObject parent = selected.get(0).getParent();

            for (int i = 1; i < selected.size(); i++)
            {
                // Only the parents' classes are compared, not the parents themselves. Two items
                // under different parents of the same class pass, and a single selected item
                // always passes.
                if (!parent.getClass().equals(selected.get(i).getParent().getClass()))
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isContentModification()
    {
        return false;
    }
}
