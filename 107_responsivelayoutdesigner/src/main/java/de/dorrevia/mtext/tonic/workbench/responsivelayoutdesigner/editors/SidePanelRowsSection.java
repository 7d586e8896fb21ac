/*
 * Shows one RowSidePanelItemComposite per grid row in the side panel. Each call to setInput
 * disposes every existing entry, builds new ones from the given list in its order and reflows the
 * layout; an empty list leaves the section empty. The section's insert action is the registered
 * AddRowAction.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions.AddRowAction;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.List;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SidePanelRowsSection extends SidePanelSection<GridRow> {

   public SidePanelRowsSection(Composite parent,
      ResponsiveLayoutDesignerGraphicalEditor editor) {
      super(parent, editor);
   }

   @Override
   public void setInput(List<GridRow> gridRows) {
      Control[] children = mMainComposite.getChildren();
      for (int i = 0; i < children.length; i++) {
         children[i].dispose();
      }

      for (GridRow row : gridRows) {
         new RowSidePanelItemComposite(mMainComposite, SWT.NONE, row, mEditor);
      }
      SWTUtils.reflow(mMainComposite);
   }

   @Override
   public String getSectionTitle() {
      return Messages.getString("RowsPanel.Title"); //$NON-NLS-1$
   }

   @Override
   protected IAction getInsertionAction() {
      ActionRegistry actionRegistry = (ActionRegistry) mEditor.getAdapter(ActionRegistry.class);
      return actionRegistry.getAction(AddRowAction.ID);
   }
}
