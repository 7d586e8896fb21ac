/*
 * Provides the in-place cell editors of a data tree viewer and writes edited values back through
 * the DataView's provider. getCellEditor disposes the editor handed out for the previous request,
 * picks an editor by the kind of row and the node's data type, and attaches a listener whose apply
 * callback calls setValue. Text, number and date/time editors are cached per instance and reused,
 * while list combos, boolean combos and parameter expression editors are built anew each time and
 * disposed on the next request. The shared mEditorValueChanged flag is cleared when an editor is
 * handed out, set by edits, and gates every write in setValue; resetEditors discards all cached
 * editors.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeProvider;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.BooleanValueFormat;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.MultipleDataNodeParentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.model.DataNodeDialogObjectFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.workbench.common.property.BooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyBooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.editors.DateCellEditor;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class DataNodeEditingSupport extends EditingSupport
{
    /**
     * Double-click timeout in milliseconds that the cached text and number editors return in place
     * of the value inherited from CellEditor.
     */
    private static final int DEFAULT_DOUBLE_CLICK_TIMEOUT = 1;

    /**
     * Language handed to list combo and expression editors, used for the boolean output format and
     * read by the number editor on every parse and format; null until setLanguage is called.
     */
    private Language mLanguage;

    /**
     * Source of the DataViewProvider through which setValue checks whether a row may be edited and
     * applies the change.
     */
    private DataView mDataView;

    /**
     * contains true for a cell editor if its value changed since the editor was activated
     */
    protected boolean mEditorValueChanged;

    /**
     * Editor returned by the latest getCellEditor call, or null if that call found no editor for
     * the row; it is disposed on the next request unless it is in mStaticCellEditors.
     */
    private CellEditor mLastCellEditor;

    /**
     * Cached editors that outlive a single request; disposeLastCellEditor consults this set so
     * reusable editors are not disposed between requests.
     */
    private Set<CellEditor> mStaticCellEditors = new HashSet<>();

    /**
     * Cached date editors, one per SWT style: DATE|TIME here, DATE only and TIME only below; each
     * is created lazily by getDateTimeCellEditor(int).
     */
    private DateCellEditor mDateTimeCellEditor;

    private DateCellEditor mDateCellEditor;

    private DateCellEditor mTimeCellEditor;

    /**
     * Single number editor shared by all NUMBER nodes; its definition is replaced on every
     * request.
     */
    private NumberCellEditor mNumberCellEditor;

    /**
     * Single text editor shared by all TEXT nodes without list validation.
     */
    private TextCellEditor mTextCellEditor;

    public DataNodeEditingSupport(TreeViewer viewer, DataView dataView)
    {
        super(viewer);
        mDataView = dataView;
    }

    /**
     * Affects editors created or used after the call; list combos and expression editors keep the
     * language they were built with, while the number editor reads the current value each time.
     */
    public void setLanguage(Language language)
    {
        mLanguage = language;
    }

    protected CellEditor getCellEditor(Object element)
    {

        // Runs first so a per-request editor from the previous edit is disposed before a new one
        // is built; cached editors stay alive for reuse.
        disposeLastCellEditor();

        CellEditor cellEditor = null;
        final AbstractDataNodeObject dataNodeObject = (AbstractDataNodeObject) element;

        // Parameters of an embedded model and output settings parameters are edited as expressions
        // whatever the node's data type; all other rows pick an editor by data type.
        if (dataNodeObject.isParamOfEmbeddedModel() || dataNodeObject.isOutputSettingsParam())
        {
            cellEditor = createParamExpressionEditor(dataNodeObject);
        }
        else
        {
            final DataNode node = (dataNodeObject).getDataNode();
            final AbstractDataNodeDef definition = node.getDefinition();

            // Data types without a case leave cellEditor null, so the row gets no editor even
            // though canEdit allowed it.
            switch (definition.getDataType())
            {
                case TEXT:
                    // The provider rooted at the node's root is used only by the list combo branch
                    // of getTextCellEditor.
                    cellEditor = getTextCellEditor(definition, new DataNodeProvider(node.getRootNode()));
                    break;
                case NUMBER:
                    cellEditor = getNumberCellEditor(definition);
                    break;
                case DATETIME:
                    cellEditor = getDateTimeCellEditor(definition);
                    break;
                case BOOLEAN:
                    cellEditor = getBooleanCellEditor(definition);
                    break;
            }
        }
        // Cleared on every request, so a change flag left over from an earlier editor cannot make
        // setValue store the new row's value unedited.
        mEditorValueChanged = false;
        if (cellEditor != null)
        {
            // Each listener removes itself on cancel or apply, so a finished edit leaves no
            // listener behind on a cached editor that is reused for another row.
            final CellEditor ce = cellEditor;
            ICellEditorListener listener = new ICellEditorListener()
            {
                @Override
                public void editorValueChanged(boolean oldValidState, boolean newValidState)
                {
                    // Any value change marks the edit as real; setValue drops applies that arrive
                    // without it.
                    mEditorValueChanged = true;
                }

                @Override
                public void cancelEditor()
                {
                    ce.removeListener(this);
                    mEditorValueChanged = false;
                }

                @Override
                public void applyEditorValue()
                {
                    ce.removeListener(this);
                    // Writes the editor's current value through setValue, which then clears
                    // mEditorValueChanged, so a second setValue for the same edit finds the flag
                    // false and does nothing.
                    setValue(element, ce.getValue());
                }
            };
            ce.addListener(listener);
        }
        // Remembered so the next request can dispose it unless it is cached.
        mLastCellEditor = cellEditor;
        return cellEditor;
    }

    /**
     * Builds the parameter's script id by combining the identifiable position of an anchor element
     * with the node's name via ScriptIdGenerator. The anchor is the instance's position element
     * for output settings parameters and the part reference for all other rows.
     */
    protected String getElementId(AbstractDataNodeObject dataNodeObject)
    {
        Element positionElement;
        if (dataNodeObject.isOutputSettingsParam())
        {
            // if the data tree is accessed from an output settings dialog, we are already inside a dialog. So the ID has to
            // be built starting from the dialog and not from within it
            positionElement = dataNodeObject.getInstance().getPositionElement();
        }
        else
        {
            // Default: If the data tree is accessed from within an inline dialog, the position identifier has to refer to
            // the part containing the inline dialog and not from within the inline dialog.
            positionElement = dataNodeObject.getPartReference();
        }
        String identifiablePosition = TreePosition.getIdentifiablePosition(positionElement, true);
        String dataNodeName = dataNodeObject.getName();
        String result = ScriptIdGenerator.genScriptIdWithParam(identifiablePosition, dataNodeName);
        return result;
    }

    private CellEditor createParamExpressionEditor(AbstractDataNodeObject dataNodeObject)
    {
        String elementId = getElementId(dataNodeObject);

        DataNode dataNode = dataNodeObject.getDataNode();
        AbstractDataNodeDef definition = dataNode.getDefinition();
        DataNodeDialogObjectContainer container = getAvailableDataNodeDialogObjects(dataNodeObject);

        Tree dataTree = getDataTree();
        // Expression editor built from the node's definition, a provider rooted at its root node,
        // the dialog object container, the script id and mLanguage; a new instance per request,
        // disposed by the next getCellEditor call.
        CellEditor editor = new DataNodeDialogObjectPropertyEditor(dataTree, definition, new DataNodeProvider(
                dataNode.getRootNode()), container, null, elementId, PropertyDescriptors.SCRIPT_PROPERTY, true, null, null,
                true, mLanguage, dataNode.isParamChild())
        {
            @Override
            protected void doSetValue(Object value)
            {
                // Normalises to a String before the superclass sees it: null becomes "" and, for
                // example, an Integer 5 becomes "5".
                if (value == null)
                {
                    value = "";
                }
                if (!(value instanceof String))
                {
                    value = value.toString();
                }
                super.doSetValue(value);
            }
        };
        return editor;
    }

    /**
     * Collects the data node dialog objects of the dialog holding this node's instance, taking the
     * instance's parent as that dialog's DataInstance; a parent of another type makes the cast
     * throw ClassCastException. The extension definition comes from the element that holds the
     * part reference, or is null when there is none.
     */
    private DataNodeDialogObjectContainer getAvailableDataNodeDialogObjects(AbstractDataNodeObject dataNodeObject)
    {
        DataInstance instance = dataNodeObject.getInstance();
        PartRef partReference = dataNodeObject.getPartReference();
        DataInstance instanceDialog = (DataInstance) instance.getParent();

        ExtensionDef extensionDef;
        if (partReference != null)
        {
            extensionDef = ((AbstractElement) partReference.getParent()).getExtensionDefParent();
        }
        else
        {
            extensionDef = null;
        }
        DataNodeDialogObjectContainer result = DataNodeDialogObjectFactory.createDialogObjectTree(instanceDialog, false,
                extensionDef);
        return result;
    }

    private CellEditor getTextCellEditor(AbstractDataNodeDef definition, DataNodeProvider dataNodeProvider)
    {
        DataNodeValidation validation = definition.getValidation();
        // A list-validated node gets a fresh combo on each request; it is not cached, so
        // disposeLastCellEditor removes it on the next request.
        if (validation != null && validation.isListValidation())
        {
            return new ListComboBoxEditor(getDataTree(), definition, mLanguage, dataNodeProvider);
        }
        else
        {
            // Other text nodes share one lazily created editor, registered as cached so it
            // survives later requests.
            if (mTextCellEditor == null)
            {
                mTextCellEditor = new TextCellEditor(getDataTree(), SWT.BORDER)
                {
                    @Override
                    protected void doSetValue(Object value)
                    {
                        // Same String normalisation as the expression editor, so a null value
                        // shows as an empty field.
                        if (value == null)
                        {
                            value = "";
                        }
                        if (!(value instanceof String))
                        {
                            value = value.toString();
                        }
                        super.doSetValue(value);
                    }

                    @Override
                    protected int getDoubleClickTimeout()
                    {
                        return DEFAULT_DOUBLE_CLICK_TIMEOUT;
                    }
                };
                mStaticCellEditors.add(mTextCellEditor);
            }
            return mTextCellEditor;
        }
    }

    private Tree getDataTree()
    {
        return ((TreeViewer) getViewer()).getTree();
    }

    /**
     * Builds a fresh combo editor on each call, so it is disposed on the next request. An empty
     * choice is allowed only when a validation permits it; with no validation it is not allowed.
     */
    private CellEditor getBooleanCellEditor(AbstractDataNodeDef definition)
    {
        DataNodeValidation validation = definition.getValidation();
        boolean allowEmptyValue = validation != null ? validation.isEmptyValueAllowed() : false;
        AbstractValueFormat outputFormatValue = definition.getOutputFormat(mLanguage);
        ReadOnlyBooleanPropertyDescriptor descriptor;
        // With a BooleanValueFormat for mLanguage, the entries come from createEntries with
        // allowEmptyValue and that format's true and false texts; otherwise the descriptor's own
        // entries are used.
        if (outputFormatValue instanceof BooleanValueFormat)
        {
            BooleanValueFormat valueFormat = (BooleanValueFormat) outputFormatValue;
            String[] entries = BooleanPropertyDescriptor.createEntries(allowEmptyValue, valueFormat.getTrueValue(),
                    valueFormat.getFalseValue());
            descriptor = new ReadOnlyBooleanPropertyDescriptor("", "", false, allowEmptyValue, entries, true);
        }
        else
        {
            descriptor = new ReadOnlyBooleanPropertyDescriptor("", "", false, allowEmptyValue, true);
        }
        // The cast requires the descriptor's editor control to be a CCombo; selecting an entry
        // sets mEditorValueChanged, so picking a value counts as an edit.
        CellEditor editor = ((PropertyDescriptor) (Object) descriptor).createPropertyEditor(getDataTree());
        ((CCombo) editor.getControl()).addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                mEditorValueChanged = true;
            }
        });
        return editor;
    }

    /**
     * One editor serves every number node, so setDefinition runs on each call because doGetValue
     * parses with the definition of the node now being edited.
     */
    private CellEditor getNumberCellEditor(AbstractDataNodeDef definition)
    {
        if (mNumberCellEditor == null)
        {
            mNumberCellEditor = new NumberCellEditor()
            {
                @Override
                protected int getDoubleClickTimeout()
                {
                    return DEFAULT_DOUBLE_CLICK_TIMEOUT;
                }
            };
            mStaticCellEditors.add(mNumberCellEditor);
        }
        mNumberCellEditor.setDefinition(definition);
        return mNumberCellEditor;
    }

    private CellEditor getDateTimeCellEditor(AbstractDataNodeDef definition)
    {
        // Date and time by default; a DATE validation narrows this to date only and TIME to time
        // only, while any other validation type or no validation keeps both.
        int style = SWT.DATE | SWT.TIME;
        DataNodeValidation validation = definition.getValidation();
        if (validation != null)
        {
            DataNodeValidation.ValidationType validationType = validation.getValidationType();

            if (validationType.equals(DataNodeValidation.ValidationType.DATE))
            {
                style = SWT.DATE;
            }
            else if (validationType.equals(DataNodeValidation.ValidationType.TIME))
            {
                style = SWT.TIME;
            }
        }

        return getDateTimeCellEditor(style);
    }

    private CellEditor getDateTimeCellEditor(int style)
    {
        // This local variable shadows the field of the same name: this.mDateCellEditor is the
        // cached date-only editor, while the local holds whichever cached editor is returned.
        DateCellEditor mDateCellEditor;
        // Each style maps to its own cached editor, so date-only, time-only and combined nodes
        // never share a control; any style other than DATE or TIME, such as DATE|TIME, takes the
        // combined editor.
        if (style == SWT.DATE)
        {
            if (this.mDateCellEditor == null)
            {
                this.mDateCellEditor = new DateCellEditor(getDataTree(), style, true);
                mStaticCellEditors.add(this.mDateCellEditor);
            }
            mDateCellEditor = this.mDateCellEditor;
        }
        else if (style == SWT.TIME)
        {
            if (mTimeCellEditor == null)
            {
                mTimeCellEditor = new DateCellEditor(getDataTree(), style, true);
                mStaticCellEditors.add(mTimeCellEditor);
            }
            mDateCellEditor = mTimeCellEditor;
        }
        else
        {
            if (mDateTimeCellEditor == null)
            {
                mDateTimeCellEditor = new DateCellEditor(getDataTree(), style, true);
                mStaticCellEditors.add(mDateTimeCellEditor);

                // There seems to be a bug in SWT. When calling setFocus on a combo of the DateCellEditor the widgets stays
                // invisible. Workaround: Set visible and after setting the focus hide it again.
                // Also the focus seems to be stolen to a shell window and we have to restore the focus to the Data tree
                // afterwards.
                Control dateTimeControl = mDateTimeCellEditor.getControl();
                // The focus owner is captured before the workaround so focus can be given back
                // afterwards.
                Control focusControl = getViewer().getControl().getDisplay().getFocusControl();
                dateTimeControl.setVisible(true);
                try
                {
                    dateTimeControl.setFocus();
                    // fall back to the data tree if no control had the focus before
                    if (focusControl == null)
                    {
                        focusControl = getDataTree();
                    }
                    focusControl.setFocus();
                }
                finally
                {
                    // Placed in finally so the control is hidden again even if a focus call
                    // throws.
                    dateTimeControl.setVisible(false);
                }
            }
            mDateCellEditor = mDateTimeCellEditor;
        }
        return mDateCellEditor;
    }

    /**
     * Checks run in order and the first match decides. For example, an output settings parameter
     * returns true before the template-parameter and metadata rules are reached, and a
     * MultipleDataNodeParentObject that is not a parameter is refused.
     */
    protected boolean canEdit(Object element)
    {
        if (!(element instanceof AbstractDataNodeObject))
        {
            return false;
        }
        if (element instanceof MultipleDataNodeParentObject && !((MultipleDataNodeParentObject) element).isParam())
        {
            return false;
        }
        if (((AbstractDataNodeObject) element).isOutputSettingsParam())
        {
            return true;
        }
        /* objects representing parameters of templates must not be editable */
        AbstractDataNodeObject dataNodeObject = (AbstractDataNodeObject) element;
        boolean isParam = dataNodeObject.isParam();
        boolean paramOfTemplate = dataNodeObject.isParamOfTemplate();
        if (isParam && paramOfTemplate)
        {
            return false;
        }

        /*
         * objects representing metadata are only editable if they have no children
         */
        boolean metadata = dataNodeObject.isMetadata();
        boolean leaf = dataNodeObject.isLeaf();
        if (!leaf && metadata)
        {
            return false;
        }

        return true;
    }

    /**
     * Supplies the editor's initial value from the same source the row is edited through: the
     * parameter expression, the output settings reference value, or the node value. Any other
     * element yields null, which the text and expression editors show as an empty field.
     */
    protected Object getValue(Object element)
    {
        if (element instanceof AbstractDataNodeObject)
        {
            AbstractDataNodeObject dataNodeObject = (AbstractDataNodeObject) element;
            if (dataNodeObject.isParamOfEmbeddedModel())
            {
                return dataNodeObject.getParamExpression();
            }
            else if (dataNodeObject.isOutputSettingsParam())
            {
                return dataNodeObject.getOutputSettingsRefParamValue();
            }
            else
            {
                return dataNodeObject.getValue();
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Stores the value only when the flag shows a real edit and the provider allows editing this
     * row; otherwise it is dropped. The flag is cleared at the end in every case.
     */
    protected void setValue(Object element, Object value)
    {
        if (mEditorValueChanged)
        {
            if (element instanceof AbstractDataNodeObject)
            {
                final AbstractDataNodeObject dataNodeObject = (AbstractDataNodeObject) element;
                DataNode dataNode = dataNodeObject.getDataNode();
                DataViewProvider provider = mDataView.getProvider();

                if (provider.canValueBeEdited(dataNodeObject))
                {
                    // Dates lose their sub-second part before they are stored, e.g. 10:15:30.750
                    // becomes 10:15:30.
                    if (value instanceof Date)
                    {
                        value = truncateMilis((Date) value);
                    }

                    // Each branch passes a listener that refreshes the row once the provider's
                    // operation has executed, in addition to the immediate refresh below.
                    if (dataNodeObject.isParamOfEmbeddedModel())
                    {
                        provider.modifyParamExpression(dataNodeObject, (String) value,
                                new DataViewOperation.IDataViewOperationListener()
                                {
                                    @Override
                                    public void operationExecuted()
                                    {
                                        getViewer().refresh(dataNodeObject);
                                    }
                                });
                    }
                    else if (dataNodeObject.isOutputSettingsParam())
                    {
                        provider.modifyOutputSettingsRefParam(dataNodeObject, (String) value,
                                new DataViewOperation.IDataViewOperationListener()
                                {
                                    @Override
                                    public void operationExecuted()
                                    {
                                        getViewer().refresh(dataNodeObject);
                                    }
                                });

                    }
                    else
                    {
                        provider.modifyDataNodeValue(dataNode, value, new DataViewOperation.IDataViewOperationListener()
                        {
                            @Override
                            public void operationExecuted()
                            {
                                getViewer().refresh(dataNodeObject);
                            }
                        });

                        // A regular node that has received a value is marked present.
                        dataNodeObject.setAbsent(false);
                    }
                    // Immediate refresh; the operation listeners refresh the row again when their
                    // operation runs.
                    getViewer().refresh(dataNodeObject);
                }
            }
        }
        mEditorValueChanged = false;
    }

    /**
     * Drops milliseconds by truncating the Instant to whole seconds and returns a new Date; the
     * argument itself is not modified.
     */
    private Date truncateMilis(Date value)
    {
        Instant instant = value.toInstant().truncatedTo(ChronoUnit.SECONDS);
        return Date.from(instant);
    }

    /**
     * Disposes mLastCellEditor and forgets it, unless it is one of the cached editors.
     */
    private void disposeLastCellEditor()
    {
        if (mLastCellEditor != null && !mStaticCellEditors.contains(mLastCellEditor))
        {
            mLastCellEditor.dispose();
            mLastCellEditor = null;
        }
    }

    /**
     * Disposes every cached editor so the next request builds new ones. A per-request
     * mLastCellEditor is disposed as well.
     */
    public void resetEditors()
    {
        if (mDateTimeCellEditor != null)
        {
            mDateTimeCellEditor.dispose();
            mDateTimeCellEditor = null;
        }
        if (mDateCellEditor != null)
        {
            mDateCellEditor.dispose();
            mDateCellEditor = null;
        }
        if (mTimeCellEditor != null)
        {
            mTimeCellEditor.dispose();
            mTimeCellEditor = null;
        }
        if (mNumberCellEditor != null)
        {
            mNumberCellEditor.dispose();
            mNumberCellEditor = null;
        }
        if (mTextCellEditor != null)
        {
            mTextCellEditor.dispose();
            mTextCellEditor = null;
        }
        // Runs before the set is cleared: a last editor that is one of the cached ones was already
        // disposed above and is skipped here, while a per-request editor is disposed; the next
        // line forgets the reference in either case.
        disposeLastCellEditor();
        mLastCellEditor = null;
        // Emptied so the disposed editors are no longer treated as reusable.
        mStaticCellEditors.clear();

    }

    /**
     * Number cell editor that handles the editing of decimal numbers
     */
    private class NumberCellEditor extends TextCellEditor
    {
        /**
         * Definition of the node being edited, set by getNumberCellEditor before the editor is
         * handed out.
         */
        private AbstractDataNodeDef mDefinition;

        public NumberCellEditor()
        {
            super(getDataTree(), SWT.BORDER);
        }

        @Override
        protected Object doGetValue()
        {
            // Parses the typed text with the definition's data type and mLanguage, so the parsed
            // form is returned rather than raw text; setDefinition must have been called first.
            Object value = super.doGetValue();
            AbstractDataNodeDef definition = getDefinition();
            return DataUtils.parseFromInputField((String) value, definition.getDataType(), mLanguage);
        }

        @Override
        protected void doSetValue(Object value)
        {
            // Formats the node value for the input field in mLanguage before the text control
            // shows it.
            super.doSetValue(DataUtils.formatForInputField(value, mLanguage));
        }

        public AbstractDataNodeDef getDefinition()
        {
            return mDefinition;
        }

        public void setDefinition(AbstractDataNodeDef definition)
        {
            mDefinition = definition;
        }
    }
}
