/*
 * Fills the toolbar of the responsive layout designer with two actions taken from the shared
 * multipage contributor: undo first, then redo. The editor therefore keeps no toolbar actions of
 * its own, and the order of the two calls sets their order on the toolbar.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractSinglePageActionBarContributor;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.actions.ActionFactory;

public class ResponsiveLayoutDesignerGraphicalEditorContributor extends AbstractSinglePageActionBarContributor {

   @Override
   public void makeToolbarContribution(AbstractMultipageEditorContributor commonContributor, IToolBarManager toolbar) {
      addToolbarAction(toolbar, commonContributor.getAction(ActionFactory.UNDO.getId()));
      addToolbarAction(toolbar, commonContributor.getAction(ActionFactory.REDO.getId()));
   }
}
