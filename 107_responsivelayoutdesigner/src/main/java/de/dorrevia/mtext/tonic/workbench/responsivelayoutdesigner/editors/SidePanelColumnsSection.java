/*
 * Shows one ColumnSidePanelItemComposite per grid column in the side panel. Each call to setInput
 * throws away the previous entries and rebuilds them from the given list, then reflows the layout.
 * The section's insert action is the registered AddColumnAction.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions.AddColumnAction;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.List;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SidePanelColumnsSection extends SidePanelSection<GridColumn> {

   public SidePanelColumnsSection(Composite parent,
      ResponsiveLayoutDesignerGraphicalEditor editor) {
      super(parent, editor);
   }

   @Override
   public void setInput(List<GridColumn> gridColumns) {
      // Every old entry is disposed before new ones are made, so calling setInput again never
      // duplicates entries; an empty list leaves the section empty.
      Control[] children = mMainComposite.getChildren();
      for (int i = 0; i < children.length; i++) {
         children[i].dispose();
      }

      for (GridColumn column : gridColumns) {
         new ColumnSidePanelItemComposite(mMainComposite, SWT.NONE, column, mEditor);
      }
      SWTUtils.reflow(mMainComposite);
   }

   @Override
   public String getSectionTitle() {
      return Messages.getString("ColumnsPanel.Title"); //$NON-NLS-1$
   }

   @Override
   protected IAction getInsertionAction() {
      ActionRegistry actionRegistry = (ActionRegistry) mEditor.getAdapter(ActionRegistry.class);
      return actionRegistry.getAction(AddColumnAction.ID);
   }
}
