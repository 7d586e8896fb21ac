/*
 * Supplies the properties-view selection for the content designer editor. It tracks focus on the
 * editor's own control but reads the selection from a separate tree viewer. Only the
 * AbstractObject entries of that selection are passed on, wrapped in an EditorPropertiesSelection.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class EditorSelectionProvider extends FocusedControlSelectionProvider
  {
    private final TreeViewer mTreeViewer;

    public EditorSelectionProvider(ContentDesignerEditor editor, TreeViewer treeViewer, ContentDesignerPage.PagePanel pagePanel)
      {
        super(editor.getControl(), pagePanel);
        mTreeViewer = treeViewer;
      }

    @Override
    public ISelection getSelection()
      {
        List<AbstractObject> list = new ArrayList<>();

        ISelection selection = mTreeViewer.getSelection();
        // A non-structured selection, or one with no AbstractObject entries, still yields an
        // EditorPropertiesSelection over an empty list. Elements of other types are dropped.
        if (selection instanceof IStructuredSelection)
          {
            for (Iterator iterator = ((IStructuredSelection) selection).iterator(); iterator.hasNext();)
              {
                Object o = iterator.next();
                if (o instanceof AbstractObject)
                  list.add((AbstractObject) o);
              }
          }

        return new ContentDesignerSelectionProvider.EditorPropertiesSelection(list);
      }
  }
