/*
 * Shows and edits the data provider and alias of a single designer object as two label-and-field
 * rows in a two-column form. createContent builds the widgets once. doLoad then binds them to an
 * IDataProviderDesignerObject, fills both fields and points the content assist at that object's
 * element and the edited file. Modify listeners write each edit straight back to the bound object
 * and fire a property change, except while a load is in progress.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.IDataProviderDesignerObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class DataProviderDetailsComposite extends AbstractEditorComposite {
   /**
    * Bound object, set by doLoad; the modify listeners write into it, so they assume a load has
    * already happened.
    */
   private IDataProviderDesignerObject mDataProviderDesignerObject;
   private Text mDataProviderText;
   private Text mAliasText;
   private AutoCompleteTextHelper mDataProviderTextHelper;

   public DataProviderDetailsComposite(Composite parent, TemplateDesignerContentEditor editor) {
      super(parent, editor);
   }

   @Override
   protected void createContent() {
      String label;

      label = Messages.getString("LabelDataProvider");
      mFormToolkit.createLabel(this, label, SWT.NONE);

      // The helper creates the data provider text widget with content assist; its proposal
      // provider comes from the syntax-element factory and is connected to the model only in
      // doLoad.
      mDataProviderTextHelper = new AutoCompleteTextHelper(this, mFormToolkit, true, true, null, true,
         new SyntaxElementContentProposalProviderFactory());
      mDataProviderText = mDataProviderTextHelper.getTextWidget();

      mDataProviderText.addModifyListener(new ModifyListener() {
         public void modifyText(ModifyEvent e) {
            // The isLoading guard keeps the setText calls in doLoad from being written back to the
            // model and firing a change event as if the user had edited.
            if (!isLoading()) {
               mDataProviderDesignerObject.setDataProvider(mDataProviderText.getText());
               fireObjectPropertyChange();
            }
         }
      });

      label = Messages.getString("LabelAlias");
      mFormToolkit.createLabel(this, label, SWT.NONE);
      mAliasText = mFormToolkit.createText(this, "", SWT.NONE);
      GridData gridDataText = new GridData(SWT.FILL, GridData.CENTER, true, false);
      gridDataText.horizontalIndent = 5;
      mAliasText.setLayoutData(gridDataText);
      mAliasText.addModifyListener(new ModifyListener() {
         public void modifyText(ModifyEvent e) {
            if (!isLoading()) {
               String text = mAliasText.getText();
               mDataProviderDesignerObject.setAlias(text);
               fireObjectPropertyChange();
            }
         }
      });
   }

   @Override
   protected int getColumns() {
      return 2;
   }

   @SuppressWarnings("unchecked")
   @Override
   protected void doLoad(AbstractDesignerObject object) {
      mDataProviderDesignerObject = (IDataProviderDesignerObject)object;

      // The text is filled before the proposal provider is connected, so proposals are configured
      // for the current element and file and limited to DATA_PROVIDERS.
      mDataProviderText.setText(mDataProviderDesignerObject.getDataProvider());
      ((SyntaxElementContentProposalProvider)mDataProviderTextHelper.getProposalProvider()).connect(
         mDataProviderDesignerObject.getElement(), getEditedFile(),
         SyntaxElementContentProposalProvider.DATA_PROVIDERS, false);

      String alias = mDataProviderDesignerObject.getAlias();
      // An alias of "CURRENT", in any letter case, is shown as an empty field, so "current" and
      // "Current" also display as blank.
      if ("CURRENT".equalsIgnoreCase(alias)) {
         alias = "";
      }
      mAliasText.setText(alias);
   }

   @Override
   public void dispose() {
      super.dispose();
   }

   @Override
   public void setEnabled(boolean enabled) {
      // Enabling goes through the helper rather than the bare text widget, so everything the
      // helper manages follows the enabled state.
      mDataProviderTextHelper.setEnabled(enabled);
      mAliasText.setEnabled(enabled);
   }
}
