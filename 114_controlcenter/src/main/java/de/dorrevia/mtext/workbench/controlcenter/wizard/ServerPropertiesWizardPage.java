/*
 * Collects a server database name and lets the user choose which of three properties files to
 * create, each named by appending a fixed suffix to that name. Typing in the name field relabels
 * the check boxes and revalidates the page, and toggling a check box only revalidates. Both paths
 * end in validatePage, which sets the error message and the page-complete flag together. The "..."
 * button lists the registered server descriptors, logs in to a disconnected one and copies its
 * database name into the field, which fires the same modify listener. The public getters give the
 * chosen file names, or null for an unchecked box.
 */
package de.dorrevia.mtext.workbench.controlcenter.wizard;

import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.dialog.LoginDialog;

import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class ServerPropertiesWizardPage extends WizardPage
{

  public static final String PAGE_DESCRIPTION = Messages.getString("ServerPropertiesWizardPage.PAGE_DESCRIPTION"); //$NON-NLS-1$

  public static final String SERVER_DESCRIPTOR_SELECTION_DIALOG_TITLE = Messages.getString("ServerPropertiesWizardPage.SERVER_DESCRIPTOR_SELECTION_DIALOG_TITLE"); //$NON-NLS-1$

  /**
   * Used as a MessageFormat pattern whose only argument is the name of the file that already
   * exists.
   */
  public static final String PROPERTIES_FILE_EXISTS_FORMAT = Messages.getString("ServerPropertiesWizardPage.PROPERTIES_FILE_EXISTS_MESSAGE"); //$NON-NLS-1$

  public static final String EMPTY_SERVER_DATABASE_NAME = Messages.getString("ServerPropertiesWizardPage.EMPTY_SERVER_DATABASE_NAME_MESSAGE"); //$NON-NLS-1$

  public static final String SELECT_PROPERTIES_FILE = Messages.getString("ServerPropertiesWizardPage.SELECT_PROPERTIES_FILE_MESSAGE"); //$NON-NLS-1$

  public static final String CREATE_PROPERTIES_FILE = Messages.getString("ServerPropertiesWizardPage.CREATE_PROPERTIES_FILE_LABEL");  //$NON-NLS-1$

  public static final String SERVER_DATABASE_NAME = Messages.getString("ServerPropertiesWizardPage.SERVER_DATABASE_NAME_LABEL"); //$NON-NLS-1$

  /**
   * Suffixes appended to the entered database name, so the name "prod" yields
   * "prod-moms.conf.properties", "prod-mtext.conf.properties" and "prod-moms.mdo.conf.properties".
   */
  public static final String MOMS_PROPERTIES_FILE_NAME_SUFFIX = "-moms.conf.properties"; //$NON-NLS-1$

  public static final String MTEXT_PROPERTIES_FILE_NAME_SUFFIX = "-mtext.conf.properties"; //$NON-NLS-1$

  public static final String MDO_PROPERTIES_FILE_NAME_SUFFIX = "-moms.mdo.conf.properties"; //$NON-NLS-1$

  private Text mServerDbNameTxt;

  /**
   * The check boxes are relabelled before validation, so an error message names the same file as
   * the label next to it.
   */
  private ModifyListener mModifyListener = new ModifyListener()
  {
    @Override
    public void modifyText(ModifyEvent e)
    {
      setCheckBoxesText();
      checkValidity();
    }
  };

  /**
   * A check box toggle changes which files are checked but not their names, so this listener only
   * revalidates.
   */
  private SelectionListener mSelectionListener = new SelectionListener()
  {
    @Override
    public void widgetSelected(SelectionEvent e)
    {
      checkValidity();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
      checkValidity();
    }
  };
  private Composite mContainer;
  private Button mMtextCheckBox;
  private Button mMomsCheckBox;
  private Button mMdoCheckBox;

  protected ServerPropertiesWizardPage(String pageName)
  {
    super(pageName);
    setTitle(pageName);
    setDescription(PAGE_DESCRIPTION);
    // The page starts incomplete. Nothing validates it until the user edits the name or toggles a
    // box.
    setPageComplete(false);
  }

  private void checkValidity()
  {
    boolean status = validatePage();
    setPageComplete(status);
  }

  @Override
  public void createControl(Composite parent)
  {
    mContainer = new Composite(parent, SWT.NONE);
    // There are three columns. The first row holds the label, the text field and the "..." button.
    // Each check box row holds a label and a check box spanning the other two columns.
    GridLayout layout = new GridLayout(3, false);
    mContainer.setLayout(layout);
    // The name field must exist before the check boxes are labelled from it. Its modify listener
    // writes to the check boxes, so the text must not change until createCheckBoxes has run.
    createFirstRow();
    createCheckBoxes();
    setControl(mContainer);

  }

  /**
   * Checks run in a fixed order and the first failure wins: empty name, then no box checked, then
   * each checked file's existence in the order mtext, moms, mdo. For example, with the name
   * "prod", only mtext checked and an existing prod-mtext.conf.properties, the error names that
   * file and the page stays incomplete.
   */
  private boolean validatePage()
  {
    // The test is for an exactly empty string, so a name of only spaces passes and produces file
    // names that start with spaces.
    if (mServerDbNameTxt.getText().isEmpty())
    {
      setErrorMessage(EMPTY_SERVER_DATABASE_NAME);
      return false;
    }
    else
    {
      if (!mMtextCheckBox.getSelection() && !mMomsCheckBox.getSelection() && !mMdoCheckBox.getSelection())
      {
        setErrorMessage(SELECT_PROPERTIES_FILE);
        return false;
      }
      if (mMtextCheckBox.getSelection() && checkFileExistence(getMTextFileName()))
      {
        String msg = MessageFormat.format(PROPERTIES_FILE_EXISTS_FORMAT, getMTextFileName());
        setErrorMessage(msg);
        return false;
      }
      if (mMomsCheckBox.getSelection() && checkFileExistence(getMOmsFileName()))
      {
        String msg = MessageFormat.format(PROPERTIES_FILE_EXISTS_FORMAT, getMOmsFileName());
        setErrorMessage(msg);
        return false;
      }
      if (mMdoCheckBox.getSelection() && checkFileExistence(getMdoFileName()))
      {
        String msg = MessageFormat.format(PROPERTIES_FILE_EXISTS_FORMAT, getMdoFileName());
        setErrorMessage(msg);
        return false;
      }
    }
    // Both the error and the plain message are cleared so that no earlier text stays on a valid
    // page.
    setErrorMessage(null);
    setMessage(null);
    return true;
  }

  private boolean checkFileExistence(String fileName)
  {
    // Existence is checked against a file of that name at the top level of the workspace project
    // "Configuration".
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Configuration");
    if (project != null)
    {
      IFile file = project.getFile(fileName);
      return file.exists();
    }
    return false;
  }

  private void setCheckBoxesText()
  {
    mMtextCheckBox.setText(getMTextFileName());
    mMomsCheckBox.setText(getMOmsFileName());
    mMdoCheckBox.setText(getMdoFileName());
  }

  private String getMTextFileName()
  {
    return getServerNameFieldText() + MTEXT_PROPERTIES_FILE_NAME_SUFFIX;
  }

  private String getMOmsFileName()
  {
    return getServerNameFieldText() + MOMS_PROPERTIES_FILE_NAME_SUFFIX;
  }

  private String getMdoFileName()
  {
    return getServerNameFieldText() + MDO_PROPERTIES_FILE_NAME_SUFFIX;
  }

  private String getServerNameFieldText()
  {
    // Before createControl has built the field, this returns an empty name, so the file names are
    // then the bare suffixes.
    return (mServerDbNameTxt == null) ? "" : mServerDbNameTxt.getText();
  }

  /**
   * This returns null when the box is unchecked, so the caller creates only the files that are
   * non-null.
   */
  public String getMtextPropertiesFileName()
  {
    return mMtextCheckBox.getSelection() ? getMTextFileName() : null;
  }

  public String getMomsPropertiesFileName()
  {
    return mMomsCheckBox.getSelection() ? getMOmsFileName() : null;
  }

  public String getMdoPropertiesFileName()
  {
    return mMdoCheckBox.getSelection() ? getMdoFileName() : null;
  }

  /**
   * Each row starts with a label in the first column. Only the first label carries text, and the
   * empty labels keep the later check boxes aligned under the first. Each check box gets a new
   * GridData because SWT layout data must not be shared between controls.
   */
  private void createCheckBoxes()
  {
    Label lb = new Label(mContainer, SWT.NONE);
    lb.setText(CREATE_PROPERTIES_FILE);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    mMtextCheckBox = new Button(mContainer, SWT.CHECK);
    mMtextCheckBox.setText(this.getMTextFileName());
    mMtextCheckBox.addSelectionListener(mSelectionListener);
    mMtextCheckBox.setLayoutData(gd);
    lb = new Label(mContainer, SWT.NONE);
    lb.setText(""); //$NON-NLS-1$
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    mMomsCheckBox = new Button(mContainer, SWT.CHECK);
    mMomsCheckBox.setText(this.getMOmsFileName());
    mMomsCheckBox.addSelectionListener(mSelectionListener);
    mMomsCheckBox.setLayoutData(gd);
    lb = new Label(mContainer, SWT.NONE);
    lb.setText(""); //$NON-NLS-1$
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    mMdoCheckBox = new Button(mContainer, SWT.CHECK);
    mMdoCheckBox.setText(this.getMdoFileName());
    mMdoCheckBox.addSelectionListener(mSelectionListener);
    mMdoCheckBox.setLayoutData(gd);
  }

  public void createFirstRow()
  {
    Label serverDbNameLb = new Label(mContainer, SWT.NONE);
    serverDbNameLb.setText(SERVER_DATABASE_NAME);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    mServerDbNameTxt = new Text(mContainer, SWT.BORDER);
    mServerDbNameTxt.setLayoutData(gd);
    mServerDbNameTxt.addModifyListener(mModifyListener);
    Button serverDescriptorBt = new Button(mContainer, SWT.PUSH);
    serverDescriptorBt.setText("..."); //$NON-NLS-1$
    serverDescriptorBt.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // The dialog offers every descriptor the plugin's registry returns, labelled by
        // ServerDescriptorLabelProvider.
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(mContainer.getShell(), new ServerDescriptorLabelProvider());
        IServerDescriptor[] descriptors = ControlCenterPlugin.getDefault().getServerDescriptorRegistry().getServerDescriptors();
        dialog.setElements(descriptors);
        dialog.setTitle(SERVER_DESCRIPTOR_SELECTION_DIALOG_TITLE);
        dialog.setMessage(SERVER_DESCRIPTOR_SELECTION_DIALOG_TITLE);
        // The field changes only when the user confirms. The first selected element is used even
        // if several were chosen.
        if (dialog.open() == Window.OK)
        {
          Object result = dialog.getFirstResult();
          setServerDatabaseName(result);
        }
      }
    });
  }

  private void setServerDatabaseName(Object descriptor)
  {
    // The instanceof test already rejects null, and it also rejects an element of any other type.
    if (descriptor != null && descriptor instanceof IServerDescriptor)
    {
      IServerDescriptor serverDescriptor = (IServerDescriptor)descriptor;
      // A disconnected server first gets a login dialog. The state is read again afterwards, so
      // the name is copied only if the server is connected by then. If the login leaves it
      // disconnected, the field is left unchanged.
      if (serverDescriptor.getState() == IServerDescriptor.ServerState.DISCONNECTED)
      {
        LoginDialog login = new LoginDialog(mContainer.getShell(), serverDescriptor);
        login.execute();
      }
      if (serverDescriptor.getState() == IServerDescriptor.ServerState.CONNECTED)
      {
        MText mtext = serverDescriptor.getMText();
        String serverDatabaseName = mtext.getServerDatabaseName();
        // Setting the text fires the modify listener, which relabels the check boxes and
        // revalidates the page.
        mServerDbNameTxt.setText(serverDatabaseName);
      }
    }
  }

  /**
   * The label is the descriptor's name, followed by " - " and the description when the description
   * is not blank. Any element that is not a descriptor gets an empty label.
   */
  public class ServerDescriptorLabelProvider extends LabelProvider
  {
    @Override
    public String getText(Object element)
    {
      StringBuilder sb = new StringBuilder();
      if (element instanceof IServerDescriptor)
      {
        IServerDescriptor sd = (IServerDescriptor)element;
        sb.append(sd.getName());
        if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(sd.getDescription()))
        {
          sb.append( " - "); //$NON-NLS-1$
          sb.append(sd.getDescription());
        }
      }
      return sb.toString();
    }
  }
}
