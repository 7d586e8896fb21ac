/*
 * An abstract find dialog collects the search text, the direction, case sensitivity and
 * wrap-around. Each press of Find passes them to performSearch, and the dialog stays open.
 * Subclasses implement performSearch and can report the outcome with setStatusMessage, which needs
 * the dialog area to have been created already. Forward and wrap start selected, and case
 * sensitivity starts off.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public abstract class SearchDialog extends Dialog
{
  private String mDialogTitle;
  private String mDialogMessage;
  private Text mSearchText;
  private Text mStatusMessage;
  private Button mForwardButton;
  private Button mCaseSensitiveButton;
  private Button mWrapButton;
  /**
   * This id is neither OK_ID nor CANCEL_ID, so the base buttonPressed does not close the dialog
   * when Find is pressed.
   */
  private int SEARCH_ID = 1025;

  protected SearchDialog(Shell parentShell, String dialogTitle, String dialogMessage)
  {
    super(parentShell);
    mDialogTitle = dialogTitle;
    mDialogMessage = dialogMessage;
  }

  @Override
  protected void configureShell(Shell shell)
  {
    super.configureShell(shell);
    // A null title leaves the shell text as the base class set it.
    if (mDialogTitle != null)
      shell.setText(mDialogTitle);
  }
  
  @Override
  protected boolean isResizable() {
    return true;
  }
  
  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite comp = (Composite) super.createDialogArea(parent);
    // dialog message
    Label label = new Label(comp, SWT.WRAP);
    label.setText(mDialogMessage);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    label.setLayoutData(gd);
    // search text
    mSearchText = new Text(comp, SWT.SINGLE | SWT.BORDER);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    // The width hint sets a preferred width of 350 for the search field; the dialog is still
    // resizable.
    gd.widthHint = 350;
    mSearchText.setLayoutData(gd);
    // status message
    mStatusMessage = new Text(comp, SWT.READ_ONLY | SWT.WRAP);
    mStatusMessage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // search direction
    Group directionGroup = new Group(comp, SWT.NONE);
    directionGroup.setText( Messages.getString( "SearchDialog.DirectionGroup")); //$NON-NLS-1$
    directionGroup.setLayout(new GridLayout());
    directionGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    mForwardButton = new Button(directionGroup, SWT.RADIO);
    mForwardButton.setText( Messages.getString( "SearchDialog.DirectionForward")); //$NON-NLS-1$
    mForwardButton.setSelection(true);
    final Button mBackwardButton = new Button(directionGroup, SWT.RADIO);
    mBackwardButton.setText( Messages.getString( "SearchDialog.DirectionBackward")); //$NON-NLS-1$
    mBackwardButton.setSelection(false);
    // The two listeners keep exactly one direction selected by setting both radio buttons
    // explicitly.
    mForwardButton.addSelectionListener( new SelectionAdapter() {
      public void widgetSelected( SelectionEvent e) {
          mForwardButton.setSelection(true);
        mBackwardButton.setSelection(false);
      }});
    mBackwardButton.addSelectionListener( new SelectionAdapter() {
      public void widgetSelected( SelectionEvent e) {
          mBackwardButton.setSelection(true);
        mForwardButton.setSelection(false);
      }});
    // options
    Group optionsGroup = new Group(comp, SWT.NONE);
    optionsGroup.setText( Messages.getString( "SearchDialog.OptionsGroup")); //$NON-NLS-1$
    optionsGroup.setLayout(new GridLayout());
    optionsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    mCaseSensitiveButton = new Button(optionsGroup, SWT.CHECK);
    mCaseSensitiveButton.setText( Messages.getString( "SearchDialog.CaseSensitiveCheckboxCaption")); //$NON-NLS-1$
    mWrapButton = new Button(optionsGroup, SWT.CHECK);
    mWrapButton.setText( Messages.getString( "SearchDialog.WrapSearchCheckboxCaption")); //$NON-NLS-1$
    mWrapButton.setSelection(true);
    return comp;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent)
  {
    // Find is the default button. Its listener reads the current widget states each time, so
    // option changes between searches take effect at once.
    Button findButton = createButton(parent, SEARCH_ID, Messages.getString( "SearchDialog.FindButtonCaption"), true); //$NON-NLS-1$
    findButton.addSelectionListener( new SelectionAdapter() {
      public void widgetSelected( SelectionEvent e) {
          performSearch(SearchDialog.this.mSearchText.getText(), mForwardButton.getSelection(), mCaseSensitiveButton.getSelection(),
              mWrapButton.getSelection());
      }});
    createButton(parent, IDialogConstants.CANCEL_ID,
      IDialogConstants.CANCEL_LABEL, false);
  }

  public abstract void performSearch( String searchText, boolean forward,
    boolean caseSensitive, boolean wrap);

  /**
   * Relayouts the parent so that the wrapped status text gets the height it now needs.
   */
  public void setStatusMessage(String statusMessage)
  {
    mStatusMessage.setText(statusMessage);
    mStatusMessage.getParent().layout();
  }

}
