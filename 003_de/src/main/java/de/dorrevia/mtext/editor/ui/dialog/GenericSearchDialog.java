package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.FocusTraversalPolicy;
import de.dorrevia.mtext.editor.device.IButton;
import de.dorrevia.mtext.editor.device.ICheckBox;
import de.dorrevia.mtext.editor.device.IClickListener;
import de.dorrevia.mtext.editor.device.IComboBox;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IGroupBox;
import de.dorrevia.mtext.editor.device.ILabel;
import de.dorrevia.mtext.editor.device.IRadioGroup;
import de.dorrevia.mtext.editor.device.IStrings;
import de.dorrevia.mtext.editor.device.IValueChangedListener;
import de.dorrevia.mtext.editor.device.IWidget;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.util.ArrayList;

/**
 * A search-and-replace dialog that also serves as a filter dialog (see setDialogType). It reports
 * button presses to the registered ISearchDialogListener objects and remembers the last search
 * string and options to tell a repeated search from a new one.
 */
public class GenericSearchDialog extends GenericDialog
                                 implements ISearchDialog,
                                            DialogResources.SearchDialogStrings
{
  // The width for the text edit boxes.
  private static final int EDIT_FIELD_WIDTH = 250;
  
  // The controls of the dialog.
  private IComboBox mSearchEdit;
  private IComboBox mReplaceEdit;
  private IButton mSearchButton;
  private IButton mReplaceButton;
  private IButton mReplaceAllButton;
  private IButton mCancelFilterButton;
  private IButton mCloseButton;
  private ICheckBox mWholeWordsCheck;
  private ICheckBox mCaseSensitiveCheck;
  private IGroupBox mOptionsGroup;
  private IRadioGroup mScopeGroup;
  private IRadioGroup mDirectionGroup;
  private ILabel mReplaceLabel;
  private ILabel mSearchLabel;
  
  //*********************************************************************
  // The last search string and options determine,
  // that the user starts a new search.
  protected String mLastSearchString = "";
  // Options of the last search.
  protected SearchDialogOptions mLastSearchDialogOptions;

  //*********************************************************************
  // The ISearchDialogListener will be installed using
  // a list of listeners.
  private ArrayList mSearchListeners = new ArrayList();
  // The options from the dialog.
  private SearchDialogOptions mOptions = new SearchDialogOptions();
  //*********************************************************************
  // Flag, if the dialog is filtering.
  private boolean mFilteringOn = false;
  
  //*********************************************************************
  public GenericSearchDialog(WidgetFactory factory,
                             IComposite parent,
                             Localizator localizator)
  {
    super(factory, parent, localizator, "suchenersetzenimdokument.htm");
  }
  
  //*********************************************************************
  @Override
  IDialog createDialog(WidgetFactory factory, IComposite parent)
  {
    IDialog result = factory.newDialog(parent);
    
    result.setCaption(getResourceString("SearchDialogSEARCH_CAPTION"));

    //*******************************************************************
    // The label: Search
    mSearchLabel = factory.newLabel(result);
    mSearchLabel.setText(getResourceString("SearchDialogSEARCH_LABEL"));
    mSearchLabel.layout(1, 1, null, 5);
    mSearchLabel.layout(0, 1, null, 8);
    
    //*******************************************************************
    // The label: Replace with
    mReplaceLabel = factory.newLabel(result);
    mReplaceLabel.setText(getResourceString("SearchDialogREPLACE_LABEL"));
    mReplaceLabel.layout(1, 1, null, 5);
    // Packing gives both labels measured widths. The wider one becomes the attachment for the
    // combos and groups, so they line up to the right of the longer text.
    result.pack();
    
    ILabel attachLabel;
    if (mSearchLabel.getWidth() > mReplaceLabel.getWidth()) {
      attachLabel = mSearchLabel;
    } else {
      attachLabel = mReplaceLabel;
    }
    
    //*******************************************************************
    // The combo with the Search string
    mSearchEdit = factory.newComboBox(result);
    mSearchEdit.setEditable(true);
    mSearchEdit.setText("");
    mSearchEdit.layout(1, 2, attachLabel, 5);
    mSearchEdit.layout(0, 1, null, 5);
    mSearchEdit.setWidth(EDIT_FIELD_WIDTH);
    mSearchEdit.addValueChangeListener(createSearchValueChangedListener());
    
    mSearchLabel.setFocusControl(mSearchEdit);

    //*******************************************************************
    // The combo with the Replace string
    mReplaceEdit = factory.newComboBox(result);
    mReplaceEdit.setEditable(true);
    mReplaceEdit.setText("");
    mReplaceEdit.layout(1, 2, attachLabel, 5);
    mReplaceEdit.layout(0, 2, mSearchEdit, 5);
    mReplaceEdit.setWidth(EDIT_FIELD_WIDTH);
    
    // This attachment has to wait until mSearchEdit exists, so the label can be placed relative to
    // the search combo like the replace combo.
    mReplaceLabel.layout(0, 2, mSearchEdit, 8);
    mReplaceLabel.setFocusControl(mReplaceEdit);
        
    // The radio group for the search direction.
    mDirectionGroup = factory.newRadioGroup(result);
    mDirectionGroup.setCaption(getResourceString("SearchDialogDIRECTION_GROUP"));
    IStrings directionItems = mDirectionGroup.getItems();
    directionItems.add(getResourceString("SearchDialogFORWARD_ITEM"));
    directionItems.add(getResourceString("SearchDialogBACKWARD_ITEM"));
    mDirectionGroup.setSelectedIndex(0);
    mDirectionGroup.layout(1, 3, attachLabel, 0);
    mDirectionGroup.layout(0, 2, mReplaceEdit, 5);
    // The width is the mean of the replace combo width and the replace label's right edge; a 250
    // wide combo and a label ending at 70 give 160.
    mDirectionGroup.setWidth((mReplaceEdit.getWidth() + 
                              mReplaceLabel.getBounds().getRight()) / 2);

    //*******************************************************************
    // The radio group for the search scope.
    mScopeGroup = factory.newRadioGroup(result);
    mScopeGroup.setCaption(getResourceString("SearchDialogSCOPE_GROUP"));
    IStrings scopeItems = mScopeGroup.getItems();
    scopeItems.add(getResourceString("SearchDialogFROMCURSOR_ITEM"));
    scopeItems.add(getResourceString("SearchDialogENTIREDOC_ITEM"));
    mScopeGroup.setSelectedIndex(0);
    mScopeGroup.layout(1, 2, mDirectionGroup, 3);
    mScopeGroup.layout(0, 2, mReplaceEdit, 5);
    mScopeGroup.layout(3, 3, mReplaceEdit, 0);
    mScopeGroup.addClickListener(new IClickListener() {
        @Override
        public void clickPerformed(IWidget sender)
        {
          // The scope changed, so create a new search event next time.
          mLastSearchDialogOptions = null;
        }
      });
    
    //*******************************************************************
    // The box that contains all the option checkboxes.
    mOptionsGroup = factory.newGroupBox(result);
    mOptionsGroup.setCaption(getResourceString("SearchDialogOPTIONS_GROUP"));
    
    //*******************************************************************
    // The checkbox for whole words.
    mWholeWordsCheck = factory.newCheckBox(mOptionsGroup);
    mWholeWordsCheck.setText(getResourceString("SearchDialogWORDS_CHECKBOX"));
    mWholeWordsCheck.layout(1, 1, null, 0);
    mWholeWordsCheck.layout(0, 1, null, 0);
    
    //*******************************************************************
    // The checkbox for case sensitive search.
    mCaseSensitiveCheck = factory.newCheckBox(mOptionsGroup);
    mCaseSensitiveCheck.setText(getResourceString("SearchDialogCASESENSITIVE_CHECKBOX"));
    mCaseSensitiveCheck.layout(1, 1, null, 0);
    mCaseSensitiveCheck.layout(0, 2, mWholeWordsCheck, 5);

    //*******************************************************************
    mOptionsGroup.layout(1, 3, mDirectionGroup, 0);
    mOptionsGroup.layout(0, 2, mDirectionGroup, 5);
    mOptionsGroup.layout(3, 3, mScopeGroup, 0);
    mOptionsGroup.setHeight(100);
    
    int buttonHeight = 27;
    
    //*******************************************************************
    // The button: Find
    mSearchButton = factory.newButton(result);
    mSearchButton.setText(getResourceString("SearchDialogSEARCH_BUTTON"));
    mSearchButton.layout(1, 2, mSearchEdit, 5);
    mSearchButton.layout(0, 1, null, 5);
    mSearchButton.setHeight(buttonHeight);
    mSearchButton.addClickListener(new SearchButtonAction());
    // Default of the button is disabled, till the user entered a
    // search string.
    mSearchButton.setEnabled(false);
    
    //*******************************************************************
    // The button: Replace
    mReplaceButton = factory.newButton(result);
    mReplaceButton.setText(getResourceString("SearchDialogREPLACE_BUTTON"));
    mReplaceButton.layout(1, 2, mSearchEdit, 5);
    mReplaceButton.layout(0,
                          2,
                          mSearchButton,
                          3);
    mReplaceButton.setHeight(buttonHeight);
    mReplaceButton.addClickListener(new ReplaceButtonAction());
    // Default of the button is disabled, till the user entered a
    // search string.
    mReplaceButton.setEnabled(false);
    
    //*******************************************************************
    // The button: Replace all.
    mReplaceAllButton = factory.newButton(result);
    mReplaceAllButton.setText(getResourceString("SearchDialogREPLACEALL_BUTTON"));
    mReplaceAllButton.layout(1, 2, mSearchEdit, 5);
    mReplaceAllButton.layout(0,
                             2,
                             mReplaceButton,
                             3);
    mReplaceAllButton.setHeight(buttonHeight);
    mReplaceAllButton.addClickListener(new ReplaceAllButtonAction());
    // Default of the button is disabled, till the user entered a
    // search string.
    mReplaceAllButton.setEnabled(false);
    
    //*******************************************************************
    // The button: Cancel Filter
    mCancelFilterButton = factory.newButton(result);
    mCancelFilterButton.setText(getResourceString("SearchDialogCANCELFILTER_BUTTON"));
    mCancelFilterButton.layout(1,
                               2,
                               mSearchEdit,
                               5);
    mCancelFilterButton.layout(0,
                               2,
                               mReplaceAllButton,
                               3);
    mCancelFilterButton.setHeight(buttonHeight);
    mCancelFilterButton.addClickListener(new CancelFilterButtonAction());
    // Only setFilteringOn enables this button.
    mCancelFilterButton.setEnabled(false);
    
    //*******************************************************************
    // The button: Close
    mCloseButton = factory.newButton(result);
    mCloseButton.setText(getResourceString("SearchDialogCLOSE_BUTTON"));
    mCloseButton.layout(1, 2, mSearchEdit, 5);
    mCloseButton.layout(0,
                        2,
                        mCancelFilterButton,
                        3);
    mCloseButton.setHeight(buttonHeight);
    mCloseButton.addClickListener(new CloseButtonAction());
    
    //*******************************************************************
    // Set the configuration items and stuff.
    result.applyDialogConfiguration();
    result.pack();
    
    // All the buttons have the same width as the widest button.
    int buttonWidth = Math.max(mSearchButton.getWidth(), 
                               mReplaceButton.getWidth());
    buttonWidth = Math.max(buttonWidth, mReplaceAllButton.getWidth());
    buttonWidth = Math.max(buttonWidth, mCancelFilterButton.getWidth());
    buttonWidth = Math.max(buttonWidth, mCloseButton.getWidth());
    buttonWidth += 10;
    mSearchButton.setWidth(buttonWidth);
    mReplaceButton.setWidth(buttonWidth);
    mReplaceAllButton.setWidth(buttonWidth);
    mCancelFilterButton.setWidth(buttonWidth);
    mCloseButton.setWidth(buttonWidth);
    
    // We start with the "Cancel Filter" button not visible.
    setFilterVisible(false);
    
    result.setDefaultClickable(mSearchButton);
    result.setCancelClickable(mCloseButton); 

    //*******************************************************************
    int w = mSearchButton.getBounds().getLeft();
    w += buttonWidth + 5;
    
    int h = mOptionsGroup.getBounds().getBottom();
    h += 10;
    
    result.setWidth(w);
    result.setHeight(h);
    
    result.setFocusTraversalPolicy(FocusTraversalPolicy.CONTAINER_ORDER);
    result.setInitialFocus(mSearchEdit);

    // Because this is the first search, we do not have any last
    // search options.
    mLastSearchDialogOptions = null;
    
    return result;
  }

  private IValueChangedListener createSearchValueChangedListener()
  {
    return new IValueChangedListener()
    {
      @Override
      public void valueChanged(IWidget sender, String newValue)
      {
        // All three action buttons follow the text length, so clearing the search text disables
        // them again.
        int length = newValue.length();
        
        // Enable/Disable the search/replace buttons.
        mSearchButton.setEnabled(length > 0);
        mReplaceButton.setEnabled(length > 0);
        mReplaceAllButton.setEnabled(length > 0);
      }

      @Override
      public boolean beforeChange(IWidget sender,
                                  String current,
                                  int replaceFrom,
                                  int replaceCount,
                                  String newValue)
      {
        // Every edit is accepted; only the resulting text is checked in valueChanged.
        return true;
      }
    };
  }
  
  /* (non-Javadoc)
   * Shows the whole dialog. 
   */
  @Override
  public void show()
  {
    show("");
  }
  
  /*
   * Shows the whole dialog. 
   */
  @Override
  public void show(String search)
  {
    // The first the user presses the search button, it will be a
    // new search, so invalidate it, when we show the dialog.
    mLastSearchDialogOptions = null;
    // Clearing both the last string and the last options makes the first click after showing count
    // as a new search.
    mLastSearchString = "";

    // First of all set the (last) edit field.
    mSearchEdit.setText(search);
    mReplaceEdit.setText("");
    
    // The texts are set before the base class shows the dialog; focus and the default button are
    // set afterwards.
    super.show();
    
    // Finally put the focus in the edit field.
    mSearchEdit.requestFocus();
    getDialog().setDefaultClickable(mSearchButton);
  }
  
  /* (non-Javadoc)
   * Activates the dialog and puts the focus in the search field.
   */
  @Override
  public void activate()
  {
    // Reinit last search data.
    mLastSearchDialogOptions = null;
    
    // Activate the base class.
    super.activate();

    // Finally put the focus in the edit field.
    mSearchEdit.requestFocus();
  }
  
  /*
   * (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.dialog.ISearchDialog#addSearchListener(de.dorrevia.mtext.editor.ui.dialog.ISearchDialogListener)
   */
  @Override
  public void addSearchListener(ISearchDialogListener listener)
  {
    // The list accepts duplicates: a listener added twice is notified twice, and remove drops only
    // one entry.
    mSearchListeners.add(listener);
  }
  
  /*
   * (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.dialog.ISearchDialog#removeSearchListener(de.dorrevia.mtext.editor.ui.dialog.ISearchDialogListener)
   */
  @Override
  public void removeSearchListener(ISearchDialogListener listener)
  {
    mSearchListeners.remove(listener);
  }

  /**
   * Determines the options for the search from the dialog controls.
   * @return The search options.
   */
  private SearchDialogOptions getOptions()
  {
    mOptions.setWholeWords(mWholeWordsCheck.isChecked());
    mOptions.setCaseSensitive(mCaseSensitiveCheck.isChecked());
    // The indices follow the order the items were added: direction item 1 is the backward entry
    // and scope item 0 is the from-cursor entry. Reordering the items requires changing these
    // comparisons.
    mOptions.setBackwardSearch(mDirectionGroup.getSelectedIndex() == 1);
    mOptions.setSearchFromCursor(mScopeGroup.getSelectedIndex() == 0);
    
    return mOptions;
  }

  /**
   * Checks, if any important item has changed.
   * Important means the search string, whole words, case sensitive,
   * direction and scope setting.
   */
  protected boolean checkChanged()
  {
    // Returns true and records the current state when anything differs from the last search;
    // returns false for an exact repeat.
    String newSearchString = mSearchEdit.getText();
    SearchDialogOptions newSearchDialogOptions = getOptions();
    
    // Compare with last search.
    if (newSearchString.equals(mLastSearchString) &&
        newSearchDialogOptions.equals(mLastSearchDialogOptions))
    {
      return false;
    }
    
    mLastSearchString = newSearchString;
    // A clone is stored because getOptions refills and returns the same mOptions object every
    // time. Keeping that reference would make every later comparison see identical options.
    mLastSearchDialogOptions = (SearchDialogOptions)newSearchDialogOptions.clone();
    return true;
  }
  
  /**
   * Prepare and return the search options.
   * @param searchAll The flag that indicated,
   * if the search for all update was issued.
   * @return The prepared options.
   */
  protected SearchDialogOptions prepareSearchDialogOptions(boolean searchAll)
  {
    // The returned object is the dialog's single mOptions instance, refilled on each call, so a
    // listener that keeps it sees the settings of later clicks.
    SearchDialogOptions options = getOptions();
    
    // If this is not a search across the whole document and the
    // search is repeated with unchanged settings, continue from the
    // cursor even if the scope is the entire document.
    if (!searchAll && !checkChanged() && !options.isSearchFromCursor()) {
      // options is the shared mOptions instance, and getOptions rewrites every field it sets on
      // each call, so this override only affects the current request.
      options.setSearchFromCursor(true);
    }
    
    return options;
  }
  
  /**
   * Prepare and return the replace options.
   * @return The prepared options.
   */
  protected SearchDialogOptions prepareReplaceDialogOptions(boolean replaceAll)
  {
    // The replace-all flag is also passed as searchAll, so replace-all is never treated as a
    // repeat and never updates the last-search state.
    SearchDialogOptions options = prepareSearchDialogOptions(replaceAll);
    // getOptions does not set this flag; only the replace paths do.
    options.setReplaceAll(replaceAll);
    return options;
  }
  
  //*********************************************************************
  // The listeners of the dialog buttons.
  
  /**
   * The search button was pressed.
   */
  private class SearchButtonAction implements IClickListener
  {
    @Override
    public void clickPerformed(IWidget sender)
    {
      // Add the search string to the history.
      addComboHistory(GenericSearchDialog.this.mSearchEdit);
      
      // Determine, if previous next or scope from cursor.
      SearchDialogOptions options = prepareSearchDialogOptions(false);
        
      // Loop through all listeners and send the search event.
      int cnt = mSearchListeners.size();
      // The size is read once, so a listener added while this loop runs is not notified for this
      // click.
      for (int i = 0; i < cnt; i++) {
        ((ISearchDialogListener)mSearchListeners.get(i)).search(
          GenericSearchDialog.this.mSearchEdit.getText(), options);
      }
    }
  }
      
  /**
   * The replace button was pressed.
   */
  private class ReplaceButtonAction implements IClickListener
  {
    @Override
    public void clickPerformed(IWidget sender)
    {
      // Add the search string to the history.
      addComboHistory(GenericSearchDialog.this.mSearchEdit);
      // Add the replace string to the history.
      addComboHistory(GenericSearchDialog.this.mReplaceEdit);
      
      // Determine, if previous next or scope from cursor.
      SearchDialogOptions options = prepareReplaceDialogOptions(false);
        
      // Loop through all listeners and send the replace event.
      int cnt = mSearchListeners.size();
      for (int i = 0; i < cnt; i++) {
        ((ISearchDialogListener)mSearchListeners.get(i)).replace(
          GenericSearchDialog.this.mSearchEdit.getText(),
          GenericSearchDialog.this.mReplaceEdit.getText(),
          options);
      }
    }
  }

  /**
   * The replace all button was pressed.
   */
  private class ReplaceAllButtonAction implements IClickListener
  {
    @Override
    public void clickPerformed(IWidget sender)
    {
      // Add the search string to the history.
      addComboHistory(GenericSearchDialog.this.mSearchEdit);
      // Add the replace string to the history.
      addComboHistory(GenericSearchDialog.this.mReplaceEdit);
      // Determine, if previous next or scope from cursor.
      SearchDialogOptions options = prepareReplaceDialogOptions(true);
        
      // Loop through all listeners and send the replace event.
      int cnt = mSearchListeners.size();
      for (int i = 0; i < cnt; i++) {
        ((ISearchDialogListener)mSearchListeners.get(i)).replace(
          GenericSearchDialog.this.mSearchEdit.getText(),
          GenericSearchDialog.this.mReplaceEdit.getText(),
          options);
      }
    }
  }
  
  /**
   * The cancel filter button was pressed.
   */
  private class CancelFilterButtonAction implements IClickListener
  {
    @Override
    public void clickPerformed(IWidget sender)
    {
      // Loop through all listeners and send the cancel filter event.
      int cnt = mSearchListeners.size();
      for (int i = 0; i < cnt; i++) {
        ISearchDialogListener listener = 
          (ISearchDialogListener)mSearchListeners.get(i);
        listener.cancelFilter();
      }
    }
  }
  
  /**
   * The close button was pressed.
   */
  private class CloseButtonAction implements IClickListener
  {
    @Override
    public void clickPerformed(IWidget sender)
    {
      // Simply close the dialog.
      // Loop through all listeners and send the close event.
      int cnt = mSearchListeners.size();
      for (int i = 0; i < cnt; i++) {
        ((ISearchDialogListener)mSearchListeners.get(i)).close();
      }
      // Listeners get the close event before the dialog is hidden.
      hide();
    }
  }
  
  /**
   * Add the an entry to the history of given combo.
   * @param combo The combo to add the string to the history.
   */
  private void addComboHistory(IComboBox combo)
  {
    String newString = combo.getText();
    // Empty strings are never added to the history.
    if (newString.length() == 0) {
      return;
    }
    // A string already in the list is left where it is, not moved to the top.
    IStrings items = combo.getItems();
    int dropSize = combo.getDropCount();
    
    // If this search string is not yet in the list, add it.
    if (items.indexOf(newString) == -1) {
      // Cut the list down, if it is too long.
      if (items.getCount() >= dropSize) {
        // When the count has reached the drop count, the last entry is removed before the insert,
        // so the list keeps that size. A drop count of 8 with 8 items removes index 7 and then
        // holds 8 again.
        items.remove(dropSize - 1);
      }
      // Add the new string at top of list.
      items.add(0, newString);
    }
    // Set the width of the combo again.
    combo.setWidth(EDIT_FIELD_WIDTH);
  }

  //*********************************************************************
  // Methods for ISearchDialog.
  
  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.dialog.ISearchDialog#isReplaceVisible()
   */
  @Override
  public boolean isReplaceVisible()
  {
    return mReplaceEdit.isVisible();
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.dialog.ISearchDialog#setReplaceVisible(boolean)
   */
  @Override
  public void setReplaceVisible(boolean value)
  {
    // Nothing happens when the state already matches, so the attachments change only on a real
    // switch. Close is always attached to the last visible button in the column: replace-all,
    // cancel-filter or search.
    if (value != isReplaceVisible()) {
      mReplaceAllButton.setVisible(value);
      mReplaceButton.setVisible(value);
      mReplaceEdit.setVisible(value);
      mReplaceLabel.setVisible(value);
      
      if (value) {
        // Make the close button always stick on the last button.
        if (isFilterVisible()) {
          mCloseButton.layout(0, 2, mCancelFilterButton, 3);
        } else {
          mCloseButton.layout(0, 2, mReplaceAllButton, 3);
        }
        // Re-position the whole words check box.
        mWholeWordsCheck.layout(0, 1, null, 0);
      } else {
        // Re-position the whole words check box.
        mWholeWordsCheck.layout(0, 1, null, 0);
        // Make the close button always stick on the last button.
        if (isFilterVisible()) {
          mCloseButton.layout(0, 2, mCancelFilterButton, 3);
        } else {
          mCloseButton.layout(0, 2, mSearchButton, 3);
        }
      }
    }
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.dialog.ISearchDialog#isFilterVisible()
   */
  @Override
  public boolean isFilterVisible()
  {
    return mCancelFilterButton.isVisible();
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.dialog.ISearchDialog#setFilterVisible(boolean)
   */
  @Override
  public void setFilterVisible(boolean value)
  {
    // The same rule as in setReplaceVisible applies: cancel-filter goes after replace-all when
    // replace is shown, otherwise after the search button, and close follows whichever is last.
    if (value != isFilterVisible()) {
      mCancelFilterButton.setVisible(value);
      
      if (value) {
        // Bring the cancel filter button to the right place
        if (isReplaceVisible()) {
          mCancelFilterButton.layout(0, 2, mReplaceAllButton, 3);
        } else {
          mCancelFilterButton.layout(0, 2, mSearchButton, 3);
        }
        // Finally make the close button stick on the filter button.
        mCloseButton.layout(0, 2, mCancelFilterButton, 3);
      } else {
        // Make the close button always stick on the last button.
        if (isReplaceVisible()) {
          mCloseButton.layout(0, 2, mReplaceAllButton, 3);
        } else {
          mCloseButton.layout(0, 2, mSearchButton, 3);
        }
      }
    }
  }
  
  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.dialog.ISearchDialog#isScopeVisible()
   */
  @Override
  public boolean isScopeVisible()
  {
    return mScopeGroup.isVisible();
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.dialog.ISearchDialog#setScopeVisible(boolean)
   */
  @Override
  public void setScopeVisible(boolean value)
  {
    mScopeGroup.setVisible(value);
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.dialog.ISearchDialog#isDirectionVisible()
   */
  @Override
  public boolean isDirectionVisible()
  {
    return mDirectionGroup.isVisible();
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.dialog.ISearchDialog#setDirectionVisible(boolean)
   */
  @Override
  public void setDirectionVisible(boolean value)
  {
    mDirectionGroup.setVisible(value);
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.dialog.ISearchDialog#searchString(java.lang.String)
   */
  @Override
  public void searchString(String value)
  {
    // If new string was present, set it first.
    if (value != null) {
      // A null value keeps the current search text and repeats the search with it.
      mSearchEdit.setText(value);
    }
    // Finally click the search button, to do the search.
    mSearchButton.click();
  }
  
  /*
   * (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.dialog.ISearchDialog#isFilteringOn()
   */
  @Override
  public boolean isFilteringOn()
  {
    return mFilteringOn;
  }
  
  /*
   * (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.dialog.ISearchDialog#setFilteringOn(boolean)
   */
  @Override
  public void setFilteringOn(boolean filteringOn)
  {
    // The flag and the enabled state of cancel-filter are always set together; the button's
    // visibility is controlled separately by setFilterVisible.
    mFilteringOn = filteringOn;
    mCancelFilterButton.setEnabled(filteringOn);
  }
  
  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.dialog.ISearchDialog#setDialogType(int)
   */
  @Override
  public void setDialogType(int dialogType)
  {
    // Type 0 is the filter dialog.
    if (dialogType == 0) {
      // The order matters: with replace hidden first, setFilterVisible(true) attaches the
      // cancel-filter button after the search button instead of after replace-all.
      setReplaceVisible(false);
      setScopeVisible(false);
      setDirectionVisible(false);
      setFilterVisible(true);
      
      // Set the right texts.
      getDialog().setCaption(getResourceString("SearchDialogFILTER_CAPTION"));
      mSearchLabel.setText(getResourceString("SearchDialogFILTER_LABEL"));
      mSearchButton.setText(getResourceString("SearchDialogFILTER_BUTTON"));
      
      // Adjust the attachements and size of the options group.
      mOptionsGroup.layout(0, 2, mSearchEdit, 5);
      mOptionsGroup.layout(3, 3, mScopeGroup, 0);
      mOptionsGroup.setHeight(100);
      
      // There was a resize, so pack.
      getDialog().pack();

      // Now adjust the dialog size.
      int h = mOptionsGroup.getBounds().getBottom();
      h += 10;
      getDialog().setHeight(h);
    } else {
      // Replace is shown while cancel-filter may still be visible, so close is attached to
      // cancel-filter first; setFilterVisible(false) then re-attaches close to replace-all.
      setReplaceVisible(true);
      setScopeVisible(true);
      setDirectionVisible(true);
      setFilterVisible(false);

      // Set the right texts.
      getDialog().setCaption(getResourceString("SearchDialogSEARCH_CAPTION"));
      mSearchLabel.setText(getResourceString("SearchDialogSEARCH_LABEL"));
      mSearchButton.setText(getResourceString("SearchDialogSEARCH_BUTTON"));
      
      // Adjust the attachements and size of the options group.
      mOptionsGroup.layout(1, 3, mDirectionGroup, 0);
      mOptionsGroup.layout(0, 2, mDirectionGroup, 5);
      mOptionsGroup.layout(3, 3, mScopeGroup, 0);
      mOptionsGroup.setHeight(100);
      
      // There was a resize, so pack.
      getDialog().pack();

      // Now adjust the dialog size.
      int h = mOptionsGroup.getBounds().getBottom();
      h += 10;
      getDialog().setHeight(h);
    }
  }
}
