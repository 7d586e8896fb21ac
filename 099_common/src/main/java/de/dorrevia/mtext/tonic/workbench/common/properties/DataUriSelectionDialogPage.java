/*
 * Lets the user pick one or more data nodes from a tree and turns each selected tree path into a
 * DataUri, together with an if-not-exist choice from a combo and an optional alternative URI from
 * a file editor. initValue and setPageMessage must be called before createDialogArea, because
 * createTreeViewer reads the initial path for preselection and the page message for its caption
 * label once. Selection changes, double clicks, filter toggles and the end of createDialogArea all
 * run onChangeSelection, which rebuilds the shared result list, hands it to setResult and
 * recomputes the OK status. When a definition is given, a check box swaps the content provider's
 * filter between the cached base filter and a lazily built one that adds StructureFilter, which
 * accepts only nodes whose shape matches that definition.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.IfNotExist;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.AbstractSelectionStatusDialogAdapter;
import de.dorrevia.mtext.workbench.common.dialogs.AbstractSelectionStatusDialogPage;
import de.dorrevia.mtext.workbench.common.property.FileDialogCellEditor;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * Dialog page showing a tree of data node dialog objects to select from.
 * 
 */
public class DataUriSelectionDialogPage extends AbstractSelectionStatusDialogPage<DataUri>
{

    /**
     * Definition whose structure the optional structure filter compares against; when null no
     * filter check box is created and refreshTreeFilter always falls back to the base filter.
     */
    private final AbstractDataNodeDef mDefinition;
    private final DataNodeDialogObjectContainer mNodeContainer;
    /**
     * Rebuilt by onChangeSelection; this same list instance is passed to setResult and returned by
     * getResultList.
     */
    private final List<DataUri> mResult = new ArrayList<DataUri>();
    /**
     * Caller's filter, may be null, in which case the tree is unfiltered and updateOKStatus
     * accepts any selected data node.
     */
    private final DataNodeDialogObjectFilter mFilter;
    private final boolean mMultiSelect;
    private TreeViewer mTreeViewer;
    /**
     * Expression of the node to preselect, set by initValue and read once by createTreeViewer.
     */
    private String mInitPath;
    private String mPageMessage;
    private ValueConverter mValueConverter;
    private boolean mAllowEmpty;

    /**
     * Set only by the check box and read only by refreshTreeFilter; starts false to match the
     * unchecked box.
     */
    private boolean mDefinitionFilterEnabled = false;

    private DataNodeDialogObjectContentProvider mContentProvider;
    /**
     * Base filter is the cached wrapper of mFilter, or null; the extra filter is built on first
     * enabling the check box and kept for later toggles.
     */
    private DataNodeDialogObjectFilter mFilterBase;
    private DataNodeDialogObjectFilter mFilterExtra;
    protected Text mFileText;
    /**
     * Items are added in IfNotExist.values() order, so the selection index equals the constant's
     * ordinal, which addSelectedPath relies on.
     */
    private Combo mIfNotExistEditor;
    private FileDialogCellEditor mAlternativeUriEditor;

    public DataUriSelectionDialogPage(AbstractSelectionStatusDialogAdapter dialog, AbstractDataNodeDef definition,
            DataNodeDialogObjectContainer nodeContainer, DataNodeDialogObjectFilter filter, boolean multiSelect,
            ValueConverter valueConverter, boolean allowEmpty)
    {
        super(dialog);
        setTitle(Messages.getString("DataNodeSelectionDialog_Title"));
        mDefinition = definition;
        mNodeContainer = nodeContainer;
        mFilter = filter;
        mMultiSelect = multiSelect;
        mValueConverter = valueConverter;
        mAllowEmpty = allowEmpty;
    }

    /**
     * Compute the result list from the current tree selection.
     */
    public void computeResult()
    {
        // Needs the tree viewer, so it only works after createDialogArea has run.
        onChangeSelection();
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super.createDialogArea(parent);

        createTreeViewer(composite);

        // add definition filter button if definition set
        if (mDefinition != null)
        {
            // Created unchecked, matching the initial false value of mDefinitionFilterEnabled, so
            // the tree starts with the base filter only.
            final Button button = new Button(composite, SWT.CHECK);
            String buttonLabelText = Messages.getString("DataNodeSelectionDialog.FilterButton.Text");
            button.setText(buttonLabelText);
            button.addSelectionListener(new SelectionAdapter()
            {

                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    mDefinitionFilterEnabled = button.getSelection();
                    refreshTreeFilter();
                }

            });
        }

        GridData data = new GridData(GridData.FILL_BOTH);
        // Default size of about 60 characters wide and 18 rows tall.
        data.widthHint = convertWidthInCharsToPixels(60);
        data.heightHint = convertHeightInCharsToPixels(18);

        org.eclipse.swt.widgets.Tree treeWidget = mTreeViewer.getTree();
        // Replaces the plain FILL_BOTH layout data set in createTreeViewer with one that also
        // carries the size hints.
        treeWidget.setLayoutData(data);
        treeWidget.setFont(parent.getFont());

        Composite genericComposite = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout();
        genericComposite.setLayout(layout);
        genericComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        layout.numColumns = 2;

        // label
        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.getString("DataUriSelectionPage.IfNotExistLabel"));

        mIfNotExistEditor = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);

        for (IfNotExist ine : IfNotExist.values())
        {
            // Looks up one label per constant under the key prefix plus the constant's string
            // form.
            mIfNotExistEditor.add(Messages.getString("DataUriSelectionPage.IfNotExist." + ine));
        }

        mIfNotExistEditor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Preselects the first item, i.e. IfNotExist.values()[0], the same default addSelectedPath
        // uses when the combo does not exist yet.
        mIfNotExistEditor.setText(mIfNotExistEditor.getItem(0));

        // alternative uri
        label = new Label(composite, SWT.NONE);
        label.setText(Messages.getString("DataUriSelectionPage.AlternativeUriLabel"));

        mAlternativeUriEditor = new FileDialogCellEditor(composite, SWT.BORDER,
                new WorkbenchResourceType[] { WorkbenchResourceType.TONIC_MODEL, WorkbenchResourceType.IMAGE }, false,
                true, false, false)
        {

            // A cell editor normally hides its control when deactivated; keeping this empty lets
            // the file editor act as a permanent field of the page.
            @Override
            public void deactivate()
            {
                // does nothing, the editor stays shown in the page
            }

        };
        Text text = mAlternativeUriEditor.getTextControl();
        // Gives the text the list background so it looks like an input field rather than an
        // inactive cell.
        text.setBackground(text.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        // Made visible explicitly because a cell editor's control is otherwise only shown while it
        // is being edited.
        mAlternativeUriEditor.getControl().setVisible(true);

        applyDialogFont(composite);
        // Recomputes the result for the preselection now that the editors exist, and sets the
        // initial OK state.
        onChangeSelection();

        return composite;
    }

    @Override
    public void updateOKStatus()
    {
        // OK shall be enabled if the page is valid : this means at least one element is selected
        // In case we allow empty values, no selection is possible (return empty String)
        if (mResult.isEmpty())
        {
            if (mAllowEmpty)
            {
                updateStatus(new Status(IStatus.OK, "de.dorrevia.mtext.tonic.workbench.common", ""));
                return;
            }
        }
        else
        {
            // A selection was made, so check if the selected value matches the content provider filter (OK enabled)
            Object selectionNode = SWTUtils.getSelectionNode(mTreeViewer);
            // Only the node returned by SWTUtils.getSelectionNode is checked against the filter
            // currently set on the content provider, so with the structure filter enabled a
            // selected node that does not match keeps OK disabled.
            if (selectionNode instanceof AbstractDataNodeDialogObject)
            {
                AbstractDataNodeDialogObject node = (AbstractDataNodeDialogObject) selectionNode;
                DataNodeDialogObjectFilter filter = mContentProvider.getFilter();

                if (filter == null || filter.accept(node))
                {
                    // The OK status carries the first result's URI as its message.
                    updateStatus(new Status(IStatus.OK, "de.dorrevia.mtext.tonic.workbench.common",
                            mResult.get(0).getUri()));
                    return;
                }
            }
        }

        // Reached when the result is empty and empty is not allowed, when the selection is not a
        // data node dialog object, or when the selected node fails the current filter.
        updateStatus(new Status(IStatus.ERROR, "de.dorrevia.mtext.tonic.workbench.common",
                Messages.getString("DataNodeSelectionDialog.ERROR_STATUS")));
    }

    protected void createTreeViewer(Composite parent)
    {
        // A null caller filter stays null, which the content provider and updateOKStatus treat as
        // no filtering.
        mFilterBase = (mFilter != null) ? new DataNodeDialogObjectFilterCache(mFilter) : mFilter;

        // The content provider applies the filter and also serves as label provider below.
        mContentProvider = new DataNodeDialogObjectContentProvider(mFilterBase);

        Label label = new Label(parent, SWT.LEFT | SWT.WRAP);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        label.setText(getPageMessage());

        // SWT.MULTI lets several paths be selected, each becoming one DataUri in the result.
        mTreeViewer = new TreeViewer(new Tree(parent, SWT.BORDER | (mMultiSelect ? SWT.MULTI : SWT.SINGLE)));
        mTreeViewer.setContentProvider(mContentProvider);
        mTreeViewer.setLabelProvider(mContentProvider);
        mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener()
        {

            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                onChangeSelection();
            }

        });
        mTreeViewer.addDoubleClickListener(new IDoubleClickListener()
        {

            @Override
            public void doubleClick(DoubleClickEvent event)
            {
                onChangeSelection();
                // onChangeSelection has just run updateOKStatus, so the enabled state reflects the
                // double-clicked node; a valid node confirms the dialog at once.
                if (getOkButton().isEnabled())
                {
                    okPressed();
                }
                else
                {
                    // if there was no successful validation, at least expand the element
                    ISelection selection = event.getSelection();
                    if (selection instanceof IStructuredSelection)
                    {
                        Object firstElement = ((IStructuredSelection) selection).getFirstElement();
                        if (!mTreeViewer.getExpandedState(firstElement))
                        {
                            // Expands only one level and only when collapsed, so repeated double
                            // clicks on an invalid node do not collapse it again.
                            mTreeViewer.expandToLevel(firstElement, 1);
                        }
                    }
                }
            }

        });
        mTreeViewer.setInput(mNodeContainer);
        mTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
        // Shows the first two levels of the tree initially.
        mTreeViewer.expandToLevel(2);

        // Finds the node for the initial expression in the container and selects it, so an
        // existing value appears preselected.
        AbstractDataNodeDialogObject node = DataNodeDialogObjectUtils
                .findDataNodeDialogObjectByExpression(mNodeContainer, mInitPath, true);
        if (node != null)
        {
            SWTUtils.setSelectionNode(node, mTreeViewer);
        }
    }

    public List<DataUri> getResultList()
    {
        // Returns the live list, which onChangeSelection clears and refills.
        return mResult;
    }

    public void initValue(Object initValue)
    {
        // A null value leaves mInitPath unchanged; otherwise its string form is run through the
        // converter, if any, to get a tree expression.
        if (initValue != null)
        {
            String newValue = initValue.toString();
            if (mValueConverter != null)
            {
                newValue = mValueConverter.convertInitValue(newValue);
            }
            mInitPath = newValue;
        }
    }

    private void onChangeSelection()
    {
        ISelection selection = mTreeViewer.getSelection();
        // An empty selection leaves the previous contents of mResult in place; they are passed to
        // setResult and validated again.
        if (!selection.isEmpty())
        {
            // The viewer is a TreeViewer, so its non-empty selection is a TreeSelection carrying
            // the full paths.
            TreeSelection sel = (TreeSelection) selection;

            // Cleared before rebuilding so each selected path is added exactly once per call.
            mResult.clear();
            for (TreePath path : sel.getPaths())
            {
                addSelectedPath(path);
            }
        }

        setResult(mResult);
        updateOKStatus();
    }

    private void addSelectedPath(TreePath path)
    {
        String result = null;
        AbstractDataNodeDialogObject abstractDataNodeDialogObject = null;
        // Walks the path from root to leaf; segments that are not data node dialog objects are
        // skipped, and appendPath receives null for the first node, so the result is the joined
        // path of all node segments or null if there are none.
        for (int i = 0; i < path.getSegmentCount(); i++)
        {
            Object segment = path.getSegment(i);
            if (segment instanceof AbstractDataNodeDialogObject)
            {
                abstractDataNodeDialogObject = ((AbstractDataNodeDialogObject) segment);
                result = DataNodeDialogObjectUtils.appendPath(result, abstractDataNodeDialogObject);
            }
        }
        if (mValueConverter != null)
        {
            // The converter receives the last node segment of the path, i.e. the selected leaf
            // node.
            result = mValueConverter.convertDialogResult(result, abstractDataNodeDialogObject);
        }

        // Any run before createDialogArea has built the combo and file editor uses the first
        // IfNotExist constant and no alternative URI, hence the null checks.
        DataUri dataUri = new DataUri.Builder().setUri(result)
                .setIfNotExist(IfNotExist.values()[mIfNotExistEditor == null ? 0 : mIfNotExistEditor.getSelectionIndex()])
                .setAlternativeUri(mAlternativeUriEditor == null ? null : (String) mAlternativeUriEditor.getValue()).build();

        mResult.add(dataUri);
    }

    private String getPageMessage()
    {
        // Falls back to the default caption when no message was set or it is empty.
        if (!StringUtilities.isEmpty(mPageMessage))
        {
            return mPageMessage;
        }
        return Messages.getString("DataNodeSelectionDialog_Caption");
    }

    public void setPageMessage(String pageMessage)
    {
        mPageMessage = pageMessage;
    }

    public Object[] getResult()
    {
        // Returns a new DataUri array with the current result entries.
        return mResult.toArray(new DataUri[mResult.size()]);
    }

    @Override
    public DataUri getDialogResult()
    {
        // First entry of the result last handed to setResult by onChangeSelection.
        return (DataUri) getFirstResult();
    }

    /**
     * Translates between the caller's stored value and the tree expression: convertInitValue runs
     * in initValue before preselection, and convertDialogResult runs on each joined path together
     * with its leaf node.
     */
    public interface ValueConverter
    {

        String convertInitValue(String initValue);
        
        String convertDialogResult(String value, AbstractDataNodeDialogObject node);
        
    }

    private void refreshTreeFilter()
    {
        if (mDefinitionFilterEnabled && mDefinition != null)
        {
            // Built only once and then reused, so the structure filter's code caches survive
            // repeated toggling.
            if (mFilterExtra == null)
            {
                DataNodeDialogObjectFilter structureFilter = new StructureFilter(
                        mDefinition);
                DataNodeDialogObjectFilter filter;
                if (mFilter != null)
                {
                    // Combines the caller's filter with the structure filter so both are applied
                    // to the tree.
                    filter = new DataNodeDialogObjectFilterComposite(new DataNodeDialogObjectFilter[] { mFilter,
                            structureFilter });
                }
                else
                {
                    filter = structureFilter;
                }
                // Wrapped in the same cache type as the base filter.
                mFilterExtra = new DataNodeDialogObjectFilterCache(filter);
            }
            mContentProvider.setFilter(mFilterExtra);
        }
        else
        {
            mContentProvider.setFilter(mFilterBase);
        }
        // Refreshing re-applies the new filter to the tree; onChangeSelection then re-validates,
        // because the selected node may now fail the filter.
        mTreeViewer.refresh();
        onChangeSelection();
    }

    /**
     * Accepts a node when its structural code equals the code of the tree built from the
     * definition. The code is the data type name, followed, if there are children, by a
     * parenthesised, comma-separated list of childName#childCode with children sorted by name; the
     * node's own name is not part of its code. Example: a node of data type T with children b of
     * type U and a of type V, neither having children, gets the code T(a#V,b#U).
     */
    private static class StructureFilter extends DataNodeDialogObjectFilter 
    {
        private final AbstractDataNodeDef mDefinition;
        private AbstractDataNodeDialogObject mDialogObject;

        /**
         * Code cache per dialog object, checked first by both code methods.
         */
        private Map<AbstractDataNodeDialogObject, String> mDialogObjectCodeMap = new HashMap<AbstractDataNodeDialogObject, String>();

        /**
         * Code cache per definition, so objects sharing a definition reuse one code.
         */
        private Map<AbstractDataNodeDef, String> mDataNodeDefCodeMap = new HashMap<AbstractDataNodeDef, String>();

        /**
         * Groups every object whose code has been computed by that code; the set for the
         * definition's code is the accepted set.
         */
        private Map<String, Set<AbstractDataNodeDialogObject>> mObjectsMap = new HashMap<String, Set<AbstractDataNodeDialogObject>>();

        /**
         * Code cache per resolved definition reference, used when the definition object itself has
         * no code yet.
         */
        private Map<String, String> mDefinitionRefHashMap = new HashMap<String, String>();

        /**
         * Orders children by name so the code does not depend on child order; names must be
         * non-null.
         */
        private static final Comparator mComparator = new Comparator<AbstractDataNodeDialogObject>()
        {

            public int compare(AbstractDataNodeDialogObject o1, AbstractDataNodeDialogObject o2)
            {
                String n1 = o1.getName();
                String n2 = o2.getName();
                return n1.compareTo(n2);
            }

        };

        private String mHashCode;

        /**
         * Same set instance as stored in mObjectsMap for the definition's code, so objects later
         * added there by storeCode become accepted.
         */
        private Set<AbstractDataNodeDialogObject> mAcceptedObjects;

        public StructureFilter(AbstractDataNodeDef definition)
        {
            mDefinition = definition;
            // Builds a dialog object tree from the definition so its code is computed the same way
            // as for tree nodes.
            mDialogObject = DataNodeDialogObjectUtils.createDialogObjectTreeFromDefinition(definition);

            mHashCode = genContainCode(mDialogObject);
            mAcceptedObjects = mObjectsMap.get(mHashCode);
            // Also maps the definition itself to the code, so tree nodes with this definition get
            // it without recomputation.
            mDataNodeDefCodeMap.put(mDefinition, mHashCode);
        }

        @Override
        public boolean accept(AbstractDataNodeDialogObject node)
        {
            // Computing the code stores the node into the set for its code; if that code equals
            // the definition's code the node lands in mAcceptedObjects, so the membership test is
            // a code comparison.
            genContainCode(node);
            return mAcceptedObjects.contains(node);
        }

        private String genContainCode(AbstractDataNodeDialogObject object)
        {
            // check if dialog object already processed, if yes the code is directly returned
            String code = mDialogObjectCodeMap.get(object);
            if (code != null)
            {
                return code;
            }

            // Lookup order is object cache, then definition cache, then resolved-reference cache,
            // and only then a full computation.
            AbstractDataNodeDef definition = object.getDefinition();
            String defRef = null;
            if (definition != null)
            {
                // object has a definition, check if hashcode of that definition is already stored
                code = mDataNodeDefCodeMap.get(definition);
                defRef = getDefRef(object);
                // now check if there is already an object with the same definition reference ... if yes, we can reuse
                // its hashcode
                if (!Utils.isEmpty(defRef) && code == null)
                {
                    code = mDefinitionRefHashMap.get(defRef);
                }
            }

            // hashcode exists, so that it can be used to avoid unnecessary calculations
            if (code != null)
            {
                // Storing a reused code still registers this object in the code set, which accept
                // relies on.
                storeCode(object, definition, defRef, code);
                return code;
            }

            StringBuffer sb = new StringBuffer(128);
            genContainCode(object, sb, false);
            code = sb.toString();

            // store calculated hashcodes for fast access
            storeCode(object, definition, defRef, code);

            return code;
        }

        /**
         * Records the code under the object, its definition if any, and a non-empty reference, and
         * adds the object to the set for that code, creating the set on first use.
         */
        private void storeCode(AbstractDataNodeDialogObject object, AbstractDataNodeDef definition, String defRef,
                String code)
        {
            mDialogObjectCodeMap.put(object, code);
            if (definition != null)
            {
                mDataNodeDefCodeMap.put(definition, code);
                if (!Utils.isEmpty(defRef))
                {
                    mDefinitionRefHashMap.put(defRef, code);
                }
            }
            Set<AbstractDataNodeDialogObject> set = mObjectsMap.get(code);
            if (set == null)
            {
                set = new HashSet<AbstractDataNodeDialogObject>();
                mObjectsMap.put(code, set);
            }
            set.add(object);
        }

        /**
         * Appends the code of the given object; addName adds its name and '#' in front, which the
         * top-level call leaves out.
         */
        private void genContainCode(AbstractDataNodeDialogObject object, StringBuffer sb, boolean addName)
        {
            String name = object.getName();
            DataType dataType = object.getDataType();
            List<AbstractDataNodeDialogObject> children = object.getChildren();

            // Sorts the list returned by getChildren by name before building the code.
            Collections.sort(children, mComparator);

            if (addName)
            {
                sb.append(name).append('#');
            }
            sb.append(dataType.name());
            if (children != null && !children.isEmpty())
            {
                sb.append('(');
                int count = children.size();
                for (int i = 0; i < count; i++)
                {
                    AbstractDataNodeDialogObject child = children.get(i);
                    String childName = child.getName();
                    if (i > 0)
                    {
                        sb.append(',');
                    }
                    sb.append(childName).append('#');
                    // Child codes use the same lookup order as the top-level method before falling
                    // back to recursion.
                    String childCode = mDialogObjectCodeMap.get(child);
                    if (childCode == null)
                    {
                        AbstractDataNodeDef childDef = child.getDefinition();
                        String childDefRef = null;
                        if (childDef != null)
                        {
                            // get existing hashcode by looking for the defref
                            childCode = mDataNodeDefCodeMap.get(childDef);
                            childDefRef = getDefRef(child);

                            if (childCode == null)
                            {
                                if (!Utils.isEmpty(childDefRef))
                                {
                                    childCode = mDefinitionRefHashMap.get(childDefRef);
                                }
                            }
                        }
                        if (childCode == null)
                        {
                            childCode = genContainCode(child);
                        }
                        // Stores the child's code even when it came from a cache, so the child is
                        // registered in the code set.
                        storeCode(child, childDef, childDefRef, childCode);
                    }
                    sb.append(childCode);
                }
                sb.append(')');
            }
        }

        /**
         * Precondition: the object has a definition; every caller checks for that first. Returns
         * null when the reference does not resolve.
         */
        private String getDefRef(AbstractDataNodeDialogObject object)
        {
            AbstractDataNodeDef definition = object.getDefinition();
            DocumentName docName = definition.getResolvedRef();
            if (docName != null)
            {
                return docName.toReference();
            }
            return null;
        }

    }

}
