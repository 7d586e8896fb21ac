package de.dorrevia.mtext.workbench.templatedesigner.editor.dnd;

import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AbstractAction.IContentActionListener.DesignerObjectChangeType;
import de.dorrevia.mtext.workbench.templatedesigner.editor.components.ContentEditorComposite;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Drags the selected items of the template content tree as {@link TemplateItemTransfer}. The drop
 * target adds copies of the items; after a move the dragged items are removed here.
 */
public class ContentEditorDragSourceListener implements DragSourceListener {

    private final ContentEditorComposite mComposite;
    private final Tree mTree;

    /**
     * The items of the running drag, null while none runs.
     */
    private AbstractDesignerObject[] mDraggedItems;

    /**
     * @param composite the content editor, told of the removed items
     * @param tree the content tree
     */
    public ContentEditorDragSourceListener(ContentEditorComposite composite, Tree tree) {
        mComposite = composite;
        mTree = tree;
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        List<AbstractDesignerObject> items = new ArrayList<AbstractDesignerObject>();
        for (TreeItem treeItem : mTree.getSelection()) {
            if (treeItem.getData() instanceof AbstractDesignerObject) {
                items.add((AbstractDesignerObject) treeItem.getData());
            }
        }
        mDraggedItems = items.toArray(new AbstractDesignerObject[items.size()]);
        event.doit = mDraggedItems.length > 0;
        // The transfer holds the items from the start, so a drop target can check them while
        // the drag passes over it.
        TemplateItemTransfer.getInstance().setObject(event.doit ? mDraggedItems : null);
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        if (TemplateItemTransfer.getInstance().isSupportedType(event.dataType)) {
            event.data = mDraggedItems;
        }
    }

    @Override
    public void dragFinished(DragSourceEvent event) {
        // A move leaves the copies made by the drop target; the originals go. Items that can't be
        // deleted (the template, a then block) stay.
        if (event.doit && event.detail == DND.DROP_MOVE && mDraggedItems != null) {
            for (AbstractDesignerObject item : mDraggedItems) {
                AbstractDesignerObject parent = item.getParent();
                if (parent != null && item.canDelete()) {
                    parent.removeChild(item, true, true);
                    mComposite.actionExecuted(item, DesignerObjectChangeType.REMOVE);
                }
            }
        }
        mDraggedItems = null;
        TemplateItemTransfer.getInstance().setObject(null);
    }
}
