/*
 * Shows a modal SWT window where the user picks a Git remote URL, the branches to clone, one
 * branch to check out and an empty target directory, then clones with EGit and opens the external
 * project import wizard on the result. The constructor parses the URL and builds credentials, and
 * createCheckoutDialog builds the widgets, wires the listeners, matches configured branch names
 * against the remote and opens the shell. Every selection is stored in the shared
 * GitCheckoutProperties, which the listeners, the select actions and cloneAction all read and
 * write. Each remote query runs a ListRemoteOperation in the workbench progress service and drops
 * symbolic refs; a TransportException in the cause chain opens a LoginDialog tagged with an action
 * id instead of the error box. The Clone button is enabled only while the checkout branch, URL and
 * target directory are all set.
 */
package de.dorrevia.mtext.workbench.git.dialogs;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.git.GitCheckoutProperties;
import de.dorrevia.mtext.workbench.git.Messages;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.egit.core.op.CloneOperation;
import org.eclipse.egit.core.op.ListRemoteOperation;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.SymbolicRef;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.datatransfer.ExternalProjectImportWizard;

public class CloneAndCheckoutDialog
{
  /**
   * Supplies the shell icon and is handed to LoginDialog when a remote call fails with a transport
   * error.
   */
  private EditorPluginImageHelper mImageHelper = EditorPluginImageHelper.getInstance("de.dorrevia.mtext.workbench.git");

  /**
   * Display.getCurrent() returns null off a UI thread, so these static fields require the class to
   * be first loaded on the SWT UI thread. Red marks a field that still needs input or holds an
   * invalid value, and black marks an accepted one.
   */
  private static final Color RED_COLOR = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
  private static final Color BLACK_COLOR = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
  
  /**
   * Pixel sizes reused by the resize listener to work out how much width is left for the text
   * fields.
   */
  private static final int BUTTONS_WIDTH = 90;
  private static final int LAYOUT_MARGIN = 15;
  /**
   * Scales 250 px from a 96 dpi baseline to the screen's vertical DPI, and createCheckoutDialog
   * uses it as the lower bound for the dialog height.
   */
  private static final int MAX_DIALOG_HEIGHT = computeHeightWithDPI(250);
  
  /**
   * Passed to LoginDialog so that it knows which operation failed on authentication.
   */
  private static final int CLONE_BUTTON_ACTION_ID = 0;
  private static final int CHECKOUT_BUTTON_ACTION_ID = 1;
  private static final int FINISH_BUTTON_ACTION_ID = 2;
  private static final int CHECK_BRANCHES_ACTION_ID = 3;
  
  /**
   * Both are filled in by setLabelsWidth and stay zero until it has run.
   */
  private int mMinDialogWidth = 0;
  /**
   * Replaced in createCheckoutDialog once the real content height is known, and the resize
   * listener then holds the shell at this height.
   */
  private int mDialogHeight = MAX_DIALOG_HEIGHT;
  private int mLabelsWidth = 0;
  
  private Shell mShell;
  
  private Text mURLText;
  private Text mCloneText;
  private Text mCheckoutText;
  private Text mCloneToText;

  private Button mSelectCloneBranchesButton;
  private Button mSelectCheckoutBranchButton;
  private Button mCloneToWorkdirButton;
  private Button mCloneButton;
  private Button mCancelButton;

  private Label mCloneToLabel;
  private Label mCheckoutLabel;
  private Label mCloneLabel;
  private Label mUrlLabel;
  
  /**
   * Layout data objects shared between widgets: mTextData is set on all three read-only text
   * fields, so one widthHint change resizes all of them together.
   */
  private GridData mTextData;
  private GridData mUrlTextData;

  /**
   * Stays null until a URL parses, and every remote action returns early while it is null.
   */
  private URIish mURIish;
  /**
   * Built from the configured user and password and replaced through setCredentialsProvider; used
   * by each list and clone operation.
   */
  private CredentialsProvider mCredentialsProvider;

  private GitCheckoutProperties mProperties;

  /**
   * Branch names read from the config file, where an empty list means all branches are cloned.
   */
  private List<String> mBranchesToCloneFromConfigFile;

  /**
   * Must run on the UI thread, because building the dialog opens the shell and may contact the
   * remote before returning.
   */
  public CloneAndCheckoutDialog(GitCheckoutProperties properties, List<String> branchesToClone)
  {
    mProperties = properties;
    mBranchesToCloneFromConfigFile = branchesToClone;

    mCredentialsProvider =
        new UsernamePasswordCredentialsProvider(mProperties.getUser(), mProperties.getPassword());

    // get URL if found in config file
    boolean isURICorrect = false;
    // With no configured URL, mURIish stays null and isURICorrect stays false, so the URL field is
    // shown in red.
    if (mProperties.getURL() != null)
    {
      try
      {
        mURIish = new URIish(mProperties.getURL());
        // Credentials are stored on the URI as well as in the credentials provider.
        mURIish.setUser(mProperties.getUser());
        mURIish.setPass(mProperties.getPassword());
        isURICorrect = true;
      }
      catch (URISyntaxException e)
      {
        // A malformed URL leaves mURIish null, which turns off all remote actions until the user
        // types a URL that parses.
        isURICorrect = false;
      }
    }

    // create Checkout dialog
    createCheckoutDialog(isURICorrect);
  }

  /**
   * Example: at 120 dpi the factor is 1.25, so 250 becomes Math.round(312.5) = 313.
   */
  private static int computeHeightWithDPI(int height)
  {
    Point dpi = (Display.getCurrent().getDPI());
    Double heightCoef = dpi.y / 96.0;
    return (int) Math.round(height * heightCoef);
  }
  
  /**
   * Must run after createCheckoutDialog has created every widget it references.
   */
  private void addListeners()
  {

    mShell.addControlListener(new ControlAdapter()
    {
      @Override
      public void controlResized(ControlEvent e)
      {
        Rectangle rect = mShell.getBounds();
        // Height is pinned to mDialogHeight and only the width follows the user. Text fields
        // take the width left after labels, button and four margins. For example, an 800 px wide
        // shell with 120 px labels gives 800 - (120 + 90 + 60) = 530.
        mShell.setBounds(rect.x, rect.y, rect.width, mDialogHeight);
        mTextData.widthHint = rect.width - (mLabelsWidth + BUTTONS_WIDTH + 4 * LAYOUT_MARGIN);
        mUrlTextData.widthHint = rect.width - (mLabelsWidth + BUTTONS_WIDTH + 4 * LAYOUT_MARGIN);
        // Re-lays out the shell so the new width hints take effect during this resize.
        mShell.layout();
      }
    });

    // Compares the text at focus gain with the text at focus loss, and only a real change throws
    // away the branch choices, which belonged to the previous remote.
    mURLText.addFocusListener(new FocusListener()
    {
      // Set in focusGained, before any focusLost for the same focus cycle.
      String mOldText;

      @Override
      public void focusLost(FocusEvent e)
      {
        if (!mOldText.equals(mURLText.getText()))
        {
          // A fresh mutable list is set here because other code appends matched refs to
          // getBranchesToClone() in place.
          mProperties.setBranchesToClone(new ArrayList<Ref>());
          mProperties.setBranchToCheckout(null);
          // The checkout branch has just been cleared, so this also disables the Clone button.
          setCloneAndCheckoutDefaultText();
          try
          {
            // If parsing fails, mURIish and the stored URL keep their previous values and only the
            // text colour signals the error.
            URIish uriish = new URIish(mURLText.getText());
            uriish.setUser(mProperties.getUser());
            uriish.setPass(mProperties.getPassword());
            mURIish = uriish;
            mURLText.setForeground(BLACK_COLOR);
            mProperties.setURL(mURLText.getText());
          }
          catch (URISyntaxException e1)
          {
            mURLText.setForeground(RED_COLOR);
          }
        }
      }

      @Override
      public void focusGained(FocusEvent e)
      {
        mOldText = mURLText.getText();
      }
    });

    mSelectCloneBranchesButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        selectCloneBranchesAction();
      }
    });

    mSelectCheckoutBranchButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        selectCheckoutBranchAction();
      }
    });

    // Reopens the directory chooser until checkWorkdir accepts the choice, because checkWorkdir
    // shows its own message and returns false for a non-empty folder.
    mCloneToWorkdirButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        String pathToDir = null;
        do
        {
          DirectoryDialog directoryDialog = new DirectoryDialog(mShell);
          // set the filter path of the dialog
          if (mProperties.getCloneToWorkdir() != null)
          {
            if (mProperties.getCloneToWorkdir().getParent() != null)
            {
              directoryDialog.setFilterPath(mProperties.getCloneToWorkdir().getParent().toString());
            } 
            else
            {
              directoryDialog.setFilterPath(mProperties.getCloneToWorkdir().toString()); 
            }
          }
          else if (pathToDir != null)
          {
            Path path = Paths.get(pathToDir);
            if (path.getParent() != null)
            {
              directoryDialog.setFilterPath(path.getParent().toString());
            }
            else
            {
              directoryDialog.setFilterPath(pathToDir);
            }
          }
          else
          {
            directoryDialog.setFilterPath(ResourcesPlugin.getWorkspace().getRoot().getLocation().toString());
          }
          pathToDir = directoryDialog.open();
          // Cancelling the chooser keeps the earlier target directory unchanged.
          if (pathToDir == null)
          {
            mShell.forceFocus();
            return;
          }
        } while (!checkWorkdir(Paths.get(pathToDir)));

        // Stored before setCloneButtonEnable so that the enable check sees the new directory.
        mProperties.setCloneToWorkdir(Paths.get(pathToDir));
        setCloneButtonEnable();
        mCloneToText.setForeground(BLACK_COLOR);
        mCloneToText.setText(mProperties.getCloneToWorkdir().toString());
        mShell.forceFocus();
      }
    });

    mCloneButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent event)
      {
        cloneAction();
      }
    });

    mCancelButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        mShell.close();
      }
    });
  }

  /**
   * Builds a three-column grid of label, text and Select button for each row; the URL row has no
   * button, so its text spans two columns.
   */
  private void createCheckoutDialog(boolean isURICorrect)
  {
    mShell = new Shell(Display.getCurrent(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.RESIZE);
    mShell.setText(Messages.getString("GitImportProjects.CloneAndCheckoutDialog.Title")); //$NON-NLS-1$
    mShell.setImage(mImageHelper.getImage("icons/checkout_dialog_title.gif")); //$NON-NLS-1$

    GridLayout layout = new GridLayout(3, false);
    layout.verticalSpacing = 10;
    layout.marginHeight = LAYOUT_MARGIN;
    layout.marginWidth = LAYOUT_MARGIN;
    mShell.setLayout(layout);

    // A width hint of 450 px is the starting width for the text fields until the first resize
    // recomputes it.
    mUrlTextData = new GridData();
    mUrlTextData.widthHint = 450;
    mUrlTextData.horizontalSpan = 2;

    mTextData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    mTextData.widthHint = 450;

    // One GridData is shared by all five push buttons, so each one gets the same width of
    // BUTTONS_WIDTH.
    GridData buttonData = new GridData(GridData.HORIZONTAL_ALIGN_END);
    buttonData.widthHint = BUTTONS_WIDTH;

    mUrlLabel = new Label(mShell, SWT.NONE);
    mUrlLabel.setText("URL:");
    mUrlLabel.setAlignment(SWT.LEFT);
    
    mURLText = new Text(mShell, SWT.BORDER | SWT.SINGLE);
    mURLText.setLayoutData(mUrlTextData);
    if (mProperties.getURL() != null)
    {
      mURLText.setText(mProperties.getURL());
    }
    else
    {
      mURLText.setText(""); //$NON-NLS-1$
    }
    if (!isURICorrect)
    {
      mURLText.setForeground(RED_COLOR);
    }
    
    mCloneLabel = new Label(mShell, SWT.NONE);
    mCloneLabel.setText(Messages.getString("GitImportProjects.CloneAndCheckoutDialog.CloneBranches")); //$NON-NLS-1$
    
    mCloneText = new Text(mShell, SWT.BORDER | SWT.SINGLE);
    mCloneText.setEditable(false);
    mCloneText.setLayoutData(mTextData);

    mSelectCloneBranchesButton = new Button(mShell, SWT.PUSH);
    mSelectCloneBranchesButton.setLayoutData(buttonData);
    mSelectCloneBranchesButton.setText(Messages.SELECT_BUTTONS);

    // With no configured branches, the field shows "clone all" in the default colour; otherwise it
    // shows a red prompt until checkBranchesFromConfigFile finds the configured names.
    if (mBranchesToCloneFromConfigFile.isEmpty())
    {
      mCloneText.setText(Messages.CLONE_ALL_BRANCHES);
    } 
    else
    {
      mCloneText.setForeground(RED_COLOR);
      mCloneText.setText(Messages.SELECT_CLONE_BRANCHES);
    }

    mCheckoutLabel = new Label(mShell, SWT.NONE);
    mCheckoutLabel.setText(Messages.getString("GitImportProjects.CloneAndCheckoutDialog.CheckoutBranch")); //$NON-NLS-1$
    
    mCheckoutText = new Text(mShell, SWT.BORDER | SWT.SINGLE);
    mCheckoutText.setEditable(false);
    mCheckoutText.setLayoutData(mTextData);
    mCheckoutText.setForeground(RED_COLOR);
    mCheckoutText.setText(Messages.getString("GitImportProjects.CloneAndCheckoutDialog.SelectCheckoutBranch")); //$NON-NLS-1$
    
    mSelectCheckoutBranchButton = new Button(mShell, SWT.PUSH);
    mSelectCheckoutBranchButton.setLayoutData(buttonData);
    mSelectCheckoutBranchButton.setText(Messages.SELECT_BUTTONS);
    
    mCloneToLabel = new Label(mShell, SWT.NONE);
    mCloneToLabel.setText(Messages.getString("GitImportProjects.CloneAndCheckoutDialog.CloneToWorkdir"));
    
    mCloneToText = new Text(mShell, SWT.BORDER | SWT.SINGLE);
    mCloneToText.setEditable(false);
    mCloneToText.setLayoutData(mTextData);
    mCloneToText.setText(Messages.getString("GitImportProjects.CloneAndCheckoutDialog.SelectDirectory"));
    mCloneToText.setForeground(RED_COLOR);
    
    mCloneToWorkdirButton = new Button(mShell, SWT.PUSH);
    mCloneToWorkdirButton.setLayoutData(buttonData);
    mCloneToWorkdirButton.setText(Messages.SELECT_BUTTONS);
    
    GridData finishCompositeData = new GridData(GridData.HORIZONTAL_ALIGN_END);
    finishCompositeData.horizontalSpan = 3;
    
    // SWT.NONE: a composite's SWT.CENTER is the value of SWT.EMBEDDED, which on GTK shows none of its buttons
    Composite composite = new Composite(mShell, SWT.NONE);
    // Two equal-width columns, one for Clone and one for Cancel.
    GridLayout compositeLayout = new GridLayout(2, true);
    compositeLayout.marginWidth = 0;
    compositeLayout.marginHeight = 0;
    compositeLayout.marginTop = 20;
    compositeLayout.horizontalSpacing = 5;
    
    composite.setLayout(compositeLayout);
    composite.setLayoutData(finishCompositeData);
    
    mCloneButton = new Button(composite, SWT.PUSH);
    mCloneButton.setText(Messages.getString("GitImportProjects.CloneAndCheckoutDialog.CloneButton")); //$NON-NLS-1$
    mCloneButton.setLayoutData(buttonData);

    mCancelButton = new Button(composite, SWT.PUSH);
    mCancelButton.setText(Messages.getString("GitImportProjects.CloneAndCheckoutDialog.CancelButton")); //$NON-NLS-1$
    mCancelButton.setLayoutData(buttonData);

    // Listeners are added only after every widget exists, and before the remote lookup below,
    // which updates those widgets.
    addListeners();
    
    // Contacts the remote before the shell is shown, so the configured branches are already
    // resolved when the dialog appears.
    checkBranchesFromConfigFile();

    // A configured target that is missing, unreadable or non-empty is dropped from the properties,
    // so Clone stays disabled until the user picks a valid one; checkWorkdir also records whether
    // the folder holds only .metadata.
    if (checkWorkdir(mProperties.getCloneToWorkdir()))
    {
      mCloneToText.setText(mProperties.getCloneToWorkdir().toString());
      mCloneToText.setForeground(BLACK_COLOR);
    }
    else
    {
      mProperties.setCloneToWorkdir(null);
    }
    
    // Runs after both the branch lookup and the workdir check, because either one may have changed
    // the three values it checks.
    setCloneButtonEnable();

    // Must come before computeSize, because it sets the label width hints and mMinDialogWidth,
    // which the size computation and setMinimumSize rely on.
    setLabelsWidth();
    
    // At least MAX_DIALOG_HEIGHT, and high enough for the rows and the button row with this platform's widgets.
    mDialogHeight = Math.max(MAX_DIALOG_HEIGHT, mShell.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
    mShell.setMinimumSize(mMinDialogWidth, mDialogHeight);
    mShell.layout();
    mShell.pack();
    // Centres the packed shell on the primary monitor; for example, a 1920 px wide monitor at x 0
    // and a 700 px wide shell give x = 610.
    Monitor primary = Display.getCurrent().getPrimaryMonitor();
    Rectangle bounds = primary.getBounds();
    Rectangle rect = mShell.getBounds();

    int x = bounds.x + (bounds.width - rect.width) / 2;
    int y = bounds.y + (bounds.height - rect.height) / 2;

    mShell.setLocation(x, y);
    mShell.open();
  }
  
  /**
   * Gives all four labels the width of the widest one so the text fields line up in a single
   * column.
   */
  private void setLabelsWidth()
  {
    List<Integer> widths = new ArrayList<Integer>();
    widths.add(mUrlLabel.computeSize(SWT.DEFAULT,  SWT.DEFAULT).x);
    widths.add(mCheckoutLabel.computeSize(SWT.DEFAULT,  SWT.DEFAULT).x);
    widths.add(mCloneLabel.computeSize(SWT.DEFAULT,  SWT.DEFAULT).x);
    widths.add(mCloneToLabel.computeSize(SWT.DEFAULT,  SWT.DEFAULT).x);
    mLabelsWidth = Collections.max(widths); 

    // Two margins on each side plus 200 px for the text field; for example, 120 px labels give a
    // minimum width of 90 + 120 + 60 + 200 = 470.
    mMinDialogWidth = BUTTONS_WIDTH + mLabelsWidth + 2 * 2 * LAYOUT_MARGIN + 200;
    
    GridData labelsData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING); 
    labelsData.widthHint = mLabelsWidth;
    mUrlLabel.setLayoutData(labelsData);
    mCheckoutLabel.setLayoutData(labelsData);
    mCloneLabel.setLayoutData(labelsData);
    mCloneToLabel.setLayoutData(labelsData);
  }

  /**
   * Offers Select all, Deselect all, Confirm and Cancel, and preselects the current clone
   * selection.
   */
  private void createSelectionCloneBranchesDialog(List<Ref> listOfBranches)
  {
    String[] dialogButtons = new String[] 
    {
      Messages.getString("GitImportProjects.BranchSelectionDialog.SelectAllButton"),
      Messages.getString("GitImportProjects.BranchSelectionDialog.DeselectAllButton"),
      Messages.getString("GitImportProjects.BranchSelectionDialog.ConfirmButton"),
      Messages.getString("GitImportProjects.BranchSelectionDialog.CancelButton"),
    };
    
    BranchSelectionDialog<Ref> branchSelectionDialog =
        new BranchSelectionDialog<Ref>(
              mShell, 
              listOfBranches, 
              mProperties.getBranchesToClone(), 
              Messages.getString("GitImportProjects.BranchSelectionDialog.Title"),
              Messages.getString("GitImportProjects.BranchSelectionDialog.CloneMessage"), 
              dialogButtons, 
              2);

    // Only confirming replaces the selection; cancelling keeps the previous clone list.
    if (branchSelectionDialog.open() == branchSelectionDialog.mOkButtonId)
    {
      mProperties.setBranchesToClone(branchSelectionDialog.getSelectedNodes());
    }
  }

  /**
   * Offers only Confirm and Cancel, with the given refs preselected.
   */
  private void createSelectionCheckoutBranchDialog(List<Ref> listOfBranches, List<Ref> preselectedBranches)
  {
    String[] dialogButtons = new String[]
    {
      Messages.getString("GitImportProjects.BranchSelectionDialog.ConfirmButton"),
      Messages.getString("GitImportProjects.BranchSelectionDialog.CancelButton"),
    };

    BranchSelectionDialog<Ref> branchSelectionDialog =
        new BranchSelectionDialog<Ref>(
                mShell, listOfBranches, 
                preselectedBranches, 
                Messages.getString("GitImportProjects.BranchSelectionDialog.Title"), 
                Messages.getString("GitImportProjects.BranchSelectionDialog.CheckoutMessage"), 
                dialogButtons, 
                4);

    if (branchSelectionDialog.open() == branchSelectionDialog.mOkButtonId)
    {
      String branchName = branchSelectionDialog.getSelectedNode().getName();
      // Keeps only the last path segment, so refs/heads/main is stored as main.
      mProperties.setBranchToCheckout(branchName.substring(branchName.lastIndexOf("/") + 1));
      // The chosen checkout branch must also be cloned, so it is added to the clone list if it is
      // not already there.
      addCheckoutBranchToCloneBranches(listOfBranches, branchSelectionDialog.getSelectedNode());
    }
  }

  /**
   * Accepts a directory that is empty or that holds nothing but a .metadata entry, and records
   * which case applies in the properties for cloneAction. Null returns false, and an IOException
   * returns false with no message, which is the case for a folder that is missing or is not a
   * directory.
   */
  private boolean checkWorkdir(Path directory)
  {
    if (directory == null)
    {
      return false;
    }
    
    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory))
    {
      Iterator<Path> iterator = dirStream.iterator(); 
      if (iterator.hasNext())
      {
        Path next = iterator.next();
        // Path.endsWith compares whole name elements, so only an entry named exactly .metadata
        // counts, and only when it is the sole entry.
        if (next.endsWith(".metadata") && !iterator.hasNext())
        {
          mProperties.setDirContainsMetadata(true);
          return true;
        }
        // Any other content shows an information box and rejects the directory.
        MessageBox dialog = new MessageBox(mShell, SWT.ICON_INFORMATION | SWT.OK);
        
        dialog.setText(Messages.getString("GitImportProjects.DirectorySelectionDialog.Title"));
        dialog.setMessage(Messages.getString("GitImportProjects.DirectorySelectionDialog.Message"));
        
        dialog.open();
        return false;
      }
      mProperties.setDirContainsMetadata(false);
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }
  
  /**
   * Walks down the cause chain and stops at null or at a throwable that is its own cause. It
   * returns true once a LoginDialog has been opened for the first TransportException it finds, and
   * callers then skip their error box.
   */
  private boolean createLoginDialog(int actionId, Throwable cause, String username, String password)
  {
    while (cause != null && cause.getCause() != cause)
    {
      if (cause instanceof TransportException)
      {
        new LoginDialog(mShell, mImageHelper, this, actionId, cause.getMessage(), username, password);
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  /**
   * Requires a non-empty clone list, because get(size - 1) throws on an empty one. Example:
   * refs/heads/main and refs/heads/dev give "main, dev".
   */
  private void updateCloneBranches()
  {
    StringBuilder sb = new StringBuilder();
    Ref lastBranch = mProperties.getBranchesToClone().get(mProperties.getBranchesToClone().size() - 1);
    for (Ref branch : mProperties.getBranchesToClone())
    {
      sb.append(branch.getName().substring(branch.getName().lastIndexOf("/") + 1));
      // The separator is left out after the element that equals the last one, so there is no
      // trailing comma.
      if (!lastBranch.equals(branch))
      {
        sb.append(", "); //$NON-NLS-1$
      }
    }
    mCloneText.setText(sb.toString());
  }

  /**
   * An empty clone list leaves the field as it was; a list as long as the remote ref list is shown
   * as "clone all".
   */
  private void setCloneBranchesText(List<Ref> listOfRemoteBranches)
  {
    if (!mProperties.getBranchesToClone().isEmpty())
    {
      mCloneText.setForeground(BLACK_COLOR);
      if (mProperties.getBranchesToClone().size() == listOfRemoteBranches.size())
      {
        mCloneText.setText(Messages.CLONE_ALL_BRANCHES);
      }
      else
      {
        updateCloneBranches();
      }
    }
  }

  private void setCheckoutBranchText()
  {
    // A null checkout branch leaves the red prompt in place.
    if (mProperties.getBranchToCheckout() != null)
    {
      mCheckoutText.setText(mProperties.getBranchToCheckout());
      mCheckoutText.setForeground(BLACK_COLOR);
    }
  }

  // Find branches that were written into config file
  private void findBranchesFromConfigFile(List<Ref> listOfBranches)
  {
    // Filled by findCloneBranches with configured names that match no remote ref.
    List<String> branchesNotFound = new ArrayList<String>();
    if (!mBranchesToCloneFromConfigFile.isEmpty())
    {
      findCloneBranches(listOfBranches, branchesNotFound);
      
      setCloneBranchesText(listOfBranches);                            
    }

    // An empty configured checkout name is treated the same as none.
    if ((mProperties.getBranchToCheckout() != null) && (!mProperties.getBranchToCheckout().equals("")))
    {
      // findCheckoutBranch clears the property and returns null when nothing matches, and
      // addCheckoutBranchToCloneBranches ignores a null ref.
      addCheckoutBranchToCloneBranches(listOfBranches,
          findCheckoutBranch(listOfBranches, mProperties.getBranchToCheckout()));

      setCheckoutBranchText();
    }

    // Example: missing dev and qa produce the message text followed by "dev, qa".
    if (!branchesNotFound.isEmpty())
    {
      StringBuilder sb = new StringBuilder();
      sb.append(Messages.getString("GitImportProjects.BranchesNotFoundDialog.Message"));
      String delimiter = "";
      for (String branch : branchesNotFound)
      {
        sb.append(delimiter);
        delimiter = ", ";
        sb.append(branch);
      }
      
      MessageBox dialog = new MessageBox(mShell, SWT.ICON_WARNING | SWT.OK);      
      dialog.setText(Messages.getString("GitImportProjects.BranchesNotFoundDialog.Title"));
      
      dialog.setMessage(sb.toString());
      
      dialog.open();
    }
  }

  /**
   * Matches on the suffix of the full ref name at a "/" boundary, and the first ref in remote order wins. The
   * checkout property is set to the configured name on a match and cleared to null otherwise.
   * Returns null when nothing matches.
   */
  private Ref findCheckoutBranch(List<Ref> listOfBranches, String checkoutBranchName)
  {
    Ref checkoutBranch = null;
    boolean wasFound = false;
    for (Ref branchFromRemote : listOfBranches)
    {
      String branchName = branchFromRemote.getName();
      if (isRefOfBranch(branchName, checkoutBranchName))
      {
        mProperties.setBranchToCheckout(checkoutBranchName);
        wasFound = true;
        checkoutBranch = branchFromRemote;
        break;
      }
    }
    if (!wasFound)
    {
      mProperties.setBranchToCheckout(null);
    }
    
    return checkoutBranch;
  }

  /**
   * Each configured name is matched by suffix at a "/" boundary against the remote refs, and the first match is
   * appended to the properties' clone list in place. Names with no match are collected in
   * branchesNotFound for the warning box.
   */
  private void findCloneBranches(List<Ref> listOfRemoteBranches, List<String> branchesNotFound)
  {
    for (String branchFromConfig : mBranchesToCloneFromConfigFile)
    {
      boolean wasFound = false;
      for (Ref branchFromRemote : listOfRemoteBranches)
      {
        if (isRefOfBranch(branchFromRemote.getName(), branchFromConfig))
        {
          // Appends to the list held by the properties; a name that appears twice in the config
          // adds its matching ref twice.
          mProperties.getBranchesToClone().add(branchFromRemote);
          wasFound = true;
          break;
        }
      }
      if (!wasFound)
      {
        branchesNotFound.add(branchFromConfig);
      }
    }
  }

  /**
   * A full ref name belongs to a configured branch name when it is that name or ends with it at a
   * "/" boundary.
   */
  private static boolean isRefOfBranch(String refName, String branchName)
  {
    // Example: refs/heads/main matches main, but refs/heads/domain does not, because the test
    // needs "/main".
    return refName.equals(branchName) || refName.endsWith("/" + branchName);
  }

  /**
   * An empty clone selection means every branch, so the ref is checked against the full remote
   * list in that case. Refs are compared by full name, and a missing ref is appended, the clone
   * field is refreshed and the user is told by its short name.
   */
  private void addCheckoutBranchToCloneBranches(List<Ref> listOfRemoteBranches, Ref checkoutBranch)
  {
    if (checkoutBranch == null)
    {
      return;
    }

    boolean wasFound = false;
    String checkoutBranchName = checkoutBranch.getName();
    List<Ref> branchesToClone = mProperties.getBranchesToClone().isEmpty()
        ? listOfRemoteBranches
        : mProperties.getBranchesToClone();

    for (Ref branchToClone : branchesToClone)
    {
      if (branchToClone.getName().equals(checkoutBranchName))
      {
        wasFound = true;
      }
    }
    if (!wasFound)
    {
      branchesToClone.add(checkoutBranch);

      mCloneText.setForeground(BLACK_COLOR);
      // Once the appended ref makes the selection as large as the remote list, the field shows
      // "clone all" instead of the names.
      if (branchesToClone.size() == listOfRemoteBranches.size())
      {
        mCloneText.setText(Messages.CLONE_ALL_BRANCHES);
      }
      else
      {
        updateCloneBranches();
      }
      
      MessageBox dialog = new MessageBox(mShell, SWT.ICON_INFORMATION | SWT.OK);
      dialog.setText(Messages.getString("GitImportProjects.CloneBranchesWereChangedDialog.Title")); 
      
      dialog.setMessage(
          String.format(
              Messages.getString("GitImportProjects.CloneBranchesWereChangedDialog.Message"),
              checkoutBranchName.substring(checkoutBranchName.lastIndexOf("/") + 1)));

      dialog.open();
    }
  }

  /**
   * Files.list sees only direct children, so subdirectories are recreated under the destination
   * and handled recursively, then deleted once they are empty. Files overwrite existing targets,
   * and an IOException on one entry is logged while the other entries are still processed.
   */
  private void moveFromTempDir(Path tempDir, Path destFile) throws IOException
  {
    try (Stream<Path> paths = Files.list(tempDir))
    {
      paths.forEach(file -> {
        try
        {
          if (Files.isDirectory(file))
          {
            moveFromTempDir(file, Files.createDirectories(destFile.resolve(file.getFileName())));
            Files.delete(file);
          } 
          else
          {
            Files.move(file, destFile.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
          }
        }
        catch (IOException e)
        {
          CommonPlugin.logError(CloneAndCheckoutDialog.class, "Temporary dir " + file + " was not deleted.", e);
        }
      });
    }
  }
  
  /**
   * Changes the target to a new UUID-named subfolder when the chosen directory holds .metadata, so
   * the clone writes into an empty folder; cloneAction later moves the content up one level.
   */
  private void createTempDirIfMetadataExists() throws IOException
  {
    if (mProperties.isDirContainsMetadata())
    {
      mProperties.setCloneToWorkdir(mProperties.getCloneToWorkdir().resolve(UUID.randomUUID().toString()));
      if (Files.notExists(mProperties.getCloneToWorkdir()))
      {
        Files.createDirectories(mProperties.getCloneToWorkdir());
      }
    }
  }
  
  private void setCloneButtonEnable()
  {
    // An empty clone list is allowed, since it means all branches.
    mCloneButton.setEnabled(
        (mProperties.getBranchToCheckout() != null) && (mProperties.getURL() != null) && (mProperties.getCloneToWorkdir() != null));
  }
  
  /**
   * Restores the red prompts for both branch fields. Because the checkout branch is null after a
   * URL change, this also disables the Clone button.
   */
  void setCloneAndCheckoutDefaultText()
  {
    mCloneText.setText(Messages.SELECT_CLONE_BRANCHES);
    mCloneText.setForeground(RED_COLOR);
    mCheckoutText.setText(Messages.getString("GitImportProjects.CloneAndCheckoutDialog.SelectCheckoutBranch")); 
    mCheckoutText.setForeground(RED_COLOR);

    setCloneButtonEnable();
  }
  
  /**
   * Package-level accessors, with this instance being handed to LoginDialog.
   */
  URIish getURIish()
  {
    return mURIish;
  }

  /**
   * Takes effect on the next list or clone operation; mURIish keeps the user and password set on
   * it earlier.
   */
  void setCredentialsProvider(String user, String password)
  {
    mCredentialsProvider = new UsernamePasswordCredentialsProvider(user, password);
  }
  
  GitCheckoutProperties getProperties()
  {
    return mProperties;
  }

  /**
   * Lists the remote refs with a progress dialog that runs in a forked thread and can be
   * cancelled, removes symbolic refs such as HEAD, lets the user choose, then refreshes the clone
   * field and makes sure the checkout branch is still included.
   */
  void selectCloneBranchesAction()
  {
    if (mURIish == null)
    {
      return;
    }

    ListRemoteOperation listRemoteOperation = new ListRemoteOperation(mURIish, 0);
    listRemoteOperation.setCredentialsProvider(mCredentialsProvider);

    try
    {
      PlatformUI.getWorkbench().getProgressService().run(true, true, new IRunnableWithProgress()
      {
        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
        {
          listRemoteOperation.run(monitor);
        }
      });
      List<Ref> listOfBranches = listRemoteOperation.getRemoteRefs().stream()
          .filter(ref -> !(ref instanceof SymbolicRef)).collect(Collectors.toUnmodifiableList());

      createSelectionCloneBranchesDialog(listOfBranches);

      // Equal sizes are shown as "clone all"; an empty selection leaves the field text unchanged.
      if (listOfBranches.size() == mProperties.getBranchesToClone().size())
      {
        mCloneText.setText(Messages.CLONE_ALL_BRANCHES);
        mCloneText.setForeground(BLACK_COLOR);
      }
      else if (!mProperties.getBranchesToClone().isEmpty())
      {
        updateCloneBranches();
        mCloneText.setForeground(BLACK_COLOR);
      }
      // Matches the stored checkout name against the fresh listing, then adds it to the clone list
      // if the new selection left it out.
      if (mProperties.getBranchToCheckout() != null)
      {
        Ref checkoutBranch = findCheckoutBranch(listOfBranches, mProperties.getBranchToCheckout());
        addCheckoutBranchToCloneBranches(listOfBranches, checkoutBranch);
      }
      setCloneButtonEnable();
      mShell.forceFocus();
    }
    catch (InvocationTargetException | InterruptedException exception)
    {
      Throwable cause = exception.getCause();
      // Opens the login dialog with empty user and password fields.
      if (!createLoginDialog(CLONE_BUTTON_ACTION_ID, cause, "", ""))
      {
        CommonPlugin.logError(CloneAndCheckoutDialog.class, "Error in \"Select clone branches\" action",
            exception);

        MessageBox dialog = new MessageBox(mShell, SWT.ICON_ERROR | SWT.OK);
        dialog.setText(Messages.ERROR_TITLE);
        dialog.setMessage(Messages.ERROR_TEXT + exception);

        dialog.open();

        mShell.forceFocus();
      }
    }
  }

  /**
   * Lists remote refs as the clone action does, preselects the current checkout branch, and stores
   * the user's choice through createSelectionCheckoutBranchDialog.
   */
  void selectCheckoutBranchAction()
  {
    if (mURIish == null)
    {
      return;
    }

    ListRemoteOperation listRemoteOperation = new ListRemoteOperation(mURIish, 0);
    listRemoteOperation.setCredentialsProvider(mCredentialsProvider);

    try
    {
      PlatformUI.getWorkbench().getProgressService().run(true, true, new IRunnableWithProgress()
      {
        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
        {
          listRemoteOperation.run(monitor);
        }
      });

      List<Ref> listOfBranches = listRemoteOperation.getRemoteRefs().stream()
          .filter(ref -> !(ref instanceof SymbolicRef)).collect(Collectors.toUnmodifiableList());

      List<Ref> preselectedBranches = new ArrayList<Ref>();
      if (mProperties.getBranchToCheckout() != null)
      {
        // Preselects the first ref, in remote order, whose full name ends with the stored name.
        for (Ref branch : listOfBranches)
        {
          String branchName = branch.getName();
          if (branchName.endsWith(mProperties.getBranchToCheckout()))
          {
            preselectedBranches.add(branch);
            break;
          }
        }
      }
      
      createSelectionCheckoutBranchDialog(listOfBranches, preselectedBranches);
      
      if (mProperties.getBranchToCheckout() != null)
      {
        setCheckoutBranchText();
      }
      setCloneButtonEnable();
      mShell.forceFocus();
    }
    catch (InvocationTargetException | InterruptedException exception)
    {
      Throwable cause = exception.getCause();
      if (!createLoginDialog(CHECKOUT_BUTTON_ACTION_ID, cause, "", ""))
      {
        CommonPlugin.logError(CloneAndCheckoutDialog.class, "Error in \"Select checkout branch\" action",
            exception);

        MessageBox dialog = new MessageBox(mShell, SWT.ICON_ERROR | SWT.OK);
        dialog.setText(Messages.ERROR_TITLE);
        dialog.setMessage(Messages.ERROR_TEXT + exception);

        dialog.open();

        mShell.forceFocus();
      }
    }
  }

  /**
   * Checks the target again, since its contents may have changed after it was chosen; if it fails,
   * the field is reset and Clone is disabled.
   */
  void cloneAction()
  {   
    if (!checkWorkdir(mProperties.getCloneToWorkdir()))
    {
      mCloneToText.setForeground(RED_COLOR);
      mCloneToText.setText(Messages.getString("GitImportProjects.CloneAndCheckoutDialog.SelectDirectory"));
      setCloneButtonEnable();
      return;
    }
    
    try
    {
      // Must run before the CloneOperation is built, so that the operation is given the temporary
      // subfolder.
      createTempDirIfMetadataExists();
      // An empty clone list is passed as the all-branches flag, together with the list itself, the
      // checkout branch and the remote name from the properties.
      CloneOperation co = new CloneOperation(
          mURIish, 
          mProperties.getBranchesToClone().isEmpty(),
          mProperties.getBranchesToClone(),
          mProperties.getCloneToWorkdir().toFile(),
          mProperties.getBranchToCheckout(),
          mProperties.getRemoteName(),
          0);

      co.setCredentialsProvider(mCredentialsProvider);
      // The dialog is closed before the clone starts, so error handling below uses the active
      // shell and checks whether mShell is already disposed.
      mShell.close();
      PlatformUI.getWorkbench().getProgressService().run(true, true, new IRunnableWithProgress()
      {
        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
        {
          co.run(monitor);
        }
      });
      // Moves the cloned content from the UUID folder into the folder next to .metadata, deletes
      // the now empty temporary folder and points the property back at the parent.
      if (mProperties.isDirContainsMetadata())
      {
        moveFromTempDir(mProperties.getCloneToWorkdir(), mProperties.getCloneToWorkdir().getParent());
        Files.delete(mProperties.getCloneToWorkdir());
        mProperties.setCloneToWorkdir(mProperties.getCloneToWorkdir().getParent());
      }
    }
    catch (InvocationTargetException | InterruptedException exception)
    {
      Throwable cause = exception.getCause();
      if (!createLoginDialog(FINISH_BUTTON_ACTION_ID, cause, "", ""))
      {
        // mShell has already been closed at this point, so the error box is parented to whichever
        // shell is active.
        Shell shell = Display.getCurrent().getActiveShell();
        CommonPlugin.logError(CloneAndCheckoutDialog.class, "Error in \"Clone\" action", exception);

        MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        dialog.setText(Messages.ERROR_TITLE);
        dialog.setMessage(Messages.ERROR_TEXT + exception);

        dialog.open();

        if (!mShell.isDisposed())
        {
          mShell.forceFocus();
        }
      }
      // On failure the import wizard is skipped.
      return;
    }
    catch (IOException e)
    {
      CommonPlugin.logError(CloneAndCheckoutDialog.class, "Temporary dir " + mProperties.getCloneToWorkdir() + " was not deleted.", e);
      return;
    }
    
    // Opens the import wizard on the final clone directory, parented to the active workbench
    // window.
    ExternalProjectImportWizard wizard =
        new ExternalProjectImportWizard(mProperties.getCloneToWorkdir().toString());
    WizardDialog dialog =
        new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
    dialog.create();
    dialog.open();
  }

  /**
   * Called while the dialog is being built, to resolve the configured clone and checkout names
   * against the remote's refs.
   */
  void checkBranchesFromConfigFile() 
  {
    // With no valid URL, the configured names cannot be checked, so the clone field goes back to
    // the red prompt.
    if (mURIish == null)
    {
      mCloneText.setForeground(RED_COLOR);
      mCloneText.setText(Messages.SELECT_CLONE_BRANCHES);
      return;
    }

    ListRemoteOperation listRemoteOperation = new ListRemoteOperation(mURIish, 0);
    listRemoteOperation.setCredentialsProvider(mCredentialsProvider);

    try
    {
      PlatformUI.getWorkbench().getProgressService().run(true, true, new IRunnableWithProgress()
      {
        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
        {
          listRemoteOperation.run(monitor);
        }
      });
      List<Ref> listOfBranches = listRemoteOperation.getRemoteRefs().stream()
          .filter(ref -> !(ref instanceof SymbolicRef)).collect(Collectors.toUnmodifiableList());

      findBranchesFromConfigFile(listOfBranches);
      setCloneButtonEnable();
      mShell.forceFocus();
    }
    catch (InvocationTargetException | InterruptedException exception)
    {
      Throwable cause = exception.getCause();
      // Unlike the select actions, this passes the configured user and password so the login
      // dialog opens with them filled in.
      if (!createLoginDialog(CHECK_BRANCHES_ACTION_ID, cause, mProperties.getUser(), mProperties.getPassword()))
      {
        CommonPlugin.logError(CloneAndCheckoutDialog.class, "Error in \"Check branches from config file\" action",
            exception);

        MessageBox dialog = new MessageBox(mShell, SWT.ICON_ERROR | SWT.OK);
        dialog.setText(Messages.ERROR_TITLE);
        dialog.setMessage(Messages.ERROR_TEXT + exception);

        dialog.open();

        mShell.forceFocus();
      }
    }
  }
}
