package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.editor.model.PrincipalAttributes;
import de.dorrevia.mtext.editor.ui.Favourite;
import de.dorrevia.mtext.editor.ui.FavouriteFolder;
import de.dorrevia.mtext.editor.ui.FavouriteRootFolder;
import de.dorrevia.mtext.editor.ui.PasteOption;
import de.dorrevia.mtext.editor.ui.SwingClipboard;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingPopupMenu;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.WindowConstants;

/**
 * A SWING dialog that allows managing the favourites. It presents a tree control that allows the
 * user to manage <code>FavouriteFolder</code> instances. In addition it allows to create a new
 * favourite from the clipboard content.
 */
class SwingFavouritesDialog extends SwingUIDialog
{
    private static final long                  serialVersionUID   = 1L;
    private final IFavouritesDialogListener    mListener;
    private FavouriteRootFolder                mRoot;
    private JPanel                             jContentPane       = null;
    private SwingFavouritesFolderTreePanel     panelTree          = null;
    private JSplitPane                         splitMain          = null;
    private SwingFavouritePreview              panelPreview       = null;
    private JPanel                             panelRightButtons  = null;
    private JPanel                             panelBottom        = null;
    private SwingOkCancelPanel                 panelOkCancel      = null;
    private JPanel                             panelRight         = null;
    private JPanel                             panelApplyRevert   = null;
    private TextField                          mSaveLocation      = null;
    private JButton                            buttonRename       = null;
    private JButton                            buttonRemove       = null;
    private JButton                            buttonUp           = null;
    private JButton                            buttonDown         = null;
    private JButton                            buttonInsertClipboard = null;
    private JButton                            buttonApply        = null;
    private JButton                            buttonRevert       = null;
    private JButton                            buttonNewFolder    = null;
    private Action                             actionRename;
    private Action                             actionRemove;
    private Action                             actionMoveUp;
    private Action                             actionMoveDown;
    private Action                             actionInsertClipboard;
    private Action                             actionApply;
    private Action                             actionRevert;
    private Action                             actionOk;
    private Action                             actionCancel;
    private Action                             actionNewFolder;
    private JPopupMenu                         mPopupMenu         = null;
    private final SwingLocalizator             mLocalizator;
    private boolean                            mResult;
    private boolean                            mInsertAtOpen      = false;
    private final DialogFactory                mDialogFactory;
    private final IResourceProvider            mResourceProvider;
    private IWindow                            mWindow;
    private boolean                            mIsInsertDialog;
    private boolean                            mIsSaveAsDialog;
    private boolean                            mLockedForUpdate   = false;
    private DocumentUserInformation            mCurrentUser;

    /**
     * A single backslash, rejected in favourite names together with "/".
     */
    private static final String                DIR_DELIMITER      = "\\";

    /**
     * Constructs the dialog.
     * @param owner the parent frame.
     * @param dialogFactory the dialog factory to use for opening windows.
     * @param resourceProvider resource provider.
     * @param favourites the model favourites.
     * @param listener an observer of core user actions like changing the favourites.
     * @param helpSystem the help system.
     * @param helpId the context help id of the dialog.
     * @param currentUser the user information for the current user
     * @param saveAsDialog <code>true</code> when the dialog is used to save a favourite.
     */
    public SwingFavouritesDialog(Frame owner,
            DialogFactory dialogFactory,
            IResourceProvider resourceProvider,
            FavouriteRootFolder favourites,
            IFavouritesDialogListener listener,
            IHelpSystemProvider helpSystem,
            String helpId,
            DocumentUserInformation currentUser,
            boolean saveAsDialog)
    {
        // Fields read by initialize, such as the save-as flag, must be assigned before it is
        // called. The widget tree is built there and reads them.
        super(owner, dialogFactory.getDialogConfiguration());
        mDialogFactory = dialogFactory;
        mResourceProvider = resourceProvider;
        mListener = listener;
        mCurrentUser = currentUser;
        mRoot = favourites;
        mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
        mIsSaveAsDialog = saveAsDialog;
        initialize(helpSystem, helpId);
        setLocationRelativeTo(owner);
    }

    /**
     * Constructs the dialog.
     * @param owner the parent dialog.
     * @param dialogFactory the dialog factory to use for opening windows.
     * @param resourceProvider resource provider.
     * @param favourites the model favourites.
     * @param listener an observer of core user actions like changing the favourites.
     * @param helpSystem the help system.
     * @param helpId the context help id of the dialog.
     * @param currentUser the user information for the current user
     * @param saveAsDialog <code>true</code> when the dialog is used to save a favourite.
     */
    public SwingFavouritesDialog(Dialog owner,
            DialogFactory dialogFactory,
            IResourceProvider resourceProvider,
            FavouriteRootFolder favourites,
            IFavouritesDialogListener listener,
            IHelpSystemProvider helpSystem,
            String helpId,
            DocumentUserInformation currentUser,
            boolean saveAsDialog)
    {
        // Same order as the Frame constructor: all fields are set before initialize builds the
        // widgets.
        super(owner, dialogFactory.getDialogConfiguration());
        mDialogFactory = dialogFactory;
        mResourceProvider = resourceProvider;
        mListener = listener;
        mCurrentUser = currentUser;
        mRoot = favourites;
        mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
        mIsSaveAsDialog = saveAsDialog;
        initialize(helpSystem, helpId);
        setLocationRelativeTo(owner);
    }

    /**
     * Starts editing the name of the currently selected item.
     */
    private void performRename()
    {
        // Editing starts only once the lock is held. If the shared options changed, the user was
        // offered an exit instead.
        if (startUpdate())
        {
            getPanelTree().editCurrentNode();
        }
    }

    /**
     * Removes the currently selected element / folder. Confirmation is requested for items and
     * for folders that are not empty.
     */
    private void performRemove()
    {
        if (startUpdate())
        {
            Favourite fav = getPanelTree().getCurrentItem();
            // No current item means a folder is selected. An empty folder is removed without
            // asking.
            if (fav == null)
            {
                if (!getPanelTree().getCurrentFolder().isEmpty()
                        && !mDialogFactory.okCancel("favouritesconfirmdelete.htm", //$NON-NLS-1$
                                getWindow(), 
                                mLocalizator.getString("FavouritesDialogCONFIRM_DELETE_NOT_EMPTY"))) //$NON-NLS-1$
                {
                    return;
                }
            }
            else if (!mDialogFactory.okCancel("favouritesconfirmdeleteitem.htm", //$NON-NLS-1$
                    getWindow(), 
                    mLocalizator.formatString("FavouritesDialogCONFIRM_DELETE_ITEM", fav))) //$NON-NLS-1$
            {
                return;
            }
            getPanelTree().removeCurrentNode();
        }
    }

    /**
     * Creates a new item in the current node (or in the parent folder if the current node is a
     * favourite) that represents the clipboard content.
     * @param confirmed <code>true</code> when the insert has already been confirmed.
     */
    private void performInsertClipboard(boolean confirmed)
    {
        if (startUpdate())
        {
            try
            {
                // A confirmation is requested only when the caller has not already confirmed and
                // the listener asks for it. Exceeding the favourites limit shows an error instead
                // of inserting.
                getPanelTree().insertClipboardContent(mLocalizator.getString("FavouritesDialogNEW_FAVOURITE_NAME"), //$NON-NLS-1$
                        null, null, !confirmed && mListener.isConfirmAddModelToFavourites());
            }
            catch (FavouritesLimitReached e)
            {
                mDialogFactory.errorMessage("errorfavouritelimitreached.htm", //$NON-NLS-1$
                        getWindow(), e.getLocalizedMessage()); 
            }
        }
    }

    /**
     * Creates a new folder in the current node.
     */
    private void performNewFolder()
    {
        if (startUpdate())
        {
            getPanelTree().createFolder(mLocalizator.getString("FavouritesDialogNEW_FOLDER_NAME")); //$NON-NLS-1$
        }
    }

    /**
     * Starts performing an update on the shared options. When the shared options have been changed
     * the user is asked to exit the dialog, otherwise the shared options are locked.
     * @return <code>true</code> when the dialog is locked for update.
     */
    private boolean startUpdate()
    {
        // The lock is taken on the first modifying action, not when the dialog opens. Once it is
        // held, later calls skip the change check and return true at once.
        if (!mLockedForUpdate)
        {
            UI ui = UI.getInstance();
            boolean refresh;
            try
            {
                refresh = ui.checkSharedOptionsChanged(mResourceProvider);
            }
            catch (OperationFailedException e)
            {
                mDialogFactory.errorMessage("loadfavouritesfailed.htm", //$NON-NLS-1$
                        getWindow(), 
                        e.getLocalizedMessage(), e.getMessageType());
                // A failed check is treated like a change on disk: the user is offered an exit
                // rather than editing favourites whose stored state is unknown.
                refresh = true;
            }
            if (refresh)
            {
                // Nothing is locked on this path, so the method returns false and the calling
                // action does nothing.
                confirmExit();
            }
            else
            {
                if (lockSharedOptions())
                {
                    mLockedForUpdate = true;
                    updateTitle();
                }
            }
        }
        return mLockedForUpdate;
    }

    /**
     * Request further permission to exit the dialog due to a forced reload of the shared options.
     */
    private void confirmExit()
    {
        String message = mLocalizator.getString("FavouritesDialogCONFIRM_FORCED_EXIT"); //$NON-NLS-1$
        // Answering yes leaves through performCancel, so unsaved changes are still offered for
        // saving.
        if (mDialogFactory.yesNoConfirm("confirmforcedexit.htm", //$NON-NLS-1$
                getWindow(),
                message,
                null, 2))
        {
            performCancel();
        }
    }

    /**
     * Stops an lock operation.
     */
    private void finishUpdate()
    {
        if (mLockedForUpdate)
        {
            unlockSharedOptions();
            mLockedForUpdate = false;
            updateTitle();
        }
    }

    /**
     * Locks the shared options.
     * @return <code>true</code> when the shared options could be locked.
     */
    private boolean lockSharedOptions()
    {
        UI ui = UI.getInstance();
        if (ui.lockSharedOptions(mCurrentUser))
        {
            return true;
        }
        else
        {
            // On failure the message names the user who currently holds the lock.
            showFavouritesLockedMessage();
            return false;
        }
    }

    /**
     * Unlocks the shared options.
     */
    private void unlockSharedOptions()
    {
        UI ui = UI.getInstance();
        ui.unlockSharedOptions();
    }

    /**
     * Shows that the favourites are locked.
     */
    private void showFavouritesLockedMessage()
    {
        UI ui = UI.getInstance();
        String user = ui.getSharedOptionsLockUser();
        mDialogFactory.errorMessage("errorfavouriteslocked.htm", //$NON-NLS-1$
                getWindow(),
                ui.formatMessage("ERROR_SHARED_OPTIONS_LOCKED", //$NON-NLS-1$
                        user));
    }

    @Override
    public void show()
    {
        try
        {
            super.show();
        }
        finally
        {
            // super.show() blocks until the modal dialog is hidden, so this releases the
            // shared-options lock however the dialog ends, even when show() throws. Without it, a
            // lock taken by the first edit would outlive the dialog.
            finishUpdate();
        }
    }

    /**
     * Executes when the user presses the OK button.
     */
    private void performOk()
    {
        // The dialog closes only when apply succeeds. A failed or refused apply keeps it open with
        // the edits intact.
        if (performApply())
        {
            mResult = true;
            this.setVisible(false);
        }
    }

    /**
     * Returns the parent window for modal dialogs.
     */
    private IWindow getWindow()
    {
        if (mWindow == null)
        {
            // Made on first use and reused, so all child dialogs share one parent wrapper.
            mWindow = mDialogFactory.getWidgetFactory().newDialog(this, null);
        }
        return mWindow;
    }

    /**
     * Asks whether to save the current favourites that have been modified. Returns
     * <code>false</code> when the cancel operation is stopped (result is cancel)..
     */
    private boolean confirmSave()
    {
        if (getPanelTree().isModified())
        {
            String message = mLocalizator.getString("FavouritesDialogCONFIRM_SAVE"); //$NON-NLS-1$
            switch (mDialogFactory.yesNoCancel("confirmsavefavourites.htm", //$NON-NLS-1$
                    getWindow(),
                    message, null))
            {
                // Only the values 2, 8 and 128 are handled. 2 saves through performApply and
                // closes only if that succeeds, 8 discards the changes, and 128 keeps the dialog
                // open. Any other value falls through and closes without saving.
                case 2:
                    return performApply();
                case 8:
                    return true;
                case 128:
                    return false;
            }
        }
        return true;
    }

    /**
     * Executes when the user presses the cancel button or closes the window. Checks for changes and
     * shows a message box that allows to save the changes that have been made.
     */
    private void performCancel()
    {
        // Commits a pending in-place rename so it counts as a modification before the save
        // question is asked.
        getPanelTree().stopEditing();
        if (confirmSave())
        {
            mResult = false;
            setVisible(false);
        }
    }
    
    /**
     * Returns the first item of the folder whose name matches ignoring case, or null when none
     * does. Only direct items are searched, not subfolders. name must not be null.
     */
    private Favourite getFavourite(String name, FavouriteFolder folder)
    {
        for (int j = 0; j < folder.getItemCount(); j++)
        {
            Favourite fav = folder.getItem(j);
            if (name.equalsIgnoreCase(fav.getName()))
            {
                return fav;
            }
        }
        return null;
    }

    /**
     * Applies the changes in the favourites dialog. It checks the uniqueness because renaming a
     * folder to a name that already exists and adding an item can cause name duplicates.
     */
    private boolean performApply()
    {
        if (mIsSaveAsDialog)
        {
            // In save-as mode the favourite is written into the edit tree before the normal apply.
            // That needs the lock, so a refused lock aborts the whole OK.
            if (!startUpdate())
            {
                return false;
            }
            String favName = mSaveLocation.getText();
            FavouriteFolder folder = getPanelTree().getCurrentFolder();
            // The lookup ignores case, so saving "Letter" over an existing "letter" asks to
            // overwrite it. The matched favourite is then passed on as the item to replace.
            Favourite fav = getFavourite(favName, folder);
            if (fav != null)
            {
                String question = mLocalizator.formatString("FavouritesDialogFAVOURITES_CONFIRM_OVERWRITE_FAVOURITE", //$NON-NLS-1$
                        fav.getName());
                if (!mDialogFactory.okCancel("favouritesconfirmoverwrite.htm", //$NON-NLS-1$
                        getWindow(), 
                        question))
                {
                    return false;
                }
            }
            try
            {
            getPanelTree().insertClipboardContent(favName, folder, fav, false);
            }
            catch(FavouritesLimitReached e)
            {
                mDialogFactory.errorMessage("errorfavouritelimitreached.htm", //$NON-NLS-1$
                        getWindow(), 
                        e.getLocalizedMessage());
                return false;
            }
        }
        // Ends any in-place rename first so the typed name reaches the model before the uniqueness
        // check and the isModified test.
        getPanelTree().stopEditing();
        boolean unique = checkUniqueness();
        if (unique && getPanelTree().isModified())
        {
            // The lock is requested again here, so Apply also works when no earlier edit went
            // through startUpdate.
            if (lockSharedOptions())
            {
                try
                {
                    FavouriteRootFolder editRoot = getPanelTree().getRootFolder();
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    try
                    {
                        mListener.applyChanges(editRoot);
                        // The snapshot is taken only after applyChanges succeeds, so Revert
                        // returns to the last saved state. It is a clone, so further edits in the
                        // tree do not change it.
                        mRoot = (FavouriteRootFolder) editRoot.clone();
                    }
                    catch (OperationFailedException e)
                    {
                        // On failure mRoot stays as it was and the tree stays modified, so the
                        // user can retry or revert. The finally blocks still release the lock.
                        mListener.errorMessage(e.getLocalizedMessage(),
                                "savefavouritesfailed.htm"); //$NON-NLS-1$
                        return false;
                    }
                    finally
                    {
                        this.setCursor(Cursor.getDefaultCursor());
                    }
                    getPanelTree().refresh();
                    getPanelTree().setModified(false);
                    return true;
                }
                finally
                {
                    // After an apply, both the shared lock and mLockedForUpdate are cleared. The
                    // next edit goes through startUpdate again and re-checks the shared options
                    // for outside changes.
                    unlockSharedOptions();
                    finishUpdate();
                }
            }
            return false;
        }
        return unique;
    }

    /**
     * Go through all folders and all favourite items of each folder and checks for duplicates.
     * When a duplicate is found the user is asked to confirm a new name. If the user cancels the
     * rename step the method aborts and returns <code>false</code>.
     * @return <code>true</code> when the check has been successfully performed.
     */
    private boolean checkUniqueness()
    {
        boolean result = false;
        FavouriteFolder folder = getPanelTree().getRootFolder();
        result = checkUniquenessRecursive(folder);
        return result;
    }
    
    /**
     * Appends " 1", " 2", … to currentName until the result is not in names. Example: names
     * {"Memo", "Memo 1"} and "Memo" give "Memo 2". The loop always ends because names is finite.
     */
    private static String findAlternativeName(HashSet names, String currentName) {
        int index = 0;
        String newName = null;
        do
        {
            index++;
            newName = currentName + " " + index; //$NON-NLS-1$
        }
        while (names.contains(newName));
        return newName;
    }
    
    /**
     * Folder names are compared only with other child folders of the same parent, never with
     * favourite items. Returns newName unchanged when it is free.
     */
    public static String suggestFolderName(FavouriteFolder folder, String newName) {
        HashSet names = new HashSet();
        for (int i = 0; i < folder.getChildCount(); i++)
        {
            FavouriteFolder fldr = folder.getChild(i);
            names.add(fldr.getName());
        }
        if (names.contains(newName))
        {
            return findAlternativeName(names, newName);
        }
        return newName;
    }
    
    /**
     * Favourite names are compared only with the items of the folder, never with subfolders.
     * Matching is exact, unlike the case-insensitive lookup in getFavourite.
     */
    public static String suggestFavouriteName(FavouriteFolder folder, String newName) {
        HashSet names = new HashSet();
        for (int i = 0; i < folder.getItemCount(); i++)
        {
            Favourite fav = folder.getItem(i);
            names.add(fav.getName());
        }
        if (names.contains(newName))
        {
            return findAlternativeName(names, newName);
        }
        return newName;
    }
    
    /**
     * Checks for duplicates in the child folders and favorites of the given folder. If duplicates are found
     * the user is asked to confirm a new name. If the user cancels it returns <code>false</code>. 
     * This method calls itself for the child folders.
     * @param folder the folder to check, must not be  <code>null</code>.
     * @return <code>true</code> when the subfolder could be checked. 
     */
    private boolean checkUniquenessRecursive(FavouriteFolder folder)
    {
        // Folder names and favourite names are checked as separate sets, because names.clear()
        // runs between the two loops, so a folder and a favourite in the same parent may share a
        // name. Matching is exact and case-sensitive.
        HashSet names = new HashSet();
        // child folders
        for (int i = 0; i < folder.getChildCount(); i++)
        {
            FavouriteFolder fldr = folder.getChild(i);
            String currentName = fldr.getName(); 
            // names holds only the siblings seen so far, so a generated name can still clash with
            // a later sibling. That sibling is then caught as a duplicate itself. Example: folders
            // "A", "A", "A 1" become "A", "A 1", "A 1 1".
            if (!names.add(currentName))
            {
                String newName = findAlternativeName(names, currentName);
                Object[] msgp = new Object[]
                { currentName, newName };
                String localizedMessage = mLocalizator.formatString("FavouritesDialogFAVOURITES_CONFIRM_RENAME_FOLDER", //$NON-NLS-1$
                        msgp);
                if (!mDialogFactory.okCancel("favouritesconfirmfoldernotunique.htm", //$NON-NLS-1$
                        getWindow(), 
                        localizedMessage))
                {
                    // Renames confirmed before a cancel stay applied to the edit tree. They are
                    // not rolled back.
                    return false;
                }
                // This renames the node in the edited tree in place. The saved favourites change
                // only when apply succeeds.
                fldr.setName(newName);
                names.add(newName);
            }
        }
        // favourites
        names.clear();      
        for (int i = 0; i < folder.getItemCount(); i++)
        {
            Favourite favourite = folder.getItem(i);
            String currentName = favourite.getName(); 
            if (!names.add(currentName))
            {
                String newName = findAlternativeName(names, currentName);
                Object[] msgp = new Object[]
                { currentName, newName };
                String localizedMessage = mLocalizator.formatString("FavouritesDialogFAVOURITES_CONFIRM_RENAME_FAVOURITE", //$NON-NLS-1$
                        msgp);
                if (!mDialogFactory.okCancel("favouritesconfirmfoldernotunique.htm", //$NON-NLS-1$
                        getWindow(), 
                        localizedMessage))
                {
                    return false;
                }
                favourite.setName(newName);
                names.add(newName);
            }
        }
        // go on with the child folders
        for (int i = 0; i < folder.getChildCount(); i++)
        {
            if (!checkUniquenessRecursive(folder.getChild(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Reverts the changes being made after the last apply operation. This resets the edit tree to
     * the favourites previously retrieved.
     */
    private void performRevert()
    {
        // Restores a fresh clone so repeated reverts start from the same snapshot. The lock is
        // released, so the next edit re-checks the shared options.
        getPanelTree().setRootFolder((FavouriteFolder) mRoot.clone());
        finishUpdate();
    }

    /**
     * Moves the currently selected item upwards.
     */
    private void performMoveUp()
    {
        if (startUpdate())
        {
            getPanelTree().moveSelectedUp();
        }
    }

    /**
     * Moves the currently selected item downwards.
     */
    private void performMoveDown()
    {
        if (startUpdate())
        {
            getPanelTree().moveSelectedDown();
        }
    }

    /**
     * Verifies the save location. This checks whether the
     * <code>SwingFavouritesFolderTreePanel</code> can add an item to the current folder and the
     * name is non-empty and does not contain any <code>/</code> or <code>\</code> characters.
     */
    private boolean verifySaveLocation()
    {
        SwingFavouritesFolderTreePanel tree = getPanelTree();
        // The name is checked only when a folder is current and may take a new favourite, so OK
        // stays disabled otherwise.
        if (tree.getCurrentFolder() != null && tree.canCreateFavouriteInCurrentNode())
        {
            return validateFavouriteNodeName(getSaveLocation().getText());
        }
        return false;
    }
    
    /**
     * Validates the new favourite node name. The text length must be > 0 and must not contain any
     * <code>/</code> and <code>\</code> characters.
     */
    public static boolean validateFavouriteNodeName(String text) {
        if (text.length() == 0) {
            return false;
        }
        if (text.contains(DIR_DELIMITER)) {
            return false;
        }
        if (text.contains("/")) //$NON-NLS-1$
        {
            return false;
        }
        return true; 
    }

    /**
     * Updates the action states according to the selection and the edited state.
     */
    protected void updateActionState()
    {
        SwingFavouritesFolderTreePanel tree = getPanelTree();
        // A missing user or missing attributes mean no restriction. Only explicit attributes can
        // forbid changes.
        PrincipalAttributes principalAttributes = mCurrentUser == null ? null : mCurrentUser.getPrincipalAttributes();
        boolean enabled = principalAttributes == null ? true : principalAttributes.isModifyFavouritesAllowed();
        // Without modify rights, the edit buttons are hidden and every edit action is disabled, so
        // only selection and OK/Cancel remain.
        getPanelRightButtons().setVisible(enabled);
        getPanelApplyRevert().setVisible(enabled);
        getActionRename().setEnabled(enabled && tree.canEditCurrentNode());
        getActionRemove().setEnabled(enabled && tree.canRemoveCurrentNode());
        getActionMoveUp().setEnabled(enabled && tree.canMoveSelectedUp());
        getActionMoveDown().setEnabled(enabled && tree.canMoveSelectedDown());
        getActionApply().setEnabled(enabled && tree.isModified());
        getActionRevert().setEnabled(enabled && tree.isModified());
        // The flag only matters on the first call, which made the action. Its label was fixed then
        // and does not change later.
        getActionInsertClipboard(mIsSaveAsDialog).setEnabled(enabled && tree.canCreateFavouriteInCurrentNode());
        getActionNewFolder().setEnabled(enabled && tree.canCreateFolderInCurrentNode());
        
        // update preview component
        getPanelPreview().setFavourite(tree.getCurrentItem());
        // enable the appropriate action state
        if (isSaveAsDialog())
        {
            setSaveasLocation(tree);
            // In save-as mode OK needs a valid target location. In the other modes OK needs a
            // selected favourite.
            getPanelOkCancel().setOkEnabled(verifySaveLocation());
        }
        else
        {
            getPanelOkCancel().setOkEnabled(tree.getCurrentItem() != null);
        }
    }

    /**
     * When a favourite is selected we use the name in the edit field in order to assign a naming suggestion.
     * When the selected node is a folder we use the default name, if the favourite name is not empty we 
     * leave the name untouched. 
     */
    private void setSaveasLocation(SwingFavouritesFolderTreePanel tree)
    {
        if (tree.getCurrentFolder() != null)
        {
            Favourite selectedFav = tree.getCurrentItem();
            if (selectedFav != null)
            {
                // Picking an existing favourite copies its name, so OK then saves over it after
                // the overwrite question. Picking a folder keeps a typed name and fills in a free
                // default only when the field is empty.
                getSaveLocation().setText(selectedFav.getName());
            }
            else 
            {
                if (getSaveLocation().getText().length() == 0)
                {
                    getSaveLocation().setText(suggestFavouriteName(
                            tree.getCurrentFolder(), 
                            mLocalizator.getString("FavouritesDialogNEW_FAVOURITE_NAME"))); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Updates the dialog title according to the lock state. When the user may edit the shared
     * options (hence the favourites) an asterisk is appended to the dialog title.
     */
    protected void updateTitle()
    {
        UI ui = UI.getInstance();
        boolean locked = ui.isSharedOptionsLockValid();
        StringBuffer title = new StringBuffer();
        if (isSaveAsDialog())
        {
            title.append(mLocalizator.getString("FavouritesDialogSAVE_FAVOURITE_DIALOG_TITLE")); //$NON-NLS-1$
        }
        else if (isInsertDialog())
        {      
            title.append(mLocalizator.getString("FavouritesDialogINSERT_FAVOURITE_DIALOG_TITLE")); //$NON-NLS-1$
        }
        else
        {
            title.append(mLocalizator.getString("FavouritesDialogORGANIZE_FAVOURITES_DIALOG_TITLE")); //$NON-NLS-1$
        }
        // The asterisk shows only while this dialog holds the lock and the UI still reports that
        // lock as valid.
        if (locked && mLockedForUpdate)
        {
            title.append("*"); //$NON-NLS-1$
        }
        setTitle(title.toString());
    }
    
    /**
     * Initializes the dialog.
     */
    private void initialize(IHelpSystemProvider helpSystem, String helpId)
    {
        this.setModal(true);
        // Closing from the window frame does nothing by itself. The listener below routes it
        // through performCancel, so unsaved changes are still offered for saving.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setSize(300, 200);
        this.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                performCancel();
            }
        });
        this.setContentPane(getJContentPane());
        // The tree panel must exist to test the clipboard, which getPanelTree creates here if the
        // content pane has not. The first creation of the action fixes its label from
        // mIsSaveAsDialog.
        getActionInsertClipboard(mIsSaveAsDialog).setEnabled(SwingClipboard
                .hasKnownFormat(getPanelTree(), PasteOption.FORMATED, false));
        // The tree edits a clone, so mRoot keeps the last applied state for Revert and the save
        // question.
        getPanelTree().setRootFolder((FavouriteFolder) mRoot.clone());
        applyDialogConfiguration();
        pack();
        // The proportional divider is set after pack() so the split pane has a size to halve.
        splitMain.setDividerLocation(0.5);
        addWindowListener(new SwingWindowListener());
        // Every dialog starts in insert mode. setInsertDialog acts only on a change of mode, so
        // calling it with true changes nothing.
        mIsInsertDialog = true;
        updateTitle();
        // The packed size becomes the minimum, so the dialog cannot be shrunk below its initial
        // layout.
        SwingUtil.setMinimumSize(this, getWidth(), getHeight());
        helpSystem.enableHelpKey(getRootPane(), helpId);
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane()
    {
        if (jContentPane == null)
        {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getSplitMain(), BorderLayout.CENTER);
            jContentPane.add(getPanelBottom(), BorderLayout.SOUTH);
            jContentPane.add(getPanelRight(), BorderLayout.EAST);
        }
        return jContentPane;
    }

    /**
     * This method initializes splitMain
     * 
     * @return javax.swing.JSplitPane
     */
    private JSplitPane getSplitMain()
    {
        if (splitMain == null)
        {
            splitMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, getPanelTree(), getPanelPreview());
            splitMain.setFocusable(false);
        }
        return splitMain;
    }

    /**
     * This method initializes panelPreview
     * 
     * @return SwingFavouritePreview
     */
    private SwingFavouritePreview getPanelPreview()
    {
        if (panelPreview == null)
        {
            panelPreview = new SwingFavouritePreview(mLocalizator, mResourceProvider);
        }
        return panelPreview;
    }

    /**
     * This method initializes panelTree
     * 
     * @return SwingFavouritesFolderTreePanel
     */
    private SwingFavouritesFolderTreePanel getPanelTree()
    {
        if (panelTree == null)
        {
            // getWindow() wraps this dialog for child dialogs, so the tree's own prompts are
            // parented to it. The favourites limit is read once here.
            panelTree = new SwingFavouritesFolderTreePanel(getWindow(), mDialogFactory, 
                    mLocalizator, mListener.getFavouritesLimit());
            panelTree.setPreferredSize(new java.awt.Dimension(300, 200));
            panelTree.addStateChangedListener(new SwingFavouritesFolderTreePanel.StateChangeListener()
            {
                public void stateChanged(SwingFavouritesFolderTreePanel sender)
                {
                    // Every change in the tree's selection or state recomputes the buttons, the
                    // preview and OK.
                    updateActionState();
                }
            });
            panelTree.setPopupMenu(getTreePopupMenu());
            panelTree.setMultiSelect(false);
        }
        return panelTree;
    }

    /**
     * This method initializes mPopupMenu
     * 
     * @return javax.swing.JPopupMenu
     */
    private JPopupMenu getTreePopupMenu()
    {
        if (mPopupMenu == null)
        {
            mPopupMenu = new SwingPopupMenu();
            mPopupMenu.add(getActionRename());
            mPopupMenu.add(getActionRemove());
            mPopupMenu.add(getActionMoveUp());
            mPopupMenu.add(getActionMoveDown());
            mPopupMenu.addSeparator();
            mPopupMenu.add(getActionNewFolder());
            // In save-as mode the same action means "new favourite" and has a button-free role, so
            // it is left out of the popup.
            if (!isSaveAsDialog()) 
            {
                mPopupMenu.add(getActionInsertClipboard(false));
            }
        }
        return mPopupMenu;
    }

    /**
     * This method initializes panelRightButtons
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPanelRightButtons()
    {
        if (panelRightButtons == null)
        {
            GridLayout gridLayout = new GridLayout();
            // Six rows are kept even in save-as mode, where only five buttons are added, so the
            // buttons keep the same height in both modes.
            gridLayout.setRows(6);
            gridLayout.setVgap(2);
            gridLayout.setColumns(1);
            panelRightButtons = new JPanel();
            panelRightButtons.setLayout(gridLayout);
            panelRightButtons.add(getButtonRemove(), null);
            panelRightButtons.add(getButtonNewFolder(), null);
            panelRightButtons.add(getButtonRename(), null);
            panelRightButtons.add(getButtonUp(), null);
            panelRightButtons.add(getButtonDown(), null);
            if (!mIsSaveAsDialog) 
            {
                panelRightButtons.add(getButtonInsertClipboard(), null);
            }
        }
        return panelRightButtons;
    }

    /**
     * This method initializes panelBottom
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPanelBottom()
    {
        if (panelBottom == null)
        {
            panelBottom = new JPanel();
            panelBottom.setLayout(new BorderLayout());
            // The name field exists only for save-as. In other modes getSaveLocation is never
            // reached through the layout.
            if (mIsSaveAsDialog)
            {
                JLabel name = new JLabel();
                mLocalizator.setupLabel("FavouritesDialogFAVOURITES_SAVE_LOCATION", name); //$NON-NLS-1$
                name.setLabelFor(getSaveLocation());
                panelBottom.add(name, BorderLayout.WEST);
                panelBottom.add(getSaveLocation(), BorderLayout.CENTER);
            }
            panelBottom.add(getPanelOkCancel(), BorderLayout.SOUTH);
        }
        return panelBottom;
    }

    /**
     * This method initializes mSaveLocation
     * 
     * @return java.awt.TextField
     */
    private TextField getSaveLocation()
    {
        if (mSaveLocation == null)
        {
            mSaveLocation = new TextField();
            mSaveLocation.addTextListener(new java.awt.event.TextListener()
            {
                public void textValueChanged(java.awt.event.TextEvent e)
                {
                    // OK is re-validated on every keystroke, not only on selection changes.
                    getPanelOkCancel().setOkEnabled(verifySaveLocation());
                }
            });
            mSaveLocation.addFocusListener(new java.awt.event.FocusListener()
            {
                public void focusLost(java.awt.event.FocusEvent e)
                {
                }

                public void focusGained(java.awt.event.FocusEvent e)
                {
                    // Selecting all on focus lets typing replace a suggested name instead of
                    // appending to it.
                    mSaveLocation.selectAll();
                }

            });
        }
        return mSaveLocation;
    }

    /**
     * This method initializes buttonInsertClipboard
     * 
     * @return javax.swing.JButton
     */
    private JButton getButtonInsertClipboard()
    {
        if (buttonInsertClipboard == null)
        {
            buttonInsertClipboard = new JButton();
            buttonInsertClipboard
                    .setAction(getActionInsertClipboard(mIsSaveAsDialog));
        }
        return buttonInsertClipboard;
    }

    /**
     * This method initializes buttonNewFolder
     * 
     * @return javax.swing.JButton
     */
    private JButton getButtonNewFolder()
    {
        if (buttonNewFolder == null)
        {
            buttonNewFolder = new JButton();
            buttonNewFolder.setAction(getActionNewFolder());
        }
        return buttonNewFolder;
    }

    /**
     * This method initializes actionNewFolder
     * 
     * @return javax.swing.Action
     */
    private Action getActionNewFolder()
    {
        if (actionNewFolder == null)
        {
            actionNewFolder = new AbstractAction()
            {
                private static final long serialVersionUID = 3957662569200252694L;

                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    performNewFolder();
                }
            };
            mLocalizator.setupAction("FavouritesDialogac_NEW_FOLDER", actionNewFolder); //$NON-NLS-1$
        }
        return actionNewFolder;
    }

    /**
     * This method initializes actionInsertClipboard
     * 
     * @return javax.swing.Action
     */
    private Action getActionInsertClipboard(boolean isSaveAs)
    {
        if (actionInsertClipboard == null)
        {
            actionInsertClipboard = new AbstractAction()
            {
                private static final long serialVersionUID = -5696549274463868609L;

                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    performInsertClipboard(false);
                }
            };
            if (isSaveAs)
            {
                mLocalizator.setupAction("FavouritesDialogac_NEW_FAVOURITE", actionInsertClipboard); //$NON-NLS-1$
            }
            else
            {
                mLocalizator.setupAction("FavouritesDialogac_INSERT_CLIPBOARD", actionInsertClipboard); //$NON-NLS-1$
            }
        }
        return actionInsertClipboard;
    }

    /**
     * This method initializes panelOkCancel
     * 
     * @return de.dorrevia.mtext.editor.ui.dialog.SwingOkCancelPanel
     */
    private SwingOkCancelPanel getPanelOkCancel()
    {
        if (panelOkCancel == null)
        {
            panelOkCancel = new SwingOkCancelPanel();
            panelOkCancel.addOkListener(getActionOk());
            panelOkCancel.addCancelListener(getActionCancel());
            panelOkCancel.setupDefaultButton(getRootPane());
        }
        return panelOkCancel;
    }

    /**
     * This method initializes actionOk
     * 
     * @return javax.swing.Action
     */
    private Action getActionOk()
    {
        if (actionOk == null)
        {
            actionOk = new AbstractAction()
            {
                private static final long serialVersionUID = -3049031270910401521L;

                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    performOk();
                }
            };
        }
        return actionOk;
    }

    /**
     * This method initializes actionCancel
     * 
     * @return javax.swing.Action
     */
    private Action getActionCancel()
    {
        if (actionCancel == null)
        {
            actionCancel = new AbstractAction()
            {
                private static final long serialVersionUID = 1182392070799875095L;

                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    performCancel();
                }
            };
        }
        return actionCancel;
    }

    /**
     * This method initializes buttonRemove
     * 
     * @return javax.swing.JButton
     */
    private JButton getButtonRemove()
    {
        if (buttonRemove == null)
        {
            buttonRemove = new JButton();
            buttonRemove.setAction(getActionRemove());
        }
        return buttonRemove;
    }

    /**
     * This method initializes actionRemove
     * 
     * @return javax.swing.Action
     */
    private Action getActionRemove()
    {
        if (actionRemove == null)
        {
            actionRemove = new AbstractAction()
            {
                private static final long serialVersionUID = 4556635220918335103L;

                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    performRemove();
                }
            };
            mLocalizator.setupAction("FavouritesDialogac_REMOVE", actionRemove); //$NON-NLS-1$
        }
        return actionRemove;
    }

    /**
     * This method initializes buttonRename
     * 
     * @return javax.swing.JButton
     */
    private JButton getButtonRename()
    {
        if (buttonRename == null)
        {
            buttonRename = new JButton();
            buttonRename.setAction(getActionRename());
        }
        return buttonRename;
    }

    /**
     * This method initializes actionRename
     * 
     * @return javax.swing.Action
     */
    private Action getActionRename()
    {
        if (actionRename == null)
        {
            actionRename = new AbstractAction()
            {
                private static final long serialVersionUID = 6086172098382847860L;

                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    performRename();
                }
            };
            mLocalizator.setupAction("FavouritesDialogac_RENAME", actionRename); //$NON-NLS-1$
        }
        return actionRename;
    }

    /**
     * This method initializes actionRevert
     * 
     * @return javax.swing.Action
     */
    private Action getActionRevert()
    {
        if (actionRevert == null)
        {
            actionRevert = new AbstractAction()
            {
                private static final long serialVersionUID = 2164562414564628957L;

                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    performRevert();
                }
            };
            mLocalizator.setupAction("FavouritesDialogac_REVERT", actionRevert); //$NON-NLS-1$
        }
        return actionRevert;
    }

    /**
     * This method initializes actionApply
     * 
     * @return javax.swing.Action
     */
    private Action getActionApply()
    {
        if (actionApply == null)
        {
            actionApply = new AbstractAction()
            {
                private static final long serialVersionUID = 2344010894018308621L;

                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    performApply();
                }
            };
            mLocalizator.setupAction("FavouritesDialogac_APPLY", actionApply); //$NON-NLS-1$
        }
        return actionApply;
    }

    /**
     * This method initializes actionMoveUp
     * 
     * @return javax.swing.Action
     */
    private Action getActionMoveUp()
    {
        if (actionMoveUp == null)
        {
            actionMoveUp = new AbstractAction()
            {
                private static final long serialVersionUID = -525442711249877054L;

                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    performMoveUp();
                }
            };
            mLocalizator.setupAction("FavouritesDialogac_MOVE_UP", actionMoveUp); //$NON-NLS-1$
        }
        return actionMoveUp;
    }

    /**
     * This method initializes actionMoveDown
     * 
     * @return javax.swing.Action
     */
    private Action getActionMoveDown()
    {
        if (actionMoveDown == null)
        {
            actionMoveDown = new AbstractAction()
            {
                private static final long serialVersionUID = 6986182892624489817L;

                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    performMoveDown();
                }
            };
            mLocalizator.setupAction("FavouritesDialogac_MOVE_DOWN", actionMoveDown); //$NON-NLS-1$
        }
        return actionMoveDown;
    }

    /**
     * This method initializes buttonUp
     * 
     * @return javax.swing.JButton
     */
    private JButton getButtonUp()
    {
        if (buttonUp == null)
        {
            buttonUp = new JButton();
            buttonUp.setAction(getActionMoveUp());
        }
        return buttonUp;
    }

    /**
     * This method initializes buttonDown
     * 
     * @return javax.swing.JButton
     */
    private JButton getButtonDown()
    {
        if (buttonDown == null)
        {
            buttonDown = new JButton();
            buttonDown.setAction(getActionMoveDown());
        }
        return buttonDown;
    }

    /**
     * This method initializes panelRight
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPanelRight()
    {
        if (panelRight == null)
        {
            panelRight = new JPanel();
            panelRight.setLayout(new BorderLayout());
            panelRight.add(getPanelRightButtons(), BorderLayout.NORTH);
            // Apply and Revert are not shown in save-as mode, where OK performs the apply.
            if (!mIsSaveAsDialog)
            {
                panelRight.add(getPanelApplyRevert(), BorderLayout.SOUTH);
            }
        }
        return panelRight;
    }

    /**
     * This method initializes panelApplyRevert
     * 
     * @return java.awt.Component
     */
    private java.awt.Component getPanelApplyRevert()
    {
        if (panelApplyRevert == null)
        {
            panelApplyRevert = new JPanel();
            GridLayout layout = new GridLayout();
            layout.setVgap(2);
            layout.setRows(2);
            layout.setColumns(1);
            panelApplyRevert.setLayout(layout);
            panelApplyRevert.add(getButtonApply());
            panelApplyRevert.add(getButtonRevert());
        }
        return panelApplyRevert;
    }

    /**
     * This method initializes buttonApply
     * 
     * @return javax.swing.JButton
     */
    private JButton getButtonApply()
    {
        if (buttonApply == null)
        {
            buttonApply = new JButton();
            buttonApply.setAction(getActionApply());
        }
        return buttonApply;
    }

    /**
     * This method initializes buttonRevert
     * 
     * @return javax.swing.JButton
     */
    private JButton getButtonRevert()
    {
        if (buttonRevert == null)
        {
            buttonRevert = new JButton();
            buttonRevert.setAction(getActionRevert());
        }
        return buttonRevert;
    }

    /**
     * Returns the user interaction result.
     */
    public boolean isResult()
    {
        return mResult;
    }

    /**
     * Executes the insert clipboard command when the dialog is opened and the insert at open flag
     * is set.
     */
    private class SwingWindowListener implements WindowListener
    {

        public void windowActivated(WindowEvent e)
        {}

        public void windowClosed(WindowEvent e)
        {}

        public void windowClosing(WindowEvent e)
        {}

        public void windowDeactivated(WindowEvent e)
        {}

        public void windowDeiconified(WindowEvent e)
        {}

        public void windowIconified(WindowEvent e)
        {}

        public void windowOpened(WindowEvent e)
        {
            // The flag is cleared before inserting, so the insert runs only once even if the
            // window is opened again. true skips the add confirmation because the caller has
            // already asked.
            if (isInsertAtOpen())
            {
                setInsertAtOpen(false);
                performInsertClipboard(true);
            }
        }

    }

    /**
     * Returns the insert at open flag. When it is set to <code>true</code> the insert favourite
     * command will executed immediately after the dialog is opened.
     */
    boolean isInsertAtOpen()
    {
        return mInsertAtOpen;
    }

    void setInsertAtOpen(boolean insertAtOpen)
    {
        mInsertAtOpen = insertAtOpen;
    }

    /**
     * Returns the favourite that has been selected in the dialog, or <code>null</code> when no
     * favourite is selected.
     */
    public Favourite getSelectedFavourite()
    {
        // The tree panel is created during construction, so this is non-null after the
        // constructor. Returns null when a folder or nothing is selected.
        return panelTree.getCurrentItem();
    }

    /**
     * Whether this dialog has been opened as insert dialog.
     */
    boolean isInsertDialog()
    {
        return mIsInsertDialog;
    }

    boolean isSaveAsDialog()
    {
        return mIsSaveAsDialog;
    }

    void setInsertDialog(boolean isInsertDialog)
    {
        // Repeating the current mode is ignored. Outside insert mode OK is hidden and Cancel is
        // labelled as close.
        if (mIsInsertDialog != isInsertDialog)
        {
            mIsInsertDialog = isInsertDialog;
            if (isInsertDialog)
            {
                getPanelOkCancel().setButtonsText(mLocalizator, "FavouritesDialogOK_BTN_TEXT", //$NON-NLS-1$
                        "FavouritesDialogCANCEL_BTN_TEXT"); //$NON-NLS-1$
                getPanelOkCancel().setOkVisible(true);
                updateTitle();
                getPanelTree().setMultiSelect(false);
            }
            else
            {
                getPanelOkCancel().setButtonsText(mLocalizator, "FavouritesDialogOK_BTN_TEXT", //$NON-NLS-1$
                        "FavouritesDialogCLOSE_BTN_TEXT");
                getPanelOkCancel().setOkVisible(false);
                updateTitle();
                getPanelTree().setMultiSelect(false);
            }
            // The default button is bound again because OK may have been shown or hidden.
            getPanelOkCancel().setupDefaultButton(getRootPane());
        }
    }

    /**
     * Loads the dialog options.
     */
    void loadOptions(OptionStorage optionStorage)
    {
        optionStorage = optionStorage
                .getSubStorage("favouritesdialog"); //$NON-NLS-1$
        FavouritesDialogOptions options = new FavouritesDialogOptions();
        options.load(optionStorage);
        Dimension d = new Dimension(options.getWindowWidth(), options.getWindowHeight());
        // A stored size is used only when both sides are positive. Otherwise the packed size
        // stays.
        if (d.width > 0 && d.height > 0)
        {
            this.setSize(d);
        }
        int split = options.getSplitterWidth();
        // The divider is compared with the stored width. Example: width 600 with splitter 250 is
        // applied, while splitter 700 or a missing width leaves the divider where it was.
        if (split > 0 && split < d.width)
        {
            splitMain.setDividerLocation(split);
        }
        Container parent = getParent();
        // Re-centres for the possibly new size: first on the screen, then relative to the parent.
        setLocationRelativeTo(null);
        setLocationRelativeTo(parent);
    }

    /**
     * Saves the dialog options.
     */
    void saveOptions(OptionStorage optionStorage)
    {
        optionStorage = optionStorage
                .getSubStorage("favouritesdialog"); //$NON-NLS-1$
        FavouritesDialogOptions options = new FavouritesDialogOptions();
        // Loading first keeps any other values in the sub-storage when the options are stored
        // again.
        options.load(optionStorage);
        Dimension d = this.getSize();
        options.setWindowHeight(d.height);
        options.setWindowWidth(d.width);
        options.setSplitterWidth(splitMain.getDividerLocation());
        options.store(optionStorage);
    }
}
