/*
 * Runs a modal search dialog that edits a text filter plus case-sensitive and whole-word flags and
 * hands them to an IDocumentSearchFilterCallback, staying open across searches until Close.
 * execute() first loads the last searched text from the workbench dialog settings into
 * mInitialSearchText, then open() builds the widgets, which seed the text field from it. Search
 * pushes the current values to the callback, Reset asks the callback to drop its filter, and
 * closing writes the field text back to the same settings section. The Reset button is enabled
 * only while the callback reports a filter as set.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.views.IDocumentSearchFilterCallback;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.WorkbenchPlugin;

public class DocumentSearchFilterDialog extends Dialog
{
   /**
    * Custom button ids, distinct from the IDialogConstants ids, so that createButton routes their
    * presses back through buttonPressed to the matching handler.
    */
   private static final int    SEARCH_ID                  = 11025;

   private static final int    RESET_ID                     = 11026;

   private static final String SEARCH_LABEL               = Messages
                                                                .getString("DocumentSearchFilterDialog.search_button_label"); //$NON-NLS-1$

   private static final String RESET_LABEL                  = Messages
                                                                .getString("DocumentSearchFilterDialog.reset_button_label"); //$NON-NLS-1$

   private static final String CLOSE_LABEL                = Messages
                                                                .getString("DocumentSearchFilterDialog.close_button_label"); //$NON-NLS-1$

   /**
    * Stays empty unless restoreWidgetValues finds a stored value; initialize copies it into the
    * field.
    */
   private String              mInitialSearchText         = ""; //$NON-NLS-1$

   /**
    * Set by any edit of the text or toggle of a check box, cleared after a search; it is only
    * written here and exposed through isDirty.
    */
   private boolean             mDirty;

   /**
    * May be null; each use is guarded, and with no callback Search and Reset change nothing
    * outside the dialog and Reset stays disabled.
    */
   private IDocumentSearchFilterCallback mCallback;

   private Text                mSearchEdit;

   private Button           mCaseSensitiveButton, mWholeWordsButton;

    private Button mResetFilterButton;
   
   public DocumentSearchFilterDialog(Shell parent, IDocumentSearchFilterCallback callback)
   {
      super(parent);

      mCallback = callback;

      // Set a reasonable shell style...
      setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
   }

   protected void configureShell(Shell newShell)
   {
      super.configureShell(newShell);
      newShell.setText(Messages.getString("DocumentSearchFilterDialog.search_title")); //$NON-NLS-1$
   }

   protected Control createButtonBar(Composite parent)
   {
      Control control = super.createButtonBar(parent);

      return control;
   }

   protected void createButtonsForButtonBar(Composite parent)
   {
      // ...and a Search button...
      createButton(parent, SEARCH_ID, SEARCH_LABEL, true);
      // Must be created before updateUI runs, since updateUI dereferences this field; Search is
      // made the default button.
      mResetFilterButton = createButton(parent, RESET_ID, RESET_LABEL, false);
      createButton(parent, IDialogConstants.CLOSE_ID, CLOSE_LABEL, false);
      updateUI(); 
   }

   /**
    * Replaces the default OK/Cancel handling, so pressing Search never closes the dialog. Each
    * press that leaves the dialog open re-reads the callback's filter state for the Reset button.
    */
   protected void buttonPressed(int buttonId)
   {
      switch (buttonId)
      {
      case SEARCH_ID:
         searchPressed();
         break;

      case RESET_ID :
         resetPressed();
         break;
         
      case IDialogConstants.CLOSE_ID:
          // Sets CANCEL explicitly because this button replaces the default Cancel, then returns
          // so updateUI does not touch the disposed Reset button.
          setReturnCode(CANCEL);
          close();
          return;
      }
      updateUI();
   }

   /**
    * Sends the current text and both flags to the callback; dirty is cleared even without a
    * callback, and buttonPressed then refreshes the Reset button.
    */
   void searchPressed()
   {
      if (mCallback != null)
      {
         mCallback
               .setFilter(getSearchText(), isCaseSensitive(), isWholeWords());
      }
      setDirty(false);
   }

   void resetPressed()
   {
      if (mCallback != null)
      {
         mCallback.resetFilter();
      }      
   }
   
   /**
    * Restoring must come before open(), because the saved text reaches the field only while the
    * dialog area is being created.
    */
   public void execute()
   {
      // Read the values last used in this dialog from storage...
      restoreWidgetValues();
      open();
   }

   protected Control createDialogArea(Composite parent)
   {
      Composite result = (Composite) super.createDialogArea(parent);
      HelpIds.setHelpContextId(parent, "ID_DocumentSearchFilterDialog"); //$NON-NLS-1$

      ((GridLayout) result.getLayout()).numColumns = 1;

      initialize(result);

      return result;
   }

   private void initialize(Composite parent)
   {
      Label searchLabel = new Label(parent, SWT.NONE);
      GridData data = new GridData(GridData.FILL_HORIZONTAL);
      searchLabel.setLayoutData(data);
      searchLabel.setText(Messages
            .getString("DocumentSearchFilterDialog.search_label")); //$NON-NLS-1$

      mSearchEdit = new Text(parent, SWT.BORDER);
      // Set before the modify listener is attached, so seeding the field does not mark the dialog
      // dirty.
      mSearchEdit.setText(mInitialSearchText);
      mSearchEdit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      // Select the whole search text when the field gains focus, so that
      // typing replaces it.
      mSearchEdit.addListener(SWT.FocusIn, new Listener() {
         public void handleEvent(Event event)
         {
            mSearchEdit.setSelection(0, mSearchEdit.getText().length());
         }
      });

      // Listen for modifications to the search field, since they constitute a
      // dirty bit
      mSearchEdit.addModifyListener(new ModifyListener() {
         public void modifyText(ModifyEvent e)
         {
            // Editing only marks the state dirty; the filter itself changes only when Search is
            // pressed.
            setDirty(true);
            updateUI();
         }
      });

      // Shared by both check boxes; a default selection is treated like a plain toggle.
      SelectionListener selectionListener = new SelectionListener() {
         public void widgetSelected(SelectionEvent arg0)
         {
            setDirty(true);
            updateUI();
         }

         public void widgetDefaultSelected(SelectionEvent arg0)
         {
            setDirty(true);
            updateUI();
         }
      };

      // create the search option check boxes
      
      Group group = new Group(parent, SWT.NONE);
      group.setText(Messages.getString("DocumentSearchFilterDialog.options_label")); //$NON-NLS-1$
      group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      
      // The group gets no layout here, so each box is placed by setBounds and pack then resizes it
      // to its preferred size at that spot, the second box 20 pixels below the first.
      mCaseSensitiveButton = new Button(group, SWT.CHECK);
      mCaseSensitiveButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      mCaseSensitiveButton.setBounds(10,
               20, 75, 15);
      mCaseSensitiveButton
            .setText(Messages
                  .getString("DocumentSearchFilterDialog.casesensitive_label")); //$NON-NLS-1$
      mCaseSensitiveButton.addSelectionListener(selectionListener);
      mCaseSensitiveButton.pack();

      mWholeWordsButton = new Button(group, SWT.CHECK);
      mWholeWordsButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      mWholeWordsButton.setBounds(10,
               40, 75, 15);
      mWholeWordsButton.setText(Messages
            .getString("DocumentSearchFilterDialog.wholewords_label")); //$NON-NLS-1$
      mWholeWordsButton.addSelectionListener(selectionListener);
      mWholeWordsButton.pack();

   }

   /**
    * Asks the callback on every call instead of caching, so the button follows whatever the
    * callback reports at that moment.
    */
   private void updateUI()
   {
      boolean filterSet = false;
      if (mCallback != null)
      {
         filterSet = mCallback.isFilterSet();
      }
      mResetFilterButton.setEnabled(filterSet);
   }

   protected void restoreWidgetValues()
   {
      // If the settings, the section or the key is missing, the field keeps its empty default.
      IDialogSettings dialogSettings = WorkbenchPlugin.getDefault()
            .getDialogSettings();
      if (dialogSettings != null)
      {
         IDialogSettings section = dialogSettings
               .getSection(DOCUMENT_SEARCH_FILTER_SECTION);
         if (section != null)
         {
            String lastSearch = section.get(LATEST_SEARCHED_TEXT);
            if (lastSearch != null)
            {
               mInitialSearchText = lastSearch;
            }
         }
      }
   }

   private static final String DOCUMENT_SEARCH_FILTER_SECTION = "DocumentSearchFilter"; //$NON-NLS-1$

   private static final String LATEST_SEARCHED_TEXT         = "LATEST_SEARCHED_TEXT"; //$NON-NLS-1$

   protected void saveWidgetValues()
   {
      // Update history
      IDialogSettings dialogSettings = WorkbenchPlugin.getDefault()
            .getDialogSettings();
      // The section is created on the first save; later saves overwrite the one stored text, so
      // only the latest search is kept, and the check box states are not stored.
      IDialogSettings section = dialogSettings
            .getSection(DOCUMENT_SEARCH_FILTER_SECTION);
      if (section == null)
      {
         section = dialogSettings.addNewSection(DOCUMENT_SEARCH_FILTER_SECTION);
      }

      section.put(LATEST_SEARCHED_TEXT, mSearchEdit.getText());
   }

   /**
    * These setters and the getters below read or write the widgets directly, so they only work
    * after the dialog area has been created and before it is disposed.
    */
   public void setSearchText(String search)
   {
      mSearchEdit.setText(search);
   }

   public void setCaseSensitive(boolean value)
   {
      mCaseSensitiveButton.setSelection(value);
   }

   public void setWholeWords(boolean value)
   {
      mWholeWordsButton.setSelection(value);
   }

   public void setDirty(boolean dirty)
   {
      mDirty = dirty;
   }

   public String getSearchText()
   {
      return mSearchEdit.getText();
   }

   public boolean isCaseSensitive()
   {
      return mCaseSensitiveButton.getSelection();
   }

   public boolean isWholeWords()
   {
      return mWholeWordsButton.getSelection();
   }
   
   public boolean isDirty()
   {
      return mDirty;
   }

   /**
    * Both the Close button and the window's own close control end up here, so the field text is
    * saved before the widgets are disposed.
    */
   public boolean close()
   {
      saveWidgetValues();
      return super.close();
   }
}
