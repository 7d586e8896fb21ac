/*
 * Collects static access tokens for a list of content hub Git repositories. The constructor sorts
 * the repositories by host and repo id and preloads the tokens already held in the view cache. A
 * table lists each repository with its token masked, and only the token column is editable. Each
 * edit updates the token map, refreshes the table and re-checks that every repository has a
 * non-empty token, which enables OK and hides the red status line. Cancel is relabelled as working
 * offline; it switches the cache to offline mode and refreshes the folder and content hub views.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.client.impl.activation.ContentHubViewCache;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.GitRepoFQN;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.views.ContentHubView;
import de.dorrevia.mtext.workbench.controlcenter.views.FolderView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public class ContentHubStaticTokenDialog extends Dialog {
  /**
   * Sorted in place by the constructor, so the order of the caller's list changes as well.
   */
  private List<GitRepoFQN> mInputRepos;
  /**
   * May be null; when set, a warning line names the repository whose authentication failed.
   */
  private final GitRepoFQN mFailedAuthRepo;
  /**
   * Holds one entry per repository whose token is known; an entry can be an empty string after the
   * user clears a cell.
   */
  private Map<GitRepoFQN, String> mStaticTokens = new HashMap<>();
  /**
   * The names serve both as column headers and as the viewer's column properties, so a property's
   * index in this array is its column index.
   */
  private String[] columnNames = new String[] { "Host", "Repo", "Access token" };
  private Label mStatusBarLabel;

  public ContentHubStaticTokenDialog(Shell parentShell, List<GitRepoFQN> inputRepos, GitRepoFQN failedAuthRepo) {
    super(parentShell);
    this.mInputRepos = inputRepos;
    this.mFailedAuthRepo = failedAuthRepo;
    sortInputRepos();
    this.initStaticTokens();
  }

  private void initStaticTokens() {
    for (GitRepoFQN repo : this.mInputRepos) {
      // Only repositories with a cached token get an entry; the others start with a blank cell.
      String staticAccessToken = ContentHubViewCache.INSTANCE.getStaticAccessToken(repo);
      if (staticAccessToken != null) {
        this.mStaticTokens.put(repo, staticAccessToken);
      }
    }
  }

  private void sortInputRepos() {
    // Orders by host id first, then by repo id; with hosts "a" and "b", every "a" repository comes
    // before any "b" one, whatever the repo ids are.
    this.mInputRepos.sort((o1, o2) -> {
      var hostComparisonResult = o1.getHostId().compareTo(o2.getHostId());
      if (hostComparisonResult != 0) {
        return hostComparisonResult;
      }
      return o1.getRepoId().compareTo(o2.getRepoId());
    });
  }

  /**
   * Returns the map itself, so the caller sees every edit made in the table.
   */
  public Map<GitRepoFQN, String> getStaticTokens() {
    return this.mStaticTokens;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // JFace builds the button bar after createDialogArea, so mStatusBarLabel already exists when
    // updateUI runs here.
    createButton(parent, OK, IDialogConstants.OK_LABEL, true);
    var offlineMode = createButton(parent, CANCEL, Messages.getString("ContentHubView.static_token_work_offline_text" //$NON-NLS-1$
    ), false);
    offlineMode.setToolTipText(Messages.getString("ContentHubView.ac_offline_mode_tooltip") //$NON-NLS-1$
    );
    // Sets the initial OK state from the preloaded tokens.
    this.updateUI();
  }

  @Override
  protected void cancelPressed() {
    // Offline mode is enabled before the views are refreshed, so the refresh runs with the new
    // mode in place.
    ContentHubViewCache.INSTANCE.enableOfflineMode(true);
    ContentHubStaticTokenDialog.tryToRefreshViews();
    super.cancelPressed();
  }

  private void updateUI() {
    Button okButton = getButton(OK);
    // Guards against calls made before the button bar exists.
    if (okButton == null) {
      return;
    }
    // Counts map entries that have a repo id and a non-empty token; for three repositories with
    // tokens "x", "" and none, the count is 1, so OK stays disabled.
    var tokensCount = mStaticTokens.keySet().stream().filter(repoFQN -> repoFQN.getRepoId() != null && !mStaticTokens.get(repoFQN).isEmpty()).count();
    // OK is enabled only when the count equals the number of input repositories.
    var isOkButtonEnabled = mInputRepos.size() == tokensCount;
    okButton.setEnabled(isOkButtonEnabled);
    mStatusBarLabel.setVisible(!isOkButtonEnabled);
  }

  private static void tryToRefreshViews() {
    var activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    // Without an active window or page there are no views to refresh, so the method returns
    // quietly.
    if (activeWorkbenchWindow == null) {
      return;
    }
    var page = activeWorkbenchWindow.getActivePage();
    if (page == null) {
      return;
    }
    var folderView = page.findView("de.dorrevia.mtext.workbench.controlcenter.views.FolderView");
    // findView returns null when the view is not open; the instanceof check then skips it.
    if (folderView instanceof FolderView) {
      ((FolderView) folderView).refreshFolderTree(false, false, true);
    }
    var contentHubView = page.findView("de.dorrevia.mtext.workbench.controlcenter.views.ContentHubView");
    if (contentHubView instanceof ContentHubView) {
      ((ContentHubView) contentHubView).refreshView();
    }
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    final Composite dialog = (Composite) super.createDialogArea(parent);
    final GridLayout dialogLayout = new GridLayout(1, false);
    dialog.setLayout(dialogLayout);
    dialogLayout.marginLeft = 8;
    dialogLayout.marginRight = 8;
    final GridData messageData = new GridData(SWT.NONE, SWT.TOP, true, false);
    messageData.widthHint = convertWidthInCharsToPixels(80);
    messageData.horizontalAlignment = SWT.FILL;

    // The warning line appears only when a failed repository was passed to the constructor.
    if (this.mFailedAuthRepo != null) {
      var authFailedMessage = new CLabel(dialog, SWT.WRAP);
      var image = ControlCenterPlugin.getImage("icons/warning.gif");
      authFailedMessage.setText(Messages.format(
        "ContentHubView.static_token_dialog_auth_failed_text", //$NON-NLS-1$
        this.mFailedAuthRepo.getRepoId(), this.mFailedAuthRepo.getHostId()));
      authFailedMessage.setImage(image);
    }
    var message = new Label(dialog, SWT.WRAP);
    message.setLayoutData(messageData);
    message.setText(Messages.getString("ContentHubView.static_token_dialog_text"));

    var gd_table = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd_table.heightHint = 150;
    final Table tokensTable = new Table(dialog, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
    tokensTable.setLayoutData(gd_table);
    tokensTable.setHeaderVisible(true);
    tokensTable.setLinesVisible(true);

    TableColumn hostColumn = new TableColumn(tokensTable, SWT.LEFT);
    hostColumn.setText(columnNames[0]);
    hostColumn.setWidth(100);

    TableColumn repoColumn = new TableColumn(tokensTable, SWT.LEFT);
    repoColumn.setText(columnNames[1]);
    repoColumn.setWidth(100);

    TableColumn tokenColumn = new TableColumn(tokensTable, SWT.LEFT);
    tokenColumn.setText(columnNames[2]);
    tokenColumn.setWidth(400);

    final TableViewer tokensTableViewer = new TableViewer(tokensTable);
    // Hash lookup finds a row by its GitRepoFQN element, so it depends on that type's equals and
    // hashCode.
    tokensTableViewer.setUseHashlookup(true);
    tokensTableViewer.setColumnProperties(columnNames);

    // only the access token column is editable
    CellEditor[] editors = new CellEditor[columnNames.length];
    // One text editor serves column 2; the null entries for columns 0 and 1 leave host and repo
    // read-only.
    TextCellEditor textEditor = new TextCellEditor(tokensTable);
    editors[2] = textEditor;

    tokensTableViewer.setCellEditors(editors);
    tokensTableViewer.setLabelProvider(new TokensTableLabelProvider());
    tokensTableViewer.setContentProvider(new TokensTableContentProvider());
    tokensTableViewer.setCellModifier(new TokensTableCellModifier(tokensTableViewer));
    // The list itself is the input; the content provider turns it into one row per repository.
    tokensTableViewer.setInput(this.mInputRepos);

    // Created after the table; updateUI shows or hides it together with the OK state.
    this.mStatusBarLabel = new Label(dialog, SWT.NONE);
    final GridData statusBarData = new GridData(SWT.NONE, SWT.LEFT, true, false);
    statusBarData.widthHint = convertWidthInCharsToPixels(80);
    statusBarData.horizontalAlignment = SWT.FILL;
    this.mStatusBarLabel.setLayoutData(statusBarData);
    this.mStatusBarLabel.setText("Access token value is required for all repositories");
    this.mStatusBarLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
    return dialog;
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(Messages.getString("ContentHubView.static_token_dialog_title"));
  }

  private class TokensTableContentProvider implements IStructuredContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
      // Requires the input to be a List; each element becomes one row.
      return ((List<?>) inputElement).toArray();
    }
  }

  private class TokensTableLabelProvider implements ITableLabelProvider {

    @Override
    public void addListener(ILabelProviderListener listener) {}

    @Override
    public void dispose() {}

    @Override
    public boolean isLabelProperty(Object element, String property) {
      return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {}

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
      return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
      var gitRepoFQN = (GitRepoFQN) element;
      switch (columnIndex) {
        case 0:
          return gitRepoFQN.getHostId();
        case 1:
          return gitRepoFQN.getRepoId();
        case 2:
          // The token is masked with one asterisk per character, so "abc12" shows as five
          // asterisks; a repository without an entry shows an empty cell.
          var token = mStaticTokens.get(gitRepoFQN);
          if (token != null) {
            var sb = new StringBuilder();
            for (int i = 0; i < token.length(); i++) {
              sb.append("*");
            }
            return sb.toString();
          }
          return "";
        default:
          // Only three columns exist, so any other index fails immediately.
          throw new IllegalArgumentException("Unexpected value: " + columnIndex);
      }
    }
  }

  private final class TokensTableCellModifier implements ICellModifier {

    private final TableViewer mTokensTableViewer;

    private TokensTableCellModifier(TableViewer tokensTableViewer) {
      this.mTokensTableViewer = tokensTableViewer;
    }

    @Override
    public void modify(Object element, String property, Object value) {
      // The property name is mapped back to its column through columnNames; only the access token
      // column (index 2) is stored.
      var columnIndex = Arrays.asList(columnNames).indexOf(property);
      if (columnIndex == 2) {
        // Here the viewer passes the table item rather than the row element, so the repository is
        // taken from the item's data.
        TableItem tableItem = (TableItem) element;
        var repoFQN = (GitRepoFQN) tableItem.getData();
        // An empty string is stored as it is; updateUI then treats that repository as still
        // missing a token.
        var token = value.toString();
        mStaticTokens.put(repoFQN, token);
        // Refreshing redraws the row with the masked text of the new token.
        this.mTokensTableViewer.refresh();
        updateUI();
      }
    }

    @Override
    public Object getValue(Object element, String property) {
      var columnIndex = Arrays.asList(columnNames).indexOf(property);
      Object result = null;
      var repoFQN = (GitRepoFQN) element;
      switch (columnIndex) {
        case 0:
          result = repoFQN.getHostId();
          break;
        case 1:
          result = repoFQN.getRepoId();
          break;
        // Editing starts from the stored token, or from an empty string when none is known.
        case 2:
          var token = mStaticTokens.get(repoFQN);
          if (token != null) {
            result = token;
          } else {
            result = "";
          }
          break;
        default:
          // Unknown properties yield an empty string instead of null.
          result = "";
          break;
      }
      return result;
    }

    @Override
    public boolean canModify(Object element, String property) {
      var columnIndex = Arrays.asList(columnNames).indexOf(property);
      // Only the access token column opens an editor.
      if (columnIndex == 2) {
        return true;
      }
      return false;
    }
  }
}
