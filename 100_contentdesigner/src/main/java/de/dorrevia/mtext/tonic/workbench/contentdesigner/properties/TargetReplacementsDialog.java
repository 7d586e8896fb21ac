/*
 * Lets the user edit a list of Replace definitions in a six-column table and hands back the edited
 * list. The constructor wraps a new Replace for each input entry in a ReplaceObject and stores it
 * in mValues. The table viewer displays mValues and edits it in place through the cell modifier.
 * computeResult then gathers the current Replace of every row into mResult, which getDialogResult
 * returns. When the cell modifier reads a row, it records that row in mSelectedObject so the
 * data-node filter and converter can use that row's For-each. createDialogArea must create
 * mTableViewer before createTableColumns attaches the editors that reference it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.ReplaceScope;
import de.dorrevia.mtext.tonic.dom.oms.ReplaceType;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.properties.BooleanTonicPropertyDescriptor;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialogPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class TargetReplacementsDialog extends AbstractOutputTargetPropertyEditor
    implements IResultDialog
{
    /**
     * Row most recently read by the cell modifier's getValue. It stays null until an editor has
     * been opened, and the For-each filter and converter treat null as having no row context.
     */
    private Object mSelectedObject;

    /**
     * Column property keys. setColumnProperties pairs them by position with the cell editors and
     * the columns of createTableColumns, so all three orders must stay the same.
     */
    private static final String FROM_PROPERTY = "FROM";
    private static final String TO_PROPERTY = "TO";
    private static final String TYPE_PROPERTY = "TYPE";
    private static final String SCOPE_PROPERTY = "SCOPE";
    private static final String FOREACH_PROPERTY = "FOREACH";
    private static final String REPLACE_TO_PARAMETER_PROPERTY = "REPLACE_TO_PARAMETER";

    /**
     * Mutable row wrapper around a Replace. Every setter builds a whole new Replace that changes
     * one field and copies the rest from the current instance, so mReplace always holds the latest
     * state of the row.
     */
    private class ReplaceObject
    {
        private Replace mReplace;

        private ReplaceObject(Replace def)
        {
            this.mReplace = def;
        }

        public String getTo() {
            return this.mReplace.getTo();
        }

        public String getFrom() {
            return this.mReplace.getFrom();
        }

        public ReplaceType getType() {
            return this.mReplace.getType();
        }

        public ReplaceScope getScope() {
            return this.mReplace.getScope();
        }

        /**
         * The alias and the For-each script are both null when the Replace has no ForEach, for
         * example a freshly inserted row.
         */
        public String getAlias() {
            return this.mReplace.getForEach() != null ? this.mReplace.getForEach().getAliasExpression() : null;
        }

        public String getForEach() {
            return this.mReplace.getForEach() != null ? this.mReplace.getForEach().getScript() : null;
        }

        public boolean getReplaceToParameter() {
            return this.mReplace.isReplaceToParameter();
        }

        public void setTo(String to) {
            this.mReplace = new Replace(this.mReplace.getFromScript(), Script.fromString(to), this.mReplace.getType(), this.mReplace.getScope(), this.mReplace.getForEach(), this.mReplace.isReplaceToParameter());
        }

        public void setFrom(String from) {
            this.mReplace = new Replace(Script.fromString(from), this.mReplace.getToScript(), this.mReplace.getType(), this.mReplace.getScope(), this.mReplace.getForEach(), this.mReplace.isReplaceToParameter());
        }

        public void setType(ReplaceType type) {
            this.mReplace = new Replace(this.mReplace.getFromScript(), this.mReplace.getToScript(), type, this.mReplace.getScope(), this.mReplace.getForEach(), this.mReplace.isReplaceToParameter());
        }

        public void setScope(ReplaceScope scope) {
            this.mReplace = new Replace(this.mReplace.getFromScript(), this.mReplace.getToScript(), this.mReplace.getType(), scope, this.mReplace.getForEach(), this.mReplace.isReplaceToParameter());
        }

        /**
         * Only the script is passed to the ForEach builder, and the From, To, type, scope and
         * parameter flag are copied unchanged.
         */
        public void setForEach(String forEach) {
            this.mReplace = new Replace(this.mReplace.getFromScript(), this.mReplace.getToScript(), this.mReplace.getType(), this.mReplace.getScope(), (ForEach)ForEach.builder().setScript(forEach).build(), this.mReplace.isReplaceToParameter());
        }

        public void setReplaceToParameter(boolean replaceToParameter) {
            this.mReplace = new Replace(this.mReplace.getFromScript(), this.mReplace.getToScript(), this.mReplace.getType(), this.mReplace.getScope(), this.mReplace.getForEach(), replaceToParameter);
        }
    }

    /**
     * One object serves as both content provider and table label provider. The listener and
     * dispose methods are empty because it holds no listeners or resources.
     */
    private class ReplaceContentLabelProvider
        implements IStructuredContentProvider, ITableLabelProvider
    {
        public void addListener(ILabelProviderListener listener)
        {
        }

        public void dispose()
        {
        }

        public boolean isLabelProperty(Object element, String property)
        {
            return false;
        }

        public void removeListener(ILabelProviderListener listener)
        {
        }

        public Image getColumnImage(Object element, int columnIndex)
        {
            return null;
        }

        /**
         * Column indexes follow the column order of createTableColumns. Type and scope labels come
         * from a message key made of a prefix plus the enum name, so INSERT reads
         * "TargetReplacementsDialog.ReplaceTypeINSERT". A null type or scope shows as an empty
         * string, and the parameter flag shows as "true" or "false".
         */
        public String getColumnText(Object element, int columnIndex)
        {
            ReplaceObject repl = (ReplaceObject)element;
            switch (columnIndex)
            {
                case 0 :
                    return repl.getFrom();
                case 1 :
                    return repl.getTo();
                case 2 :
                    return repl.getType() != null ? Messages.getString("TargetReplacementsDialog.ReplaceType" + repl.getType().name()) : "";
                case 3 :
                    return repl.getScope() != null ? Messages.getString("TargetReplacementsDialog.ReplaceScope" + repl.getScope().name()) : "";
                case 4 :
                    return repl.getForEach();
                case 5 :
                    return String.valueOf(repl.getReplaceToParameter());
            }

            return "";
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }

        @Override
        public Object[] getElements(Object inputElement)
        {
            // The input is the mValues list set in createDialogArea, so rows appear in list order.
            return ((List)inputElement).toArray();
        }
    }

    /**
     * Working rows. Their order is both the table order and the order of the result.
     */
    private List<ReplaceObject> mValues = new ArrayList<ReplaceObject>();

    /**
     * Stays null until computeResult runs.
     */
    private List<Replace> mResult;

    private ToolItem mAddItem;
    private ToolItem mDeleteItem;
    private TableViewer mTableViewer;

    private AbstractObject mParentModel;

    protected boolean mEditorButtonFocused;

    /**
     * Builds a new Replace for each entry instead of storing the caller's objects, and the setters
     * replace objects rather than mutate them. Editing therefore never changes the Replace
     * instances passed in.
     */
    public TargetReplacementsDialog(Shell parent, List<Replace> replacements, AbstractObject parentObject)
    {
        super(parent);
        setTitle(Messages.getString("TargetReplacementsDialog.Title"));

        for (Replace repl : replacements)
        {
            mValues.add(new ReplaceObject(new Replace(new Script(repl.getFromScript()), new Script(repl.getToScript()),
                    repl.getType(), repl.getScope(), repl.getForEach(), repl.isReplaceToParameter())));
        }
        this.mParentModel = parentObject;
        setStatusLineAboveButtons(true);
    }

    public Object getDialogResult()
    {
        return mResult;
    }

    /**
     * Rows are taken in table order. Rows with an empty From are still included, because
     * validation only sets the status line.
     */
    protected void computeResult()
    {
        mResult = new ArrayList<Replace>();
        for (ReplaceObject o : mValues)
        {
            mResult.add(o.mReplace);
        }
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite)super.createDialogArea(parent);
        Composite main = new Composite(composite, SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The width hint of 895 just fits the six column widths, which add up to
        // 170+170+105+105+170+170 = 890.
        layoutData.widthHint = 895;
        layoutData.heightHint = 400;
        main.setLayoutData(layoutData);

        GridLayout layout = new GridLayout(1, false);
        SWTUtils.resetMarginsGridLayout(layout);
        main.setLayout(layout);

        Composite toolbarComposite = new Composite(main, SWT.NONE);
        toolbarComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        toolbarComposite.setLayout(new GridLayout(4, false));

        ToolBar toolbar = new ToolBar(toolbarComposite, SWT.FLAT);
        toolbar.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));
        mAddItem = new ToolItem(toolbar, SWT.FLAT);
        mAddItem.setImage(ContentDesignerPlugin.getImage("icons/add.gif"));
        // The add and delete tool items do all row insertion and removal. The delete item's
        // enabled state is kept up to date by updateToolItems.
        mAddItem.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                insertTableItem();
            }
        });
        mDeleteItem = new ToolItem(toolbar, SWT.FLAT);
        mDeleteItem.setImage(ContentDesignerPlugin.getImage("icons/delete.gif"));
        mDeleteItem.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                deleteTableItem();
            }
        });

        // The table allows multiple selection, but getSelectedElement returns only the first
        // selected row, so each delete click removes one row.
        mTableViewer = new TableViewer(main, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        Table table = mTableViewer.getTable();
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        mTableViewer.addSelectionChangedListener(new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                // Any change of selection re-runs enablement and validation.
                updateToolItems();
            }
        });
        // createTableColumns also attaches the cell editors, so it has to run after mTableViewer
        // is assigned.
        createTableColumns();

        SWTUtils.adjustMinimumTableRowHeight(table);

        ReplaceContentLabelProvider provider = new ReplaceContentLabelProvider();
        mTableViewer.setContentProvider(provider);
        mTableViewer.setLabelProvider(provider);
        // The input is set after both providers are installed, so the first refresh can already
        // use them.
        mTableViewer.setInput(mValues);

        table.setFocus();
        return composite;
    }

    /**
     * Builds a data-node chooser cell editor bound to mParentModel. It is used for the From
     * column, with the For-each child filter and alias converter, and for the For-each column,
     * with the multiple-node filter and no converter.
     */
    private DataNodeDialogObjectPropertyEditor createDataNodeSelectionFromEditor(DataNodeDialogObjectFilter filter,
                                                                                 DataNodeSelectionDialogPage.ValueConverter converter)
    {
        DataNodePropertyDescriptorFactory factory = new DataNodePropertyDescriptorFactory(filter, false, converter);
        DataNodeDialogObjectPropertyEditor editor = factory.createDataNodeDefPropertyEditor(mParentModel,
                mTableViewer.getTable(), null);

        editor.setHandleTraverseEvents(true);
        return editor;
    }

    /**
     * Combo cell editor that trades the combo's integer index for an enum constant. Labels are
     * paired with values by position, so the label order must match the declaration order of the
     * enum passed in.
     */
    private class EnumComboBoxCellEditor<T extends Enum> extends ComboBoxCellEditor
    {
        private final T[] mValues;

        public EnumComboBoxCellEditor(Composite parent, T[] values, String[] labels)
        {
            super(parent, labels);
            this.mValues = values;
        }

        @Override
        protected Object doGetValue()
        {
            Object value = super.doGetValue();
            // ComboBoxCellEditor reports an index, and an index outside the values means nothing
            // is selected. That maps to null, which modify ignores, so the previous type or scope
            // is kept.
            int idx = (Integer)value;
            // no entry selected
            if (idx < 0 || idx >= mValues.length)
            {
                return null;
            }
            return mValues[idx];
        }

        @Override
        protected void doSetValue(Object value)
        {
            // A linear search that compares with equals on the constant, so a null or unknown
            // value gives -1 and the combo shows no selection.
            int indexOf = -1;
            for (int i = 0; i < mValues.length; i++)
            {
                if (mValues[i].equals(value))
                {
                    indexOf = i;
                    break;
                }
            }
            super.doSetValue(indexOf);
        }
    }

    /**
     * The To editor offers the parameters in mOmsParams plus data nodes. A plain string accepted
     * by canUseStringScript is wrapped in single quotes, so abc comes back as 'abc'. modify later
     * relies on those quotes to detect a parameter.
     */
    private CellEditor createDataNodeSelectionToEditor()
    {
        IconTextComboDialogCellEditor.IconTextComboDialogModelManager modelManager = new IconTextComboDialogCellEditor.IconTextComboDialogModelManager()
        {
            @Override
            public DataNodeDialogObjectContainer getDataNodeObjectsContainer()
            {
                // Candidate data nodes come from getDataNodeDialogObjects, so they are limited to
                // children of the current row's For-each.
                return TargetReplacementsDialog.this.getDataNodeDialogObjects();
            }
        };

        return new IconTextComboDialogCellEditor(mTableViewer.getTable(), mOmsParams, null, 0, modelManager)
        {
            @Override
            protected Object doGetValue()
            {
                Object value = super.doGetValue();
                if (value instanceof String && canUseStringScript((String)value))
                {
                    value = "'" + value + "'";
                }
                return value;
            }
        };
    }

    private CellEditor createTypeEditor()
    {
        // The labels are built with the same key scheme as getColumnText, so the combo text
        // matches the text shown in the cell.
        String[] types = new String[] { Messages.getString("TargetReplacementsDialog.ReplaceType"
            + ReplaceType.INSERT.name()), Messages.getString("TargetReplacementsDialog.ReplaceType"
            + ReplaceType.OVERWRITE.name()), Messages.getString("TargetReplacementsDialog.ReplaceType"
            + ReplaceType.EQ_LENGTH.name()) };
        EnumComboBoxCellEditor editor = new EnumComboBoxCellEditor<ReplaceType>(
            mTableViewer.getTable(), ReplaceType.values(), types);
        return editor;
    }

    private CellEditor createScopeEditor()
    {
        String[] scopes = new String[] { Messages.getString("TargetReplacementsDialog.ReplaceScope"
            + ReplaceScope.ALL.name()), Messages.getString("TargetReplacementsDialog.ReplaceScope"
            + ReplaceScope.ORIGINAL.name()), Messages.getString("TargetReplacementsDialog.ReplaceScope"
            + ReplaceScope.COPIES.name()) };
        EnumComboBoxCellEditor editor = new EnumComboBoxCellEditor<ReplaceScope>(
            mTableViewer.getTable(), ReplaceScope.values(), scopes);
        return editor;
    }

    /**
     * The empty id and name are enough here because the descriptor is only used to create the
     * boolean cell editor.
     */
    private CellEditor createReplaceToParameterEditor()
    {
        BooleanTonicPropertyDescriptor booleanDescriptor = new BooleanTonicPropertyDescriptor("", "", false);
        return booleanDescriptor.createPropertyEditor(mTableViewer.getTable());
    }

    /**
     * Finds the data nodes below mParentModel that pass the For-each child filter, so the result
     * depends on which row mSelectedObject points to.
     */
    @Override
    protected DataNodeDialogObjectContainer getDataNodeDialogObjects()
    {
        DataNodePropertyDescriptorFactory factory = new DataNodePropertyDescriptorFactory(
            new ChildrenOfForEachDataNodeFilter(), false);
        return factory.findDataNodeDialogObjects(mParentModel);
    }

    protected void updateToolItems()
    {
        // Delete is enabled only while at least one row is selected.
        mDeleteItem.setEnabled(!mTableViewer.getSelection().isEmpty());

        updateOKStatus();
    }

    /**
     * A null message from validation gives an OK status with an empty text. Otherwise an error
     * status carries the message, and updateStatus shows it in the status line.
     */
    protected void updateOKStatus()
    {
        String message = validateReplacements();
        Status status;
        if (message == null)
        {
            status = new Status(IStatus.OK, "org.eclipse.ui", 0, "", null);
        }
        else
        {
            status = new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, message, null);
        }
        updateStatus(status);
    }

    /**
     * Returns the error for the first row whose From is empty. An empty list counts as valid.
     */
    private String validateReplacements()
    {
        for (ReplaceObject repl : mValues)
        {
            if (Utils.isEmpty(repl.getFrom()))
            {
                return Messages.getString("TargetReplacementsDialog.ErrEmptyFrom");
            }
        }
        return null;
    }

    protected void deleteTableItem()
    {
        ReplaceObject param = getSelectedElement();
        if (param != null)
        {
            // The whole table is refreshed because a row was removed from the input list.
            mValues.remove(param);
            mTableViewer.refresh();
        }
        updateToolItems();
    }

    private void attachCellEditors()
    {
        mTableViewer.setCellModifier(new ICellModifier()
        {
            // Every column of every row can be edited.
            public boolean canModify(Object element, String property)
            {
                return true;
            }

            public Object getValue(Object element, String property)
            {
                // Recording the row here is how the filter and converter learn the row being
                // edited. The viewer reads the value before it shows the editor.
                mSelectedObject = element;
                if (FROM_PROPERTY.equals(property))
                {
                    return ((ReplaceObject)element).getFrom();
                }
                else if (TO_PROPERTY.equals(property))
                {
                    return ((ReplaceObject)element).getTo();
                }
                else if (TYPE_PROPERTY.equals(property))
                {
                    return ((ReplaceObject)element).getType();
                }
                else if (SCOPE_PROPERTY.equals(property))
                {
                    return ((ReplaceObject)element).getScope();
                }
                else if (FOREACH_PROPERTY.equals(property))
                {
                    return ((ReplaceObject)element).getForEach();
                }
                else if (REPLACE_TO_PARAMETER_PROPERTY.equals(property))
                {
                    return ((ReplaceObject)element).getReplaceToParameter();
                }

                return null;
            }

            public void modify(Object element, String property, Object value)
            {
                // The viewer passes the TableItem here, not the row, so the ReplaceObject is taken
                // from its data.
                ReplaceObject repl = (ReplaceObject)((TableItem)element).getData();
                if (FROM_PROPERTY.equals(property))
                {
                    repl.setFrom(value.toString());
                }
                else if (TO_PROPERTY.equals(property))
                {
                    repl.setTo(value.toString());
                    // A To value that is a quoted parameter name switches the parameter flag on.
                    // This branch only ever turns the flag on and never back off.
                    if(isOmsParam(value.toString()))
                        repl.setReplaceToParameter(true);
                }
                else if (TYPE_PROPERTY.equals(property))
                {
                    // A null here comes from an empty combo selection and leaves the type as it
                    // was. The scope branch below does the same.
                    if (value != null)
                    {
                        repl.setType((ReplaceType)value);
                    }
                }
                else if (SCOPE_PROPERTY.equals(property))
                {
                    if (value != null)
                    {
                        repl.setScope((ReplaceScope)value);
                    }
                }
                else if (FOREACH_PROPERTY.equals(property))
                {
                    repl.setForEach(value.toString());
                }
                else if (REPLACE_TO_PARAMETER_PROPERTY.equals(property))
                {
                    // The boolean cell editor supplies a Boolean, and it is unboxed here.
                    repl.setReplaceToParameter((Boolean)value);
                }
                // Only the edited row is redrawn, then delete enablement and validation are
                // recomputed.
                mTableViewer.refresh(repl);
                updateToolItems();
            }
            
            // Matches only a value wrapped in single quotes whose inner text is in mOmsParams. If
            // mOmsParams contains p1, then 'p1' has length 4 and substring(1, 3) is p1, so the
            // result is true. A bare p1 or a lone quote gives false.
            private boolean isOmsParam(String value)
            {
                int length = value.length();
                if(length > 1 && Arrays.asList(mOmsParams).contains(value.substring(1, length - 1)) && value.charAt(0) == '\'' && value.charAt(length - 1) == '\'')
                {
                    return true;
                }
                return false;
            }
        });
        // The editors are listed in the same order as the columns and the property keys.
        mTableViewer.setCellEditors(new CellEditor[] {
            createDataNodeSelectionFromEditor(new ChildrenOfForEachDataNodeFilter(), new ForEachNodeConverter()),
            createDataNodeSelectionToEditor(),
            createTypeEditor(),
            createScopeEditor(),
            createDataNodeSelectionFromEditor(DataNodeDialogObjectFilter.createMultipleDataNodeFilter(), null),
            createReplaceToParameterEditor() });
        mTableViewer.setColumnProperties(new String[] { FROM_PROPERTY, TO_PROPERTY, TYPE_PROPERTY, SCOPE_PROPERTY, FOREACH_PROPERTY, REPLACE_TO_PARAMETER_PROPERTY });
        // Tab moves between cells and wraps within the row, and the keyboard can start editing.
        TableViewerEditor.create(mTableViewer, createFocusCellManager(),
            createEditorActivationStrategy(), ColumnViewerEditor.TABBING_HORIZONTAL
                | ColumnViewerEditor.KEYBOARD_ACTIVATION
                | ColumnViewerEditor.TABBING_CYCLE_IN_ROW);
    }

    private TableViewerFocusCellManager createFocusCellManager()
    {
        return new TableViewerFocusCellManager(mTableViewer, new FocusCellOwnerDrawHighlighter(
                mTableViewer));
    }

    /**
     * Returns the ReplaceObject of the first selected item, or null when nothing is selected.
     */
    protected ReplaceObject getSelectedElement()
    {
        TableItem[] selection = mTableViewer.getTable().getSelection();
        if (selection != null)
        {
            for (TableItem ti : selection)
            {
                if (ti.getData() instanceof ReplaceObject)
                {
                    return (ReplaceObject)ti.getData();
                }
            }
            return null;
        }
        else
        {
            return null;
        }
    }

    private ColumnViewerEditorActivationStrategy createEditorActivationStrategy()
    {
        ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(
            mTableViewer)
        {
            protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event)
            {
                // Event types are compared by number. For type 1, only Enter or F2 starts editing,
                // and types 2, 4 and 5 always do.
                if (event.eventType == 5
                    || event.eventType == 2
                    || (event.eventType == 1 && (event.keyCode == SWT.CR || event.keyCode == SWT.F2))
                    || event.eventType == 4)
                {
                    return true;
                }
                return false;
            }
        };
        // Keyboard activation has to be enabled here, or the key branch above never receives
        // events.
        actSupport.setEnableEditorActivationWithKeyboard(true);
        return actSupport;
    }

    protected void insertTableItem()
    {
        // A new row has an empty From and To, type INSERT, scope ALL, no For-each and the
        // parameter flag off. Its empty From fails validation at the next status update.
        ReplaceObject repl = new ReplaceObject(new Replace(Script.fromString(""), Script.fromString(""), ReplaceType.INSERT, ReplaceScope.ALL, null, false));
        mValues.add(repl);
        mTableViewer.refresh();
        // Editing starts at once in column 0, the From cell.
        mTableViewer.editElement(repl, 0);
    }

    /**
     * Widths and titles follow the column indexes of getColumnText. Attaching the editors comes
     * last because it relies on the columns and the viewer.
     */
    private void createTableColumns()
    {
        Table table = mTableViewer.getTable();

        TableColumn column = new TableColumn(table, SWT.NONE);
        column.setText(Messages.getString("TargetReplacementsDialog.FromTitle"));
        column.setWidth(170);

        column = new TableColumn(table, SWT.NONE);
        column.setText(Messages.getString("TargetReplacementsDialog.ToTitle"));
        column.setWidth(170);

        column = new TableColumn(table, SWT.NONE);
        column.setText(Messages.getString("TargetReplacementsDialog.TypeTitle"));
        column.setWidth(105);

        column = new TableColumn(table, SWT.NONE);
        column.setText(Messages.getString("TargetReplacementsDialog.ScopeTitle"));
        column.setWidth(105);

        column = new TableColumn(table, SWT.NONE);
        column.setText(Messages.getString("TargetReplacementsDialog.ForEachTitle"));
        column.setWidth(170);

        column = new TableColumn(table, SWT.NONE);
        column.setText(Messages.getString("TargetReplacementsDialog.ReplaceToParameterTitle"));
        column.setWidth(170);

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        attachCellEditors();
    }

    /**
     * Accepts a node only when its path starts with the current row's For-each followed by a dot.
     * With For-each orders, orders.item passes, but orders itself and ordersX.y do not. If no row
     * is recorded, or the For-each is null or empty, every node is rejected.
     */
    private class ChildrenOfForEachDataNodeFilter extends DataNodeDialogObjectFilter
    {
        public boolean accept(AbstractDataNodeDialogObject node)
        {
            String childPath = node.getPath();

            String forEach = "";
            if(TargetReplacementsDialog.this.mSelectedObject != null)
                forEach = ((ReplaceObject)mSelectedObject).getForEach();

            if (forEach != null
                && !forEach.isEmpty()
                && childPath.startsWith(forEach + "."))
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Rewrites a chosen node path relative to the row's For-each alias. The alias is shortened by
     * dropping its first character, the path is cut at the last place that text occurs, and a $ is
     * put in front. For alias $it and path orders.it.name, it is found at index 7, giving
     * $it.name. Without an alias, or without a match, the path is returned unchanged.
     */
    private class ForEachNodeConverter implements DataNodeSelectionDialogPage.ValueConverter
    {
        public String convertDialogResult(String value, AbstractDataNodeDialogObject dialogObject)
        {
            if(mSelectedObject != null)
            {
                String alias = ((ReplaceObject)mSelectedObject).getAlias();

                if(alias != null)
                {
                    alias = alias.substring(1);
                    int pos = value.lastIndexOf(alias);
                    if(pos != -1)
                    {
                        value = "$" + value.substring(pos);
                    }
                }
            }
            return value;

        }


        /**
         * Initial values are passed through as they are.
         */
        public String convertInitValue(String value)
        {
            return value;
        }
    }

}
