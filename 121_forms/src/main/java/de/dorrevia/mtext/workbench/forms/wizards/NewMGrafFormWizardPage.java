/*
 * Adapts the inherited new-file wizard page for MGraf forms: the constructor sets the localized
 * title and description, createControl adds the name caption and help context, and the overrides
 * supply the "mtxm" extension, the "#" prefix and a localized default file name. The file name
 * editor it builds sends its status messages back through this page's updateStatus.
 */
package de.dorrevia.mtext.workbench.forms.wizards;

import de.dorrevia.mtext.workbench.common.wizard.FileNameSelectionComposite;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.forms.HelpIds;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page for creating a new MGraf form file.
 */
public class NewMGrafFormWizardPage extends SimpleNewFileWizardMainPage
   {
   /**
    * Constructor with selection.
    * @param selection the selection
    */
   public NewMGrafFormWizardPage(ISelection selection)
      {
      super(selection);

      setTitle(Messages.getString("NewMGrafFormWizardPage.TITLE")); //$NON-NLS-1$
      setDescription(Messages.getString("NewMGrafFormWizardPage.DESCRIPTION")); //$NON-NLS-1$
      }

   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage#createControl(org.eclipse.swt.widgets.Composite)
    */
   @Override
   public void createControl(Composite parent)
      {
      // Runs the inherited page setup first, then applies the form-specific caption and help id.
      super.createControl(parent);

      setFileNameLabelCaption(Messages.getString("NewMGrafFormWizardPage.NAME_CAPTION")); //$NON-NLS-1$
      HelpIds.setHelpContextId(parent, "ID_NewFormWizardMainPage"); //$NON-NLS-1$
      }

   /**
    * Creates the file name editor, forwarding its status messages to this page.
    */
   protected FileNameSelectionComposite createFileSelectionComposite(Composite parent, Object layoutData)
      {
      // Builds the editor from this page's extension, allowed extensions and default prefix.
      FileNameSelectionComposite filenameEditor = new FileNameSelectionComposite(parent, SWT.NONE, getExtension(),
            getAllowedExtensions(), getDefaultPrefix())
         {
         protected void updateStatus(String errorMessage)
            {
            // The qualified call is needed because an unqualified updateStatus here would call
            // this anonymous method itself and recurse endlessly.
            NewMGrafFormWizardPage.this.updateStatus(errorMessage);
            }
         };
      // The caller decides the placement by passing the layout data.
      filenameEditor.setLayoutData(layoutData);
      return filenameEditor;
      }

   protected String getDefaultFileName()
      {
      return Messages.getString("NewMGrafFormWizardPage.DEFAULT_FILENAME"); //$NON-NLS-1$
      }

   protected String getExtension()
      {
      return "mtxm"; //$NON-NLS-1$
      }

   protected String getDefaultPrefix()
      {
      return "#"; //$NON-NLS-1$
      }
   }
