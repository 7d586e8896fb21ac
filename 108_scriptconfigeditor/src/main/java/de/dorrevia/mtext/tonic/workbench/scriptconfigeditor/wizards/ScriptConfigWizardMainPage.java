/*
 * Sets the default file name and folder for new script configuration files and builds the
 * file-name field for this wizard page.
 */
package de.dorrevia.mtext.tonic.workbench.scriptconfigeditor.wizards;

import de.dorrevia.mtext.workbench.common.wizard.FileNameSelectionComposite;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizardPage;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;

/**
 * Main page for script configuration wizard.
 */
public class ScriptConfigWizardMainPage extends SimpleXMLConfigWizardPage {

   public ScriptConfigWizardMainPage(ISelection selection) {
      super(selection);
   }

   protected String getDefaultFileName() {
      return "tonic-script.conf.xml";
   }

   protected String getDefaultContainerName() {
      return "/Configuration";
   }

   protected FileNameSelectionComposite createFileSelectionComposite(Composite parent, Object layoutData) {
      // The anonymous subclass sends the field's status messages to this page's own updateStatus.
      mFilenameEditor = new FileNameSelectionComposite(parent, 0, getExtension(), getAllowedExtensions(), getDefaultPrefix()) {

         protected void updateStatus(String message) {
            ScriptConfigWizardMainPage.this.updateStatus(message);
         }

      };
      mFilenameEditor.setLayoutData(layoutData);
      mFilenameEditor.setEnabled(false);
      // Existence checks are off, so an existing file name is not reported as an error; the
      // wizard's performFinish then opens that file instead.
      mFilenameEditor.setIgnoreFileExists(true);
      return mFilenameEditor;
   }

}
