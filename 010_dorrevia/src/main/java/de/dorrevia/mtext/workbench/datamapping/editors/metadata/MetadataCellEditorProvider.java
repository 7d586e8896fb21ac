package de.dorrevia.mtext.workbench.datamapping.editors.metadata;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNode.DataModelNodeDataType;
import de.dorrevia.mtext.format.datamapping.DataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationValue;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.DataModelValidationResourceBundleHelper;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Creates the editors for the values of metadata node instances, in the metadata tree and in the
 * details beside it: a choice of the validation values for list validated nodes, a yes/no choice
 * for boolean nodes and a text field for the others, whose text must parse as the node's data type.
 * The editors' values are the typed values ({@link #parseMetadataValue(MetadataNodeInstance)}).
 */
public class MetadataCellEditorProvider
{
    private final Composite mParent;
    private final FormToolkit mFormToolkit;
    private final IDataModelEditor mEditor;

    /** True for the details composite, which disposes the editors itself. */
    private final boolean mDetailsEditor;

    /** The last editor created for the tree, disposed when the next one is created. */
    private CellEditor mTreeCellEditor;

    /**
     * @param parent the tree or the composite the editors are created in
     * @param formToolkit the toolkit that adapts the editors of the details composite
     * @param allowEditMetadata true in the metadata editor; the value editors are the same
     * @param editor the editor whose current locale gives the display texts
     * @param detailsEditor true for the details composite, false for the tree
     */
    public MetadataCellEditorProvider(Composite parent, FormToolkit formToolkit, boolean allowEditMetadata,
                                      IDataModelEditor editor, boolean detailsEditor)
    {
        mParent = parent;
        mFormToolkit = formToolkit;
        mEditor = editor;
        mDetailsEditor = detailsEditor;
    }

    /**
     * The value of the instance as its node's data type; the text as it is when it does not parse,
     * null without a value.
     */
    public static Object parseMetadataValue(MetadataNodeInstance instance)
    {
        String value;
        try
        {
            DataModelScriptManager.getInstance().setCurrentResourceProvider(CommonPlugin.getWorkbenchResourceProvider());
            value = instance.getValue();
        }
        finally
        {
            DataModelScriptManager.getInstance().clearCurrentResourceProvider();
        }
        if (value == null)
        {
            return null;
        }
        DataModelNode node = instance.getNode();
        Object parsed = node == null ? value : DataModelNodeValueSerializer.deserializeValue(value, node.getDataType());
        return parsed == null ? value : parsed;
    }

    /**
     * @return the value of the element as the editor of {@link #getCellEditor(Object)} takes it
     */
    public Object getValue(Object element)
    {
        if (element instanceof MetadataNodeInstance)
        {
            return parseMetadataValue((MetadataNodeInstance) element);
        }
        return null;
    }

    /**
     * @return a new editor for the value of the element, null for an element without a value
     */
    public CellEditor getCellEditor(Object element)
    {
        if (!(element instanceof MetadataNodeInstance) || ((MetadataNodeInstance) element).getNode() == null)
        {
            return null;
        }
        MetadataNodeInstance instance = (MetadataNodeInstance) element;
        DataModelNode node = instance.getNode();
        int style = mDetailsEditor ? SWT.BORDER : SWT.NONE;

        CellEditor result;
        DataModelNodeValidation validation = node.getValidation();
        if (validation != null && validation.isListValidation())
        {
            result = createListEditor(instance, node, validation, style);
        }
        else if (DataModelNodeDataType.BOOLEAN.equals(node.getDataType()))
        {
            List<Object> values = new ArrayList<Object>();
            List<String> labels = new ArrayList<String>();
            values.add(Boolean.TRUE);
            labels.add(de.dorrevia.mtext.workbench.common.Messages.getString("BooleandPropertyDescriptor.Yes"));
            values.add(Boolean.FALSE);
            labels.add(de.dorrevia.mtext.workbench.common.Messages.getString("BooleandPropertyDescriptor.No"));
            result = new ValueComboCellEditor(mParent, values, labels, style | SWT.READ_ONLY);
        }
        else
        {
            result = new ValueTextCellEditor(mParent, node.getDataType(), style);
        }

        if (mDetailsEditor)
        {
            if (mFormToolkit != null)
            {
                mFormToolkit.adapt(result.getControl(), true, true);
            }
        }
        else
        {
            if (mTreeCellEditor != null)
            {
                mTreeCellEditor.dispose();
            }
            mTreeCellEditor = result;
        }
        return result;
    }

    private CellEditor createListEditor(MetadataNodeInstance instance, DataModelNode node,
                                        DataModelNodeValidation validation, int style)
    {
        List<Object> values = new ArrayList<Object>();
        List<String> labels = new ArrayList<String>();
        if (validation.isEmptyValueAllowed())
        {
            values.add(null);
            labels.add("");
        }
        ValidationValue[] validationValues = null;
        try
        {
            validationValues = validation.getValues(new DataModelNodeInstanceProvider(instance.getRootInstance()));
        }
        catch (IDataModelNodeInstanceProvider.DataModelNodeInstanceProviderException e)
        {
            CommonPlugin.logError(getClass(), "No validation values for " + node.getName(), e); //$NON-NLS-1$
        }
        if (validationValues != null)
        {
            Locale locale = mEditor == null ? null : mEditor.getCurrentLocale();
            DataModelValidationResourceBundleHelper helper = new DataModelValidationResourceBundleHelper(node, locale);
            for (ValidationValue validationValue : validationValues)
            {
                values.add(validationValue.getValue());
                labels.add(helper.getDisplayText(validationValue, node.getOutputFormat(), locale));
            }
        }
        return new ValueComboCellEditor(mParent, values, labels, style | SWT.READ_ONLY);
    }

    /**
     * A choice of values shown by their labels; its value is the chosen value, not the index.
     */
    private static class ValueComboCellEditor extends ComboBoxCellEditor
    {
        private final List<Object> mValues;

        ValueComboCellEditor(Composite parent, List<Object> values, List<String> labels, int style)
        {
            super(parent, labels.toArray(new String[labels.size()]), style);
            mValues = values;
        }

        @Override
        protected void doSetValue(Object value)
        {
            int index = mValues.indexOf(value);
            // A value that is no longer offered is shown as the text it has.
            if (index < 0 && value != null)
            {
                for (int i = 0; i < mValues.size(); i++)
                {
                    if (mValues.get(i) != null && mValues.get(i).toString().equals(value.toString()))
                    {
                        index = i;
                        break;
                    }
                }
            }
            super.doSetValue(Integer.valueOf(index));
        }

        @Override
        protected Object doGetValue()
        {
            int index = ((Integer) super.doGetValue()).intValue();
            return index >= 0 && index < mValues.size() ? mValues.get(index) : null;
        }
    }

    /**
     * A text field whose value is its text parsed as the data type; text that does not parse is
     * not a valid value.
     */
    private static class ValueTextCellEditor extends TextCellEditor
    {
        private final DataModelNodeDataType mDataType;

        ValueTextCellEditor(Composite parent, DataModelNodeDataType dataType, int style)
        {
            super(parent, style);
            mDataType = dataType;
            setValidator(value -> {
                // Typed values come from the model and are valid; typed text must parse.
                if (!(value instanceof String))
                {
                    return null;
                }
                String text = (String) value;
                if (text.length() == 0 || DataModelNodeDataType.TEXT.equals(mDataType) || mDataType == null)
                {
                    return null;
                }
                return DataModelNodeValueSerializer.deserializeValue(text, mDataType) == null
                    ? Messages.getString("MetadataCellEditorProvider.InvalidValue") : null;
            });
        }

        @Override
        protected void doSetValue(Object value)
        {
            super.doSetValue(value == null ? "" : DataModelNodeValueSerializer.serialize(value));
        }

        @Override
        protected Object doGetValue()
        {
            String text = (String) super.doGetValue();
            if (text == null || text.length() == 0)
            {
                return DataModelNodeDataType.TEXT.equals(mDataType) ? text : null;
            }
            Object value = mDataType == null ? text : DataModelNodeValueSerializer.deserializeValue(text, mDataType);
            return value == null ? text : value;
        }
    }
}
