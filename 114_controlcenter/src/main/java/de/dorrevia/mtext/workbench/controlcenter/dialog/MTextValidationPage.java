/*
 * A property page that shows the validation settings inside one titled group. createContents first
 * calls initHelper, then builds a one-column page holding a two-column group and lets mHelper fill
 * that group with its validation editor.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.internal.WorkbenchPlugin;

public class MTextValidationPage
   extends AbstractMTextPropertyPage
{
   private Composite mPageContents;

   protected Control createContents(Composite parent)
   {
      // Must run before mHelper.createValidationEditor below, which uses the helper it prepares.
      initialize();

      mPageContents = new Composite(parent, SWT.NULL);

      Font font = parent.getFont();

      GridLayout layout = new GridLayout();
      mPageContents.setLayout(layout);
      mPageContents.setFont(font);

      Group validatingGroup = createGroup(mPageContents, 2);
      validatingGroup.setText(Messages.getString("MTextValidationPage.SyntaxGroupLabel"));

      mHelper.createValidationEditor(validatingGroup);

      return mPageContents;
   }

   private void initialize()
   {
      initHelper();
   }

   /**
    * Create a horizontally filling group with the given number of columns.
    */
   protected Group createGroup(Composite parent, int numColumns)
   {
      Group group = new Group(parent, SWT.NONE);

      GridLayout layout = new GridLayout();
      layout.numColumns = numColumns;
      group.setLayout(layout);
      // The group fills its cell both ways and takes the spare width, so it stretches with the
      // page.
      GridData data = new GridData(GridData.FILL);
      data.horizontalIndent = 0;
      data.verticalAlignment = GridData.FILL;
      data.horizontalAlignment = GridData.FILL;
      data.grabExcessHorizontalSpace = true;
      group.setLayoutData(data);
      return group;
   }

   /**
    * Updates the apply button after resizing.
    */
   @Override
   public void setSize(Point uiSize)
   {
      super.setSize(uiSize);
      // After the new size is applied, the state of the Apply button is refreshed.
      updateApplyButton();
   }

   public Image getImage()
   {
      // Uses the workbench's shared problems-view image instead of creating one, so there is
      // nothing to dispose.
      return WorkbenchPlugin.getDefault().getSharedImages().getImage(
         "IMG_ETOOL_PROBLEMS_VIEW");
   }

}
