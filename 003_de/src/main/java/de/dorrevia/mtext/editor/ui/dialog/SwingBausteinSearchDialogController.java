/*
 * Adapts a SwingBausteinSearchDialog to the IBausteinSearchDialog interface, choosing the dialog's
 * owner window from the kind of parent composite. Options are loaded from the OptionStorage at
 * construction and written back after every execute(), so settings persist across runs. Most
 * methods forward directly; execute() turns the dialog's boolean result into an int code, and
 * getResult() returns the selection only for a confirmed dialog.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IFrame;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.SwingDialog;
import de.dorrevia.mtext.editor.model.IBausteinSearchFolderDataProvider;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.editor.ui.EditorConfiguration;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.Frame;
import java.util.HashSet;
import java.util.Locale;

/**
 * Controller, der einen {@link IBausteinSearchDialog} anlegt und anzeigt.
 */
class SwingBausteinSearchDialogController implements IBausteinSearchDialog {

  /**
   * Created in the constructor with an owner that depends on the parent's type.
   */
  private final SwingBausteinSearchDialog mDialog;

  private final OptionStorage mOptionStorage;

  SwingBausteinSearchDialogController(IComposite parent, DialogFactory dialogFactory, IBausteinDialogListener dialogListener, OptionStorage optionStorage, GlobalSettings globalSettings, EditorConfiguration conf, IBausteinSearchFolderDataProvider bausteinSearchFolderDataProvider, IHelpSystemProvider helpSystem, IResourceProvider resourceProvider, String[] searchTreeRootPath, String[] searchTreeSelection) {
    // A SwingDialog parent owns the new dialog through its AWT Dialog, an IFrame through its
    // Frame; any other parent, null included, yields an unowned dialog.
    if ( parent instanceof SwingDialog ) {
      mDialog = new SwingBausteinSearchDialog(((SwingDialog)parent).getDialog(), dialogFactory, dialogListener, globalSettings, conf, bausteinSearchFolderDataProvider, helpSystem, resourceProvider, searchTreeRootPath, searchTreeSelection);
    } else if ( parent instanceof IFrame ) {
      mDialog = new SwingBausteinSearchDialog(((IFrame)parent).getFrame(), dialogFactory, dialogListener, globalSettings, conf, bausteinSearchFolderDataProvider, helpSystem, resourceProvider, searchTreeRootPath, searchTreeSelection);
    } else {
      // The cast to Frame selects the Frame-owner constructor, since a bare null would not tell
      // the overloads apart.
      mDialog = new SwingBausteinSearchDialog((Frame)null, dialogFactory, dialogListener, globalSettings, conf, bausteinSearchFolderDataProvider, helpSystem, resourceProvider, searchTreeRootPath, searchTreeSelection);
    }
    mOptionStorage = optionStorage;
    // Options are loaded once here, before any execute(), so the first show already reflects saved
    // settings.
    mDialog.loadOptions(mOptionStorage);
  }

  public int execute() {
    mDialog.selectStartFolder();
    // Being modal, show() blocks until the dialog is hidden, so getResult() below reads the final
    // outcome.
    mDialog.setModal(true);
    mDialog.show();
    int result;
    if ( mDialog.getResult() ) {
      // A confirmed dialog yields 1; any other outcome, such as closing without confirming, yields
      // 128.
      result = 1;
    } else {
      result = 128;
    }
    // Options are saved after every run, whether confirmed or not.
    mDialog.saveOptions(mOptionStorage);
    return result;
  }

  public void setModelList(IResourceInfoList modelList, FolderName base, HashSet<DocumentName> singletons) {
    // Sorts the caller's list in place by key 1, ascending, in the UI locale before the dialog
    // sees it; singletons are set first so they are known when the list is shown.
    modelList.sort(1, true, UI.getInstance().getLocale());
    mDialog.setSingletons(singletons);
    mDialog.setModelList(modelList, base);
  }

  public void clearSelectedModelList() {
    mDialog.clearSelectedModelList();
  }

  public IResourceInfoList getResult() {
    // Null stands for a cancelled dialog; the selected models are returned only when the dialog
    // result is true.
    return (mDialog.getResult() ? mDialog.getSelectedModels() : null);
  }

  public IBausteinSearchDialog.IRefreshCallback getRefreshCallback() {
    return mDialog.getRefreshCallback();
  }

  public void setRefreshCallback(IBausteinSearchDialog.IRefreshCallback value) {
    mDialog.setRefreshCallback(value);
  }

  public void setFavouritesEnabled(boolean enabled) {
    mDialog.setFavouritesEnabled(enabled);
  }

  public String[] getSearchTreeRoot() {
    return mDialog.getSearchTreeRoot();
  }

  public String getFilter() {
    return mDialog.getFilter();
  }

  public void setFilter(String value) {
    mDialog.setFilter(value);
  }

  public boolean isSearchTreeVisible() {
    // Maps the interface's search-tree naming onto the dialog's search-folder property.
    return mDialog.isSearchFolderVisible();
  }

  public void setSearchTreeVisible(boolean value) {
    mDialog.setSearchFolderVisible(value);
  }

  public void setInsertionPointRules(InsertionPointRules rules) {
    mDialog.setInsertionPointRules(rules);
  }

  public Locale getPreviewLocale() {
    return mDialog.getPreviewLocale();
  }

  public void setPreviewLocale(Locale locale) {
    mDialog.setPreviewLocale(locale);
  }

}
