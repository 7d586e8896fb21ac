package de.dorrevia.mtext.workbench.product.actions;

import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

/**
 * An intro part action that runs the wizard of the {@code org.eclipse.ui.newWizards} extension
 * with the id given in the parameter {@code wizardId}.
 */
public abstract class RunWizardIntroAction implements IIntroAction {

  public static final String NEW_WIZARDS_EXTENSION_POINT_ID = "org.eclipse.ui.newWizards";

  protected static final String  PROPERTY_WIZARD_ID                 = "wizardId";
  /**
   * Matched literally against the intro parameters, so the key text must stay exactly as written.
   */
  protected static final String  PROPERTY_RUN_ON_BACKGROUND         = "runOnBackround";


  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.intro.config.IIntroAction#run(org.eclipse.ui.intro.config.IIntroSite, java.util.Properties)
   */
  public final void run(IIntroSite site, Properties params) {
    // Example of an wizard id:
    // "de.dorrevia.mtext.wizards.testwiz.AllNewWizardsCategoryWizard";
    String wizardId = params.getProperty(PROPERTY_WIZARD_ID);

    // If the following property is true then its not assured that the wizard will be finished
    boolean runOnBackround = this.getPropertyBoolean(params, PROPERTY_RUN_ON_BACKGROUND);

    // Hook order is prepare, setInitializationData, init, afterOpen. If prepare returns false, the
    // action ends before any wizard is created.
    if (!this.prepare(params)) {
      return;
    }

    IConfigurationElement wizardConfigurationElement = EclipseUtils.getConfigurationElementByElementId(NEW_WIZARDS_EXTENSION_POINT_ID, "id",
            wizardId);

    // Use the id
    Wizard wizard;
    try {
      // Fails with a ClassCastException if the contributed class is not a Wizard; a CoreException
      // is rethrown unchecked.
      wizard = (Wizard) wizardConfigurationElement.createExecutableExtension("class");
    }
    catch (CoreException e) {
      throw new RuntimeException(e);
    }
    this.setInitializationData(wizard, wizardConfigurationElement, runOnBackround, params);

    IWorkbenchWindow m_window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    Object selection = m_window.getSelectionService().getSelection();
    // A null or non-structured selection is replaced by the empty one, so init always receives an
    // IStructuredSelection.
    if (!(selection instanceof IStructuredSelection)) {
      selection = StructuredSelection.EMPTY;
    }

    IWorkbench workbench = PlatformUI.getWorkbench();
    this.init(wizard, workbench, (IStructuredSelection) selection);

    Shell shell = m_window.getShell();
    WizardDialog dialog = new WizardDialog(shell, wizard);

    // create() builds the dialog without showing it. open() blocks until the dialog closes, so in
    // foreground mode afterOpen runs only after the user is done.
    if (runOnBackround) {
      dialog.create();
    }
    else {
      dialog.open();
    }

    this.afterOpen(wizard, dialog, runOnBackround, wizardId);
  }

  /**
   * If you want to do something before the wizard runs then implement this method.
   * 
   * EN:
   * @param wizard
   *      wizard
   * 
   * EN:
   * @param wizardConfigurationElemen
   *      configuration element of the wizard
   * 
   * EN:
   * @param runOnBackround
   *      run on backround
   * 
   * EN:
   * @param params
   *      params
   */
  protected abstract void setInitializationData(Wizard wizard, IConfigurationElement wizardConfigurationElemen, boolean runOnBackround,
          Properties params);

  /**
   * If you want to do something before the wizard runs then implement this method.
   * 
   * EN:
   * @param wizard
   *      wizard
   * 
   * EN:
   * @param workbench
   *      workbench
   * 
   * EN:
   * @param selection
   *      selection
   */
  protected abstract void init(Wizard wizard, IWorkbench workbench, IStructuredSelection selection);

  /**
   * If you want to do something between open() or create().
   * 
   * EN:
   * @param wizard
   *      wizard
   * 
   * EN:
   * @param dialog
   *      dialog
   * 
   * EN:
   * @param runOnBackround
   *      run on backround
   * 
   * EN:
   * @param wizardId
   *      wizard id
   */
  protected abstract void afterOpen(Wizard wizard, WizardDialog dialog, boolean runOnBackround, String wizardId);

  /**
   * Returns {@code  true} for continuing else {@code  false}.<br>
   * If you want to do something before the wizard runs then implement this method.
   * 
   * EN:
   * @param params
   *      params
   * 
   * EN:
   * @return
   *      continue
   */
  protected abstract boolean prepare(Properties params);


  /**
   * Only the exact text "true" counts; "TRUE", other values or a missing property give false.
   */
  protected boolean getPropertyBoolean(Properties params, String propertyName) {
    String proeprtyText = params.getProperty(propertyName);
    boolean result = "true".equals(proeprtyText);
    return result;
  }

}
