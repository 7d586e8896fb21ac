/*
 * Shows a popup information control holding a filterable two-column tree of data nodes, with names
 * and values, beside an editable check box and a button that inserts a dynamic table for the
 * selected nodes. The constructor builds the widgets through create(), which calls createContent;
 * setInput then fills the tree, expands it two levels, packs the columns and restores the previous
 * selection. Every tree selection change re-checks whether a table can be built and enables the
 * table button to match. When table styles exist, the button opens a TableStylePopupDialog whose
 * choice goes to selectTableStyle; otherwise the table is inserted with a null style. The
 * mTableStylePopupDialog field is shared by the outer control, the filtered tree and the popup,
 * and holds null whenever no popup is open.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.editor.controller.DefaultStylesProvider;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationManager;
import de.dorrevia.mtext.tonic.swt.AwtFontMetricsManager;
import de.dorrevia.mtext.tonic.swt.controls.StyleButtonsActionAdapter;
import de.dorrevia.mtext.tonic.ui.common.UIElement;
import de.dorrevia.mtext.tonic.ui.tool.TableStyleButtonController;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.AbstractDataNodeLabelProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataNodeDialogObjectNameLabelProvider;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectContentProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataNodeDialogObjectValueLabelProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.text.IInformationControlExtension3;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.internal.WorkbenchMessages;

public class ContentDesignerInformationControl extends AbstractInformationControl implements IInformationControlExtension2,
        DisposeListener, IInformationControlExtension3
{
    /**
     * Key under which the constructor registers the background color in the JFace color registry;
     * the main composite and the filter area both look it up by this key.
     */
    private static final String BACKGROUND_COLOR = "ContentDesignerInformationControl.background";

    private TreeViewer mDataTree;
    private ContentDesignerFilteredTree mFilteredTree;
    private AbstractDataNodeLabelProvider mNameLabelProvider;
    private AbstractDataNodeLabelProvider mValueLabelProvider;
    private Composite mMainComposite;
    /**
     * The open table style popup, or null; set by showTableStyles and cleared by the popup's
     * close() and by its focus-lost listener.
     */
    public TableStylePopupDialog mTableStylePopupDialog;
    private ContentDesignerPage mContentDesignerPage;

    /**
     * Creates the information control with a filter text input field.
     * 
     * @param parentShell
     *            the parent shell
     */
    public ContentDesignerInformationControl(Shell parentShell, boolean resizable, ContentDesignerPage contentDesignerPage)
    {
        // The color is registered and the page stored before create() runs, because create() calls
        // createContent, which reads both the color and the page.
        super(parentShell, resizable);
        JFaceResources.getColorRegistry().put(BACKGROUND_COLOR, new RGB(0xFF, 0xFF, 0xE1));
        mContentDesignerPage = contentDesignerPage;
        create();
    }

    @Override
    public boolean hasContents()
    {
        return true;
    }

    @Override
    public void widgetDisposed(DisposeEvent event)
    {
    }

    /**
     * While the table style popup exists this reports focus even if the popup shell holds it, so
     * moving into the popup does not count as leaving this control.
     */
    @Override
    public boolean isFocusControl()
    {
        if (!(super.isFocusControl() || (mTableStylePopupDialog != null)))
        {
            return false;
        }

        return true;
    }

    /**
     * Filtered tree with an editable check box and a table button next to the filter text.
     */
    private class ContentDesignerFilteredTree extends FilteredTree
    {
        private boolean mEnableFilter = true;
        private ImageHyperlink mTableButton;
        private Button mEditableCheckBox;

        /**
         * Create a new instance of the receiver.
         * @param parent
         * @param treeStyle the style bits for the <code>Tree</code>
         * @param filter the filter to be used
         */
        public ContentDesignerFilteredTree(Composite parent, int treeStyle, PatternFilter filter)
        {
            super(parent, treeStyle, filter, true);
        }

        public void clearFilter()
        {
            clearText();
        }

        /**
         * The drop-down image appears only when table styles exist, as a sign that clicking opens
         * a style chooser; enabling depends on the current selection alone.
         */
        public void updateTableButton(boolean canCreate)
        {
            mTableButton.setImage(hasTableStyles() ? ContentDesignerPlugin.getImage("icons/view_menu.gif") : null);
            mTableButton.setEnabled(canCreate);
        }

        /**
         * Reads the list of styles from the CHANGE_TABLE_STYLE action; the result is false when
         * the action is missing, its VALUES list is null or that list is empty.
         */
        private boolean hasTableStyles()
        {
            ContentDesignerEditorUI ui = mContentDesignerPage.getUI();
            Action action = ui.getDocumentEditorUI().getAction(ActionCode.CHANGE_TABLE_STYLE, Action.ANY_PARAMETER);
            boolean hasStyles = false;
            if (action != null)
            {
                List<Object> list = (List<Object>) action.getProperty(Action.VALUES);
                hasStyles = list != null && (!list.isEmpty());
            }
            return hasStyles;
        }

        /**
         * Lays out the filter area, a separator and the tree.
         */
        @Override
        protected void createControl(Composite composite, int treeStyle)
        {
            GridLayout layout = new GridLayout();
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            setLayout(layout);
            // GridData is set only when the parent uses a GridLayout, since a GridData on a child
            // of any other layout would not be understood.
            if (parent.getLayout() instanceof GridLayout)
            {
                setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            }

            if (showFilterControls)
            {
                filterComposite = new Composite(this, SWT.NONE);
                filterComposite.setBackground(JFaceResources.getColorRegistry().get(BACKGROUND_COLOR));
                // Four columns: the filter text, and the clear button when the text lacks a native
                // cancel icon, followed by the editable check box and the table button.
                GridLayout filterLayout = new GridLayout(4, false);
                filterLayout.marginHeight = 0;
                filterLayout.marginLeft = 0;
                filterLayout.marginRight = 5;
                filterLayout.verticalSpacing = 0;
                filterComposite.setLayout(filterLayout);
                filterComposite.setFont(parent.getFont());

                createFilterControls(filterComposite);

                filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

                // The separator is created only together with the filter row, between it and the
                // tree.
                Label label = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
                label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            }

            treeComposite = new Composite(this, SWT.NONE);
            GridLayout treeCompositeLayout = new GridLayout();
            treeCompositeLayout.marginHeight = 0;
            treeCompositeLayout.marginWidth = 0;
            treeComposite.setLayout(treeCompositeLayout);
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
            treeComposite.setLayoutData(data);
            createTreeControl(treeComposite, treeStyle);

        }

        /**
         * After the toolbar is shown or hidden the tree is expanded two levels and every column is
         * sized to its content, with redraw turned off meanwhile so the tree does not flicker; the
         * finally turns it back on even if expansion fails.
         */
        @Override
        protected void updateToolbar(boolean visible)
        {
            super.updateToolbar(visible);
            Tree tree = mDataTree.getTree();
            tree.setRedraw(false);
            try
            {
                mDataTree.expandToLevel(2);
                for (TreeColumn column : mDataTree.getTree().getColumns())
                {
                    column.pack();
                }
            }
            finally
            {
                tree.setRedraw(true);
            }
        }

        /**
         * Zero delay makes the refresh job filter the tree right after each keystroke.
         */
        @Override
        protected long getRefreshJobDelay()
        {
            return 0;
        }

        /**
         * Create the filter text and adds necessary listeners.
         * 
         * @param parent
         *            <code>Composite</code> of the filter text
         */
        @Override
        protected void createFilterText(Composite parent)
        {
            // Same listeners as the standard filter text, plus the hint handling, the Return
            // handling and the layout this row needs.
            filterText = doCreateFilterText(parent);
            filterText.getAccessible().addAccessibleListener(new AccessibleAdapter()
            {
                @Override
                public void getName(AccessibleEvent e)
                {
                    // Screen readers hear the hint text when the field is empty or shows the hint;
                    // otherwise they hear a message bound with the filter text and the number of
                    // items.
                    String filterTextString = filterText.getText();
                    if (filterTextString.length() == 0 || filterTextString.equals(initialText))
                    {
                        e.result = initialText;
                    }
                    else
                    {
                        e.result = NLS.bind(WorkbenchMessages.FilteredTree_AccessibleListenerFiltered, new String[]
                        { filterTextString, String.valueOf(getFilteredItemsCount()) });
                    }
                }

                // Adds up itemCount over the top-level items; with two roots, one of them having
                // three children, this gives 1 + (1 + 3) = 5.
                private int getFilteredItemsCount()
                {
                    int total = 0;
                    TreeItem[] items = getViewer().getTree().getItems();
                    for (int i = 0; i < items.length; i++)
                    {
                        total += itemCount(items[i]);
                    }
                    return total;
                }

                // Counts this item plus all its descendants recursively, so a leaf counts as 1.
                private int itemCount(TreeItem treeItem)
                {
                    int count = 1;
                    TreeItem[] children = treeItem.getItems();
                    for (int i = 0; i < children.length; i++)
                    {
                        count += itemCount(children[i]);
                    }
                    return count;
                }
            });
            filterText.addFocusListener(new FocusAdapter()
            {
                @Override
                public void focusGained(FocusEvent e)
                {
                }

                @Override
                public void focusLost(FocusEvent e)
                {
                    // When focus leaves while the hint is still shown, the text is blanked with
                    // mEnableFilter false, so both the modify event and the explicit textChanged()
                    // return without filtering; the finally restores filtering even if setting the
                    // text throws.
                    if (filterText.getText().equals(initialText))
                    {
                        mEnableFilter = false;

                        try
                        {
                            setFilterText(""); //$NON-NLS-1$

                            textChanged();
                        }
                        finally
                        {
                            mEnableFilter = true;
                        }
                    }
                }
            });
            filterText.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseDown(MouseEvent e)
                {
                    // A click into the field while it shows the hint blanks it the same way as on
                    // focus loss, so the user types into an empty field and the blanking does not
                    // trigger a filter run.
                    if (filterText.getText().equals(initialText))
                    {
                        mEnableFilter = false;

                        try
                        {
                            setFilterText(""); //$NON-NLS-1$

                            textChanged();
                        }
                        finally
                        {
                            mEnableFilter = true;
                        }
                    }
                }
            });
            filterText.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyPressed(KeyEvent e)
                {

                    // arrow down moves the focus into the tree
                    if (getViewer().getTree().getItemCount() > 0)
                    {
                        // Focus moves only when the tree has at least one item; otherwise the key
                        // is left to the text field.
                        if (e.keyCode == SWT.ARROW_DOWN)
                        {
                            treeViewer.getTree().setFocus();
                            return;
                        }
                    }

                }
            });
            // return updates the tree selection
            filterText.addTraverseListener(new TraverseListener()
            {
                @Override
                public void keyTraversed(TraverseEvent e)
                {
                    // Setting doit to false stops the Return key from going on as a traversal,
                    // such as pressing a default button; the tree selection is updated instead.
                    if (e.detail == SWT.TRAVERSE_RETURN)
                    {
                        e.doit = false;
                        updateTreeSelection(true);
                    }
                }
            });

            filterText.addModifyListener(new ModifyListener()
            {
                @Override
                public void modifyText(ModifyEvent e)
                {
                    textChanged();
                }
            });

            // The native cancel icon reports its click as a default selection with detail
            // ICON_CANCEL, and that click clears the filter text.
            if ((filterText.getStyle() & SWT.ICON_CANCEL) != 0)
            {
                filterText.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetDefaultSelected(SelectionEvent e)
                    {
                        if (e.detail == SWT.ICON_CANCEL)
                        {
                            clearText();
                        }
                    }
                });
            }

            GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            // With a native cancel icon no separate clear button takes up a column, so the text
            // spans two columns and the check box and button keep their places.
            if ((filterText.getStyle() & SWT.ICON_CANCEL) != 0)
            {
                gridData.horizontalSpan = 2;
            }
            filterText.setLayoutData(gridData);
        }

        @Override
        protected Composite createFilterControls(Composite parent)
        {
            // The check box and table button are added after the standard controls so they end up
            // to the right of the filter text.
            Composite result = super.createFilterControls(parent);
            createEditableCheckBox(parent);
            createTableButton(parent);
            return result;
        }

        protected void createEditableCheckBox(Composite parent)
        {
            mEditableCheckBox = new Button(parent, SWT.CHECK);
            mEditableCheckBox.setText(Messages.getString("ContentDesignerFilteredTree.EditableAction")); //$NON-NLS-1$

            GridData layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
            layoutData.horizontalIndent = 10;
            mEditableCheckBox.setLayoutData(layoutData);
        }

        /**
         * Builds the hyperlink that inserts a table; updateTableButton later swaps its image and
         * sets whether it is enabled.
         */
        protected void createTableButton(Composite parent)
        {
            mTableButton = new ImageHyperlink(parent, SWT.RIGHT);
            GridData layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
            layoutData.horizontalIndent = 5;
            mTableButton.textSpacing = 0;
            mTableButton.setLayoutData(layoutData);

            mTableButton.setImage(ContentDesignerPlugin.getImage("icons/view_menu.gif"));
            mTableButton.setText(Messages.getString("ContentDesignerFilteredTree.InsertTableAction"));

            mTableButton.addHyperlinkListener(new HyperlinkAdapter()
            {
                @Override
                public void linkActivated(HyperlinkEvent he)
                {
                    // The popup is placed from the button's size and its location turned into
                    // display coordinates, so that it can open just below the button.
                    if (hasTableStyles())
                    {
                        showTableStyles(mTableButton.getSize(), mTableButton.getShell().toDisplay(mTableButton.getLocation()));
                    }
                    else
                    {
                        selectTableStyle(null);
                    }
                }
            });
        }

        /**
         * Any popup already open is closed first, so at most one popup is referenced at a time.
         * With the button at display (100, 50) and 40 by 20 pixels in size, center is 100 + 20 =
         * 120 and top is 50 + 20 = 70.
         */
        protected void showTableStyles(final Point buttonSize, Point buttonPoint)
        {
            if (mTableStylePopupDialog != null)
            {
                mTableStylePopupDialog.close();
            }
            FocusListener focusListener = new FocusAdapter()
            {
                // Losing focus closes the popup and clears the field; the null check covers a
                // popup that close() has already cleared.
                @Override
                public void focusLost(FocusEvent e)
                {
                    if (mTableStylePopupDialog != null)
                    {
                        mTableStylePopupDialog.close();
                    }
                    mTableStylePopupDialog = null;
                }
            };
            int center = buttonPoint.x + (buttonSize.x / 2);
            int top = buttonPoint.y + buttonSize.y;
            mTableStylePopupDialog = new TableStylePopupDialog(getShell(), focusListener, center, top, mContentDesignerPage);
            mTableStylePopupDialog.open();
        }

        /**
         * Filtering runs only while mEnableFilter is true; the hint-clearing listeners turn it off
         * to blank the text silently.
         */
        @Override
        protected void textChanged()
        {
            if (mEnableFilter)
            {
                super.textChanged();
            }
        }

    }

    @Override
    protected void createContent(Composite parent)
    {
        mMainComposite = new Composite(parent, SWT.NONE);
        // The shell's GridLayout gets zero horizontal spacing, so no gap appears between the
        // shell's children.
        GridLayout layout = (GridLayout) parent.getShell().getLayout();
        layout.horizontalSpacing = 0;
        // INHERIT_FORCE makes child controls take the registered background color, even those that
        // have a default background of their own.
        mMainComposite.setBackgroundMode(SWT.INHERIT_FORCE);
        layout = new GridLayout();
        mMainComposite.setLayout(layout);
        SWTUtils.resetMarginsGridLayout(layout);
        layout.horizontalSpacing = 0;
        mMainComposite.setBackground(JFaceResources.getColorRegistry().get(BACKGROUND_COLOR));

        TreePatternFilter filter = new TreePatternFilter();
        mFilteredTree = new ContentDesignerFilteredTree(mMainComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION, filter);
        mDataTree = mFilteredTree.getViewer();
        // data nodes are compared by their path
        mDataTree.setComparer(new IElementComparer()
        {
            public int hashCode(Object element) {
                if (element instanceof AbstractDataNodeDialogObject)
                {
                    return ((AbstractDataNodeDialogObject)element).getPath().hashCode();
                }
                return element.hashCode();
            }

                public boolean equals(Object a, Object b) {
                    // Two nulls are equal, and a null never equals anything that is not null.
                    if (a == null || b == null)
                    {
                        if (a == b)
                        {
                            return true;
                        }
                        return false;
                    }
                    if (a instanceof AbstractDataNodeDialogObject && b instanceof AbstractDataNodeDialogObject)
                    {
                        return ((AbstractDataNodeDialogObject)a).getPath().equals(((AbstractDataNodeDialogObject)b).getPath());
                    }
                    return a.equals(b);
                }
                
        });

        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        mFilteredTree.setLayoutData(layoutData);

        // Expand and collapse events arrive before the tree has changed, so packing is posted with
        // asyncExec to run afterwards, once items have been added or removed.
        TreeListener treeListener = new TreeListener()
        {
            @Override
            public void treeExpanded(TreeEvent e)
            {
                Display display = Display.getCurrent();
                display.asyncExec(new Runnable()
                {
                    public void run()
                    {
                        packColumns(e);
                    }
                });
            }

            @Override
            public void treeCollapsed(TreeEvent e)
            {
                Display display = Display.getCurrent();
                display.asyncExec(new Runnable()
                {
                    public void run()
                    {
                        packColumns(e);
                    }
                });
            }

            // Sizes every column to its current content, with redraw off so the tree does not
            // flicker.
            private void packColumns(TreeEvent e)
            {
                Tree tree = mDataTree.getTree();

                tree.setRedraw(false);

                try
                {
                    for (TreeColumn column : tree.getColumns())
                    {
                        column.pack();
                    }
                }
                finally
                {
                    tree.setRedraw(true);
                }

            }
        };
        mDataTree.getTree().addTreeListener(treeListener);

        // Single and double selection both re-check whether the selected nodes allow a table.
        mDataTree.getTree().addSelectionListener(new SelectionListener()
        {

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                updateTableButton();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                updateTableButton();
            }

        });

        // The columns are created in order, name first and then value, and setLanguage runs after
        // both label providers exist because it sets the language on each of them.
        mDataTree.setContentProvider(new DataNodeDialogObjectContentProvider(null));

        TreeViewerColumn nameColumn = new TreeViewerColumn(mDataTree, SWT.NONE);

        mNameLabelProvider = new DataNodeDialogObjectNameLabelProvider();
        nameColumn.setLabelProvider(mNameLabelProvider);

        TreeViewerColumn valueColumn = new TreeViewerColumn(mDataTree, SWT.NONE);
        mValueLabelProvider = new DataNodeDialogObjectValueLabelProvider();
        valueColumn.setLabelProvider(mValueLabelProvider);

        setLanguage();
        
        // A deep layout of the whole shell, so that the newly created widgets get their sizes.
        parent.getShell().layout(true, true);
    }

    /**
     * Whether a table can be built comes from DataTreeUtils, based on the selected data nodes.
     */
    protected void updateTableButton()
    {
        List<AbstractDataNodeDialogObject> selectedDataNodes = getSelectedDataNodes();
        boolean canCreateTable = DataTreeUtils.canCreateTableDialogObject(selectedDataNodes);
        mFilteredTree.updateTableButton(canCreateTable);
    }

    /**
     * Keeps only the selected elements that are data node dialog objects, in selection order; an
     * empty selection gives an empty list.
     */
    private List<AbstractDataNodeDialogObject> getSelectedDataNodes()
    {
        IStructuredSelection selection = (IStructuredSelection) mDataTree.getSelection();
        List<AbstractDataNodeDialogObject> dataNodes = new ArrayList<AbstractDataNodeDialogObject>();
        for (Object o : selection.toList())
        {
            if (o instanceof AbstractDataNodeDialogObject)
            {
                dataNodes.add((AbstractDataNodeDialogObject) o);
            }
        }
        return dataNodes;
    }

    /**
     * Reads the check box state directly from the filtered tree's field; the filtered tree must
     * exist, so this is valid only after createContent has run.
     */
    protected boolean isEditableSelected()
    {
        return mFilteredTree.mEditableCheckBox.getSelection();
    }

    @Override
    public void setInput(Object input)
    {
        // The input must be a DataNodeDialogObjectContainer; any other type fails this cast with a
        // ClassCastException.
        DataNodeDialogObjectContainer treeInput = (DataNodeDialogObjectContainer) input;
        // The selection is saved before the new input replaces the tree's content; with the path
        // comparer it can then be restored onto the new nodes that have the same paths.
        ISelection selection = mDataTree.getSelection();
        Tree tree = mDataTree.getTree();
        tree.setRedraw(false);
        try
        {
            mDataTree.setInput(treeInput);
            mDataTree.expandToLevel(2);
            for (TreeColumn column : tree.getColumns())
            {
                column.pack();
            }
            if (selection != null && (!selection.isEmpty()))
            {
                // The restored selection is revealed (true), so the selected nodes are scrolled
                // into view.
                mDataTree.setSelection(selection, true);
            }
        }
        finally
        {
            tree.setRedraw(true);
            
        }
        // Runs after redraw is turned back on so the button reflects the restored selection.
        updateTableButton();
    }

    @Override
    public boolean restoresSize()
    {
        return true;
    }

    public TreeViewer getDataTree()
    {
        return mDataTree;
    }

    public void clearFilter()
    {
        mFilteredTree.clearFilter();
    }

    /**
     * Class to show the current Table Styles
     */
    private class TableStylePopupDialog extends PopupDialog
    {
        private FocusListener mFocusListener;
        private int mTop;
        private int mCenter;
        private ContentDesignerPage mContentDesignerPage;

        public TableStylePopupDialog(Shell parent, FocusListener focusListener, int center, int top,
                ContentDesignerPage contentDesignerPage)
        {
            // Uses SWT.TOOL style and takes focus on open, with no persisted size or location, no
            // menu and an empty info text; the title comes from messages.
            super(parent, SWT.TOOL, true, false, false, false, false,
                    Messages.getString("TableStylePopupDialog.Title"), "");
            mCenter = center;
            mTop = top;
            mFocusListener = focusListener;
            mContentDesignerPage = contentDesignerPage;

        }

        @Override
        protected Control createDialogArea(Composite parent)
        {
            // Style previews are 64 by 64 pixels on screen, converted to millipoints for the
            // controller, which renders with a formatter built from the editor's font manager and
            // the root part's default styles.
            Composite composite = (Composite) super.createDialogArea(parent);
            ContentDesignerEditor editor = mContentDesignerPage.getContentDesignerEditor();
            ContentDesignerEditorUI ui = mContentDesignerPage.getUI();
            Action action = ui.getDocumentEditorUI().getAction(ActionCode.CHANGE_TABLE_STYLE, Action.ANY_PARAMETER);
            Point buttonSize = new Point(64, 64);
            Point buttonSizeMpt = toMpt(buttonSize);
            FormatterFactory ff = new FormatterFactory(editor.getContentRenderer().getFontManager(), new HyphenationManager(null));
            Iterable<StyleCollection> defaultStyles = mContentDesignerPage.getRoot().getRootPart().getDefaultStyles();

            DefaultStylesProvider stylesProvider = new DefaultStylesProvider(
                    defaultStyles);
            TableStyleButtonController contolller = new TableStyleButtonController(action, ff, buttonSizeMpt.x, buttonSizeMpt.y,
                    stylesProvider)
            {
                // The popup is closed before the table is inserted, and close() first clears the
                // outer field.
                @Override
                public void select(int index)
                {
                    ContentDesignerInformationControl informationControl = ContentDesignerInformationControl.this;
                    TableStyle value = getModel().getValue(index);
                    TableStylePopupDialog.this.close();
                    informationControl.selectTableStyle(value);
                }

                @Override
                public <T> void propertyChange(UIElement source, UIElement.Property<T> property, T oldValue, T newValue)
                {

                }
            };
            StyleButtonsActionAdapter.StyleButtonsWidgetFactory widgetFactory = new StyleButtonsActionAdapter.StyleButtonsWidgetFactory(composite);
            StyleButtonsActionAdapter actionAdapter = new StyleButtonsActionAdapter(widgetFactory, action, ui.getClass(), contolller,
                    (AwtFontMetricsManager) ff.getFontMetricsManager(), buttonSize);
            // Reports the action to the adapter as turning visible before the shell is packed, so
            // the packed size takes in whatever the adapter adds to the composite.
            actionAdapter.propertyChange(action, UIElement.VISIBLE, false, true);

            Shell shell = getShell();
            shell.pack();
            // Centers the packed shell horizontally under the button; with center 120 and a
            // 200-pixel-wide shell, x is 120 - 100 = 20 and y is top.
            Point loc = new Point(mCenter - (shell.getSize().x / 2), mTop);
            shell.setLocation(loc);

            return composite;
        }

        @Override
        public int open()
        {
            // The focus listener is added only after super.open(), because the shell exists only
            // after that call.
            int returnCode = super.open();
            getShell().addFocusListener(mFocusListener);
            return returnCode;
        }

        /**
         * Converts a size in pixels to millipoints.
         */
        private Point toMpt(Point point)
        {
            // There are 72 points in an inch and 1000 millipoints in a point, so one pixel is
            // 72000 / dpi millipoints. At 96 dpi, xScale is 96 / 72000 and 64 pixels become 64 /
            // 0.0013333 = 48000 millipoints.
            Point dpi = Display.getDefault().getDPI();
            double xScale = (dpi.x / 72000.0);
            double yScale = (dpi.y / 72000.0);
            return new Point((int) Math.round((point.x) / xScale), (int) Math.round((point.y) / yScale));
        }

        @Override
        public boolean close()
        {
            // The field is cleared only if it still points to this popup, so closing an old popup
            // never clears the reference to a newer one.
            if (mTableStylePopupDialog == this)
            {
                mTableStylePopupDialog = null;
            }
            return super.close();
        }
    }

    public Text getFilterText()
    {
        return mFilteredTree.getFilterControl();
    }

    /**
     * DataTreeUtils fills nodes with the data nodes to use and returns their parent, and the
     * page's presenter then inserts the dynamic table; value is null when no table styles exist.
     */
    protected void selectTableStyle(TableStyle value)
    {
        List<AbstractDataNodeDialogObject> nodes = new ArrayList<AbstractDataNodeDialogObject>();
        List<AbstractDataNodeDialogObject> selectedDataNodes = getSelectedDataNodes();
        AbstractDataNodeDialogObject parent = DataTreeUtils.getDataNodeDialogObjectsForTableCreation(selectedDataNodes, nodes);
        ContentDesignerInformationPresenter informationControlManager = mContentDesignerPage
                .getInformationControlManager();
        informationControlManager.insertDynamicTable(parent, nodes, value);
    }

    protected void setLanguage()
    {
        // The content designer's current language goes to both label providers, and the refresh
        // redraws the labels in that language.
        Language language = mContentDesignerPage.getContentDesigner().getLanguage();
        mValueLabelProvider.setLanguage(language);
        mNameLabelProvider.setLanguage(language);
        mDataTree.refresh();
    }
}
