/*
 * Backs a template selection panel with a folder tree model and a template table model, both built
 * over one template search tree root. The outer model resolves that root once in its constructor,
 * optionally walking down to a configured sub-folder, applies the configured filter and loads the
 * favourites. The tree and table models are created on first request and register themselves as
 * listeners. Quick-search text, filter toggling and favourite changes are pushed into the search
 * tree root and then broadcast, so the tree rebuilds its structure and the table drops its cached
 * resource array. The table loads resources from the folder it was last given and sorts them
 * alphabetically unless that folder reports a custom sort order.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.api.AbstractSearchTreeFolder;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolderBase;
import de.dorrevia.mtext.docstore.model.project.FavouriteTemplateSearchTreeFolder;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFolderBase;
import de.dorrevia.mtext.docstore.model.project.TemplateSearchTreeFolderWithFavourites;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.SelectionResult;
import de.dorrevia.mtext.prefs.FavouriteResource;
import de.dorrevia.mtext.prefs.FavouriteResources;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class TemplateSearchTreeApplicationSelectionPanelModel
{
    /**
     * Callback both inner models implement so the outer model can tell them that the search tree
     * content changed; they are called in the order they registered.
     */
    private interface FolderTreeChangedListener
    {
        public void folderTreeChanged();
    }

    /**
     * Swing tree model that exposes folders only: children come from getSubFolder and child counts
     * from the folder's sub-folder list, so resources never appear as tree nodes. Errors from a
     * folder are reported and turned into null, zero, -1 or non-leaf answers.
     */
    protected class TemplateFolderTreeModel implements TreeModel, FolderTreeChangedListener
    {
        private SearchTreeFolderBase mRoot;
        /**
         * Listeners registered by the tree view; they are notified only of whole-structure
         * changes.
         */
        ArrayList<TreeModelListener> mListeners = new ArrayList<TreeModelListener>();

        TemplateFolderTreeModel(SearchTreeFolderBase templateSearchTree, FavouriteResources favourites)
        {
            String favouriteFolderName = mLocalizator.getString("FavouriteFolderName");
            // Wraps the given search tree in a root that also carries the favourites under a
            // localized folder name; mLocalizator is already set here because this model is only
            // built after the outer constructor has finished.
            this.mRoot = new TemplateSearchTreeFolderWithFavourites(favouriteFolderName, favourites, templateSearchTree, templateSearchTree.getFactory(), mShowFavourites);
        }
        
        @Override
        public Object getRoot()
        {
            return mRoot;
        }

        public void setRoot(SearchTreeFolderBase root)
        {
            this.mRoot = root;
            // Listeners are told the whole structure changed from the new root down, since a
            // previously shown path may no longer exist.
            this.folderTreeChanged();
        }

        @Override
        public void folderTreeChanged()
        {
            // A structure change at the root makes listening views reload every node below it,
            // which is how quick-search and filter changes become visible in the tree.
            fireTreeStructureChanged(this, new TreePath(mRoot));
        }

        void refreshFavourites()
        {
            // Refreshes the wrapping root so its favourites folder reflects additions and removals
            // made in changeFavourite.
            mRoot.refresh();        
        }

        /**
         * Resolves the given folder names, starting at the root, to the nodes of a tree path.
         * Names that cannot be found are skipped.
         * 
         * @param path the folder names
         * @return the nodes found, beginning with the root
         */
        public Object[] findPath(String[] path)
        {
            // Path holen
            ArrayList result = new ArrayList();
            Object parent = mRoot;
            result.add(parent);
            // A name with no matching child is skipped without descending, so the next name is
            // looked up under the same parent; e.g. names {"A","X","B"} where only A and A/B exist
            // give root, A, A/B.
            for (int i = 0; i < path.length; i++)
            {
                // Ordner suchen, der dem aktuellen Namen entspricht:
                int childCount = getChildCount(parent);
                for (int j = 0; j < childCount; j++)
                {                   
                    Object child = getChild(parent, j);
                    // Matching uses each child's toString, so it depends on how a folder renders
                    // its name.
                    if (child.toString().equals(path[i]))
                    {
                        parent = child;
                        result.add(parent);
                        break;
                    }
                }
            }
            return result.toArray();
        }
        
        @Override
        public Object getChild(Object parent, int index)
        {
            // Only search tree folders have children; any other node, including a null parent,
            // yields null.
            if (parent instanceof SearchTreeFolderBase)
            {
                try
                {
                    return ((SearchTreeFolderBase)parent).getSubFolder(index);
                }
                catch (IOException ex)
                {
                    Debug.reportException(ex.getLocalizedMessage(), ex);
                    return null;
                }
            }
            return null;
        }

        @Override
        public int getChildCount(Object parent)
        {
            int result = 0;
            if (parent instanceof SearchTreeFolderBase)
            {
                try
                {
                    // The count is the size of the sub-folder list, matching the indices getChild
                    // passes to getSubFolder; if loading fails the count stays 0 and the view
                    // shows no children.
                    result = ((SearchTreeFolderBase)parent).getSubFoldersAsList().size();
                }
                catch (IOException ex)
                {
                    Debug.reportException(ex.getMessage(), ex);
                }
            }
            return result;
        }

        @Override
        public int getIndexOfChild(Object parent, Object child)
        {
            if (child == null)
            {
                // -1 is the TreeModel answer for a child that is not found; non-folder parents and
                // failed lookups get it too.
                return -1;
            }

            if (parent instanceof SearchTreeFolderBase)
            {
                try
                {
                    return ((SearchTreeFolderBase)parent).getChildIndex(child);
                }
                catch (IOException ex)
                {
                    Debug.reportException(ex.getLocalizedMessage(), ex);
                    return -1;
                }
            }

            return -1;

        }

        @Override
        public boolean isLeaf(Object node)
        {
            // Templates are always leaves; folders are leaves only without sub-folders, and a
            // failed check falls through to false so the folder still shows as expandable.
            if (node instanceof IDocumentTemplate)
            {
                return true;
            }
            if (node instanceof SearchTreeFolderBase)
            {
                try
                {
                    return !((SearchTreeFolderBase)node).hasSubFolders();
                }
                catch (IOException ex)
                {
                    Debug.reportException(ex.getMessage(), ex);
                }
            }
            return false;
        }

        /**
         * The tree is not editable, so edits coming from the view are ignored.
         */
        @Override
        public void valueForPathChanged(TreePath path, Object newValue)
        {
        }

        @Override
        public void addTreeModelListener(TreeModelListener l)
        {
            mListeners.add(l);
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l)
        {
            mListeners.remove(l);
        }

        /**
         * Notifies all listeners that have registered interest for notification
         * on this event type. The event instance is lazily created using the
         * parameters passed into the fire method.
         * 
         * @param source
         *            the node where the tree model has changed
         * @param path
         *            the path to the root node
         */
        private void fireTreeStructureChanged(Object source, TreePath path)
        {
            TreeModelEvent e = null;
            // Notify listeners of the change
            for (TreeModelListener tml : mListeners)
            {
                if (e == null)
                {
                    e = new TreeModelEvent(source, path);
                }
                tml.treeStructureChanged(e);
            }
        }
    }
    
    /**
     * Model for a table which contains templates as well as their description.
     *
     */
    protected class TemplateTableModel extends DefaultTableModel implements FolderTreeChangedListener
    {
        
        /**
         * Column positions used by getColumnName, getValueForColumn and the comparator.
         */
        public static final int COLUMN_TEMPLATE_IDX = 0;
        
        public static final int COLUMN_DESCRIPTION_IDX = 1;
        
        /**
         * Folder whose resources fill the table; replaced by setFolderBase when another folder is
         * selected.
         */
        private SearchTreeFolderBase mFolderBase;        
        
        /**
         * Cached resources of mFolderBase, null until first read; setting it to null forces a
         * reload from the folder on the next row query.
         */
        private IResourceInfo[] mResources;

        /**
         * Current sort mode; taken from the folder in setFolderBase and forced to alpha by sort.
         */
        private String mSortOrder = SORT_ORDER_ALPHA;
        
        public static final String SORT_ORDER_ALPHA = "alpha";

        public static final String SORT_ORDER_CUSTOM = "custom";

        /**
         * Switches the table to another folder and drops the cached rows. Folders that report a
         * sort order decide whether the rows get sorted by the given column and direction; any
         * other folder is treated as alphabetical.
         */
        public void setFolderBase(SearchTreeFolderBase folderBase, int columnIndex, boolean ascending)
        {
            this.mFolderBase = folderBase;
            mResources = null;

            // update sort order:
            if (folderBase instanceof AbstractSearchTreeFolderBase)
            {
                AbstractSearchTreeFolderBase atfb = (AbstractSearchTreeFolderBase) folderBase;
                mSortOrder = atfb.getSortOrder();
            }
            else
            {
                mSortOrder = SORT_ORDER_ALPHA;
            }
                        
            // Compared ignoring case, so "ALPHA" also sorts; any other value, null included, keeps
            // the order in which the folder returns its resources.
            if (SORT_ORDER_ALPHA.equalsIgnoreCase(mSortOrder))
            {                
                // sort loads the resources afresh, sorts that cached array in place and then fires
                // a data change itself.
                sort(columnIndex, ascending);
            }
            else
            {
                fireTableDataChanged();
            }
        }

        public SearchTreeFolderBase getFolderBase()
        {
            return mFolderBase;
        }

        @Override
        public void folderTreeChanged()
        {
            // Dropping the cache lets the next getRowCount or getValueAt reload from the folder,
            // picking up quick-search and filter changes.
            this.mResources = null;
            fireTableDataChanged();            
        }

        TemplateTableModel(AbstractSearchTreeFolder folderBase)
        {
            // The table starts on the search tree root, which the outer constructor obtained as a
            // SearchTreeFolderBase, so the cast matches.
            this.mFolderBase = (SearchTreeFolderBase)folderBase;
        }        
        
        @Override
        public int getColumnCount()
        {
            // Two columns: the template itself and its description.
            return 2;
        }
        
        public String getColumnName(int column) 
        {
            // Captions come from the localizator; any other column index gets null.
            switch(column)
            {
                case COLUMN_TEMPLATE_IDX:
                    return getLocalizator().getString("TemplateTable_columnTemplateCaption");
                case COLUMN_DESCRIPTION_IDX:
                    return getLocalizator().getString("TemplateTable_columnDescriptionCaption");
                default:
                    return null;                    
            }
        }

        private Localizator getLocalizator()
        {
            return mLocalizator;
        }

        @Override
        public boolean isCellEditable(int row, int column)
        {
            // Rows only display templates, so no cell accepts edits.
            return false;
        }
        
        public Object getTemplateAt(int rowIndex)
        {
            // The template column holds the resource object itself, so this returns the
            // IResourceInfo at that row, or null for an index outside the rows.
            return getValueAt(rowIndex, COLUMN_TEMPLATE_IDX);
        }
        
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            Object resource = getResource(rowIndex);
            return getValueForColumn(resource, columnIndex);
        }

        /** 
         * Returns a table value (column value) for the given object.
         * @param obj The object whose value is returned.
         * @param columnIndex The index of the column to return the object's value for.
         * @return The object itself, or its description for the description column.
         */
        private Object getValueForColumn(Object obj, int columnIndex)
        {
            switch(columnIndex)
            {
                case COLUMN_TEMPLATE_IDX:
                    return obj;
                case COLUMN_DESCRIPTION_IDX:
                    // Descriptions exist only for document templates; other resources and null
                    // descriptions show as empty text, so this column always yields strings for
                    // the comparator.
                    if (obj instanceof IDocumentTemplate)
                    {
                        String description = ((IDocumentTemplate) obj).getDescription();
                        return description == null ? "" : description;
                    }
                    else
                    {
                        return "";
                    }
                default:
                    // Unknown columns fall back to the object itself, like the template column.
                    return obj;
            }
        }

        public int getRowCount()
        {
            IResourceInfo[] resources = this.getResources();
            // No folder, or a failed load, counts as zero rows.
            return resources == null ? 0 : resources.length;
        }
        
        public int findTemplate(Object template)
        {
            // Compares by identity, so the argument must be the same instance the table holds, not
            // an equal copy; getRowCount is evaluated on each pass but reads the cache after the
            // first load.
            for (int i = 0 ; i < getRowCount() ; i++)
            {
                if (template == getTemplateAt(i))
                {
                    return i;
                }
            }
            return -1;
        }

        private IResourceInfo[] getResources()
        {
            if (mResources == null)
            {
                // The instanceof check also guards against a null folder. A failed load leaves
                // mResources null, so each later call tries again.
                if (mFolderBase instanceof SearchTreeFolderBase)
                {
                    try
                    {
                        List<IResourceInfo> resourceList = mFolderBase.getResourcesAsList();
                        // Kept as an array so sort can reorder the cached rows in place and
                        // getResource can index them directly.
                        mResources = resourceList.toArray(new IResourceInfo[0]);
                    }
                    catch (IOException ex)
                    {
                        Debug.reportException(ex.getLocalizedMessage(), ex);
                    }
                }
            }

            return mResources;
        }
        
        public void sort(int column, boolean ascending)
        {
            // Any explicit sort switches the table to alphabetical mode, even when the folder had
            // a custom order.
            mSortOrder = TemplateSearchTreeApplicationSelectionPanelModel.TemplateTableModel.SORT_ORDER_ALPHA;
            IResourceInfo[] resources = getResources();
            if (resources != null)
            {
                Arrays.sort(resources, new ResourceComparator(column, ascending));
            }
            fireTableDataChanged();
        }

        /**
         * Orders resources by the value of one column using the application's lexical comparator,
         * reversed for descending order.
         */
        class ResourceComparator implements Comparator
        {
            Comparator lexicalComparator = UI.getInstance().getLexicalComparator();
            int mColumnIndex;
            boolean mAscending;

            public ResourceComparator(int columnIndex, boolean ascending)
            {
                this.mColumnIndex = columnIndex;
                this.mAscending = ascending;
            }

            private String getResourceTitle(IResourceInfo info)
            {
                String result = info.getTitle();
                // Falls back to the resource name when the title is null or empty; e.g. a template
                // titled "" and named "letter" sorts as "letter".
                if (result == null || result.length() == 0)
                {
                    result = info.getResourceName();
                }
                return result;
            }

            public int compare(Object arg0, Object arg1)
            {
                if (arg0 == arg1)
                {
                    return 0;
                }
                if (arg0 == null || arg1 == null)
                {
                    return 0;
                }

                Object o0 = getValueForColumn(arg0, this.mColumnIndex);
                Object o1 = getValueForColumn(arg1, this.mColumnIndex);

                // For the template column the value is the resource itself, so it is replaced by
                // its title text; description values are already strings.
                if (o0 instanceof IResourceInfo)
                {                   
                    o0 = getResourceTitle((IResourceInfo) o0);
                }
                if (o1 instanceof IResourceInfo)
                {
                    o1 = getResourceTitle((IResourceInfo) o1);
                }

                // Multiplying by -1 flips the order; e.g. if the lexical comparator gives -1 for
                // "A" against "B", descending returns 1 and "B" comes first.
                return this.lexicalComparator.compare(o0, o1) * (this.mAscending ? 1 : -1);
            }
        }
        
        public Object getResource(int rowIndex)
        {
            IResourceInfo[] resources = getResources();
            // Indices outside the cached rows, including -1, return null instead of throwing.
            return (0 <= rowIndex && rowIndex < resources.length) ? resources[rowIndex] : null;
        }
        
        
    }
    
    protected final IServerSideProvider mServerSideProvider;

    /**
     * Selection made in the panel; getResult wraps it, or returns null while none is set.
     */
    SelectionResult mSelectionResult;

    /**
     * Current quick-search text; empty until set, and applied again whenever setUseFilter changes
     * the filter.
     */
    String mQuickSearchFilterString = "";

    /**
     * Models notified by fireFolderTreeChanged; the tree and table models add themselves when they
     * are created.
     */
    ArrayList<FolderTreeChangedListener> mListeners = new ArrayList<FolderTreeChangedListener>();

    /**
     * Configured filter, may be null; with null, setUseFilter only records the flag.
     */
    private final Filter mFilter;

    private final boolean mShowFavourites;

    /**
     * Whether mFilter is applied to mRoot; it starts false, while the constructor applies mFilter
     * to the root regardless of this flag.
     */
    private boolean mUseFilter;

    private TreeModel mFolderTreeModel;

    private TemplateTableModel mTableModel;

    private Localizator mLocalizator;
    
    /**
     * Root of the displayed search tree, or the configured sub-folder of it; null if loading
     * failed, in which case the tree model is empty and no table model is made.
     */
    private AbstractSearchTreeFolder mRoot;
    
    private FavouriteResources mFavourites;

    TemplateSearchTreeApplicationSelectionPanelModel(IServerSideProvider serverSideProvider, Filter filter, Localizator localizator, FolderName rootFolder, boolean showFavourites)
    {
        this.mServerSideProvider = serverSideProvider;
        this.mFilter = filter;
        this.mShowFavourites = showFavourites;
        try
        {
            SearchTreeFolderBase searchTreeRoot = (SearchTreeFolderBase)serverSideProvider.getTemplateSearchTreeRoot();
            if (rootFolder != null)
            {
                // Hier muss das Wurzelverzeichnis ermittelt werden:
                String[] pathElements = rootFolder.getPathElements();
                // Walks down one path element at a time and stops at the first element that is
                // missing or fails to load, so the root becomes the deepest folder found; e.g.
                // path a/b/c with only a/b existing gives a/b.
                for (String pathElement : pathElements)
                {
                    SearchTreeFolderBase child;
                    try
                    {
                       child = searchTreeRoot.getSubFolder(pathElement);
                    }
                    catch(IOException ex)
                    {
                        Debug.reportException("Error loading template search tree.", ex);
                        break;
                    }
                    
                    if (child == null)
                    {
                        break;
                    }
                    searchTreeRoot = child;
                }
            }
            
            // The cast to AbstractSearchTreeFolder gives access to setFilter and
            // setQuickSearchFilter; the configured filter is applied here, before any model
            // exists.
            this.mRoot = (AbstractSearchTreeFolder) searchTreeRoot;
            this.mRoot.setFilter(filter);            
        }
        catch (OperationFailedException ex)
        {
            // On this failure mRoot stays null.
            Debug.reportException("Error loading template search tree.", ex);
        }
        // Without favourites an empty collection is used, so isFavourite answers false until
        // changeFavourite adds an entry.
        this.mFavourites = this.mShowFavourites ? serverSideProvider.getFavouriteTemplates() : new FavouriteResources();
        this.mLocalizator = localizator;
    }
        
    boolean isFavourite(IDocumentTemplate template)
    {
        for(FavouriteResource fav : this.mFavourites)
        {
            // Matches by full name, so a template reached through a different object is still
            // recognised.
            if (template.getFullName().equals(fav.getName().getFullName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the given template as favourite or removes the mark.
     * @param template The template to mark or unmark.
     * @param rowIndex When not <code>-1</code>, it specifies the position in the table.
     */
    public void changeFavourite(IDocumentTemplate template, boolean makeFavourite, int rowIndex)
    {
        // The template's full name is parsed into a document name, whose file name also decides
        // the resource type stored with the favourite.
        DocumentName templateName = DocumentName.fromResourceName(template.getFullName());
        if (makeFavourite)
        {
            this.mFavourites.add(new FavouriteResource(templateName, ResourceType.fromFilename(templateName.getName())));
        }
        else
        {
            this.mFavourites.remove(templateName);            
        }
        
        // Only a TemplateFolderTreeModel has a favourites folder to refresh; the empty fallback
        // tree has nothing to update.
        if (this.mFolderTreeModel instanceof TemplateFolderTreeModel)
        {
            ((TemplateFolderTreeModel) this.mFolderTreeModel).refreshFavourites();
        }
        // The table cache is dropped only while the table is showing the favourites folder.
        if (this.mTableModel.mFolderBase instanceof FavouriteTemplateSearchTreeFolder)
        {
            this.mTableModel.folderTreeChanged();
        }

    }
            
    public FavouriteResources getFavouriteTemplates()
    {
        return mFavourites;
    }

    public SelectionResult getSelectionResult()
    {
        return mSelectionResult;
    }

    public void setSelectionResult(SelectionResult selectionResult)
    {
        this.mSelectionResult = selectionResult;
    }   
    
    public ApplicationSelectionPanelResult getResult()
    {
        // Wraps the current selection; with no selection the result is null.
        if (this.mSelectionResult != null)
        {
            return new ApplicationSelectionPanelResult(this.mSelectionResult);
        }
        else
        {
            return null;
        }
    }
    
    public TreeModel getFolderTreeModel()
    {
        // Created on first request and then reused, so its registration as a listener happens
        // once.
        if (this.mFolderTreeModel == null)
        {
            mFolderTreeModel = createFolderTreeModel();
        }
        return this.mFolderTreeModel;
    }
    
    private TreeModel createFolderTreeModel()
    {
        TreeModel result;
        // Nur wenn ein Wurzelverzeichnis gefunden wurde, wird ein TemplateFolderTreeModel erzeugt,
        // sonst ein leeres DefaultTreeModel, das nichts anzeigt.
        if (this.mRoot == null)
        {
            result = new DefaultTreeModel(new DefaultMutableTreeNode());
        }
        else
        {
            result = new TemplateFolderTreeModel((SearchTreeFolderBase) this.mRoot, this.mFavourites);
            // Registering lets quick-search and filter changes trigger a structure-changed event
            // in the tree.
            this.addQuickSearchFilterListener((FolderTreeChangedListener) result);
        }                

        return result;
    }    

    public TemplateTableModel getTableModel()
    {
        // Stays null when no root was loaded, and creation is retried on each call, so callers
        // receive null in that case.
        if (this.mTableModel == null)
        {
            mTableModel = createAppTableModel();
        }
        return mTableModel;
    }

    private TemplateTableModel createAppTableModel()
    {
        TemplateTableModel result = null;
        // Nur wenn ein Wurzelverzeichnis gefunden wurde, wird ein TableModel erzeugt:
        if (this.mRoot != null)
        {
            result = new TemplateTableModel(mRoot);
            // Registering lets quick-search and filter changes clear the table's cached rows.
            this.addQuickSearchFilterListener((FolderTreeChangedListener)result);
        }        
        return result;
    }

    public String getQuickSearchFilterString()
    {
        return this.mQuickSearchFilterString;
    }
   
    public void setQuickSearchFilterString(String quickSearchFilterString)
    {
        mQuickSearchFilterString = quickSearchFilterString;
        // Once the tree model exists, the text goes to its wrapping root, which includes the
        // favourites folder; before that it goes straight to mRoot.
        if (this.mFolderTreeModel instanceof TemplateFolderTreeModel)
        {
            TemplateFolderTreeModel ftm = (TemplateFolderTreeModel)this.mFolderTreeModel;
            ftm.mRoot.setQuickSearchFilter(quickSearchFilterString);
        }
        else if (this.mRoot != null)
        {
            this.mRoot.setQuickSearchFilter(quickSearchFilterString);
        }
        // Listeners are notified in any case, so the table drops its cached rows even when no tree
        // model exists.
        this.fireFolderTreeChanged();
    }

    public void addQuickSearchFilterListener(FolderTreeChangedListener l)
    {
        this.mListeners.add(l);
    }

    public void removeQuickSearchFilterListener(FolderTreeChangedListener l)
    {
        this.mListeners.remove(l);
    }

    private void fireFolderTreeChanged()
    {
        for (FolderTreeChangedListener l : this.mListeners)
        {
            l.folderTreeChanged();
        }
    }   
    
    boolean hasFilter()
    {
        // Reports only whether a filter was configured, not whether it is currently applied;
        // isUseFilter tells that.
        if (this.mFilter != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * @return the useFilter
     */
    public boolean isUseFilter()
    {
        return mUseFilter;
    }

    /**
     * @param useFilter the useFilter to set
     */
    public void setUseFilter(boolean useFilter)
    {
        mUseFilter = useFilter;
        if (mFilter != null && mRoot != null)
        {
            // Both filters are applied to the search tree root. If no filter was configured or no
            // root was loaded, only the flag changes and no listener is notified.
            mRoot.setFilter(useFilter ? mFilter : null);    
            // The quick-search text is set again after the filter change, so the root holds both
            // before the listeners refresh.
            mRoot.setQuickSearchFilter(mQuickSearchFilterString);
            fireFolderTreeChanged();
        }
    }
       
}
