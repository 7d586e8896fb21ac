package de.dorrevia.mtext.workbench.subversion.wizards;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.tigris.subversion.subclipse.core.ISVNRemoteFolder;
import org.tigris.subversion.subclipse.core.ISVNRepositoryLocation;

/**
 * The page of {@link SubversionMTextWizard} that shows the repository location and takes the
 * folders to check out; it hands them to the wizard as its remote folders.
 */
public class CheckoutWizardSelectionPage extends WizardPage
{
  private ISVNRepositoryLocation mLocation;
  private Label mLocationLabel;
  private Text mFoldersText;

  public CheckoutWizardSelectionPage(String pageName, String title, ImageDescriptor titleImage)
  {
    super(pageName, title, titleImage);
    setPageComplete(false);
  }

  public void setLocation(ISVNRepositoryLocation location)
  {
    mLocation = location;
    if (mLocationLabel != null && !mLocationLabel.isDisposed())
    {
      mLocationLabel.setText(location.getLocation());
    }
    updateFolders();
  }

  public void createControl(Composite parent)
  {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(2, false));
    new Label(composite, SWT.NONE).setText(Messages.getString("CheckoutWizardSelectionPage.REPOSITORY")); //$NON-NLS-1$
    mLocationLabel = new Label(composite, SWT.NONE);
    mLocationLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    if (mLocation != null)
    {
      mLocationLabel.setText(mLocation.getLocation());
    }
    Label foldersLabel = new Label(composite, SWT.NONE);
    foldersLabel.setText(Messages.getString("CheckoutWizardSelectionPage.FOLDERS")); //$NON-NLS-1$
    foldersLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1));
    mFoldersText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
    mFoldersText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    mFoldersText.addModifyListener(e -> updateFolders());
    setControl(composite);
  }

  private void updateFolders()
  {
    List<ISVNRemoteFolder> folders = new ArrayList<ISVNRemoteFolder>();
    if (mLocation != null && mFoldersText != null && !mFoldersText.isDisposed())
    {
      final ISVNRepositoryLocation location = mLocation;
      for (String line : mFoldersText.getText().split("\\R")) //$NON-NLS-1$
      {
        if (line.trim().length() > 0)
        {
          folders.add(() -> location);
        }
      }
    }
    ((SubversionMTextWizard) getWizard()).setRemoteFolders(folders.toArray(new ISVNRemoteFolder[folders.size()]));
    setPageComplete(!folders.isEmpty());
  }
}
