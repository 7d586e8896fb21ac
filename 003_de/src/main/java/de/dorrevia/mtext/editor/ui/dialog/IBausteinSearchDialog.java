package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.HashSet;
import java.util.Locale;

/**
 * Model search dialog interface.
 *
 */
public interface IBausteinSearchDialog extends IModalDialog {

    /**
     * Interface to reload list of models on demand.
     *
     */
    public interface IRefreshCallback {

        /**
         * Reload list of models for the specified folder.
         * @param folderName New folder name.
         * @return New list of models.
         * @throws OperationFailedException if operation failed.
         */
        IResourceInfoList reloadInfoList(FolderName folderName)
                throws OperationFailedException;
    }


    /**
     * Set model info list.
     * @param modelList List to select from.
     * @param selectedFolder Pre-selected folder name.
     * @param selectedModels Pre-selected model names.
     */
    void setModelList(IResourceInfoList modelList,
            FolderName selectedFolder,
            HashSet<DocumentName> selectedModels);


    /**
     * Clear list of selected models and set selection to root-folder.
     */
    void clearSelectedModelList();


    /**
     * Get dialog result.
     * @return Dialog result.
     */
    IResourceInfoList getResult();

    /**
     * Get model reload callback implementation. Can be <code>null</code>.
     * @return Model reload callback.
     */
    IRefreshCallback getRefreshCallback();

    /**
     * Set model reload callback implementation.
     * @param cb Model reload callback.
     */
    void setRefreshCallback(IRefreshCallback cb);

    /**
     * Enable favourites menu ("add to favourites" reachable).
     * @param enable True to enable.
     */
    void setFavouritesEnabled(boolean enable);

    /**
     * Get multi-level search tree root component list.
     * @return Root component list.
     */
    String[] getSearchTreeRoot();


    /**
     * True if multi-level search tree is visible.
     * @return True if tree is visible.
     */
    boolean isSearchTreeVisible();

    /**
     * Set search tree visible.
     * @param visible True if visible.
     */
    void setSearchTreeVisible(boolean visible);

    /**
     * Insert Point Rules for document.
     * @param rules Insert point rules.
     */
    void setInsertionPointRules(InsertionPointRules rules);


    /**
     * Get filter pattern.
     * @return Filter pattern.
     */
    String getFilter();

    /**
     * Set filter pattern.
     * @param filter Filter pattern.
     */
    void setFilter(String filter);


    /**
     * Set language for preview.
     * @param loc Locale or <code>null</code>.
     */
    void setPreviewLocale(Locale loc);

    /**
     * Get selected locale for preview.
     * @return Preview Locale or <code>null</code>.
     */
    Locale getPreviewLocale();
}
