/*
 * Provides a dialog that edits a data node definition on three tabs (general, format and
 * validation) inside a tab folder. Every page shares one validation listener, which asks each tab
 * for its status and shows the most severe one in the status line. Changing the data type or
 * subtype rebuilds the format and validation pages. Format and validation are removed while the
 * general page refers to another definition. computeResult passes the builder given through
 * setBuilder to each remaining page's setupBuilder in the order general, format, validation, then
 * builds the resulting definition.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataNodeSubtype;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.workbench.common.dialogs.StatusLineDialog;

import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Dialog for editing data definitions.
 */
public class DataDefDialog extends StatusLineDialog {

  private CTabFolder mTabFolder;

  private GeneralDataDefDialogPage mGeneralPage;
  private ValidationDataDefDialogPage mValidationPage;
  private FormatDataDefDialogPage mFormatPage;

  private AbstractDataNodeDef mDefinition;
  /**
   * Starts as TEXT until setDefinition or fireDataTypeChanged supplies another type.
   */
  private DataType mDataType = DataType.TEXT;
  private DataNodeSubtype mSubtype;

  private FormToolkit mFormToolkit;
  private Language mLanguage;
  private ContentDesignerPage mEditor;
  private AbstractDataNodeDef.Builder mBuilder;
  private IDialogValidationListener mDialogValidationListener;

  private boolean mParamDef;
  private boolean mTopLevel;

  private IDataDefNameValidator mNameValidator;
  private AbstractDataNodeDef mRootDefinition;

  private String mElementId;

  /**
   * Serves as the result of validateOKStatus when the folder holds no dialog pages.
   */
  static final Status OK_STATUS = new Status(IStatus.OK, "org.eclipse.ui", IStatus.OK,
      "", null); //$NON-NLS-1$

  public interface IDataDefNameValidator {
    boolean validate(String name);
  }

  /**
   * Accepts a name only when the parent has no child definition under that name.
   */
  public static class ChildDataDefNameValidator implements IDataDefNameValidator {
    private DataNodeParent mParent;

    public ChildDataDefNameValidator(DataNodeParent parent) {
      mParent = parent;
    }

    @Override
    public boolean validate(String newName) {
      AbstractDataNodeDef dataNodeChildDef = this.mParent.getDataNodeChildDef(newName);
      if (dataNodeChildDef == null) {
        return true;
      }
      return false;
    }
  }

  /**
   * Creates a new dialog.
   *
   * @param editor the editor the dialog belongs to.
   * @param lang the language to use for editing properties
   * @param nameValidator the validator used for validating the entered name.
   * @param rootDefinition the root definition in parent editor.
   */
  public DataDefDialog(boolean isParam, boolean isTopLevel, ContentDesignerPage editor,
      Language lang, IDataDefNameValidator nameValidator, AbstractDataNodeDef rootDefinition) {
    super(editor.getShell());
    // The toolkit belongs to this dialog and is disposed in close.
    mFormToolkit = new FormToolkit(editor.getShell().getDisplay());
    mFormToolkit.setBorderStyle(SWT.BORDER);
    mLanguage = lang;
    mEditor = editor;
    this.mParamDef = isParam;
    this.mTopLevel = isTopLevel;
    this.mNameValidator = nameValidator;
    this.mRootDefinition = rootDefinition;
  }

  /**
   * computeResult needs a builder set through setBuilder, because the definition is built from
   * mBuilder after the pages have written into it.
   */
  protected void computeResult() {
    setupDataDefBuilder();
    mDefinition = (AbstractDataNodeDef) mBuilder.build();
  }

  /**
   * Create the dialog content.
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite) super.createDialogArea(parent);

    mTabFolder = new CTabFolder(composite, SWT.TOP | SWT.BORDER);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    // The 700 by 700 hints set the preferred size of the tab area.
    layoutData.widthHint = 700;
    layoutData.heightHint = 700;
    mTabFolder.setLayoutData(layoutData);

    // The listener must exist before the tabs are created, because each create*Tab method hands it
    // to its page.
    initDialogValidationListener();

    createGeneralTab();
    createFormatTab();
    createValidationTab();

    // Index 0 is the general tab, which is created first.
    mTabFolder.setSelection(0);

    // Update the visibility of Format and Validation tabs based on the currently selected element
    updateTabsVisibility(mGeneralPage.getRefDataNodeDef() == null);
    createStatusLine(composite);
    // Validation runs only after the status line exists, so updateStatus has a place to show the
    // first result.
    mDialogValidationListener.executeValidation();

    return composite;
  }

  private void initDialogValidationListener() {
    mDialogValidationListener = new IDialogValidationListener() {
      @Override
      public void executeValidation() {
        validateOKStatus();
      }
    };
  }

  /**
   * Sets the initial data definition
   */
  public void setDefinition(AbstractDataNodeDef definition) {
    // A null definition leaves the current data type and subtype unchanged.
    this.mDefinition = definition;
    if (this.mDefinition != null) {
      this.mDataType = mDefinition.getDataType();
      this.mSubtype = mDefinition.getSubtype();
    }
  }

  /**
   * Returns the resulting data definition.
   */
  public AbstractDataNodeDef getDefinition() {
    return mDefinition;
  }

  private void createValidationTab() {
    this.mValidationPage = new ValidationDataDefDialogPage(mTabFolder, this);
    mValidationPage.setDialogValidationListener(mDialogValidationListener);
  }

  private void createFormatTab() {
    this.mFormatPage = new FormatDataDefDialogPage(mTabFolder, this);
    mFormatPage.setDialogValidationListener(mDialogValidationListener);
  }

  private void createGeneralTab() {
    this.mGeneralPage = new GeneralDataDefDialogPage(mTabFolder, this, mNameValidator);
    mGeneralPage.setDialogValidationListener(mDialogValidationListener);
  }

  public DataType getDataType() {
    return mDataType;
  }

  public DataNodeSubtype getSubtype() {
    return mSubtype;
  }

  public void fireDataTypeChanged(DataType dataType) {
    this.mDataType = dataType;
    // The subtype is cleared because it was chosen for the previous data type.
    this.mSubtype = null;

    mFormatPage.recreatePageContent();
    mValidationPage.recreatePageContent();
    mDialogValidationListener.executeValidation();
  }

  public void fireDataSubtypeChanged(DataNodeSubtype subtype) {
    // The force-selection flag is set only on the change from no subtype to a subtype; switching
    // between two subtypes leaves it alone.
    if (subtype != null && this.mSubtype == null) {
      mFormatPage.setSubtypeForceSelection(true);
      mValidationPage.setSubtypeForceSelection(true);
    }
    this.mSubtype = subtype;
    mFormatPage.recreatePageContent();
    mValidationPage.setInitialized(false);
    mValidationPage.recreatePageContent();
    mDialogValidationListener.executeValidation();
  }

  /**
   * Pages are applied in tab order, so later pages can overwrite builder values set by earlier
   * ones. Removed tabs are null and skipped, and a SerializationException is rethrown unchecked.
   */
  private void setupDataDefBuilder() {
    if (mBuilder != null) {
      try {
        mGeneralPage.setupBuilder(mBuilder);
        if (mFormatPage != null) {
          mFormatPage.setupBuilder(mBuilder);
        }
        if (mValidationPage != null) {
          mValidationPage.setupBuilder(mBuilder);
        }
      } catch (SerializationException ex) {
        throw new IllegalStateException(ex);
      }
    }
  }

  public FormToolkit getFormToolkit() {
    return mFormToolkit;
  }

  @Override
  public boolean close() {
    boolean closed = super.close();
    // The toolkit is disposed only when the dialog really closed, because a refused close keeps
    // the widgets in use.
    if (closed) {
      mFormToolkit.dispose();
    }
    return closed;
  }

  public Language getLanguage() {
    return mLanguage;
  }

  /**
   * Derives the project from the editor's current file and returns null when there is no editor or
   * no file.
   */
  public IProject getProject() {
    IProject project = null;
    if (mEditor != null) {
      IFile currentFile = mEditor.getCurrentFile();
      if (currentFile != null) {
        project = currentFile.getProject();
      }
    }
    return project;
  }

  /**
   * Updates the visibility of Format and Validation tabs
   * 
   * @param visible
   */
  public void updateTabsVisibility(boolean visible) {
    // Re-created tabs are appended after the existing ones and receive the shared listener again.
    // Hidden tabs are disposed and set to null, which the builder setup and placeholder update
    // check for.
    if (visible == true) {
      if (mFormatPage == null) {
        createFormatTab();
      }
      if (mValidationPage == null) {
        createValidationTab();
      }
    } else {
      if (mFormatPage != null) {
        mFormatPage.dispose();
        mFormatPage = null;
      }
      if (mValidationPage != null) {
        mValidationPage.dispose();
        mValidationPage = null;
      }
    }
  }

  public void setBuilder(AbstractDataNodeDef.Builder builder) {
    this.mBuilder = builder;
  }
  
  protected void validateOKStatus() {
    // Sorting by descending severity puts the worst status first. For example, statuses OK (0),
    // WARNING (2) and ERROR (4) yield the ERROR. Among equal severities, the stable sort keeps the
    // tab order.
    Status mostSevereStatus = Arrays.stream(mTabFolder.getItems())
        .filter(tab -> tab instanceof AbstractDataDefDialogPage)
        .map(tab -> (AbstractDataDefDialogPage) tab)
        .map(AbstractDataDefDialogPage::validateInputs)
        .sorted((Status s1, Status s2) -> Integer.compare(s2.getSeverity(), s1.getSeverity()))
        .findFirst().orElse(OK_STATUS);

    updateStatus(mostSevereStatus);
  }

  public static Status getErrorStatus(String message) {
    return new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, message, null);
  }

  public boolean isParamDef() {
    return mParamDef;
  }

  public boolean isTopLevelParamDef() {
    // Is true only when the dialog edits a parameter definition that is also top-level.
    if (this.mTopLevel == true && this.mParamDef == true) {
      return true;
    }

    return false;
  }

  public void updateValidationTabPlaceholders() {
    if (this.mValidationPage != null) {
      mValidationPage.updatePlaceholders();
    }
  }

  public AbstractDataNodeDef getRootDefinition() {
    return this.mRootDefinition;
  }

  public void setElementId(String elementId) {
    this.mElementId = elementId;
  }

  public String getElementId() {
    return this.mElementId;
  }

  @Override
  public void okPressed() {
    super.okPressed();
  }

  public boolean isTopNode() {
    // The comparison uses object identity, not equals.
    if (mDefinition == mRootDefinition) {
      return true;
    }
    return false;
  }

}
