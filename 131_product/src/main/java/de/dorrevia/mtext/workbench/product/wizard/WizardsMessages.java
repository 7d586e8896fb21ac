/*
 * Holds the localized texts of the example project wizard, its page and its creation operation as
 * public String fields that NLS fills by field name.
 */
package de.dorrevia.mtext.workbench.product.wizard;

import org.eclipse.osgi.util.NLS;

public class WizardsMessages extends NLS
{
   private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.product.wizard.WizardsMessages"; //$NON-NLS-1$

   public static String ExampleProjectCreationOperation_op_desc;
   public static String ExampleProjectCreationOperation_op_desc_proj;
   public static String ExampleProjectCreationWizard_title;
   public static String ExampleProjectCreationWizard_op_error_title;
   public static String ExampleProjectCreationWizard_op_error_message;
   public static String ExampleProjectCreationWizardPage_title;
   public static String ExampleProjectCreationWizardPage_description;
   public static String ExampleProjectCreationWizardPage_projectname;
   public static String ExampleProjectCreationWizardPage_error_alreadyexists;
   public static String ExampleProjectCreationWizardPage_error_noexample;

   static
   {
      // Loading the class runs this once, setting each field to the value of the bundle key with
      // the same name, so the field names must match the keys.
      NLS.initializeMessages(BUNDLE_NAME, WizardsMessages.class);
   }

   private WizardsMessages()
   {
      // No instances allowed.
   }
}
