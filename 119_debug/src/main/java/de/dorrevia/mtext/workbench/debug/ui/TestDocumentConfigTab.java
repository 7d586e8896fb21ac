/*
 * Builds a launch configuration tab where the user picks either the current model or a template
 * document, sets whether that template is updated, and sets whether the editor is closed after
 * explaining. The widgets hold the state. initializeFrom copies the stored attributes into them,
 * performApply and the getters read them back, and setDefaults writes the starting values. Each
 * radio button and checkbox calls updateLaunchConfigurationDialog so the dialog re-reads the tab.
 * createControl must run before the other methods, because all of them use the button fields it
 * fills.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;
import de.dorrevia.mtext.workbench.debug.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.SWTFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class TestDocumentConfigTab extends AbstractTestDocumentConfigurationTab
{
   private Button mCurrentButton;
   private Button mTemplateDocumentButton;
   
   private Button mUpdateTemplateButton;
   private Button mCloseAfterExplain;

   /**
    * Shared by both checkboxes, whose only job on a click is to make the dialog refresh. It is
    * built in the field initializer, so it already exists when createControl attaches it.
    */
   private SelectionAdapter mButtonUpdateListener = createButtonUpdateListener();
   
   @Override
   public void createControl(Composite parent)
   {
      // Main composite with 2 columns: the template settings group and the options group
      Composite main = new Composite(parent, SWT.NONE);
      setControl(main);
      // Each group below spans both columns, so the two groups stack one above the other.
      main.setLayout(new GridLayout(2, true));
      main.setFont(parent.getFont());
      
      createTemplateSettingGroup(main);
      createOptionsGroup(main);
   }

   private SelectionAdapter createButtonUpdateListener()
   {
      return new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e)
         {
            updateLaunchConfigurationDialog();
         }
      };
   }

   private void createTemplateSettingGroup(Composite main)
   {
      Group group = SWTFactory.createGroup(main,
            Messages.getString("TestDocumentConfigTab.USE_DOCUMENT_TITLE"), 3, 2, GridData.FILL_HORIZONTAL);
      
      Composite comp = SWTFactory.createComposite(group, main.getFont(), 3, 3,
            GridData.FILL_BOTH, 0, 0);
      
      this.mCurrentButton = SWTFactory.createRadioButton(comp,
            Messages.getString("TestDocumentConfigTab.USE_MODEL_TITLE"));
      
      GridData gd = new GridData();
      gd.horizontalSpan = 3;
      this.mCurrentButton.setLayoutData(gd);
      // Unlike the checkboxes, both radio buttons go through setUseTemplate, so the other radio,
      // the update checkbox and the template selection follow the new choice.
      this.mCurrentButton.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            setUseTemplate(false);
            updateLaunchConfigurationDialog();
         }
      });
      
      this.mTemplateDocumentButton = SWTFactory.createRadioButton(comp,
            Messages.getString("TestDocumentConfigTab.DOCUMENT_BUTTON"));
      
      this.mTemplateDocumentButton.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent evt)
         {
            setUseTemplate(true);
            updateLaunchConfigurationDialog();
         }
      });
      
      // The superclass adds its controls into the same three-column composite, between the radio
      // buttons and the update checkbox.
      super.createControl(comp);
      
      // Checkbox, ob Template aktualisiert werden soll.
      new Label(comp, SWT.NONE);      
      // The blank label above fills the first cell, so this checkbox, spanning the other two, sits
      // indented under the template option.
      this.mUpdateTemplateButton = SWTFactory.createCheckButton(comp,
            Messages.getString("TestDocumentConfigTab.UPDATE_TEMPLATE"),
            null, true, 2);
      this.mUpdateTemplateButton.addSelectionListener(mButtonUpdateListener);
      
      // setSelection fires no selection event, so this only marks the default radio. The update
      // checkbox keeps its created enabled state until setUseTemplate runs, for example from
      // initializeFrom.
      this.mCurrentButton.setSelection(true);
   }

   private void createOptionsGroup(Composite main)
   {
      Group group = SWTFactory.createGroup(main,
            Messages.getString("TestDocumentConfigTab.OPTIONS_GROUP"), 3, 2, GridData.FILL_HORIZONTAL);
      Composite comp = SWTFactory.createComposite(group, main.getFont(), 3, 3,
            GridData.FILL_BOTH, 0, 0);

      // Checkbutton, ob Testdokument im Editor auch geschlossen werden soll.
      this.mCloseAfterExplain = SWTFactory.createCheckButton(comp,
            Messages.getString("TestDocumentConfigTab.CLOSE_EDITOR_BUTTON"),
            null, true, 3);
      this.mCloseAfterExplain.addSelectionListener(mButtonUpdateListener);
   }

   public String getName()
   {
      return Messages.getString("TestDocumentConfigTab.TEST_DOCUMENT");
   }

   @Override
   public Image getImage()
   {
      return MTextDebugPlugin.getDefault().getImage(Messages.getString("TestDocumentConfigTab.TEMPLATE_ICON"));
   }

   @Override
   public void initializeFrom(ILaunchConfiguration configuration)
   {
      try
      {
         // setUseTemplate already runs the template check here, but at that point the location has
         // not been loaded yet.
         this.setUseTemplate(configuration.getAttribute("useTemplateDocument", false));
         this.setTemplateLocation(configuration.getAttribute("templateDocumentLocation", ""));
         this.setUpdateTemplate(configuration.getAttribute("updateTemplate", false));

         this.setCloseAfterExplain(configuration.getAttribute("closeAfterExplain", true));

         // Runs again now that the location is loaded, because the check inside setUseTemplate
         // still saw the previous location.
         this.checkTemplateExists();

         // A configuration without a scenario yields null, which is passed on unchanged.
         this.setScenario(configuration.getAttribute("scenario", (String) null));
      }
      catch (CoreException e)
      {
         // A read failure is only logged. Attributes read before the failing one keep their new
         // values, and the rest keep whatever the widgets showed.
         MTextDebugPlugin.logError(this.getClass(), e.getMessage(), e);
      }
   }

   @Override
   public void performApply(ILaunchConfigurationWorkingCopy configuration)
   {
      // Every value is read straight from a widget, so this needs createControl to have run.
      configuration.setAttribute("useTemplateDocument", isUseTemplate());
      configuration.setAttribute("templateDocumentLocation", getTemplateLocation());
      configuration.setAttribute("updateTemplate", isUpdateTemplate());
      configuration.setAttribute("closeAfterExplain", isCloseAfterExplain());
      configuration.setAttribute("scenario", getScenario());
   }

   @Override
   public boolean isUseTemplate()
   {
      return this.mTemplateDocumentButton.getSelection();
   }

   /**
    * Keeps the radio pair exclusive in code, since setSelection on one does not clear the other.
    * Example: true selects the template radio, clears the model radio and enables the update
    * checkbox and the template selection.
    */
   void setUseTemplate(boolean value)
   {
      this.mTemplateDocumentButton.setSelection(value);
      this.mCurrentButton.setSelection(!value);
      this.mUpdateTemplateButton.setEnabled(value);
      this.enableTemplateSelection(value);
      this.checkTemplateExists();
   }

   public boolean isUpdateTemplate()
   {
      return this.mUpdateTemplateButton.getSelection();
   }

   void setUpdateTemplate(boolean value)
   {
      this.mUpdateTemplateButton.setSelection(value);
   }

   @Override
   public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
   {
      // Matches the fallbacks used in initializeFrom. Scenario is not written here, so a new
      // configuration reads it back as null.
      configuration.setAttribute("useTemplateDocument", false);
      configuration.setAttribute("templateDocumentLocation", "");
      configuration.setAttribute("updateTemplate", false);
      configuration.setAttribute("closeAfterExplain", true);
   }

   boolean isCloseAfterExplain()
   {
      return this.mCloseAfterExplain.getSelection();
   }

   void setCloseAfterExplain(boolean value)
   {
      this.mCloseAfterExplain.setSelection(value);
   }
}
