/*
 * Registers a factory that ties ResponsiveLayoutDesignerGraphicalEditor to its action bar
 * contributor; createContributor ignores the editor class it is given and returns a fresh
 * ResponsiveLayoutDesignerGraphicalEditorContributor on every call.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributor;
import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributorFactory;

public class ResponsiveLayoutDesignerGraphicalEditorContributionFactory extends SinglePageActionBarContributorFactory {

   @Override
   public Class[] getContributedEditorClasses() {
      return new Class[] { ResponsiveLayoutDesignerGraphicalEditor.class };
   }

   @Override
   public SinglePageActionBarContributor createContributor(Class editorClass) {
      return new ResponsiveLayoutDesignerGraphicalEditorContributor();
   }
}
