/*
 * Serves as the base for the tab pages of the data definition dialog. The constructor builds the
 * page's widgets through the abstract createPageContent and titles the tab with getPageName.
 * Subclasses copy their inputs into a shared builder in setupBuilder and report problems through
 * validateInputs. The owning DataDefDialog supplies the project, definition, element id, language
 * and form toolkit, which the helper getters here forward to.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * This is a base class for the tab pages of the data definition dialog
 */
public abstract class AbstractDataDefDialogPage extends CTabItem {

  protected FormToolkit mFormToolkit;
  protected DataDefDialog mDialog;

  protected boolean mLoading;

  /**
   * Whenever the content of the dialog is changed then the content of the other tabs may also be
   * changed. This listener need to revalidate the OK button state.
   */
  protected IDialogValidationListener mDialogValidationListener;

  public AbstractDataDefDialogPage(CTabFolder parent, DataDefDialog dialog) {
    super(parent, SWT.NONE);
    mFormToolkit = dialog.getFormToolkit();
    mDialog = dialog;
    // createPageContent runs inside this constructor, after mFormToolkit and mDialog are assigned,
    // so subclass implementations can use them; fields initialized in the subclass's own
    // declarations are not yet set at that point.
    setControl(createPageContent(parent));
    setText(getPageName());
  }

  protected abstract String getPageName();

  protected abstract Composite createPageContent(Composite parent);

  /**
   * Recreate the content of the tab page.
   */
  public void recreatePageContent() {
    // The old root control is disposed first so its widgets do not stay in the tab folder next to
    // the newly built content; setControl then points the tab at the new root.
    Control control = getControl();
    if (control != null) {
      control.dispose();
    }

    Composite newRoot = createPageContent(getParent());
    setControl(newRoot);
  }

  protected IProject getProject() {
    return mDialog.getProject();
  }

  /**
   * Returns true only when the reference is one of the projects listed by the dialog project's
   * getReferencedProjects; a null project or reference gives false.
   */
  protected boolean isReferencedProject(IProject reference) {
    IProject project = getProject();

    if (project == null || reference == null) {
      return false;
    }

    try {
      for (IProject referencedProject : project.getReferencedProjects()) {
        if (reference.equals(referencedProject)) {
          return true;
        }
      }
    } catch (CoreException ex) {
    }

    return false;
  }

  protected AbstractDataNodeDef getDefinition() {
    return mDialog.getDefinition();
  }

  protected String getElementId() {
    return mDialog.getElementId();
  }

  public abstract void setupBuilder(AbstractDataNodeDef.Builder builder)
      throws SerializationException;

  /**
   * The label sits at the start of its cell and grabs no extra space; the caller chooses its
   * vertical alignment within the grid row.
   */
  protected Label createLabel(Composite main, String labelText, int vertAlignment) {
    Label label = mFormToolkit.createLabel(main, labelText);
    GridData layoutData = new GridData(SWT.BEGINNING, vertAlignment, false, false);
    label.setLayoutData(layoutData);

    return label;
  }

  public abstract Status validateInputs();

  protected Language getLanguage() {
    return mDialog.getLanguage();
  }

  protected void setDialogValidationListener(IDialogValidationListener dialogValidationListener) {
    mDialogValidationListener = dialogValidationListener;
  }

  protected void activateScriptEditor() {
    // The no-argument variant targets the property named SCRIPT_PROPERTY.
    activateScriptEditor("SCRIPT_PROPERTY");
  }

  protected void activateScriptEditor(String propertyName) {
    // Acts only when the active workbench editor implements IEditableJavascript; otherwise nothing
    // happens.
    IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
        .getActiveEditor();
    if (activeEditor instanceof DataNodeDialogObjectPropertyEditor.IEditableJavascript) {
      CommonPlugin.asyncExec(new Runnable() {
        @Override
        public void run() {
          // The element id is read when the queued runnable runs, not when it is scheduled, and a
          // null id skips opening the script editor.
          if (AbstractDataDefDialogPage.this.getElementId() != null) {
            ((DataNodeDialogObjectPropertyEditor.IEditableJavascript) activeEditor)
                .activateJavascriptEditor(
                AbstractDataDefDialogPage.this.getElementId(),
                PropertyDescriptors.getPropertyByName(propertyName), null);
          }
        }
      });
    }
  }
}
