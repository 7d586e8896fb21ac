/*
 * Edits a tenant list through a text field that cannot be typed into and a button that opens a
 * TenantSelectionDialog. The current text is turned into a list with deserializeTenants to
 * preselect the dialog, and the chosen list is written back with serializeTenants.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.ContentHubMUserAttributeUtils;
import de.dorrevia.mtext.workbench.common.dialogs.TenantSelectionDialog;

import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class TenantsEditor extends StringButtonNodeEditor {

   @Override
   public void createContent(Composite parent, FormToolkit toolkit, int span) {
      super.createContent(parent, toolkit, span);
      setChangeButtonText(JFaceResources.getString("..."));
      // Typing is blocked, so the text changes only through the dialog result.
      mTextField.setEditable(false);
   }

   @Override
   protected String changePressed() {
      // The dialog opens on the shell of the text control, preselected with the tenants parsed
      // from the current text.
      List<String> inputTenants = ContentHubMUserAttributeUtils.deserializeTenants(mTextField.getText());
      TenantSelectionDialog tenantsDialog = new TenantSelectionDialog(getTextControl().getShell(), inputTenants);
      // An empty selection stores "", and cancelling keeps the current text.
      if (tenantsDialog.open() == Window.OK) {
         List<String> tenants = (List<String>) tenantsDialog.getDialogResult();
         if (tenants.isEmpty()) {
            return "";
         }
         return ContentHubMUserAttributeUtils.serializeTenants(tenants);
      }
      return mTextField.getText();
   }

}
