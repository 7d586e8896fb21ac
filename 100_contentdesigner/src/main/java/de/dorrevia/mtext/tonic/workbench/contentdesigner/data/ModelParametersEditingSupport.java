/*
 * Provides table cell editing for model parameter rows: each edit opens a script-expression
 * property editor built for that row, and applying the editor stores the text on the row object
 * and refreshes that row. Only one cell editor exists at a time, because getCellEditor disposes
 * the previous one before building the next. Edited values stay on the row objects until
 * setParamValues turns every changed parameter of an embedded model into a
 * ParamExpressionChangeOperation. Those operations are returned to the caller and are not executed
 * here.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeProvider;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.expression.ParamExpressionChangeOperation;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.ModelParametersDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.model.DataNodeDialogObjectFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.TableViewer;

public class ModelParametersEditingSupport extends EditingSupport
{
    /**
     * Same viewer passed to the superclass; its table is the parent widget of every editor created
     * here.
     */
    private TableViewer mViewer;

    /**
     * Editor handed out by the previous getCellEditor call, kept so it can be disposed when the
     * next one is requested.
     */
    private CellEditor mLastCellEditor;

    /**
     * Language passed unchanged to every property editor.
     */
    private Language mLanguage;

    public ModelParametersEditingSupport(TableViewer viewer, Language lamguage)
    {
        super(viewer);
        mViewer = viewer;
        mLanguage = lamguage;
    }

    @Override
    protected CellEditor getCellEditor(final Object element)
    {
        // Releases the previous editor's widget before a new editor is created on the same table,
        // so editors do not pile up.
        if (mLastCellEditor != null)
        {
            mLastCellEditor.dispose();
            mLastCellEditor = null;
        }

        CellEditor cellEditor = null;

        // Unchecked cast: every element of this viewer must be a ModelParametersDataNodeObject or
        // a ClassCastException is thrown, unlike getValue and setValue, which test with
        // instanceof.
        ModelParametersDataNodeObject dataNodeObject = (ModelParametersDataNodeObject)element;

        cellEditor = createParamExpressionEditor(dataNodeObject);

        // apply the editor value to the element when the cell editor is left

        if (cellEditor != null)
        {
            final CellEditor ce = cellEditor;
            // The listener removes itself on both cancel and apply, so it acts at most once. Apply
            // routes the value through setValue, which updates the row and refreshes it in the
            // viewer.
            ICellEditorListener listener = new ICellEditorListener()
            {
                public void editorValueChanged(boolean oldValidState, boolean newValidState)
                {
                }

                public void cancelEditor()
                {
                    ce.removeListener(this);
                }

                public void applyEditorValue()
                {
                    ce.removeListener(this);
                    setValue(element, ce.getValue());
                }
            };
            ce.addListener(listener);
        }

        mLastCellEditor = cellEditor;

        return cellEditor;
    }

    /**
     * Builds the script id from a tree position plus the data node name. Output settings
     * parameters take the position of their instance's position element, and all other parameters
     * take the position of their part reference.
     */
    protected String getElementId(ModelParametersDataNodeObject dataNodeObject)
    {
        Element positionElement;
        if (dataNodeObject.isOutputSettingsParam())
            positionElement = dataNodeObject.getInstance().getPositionElement();
        else
            positionElement = dataNodeObject.getPartReference();
        String identifiablePosition = TreePosition.getIdentifiablePosition(positionElement, true);
        String dataNodeName = dataNodeObject.getName();

        String result = ScriptIdGenerator.genScriptIdWithParam(identifiablePosition, dataNodeName);
        return result;
    }

    /**
     * Builds the editor from the node's definition, a provider rooted at the node's root, and the
     * tree of data node objects that can be picked in the dialog.
     */
    private CellEditor createParamExpressionEditor(ModelParametersDataNodeObject dataNodeObject)
    {
        String elementId = getElementId(dataNodeObject);
        DataNode dataNode = dataNodeObject.getDataNode();
        AbstractDataNodeDef definition = dataNode.getDefinition();

        DataNodeDialogObjectContainer container = getAvailableDataNodeDialogObjects(dataNodeObject);

        return new DataNodeDialogObjectPropertyEditor(mViewer.getTable(), definition,
            new DataNodeProvider(dataNode.getRootNode()), container, null, elementId,
            PropertyDescriptors.SCRIPT_PROPERTY, true, null, null, true, mLanguage,
            dataNode.isParamChild())
        {
            // Normalizes every incoming value to a String before the base editor sees it: null
            // becomes the empty string, and any other non-String becomes its toString, so an
            // Integer 5 arrives as "5".
            @Override
            protected void doSetValue(Object value)
            {
                if (value == null)
                {
                    value = "";
                }
                else if (!(value instanceof String))
                {
                    value = value.toString();
                }
                super.doSetValue(value);
            }
        };
    }

    /**
     * Builds the selectable object tree from the parent of the row's instance, which must itself
     * be a DataInstance or the cast fails. An extension definition is looked up only when the row
     * has a part reference; otherwise null is passed.
     */
    private DataNodeDialogObjectContainer getAvailableDataNodeDialogObjects(
        ModelParametersDataNodeObject dataNodeObject)
    {
        DataInstance instance = dataNodeObject.getInstance();
        PartRef partReference = dataNodeObject.getPartReference();
        DataInstance instanceDialog = (DataInstance)instance.getParent();
        ExtensionDef extensionDef;
        if (partReference != null)
            extensionDef = ((AbstractElement)partReference.getParent()).getExtensionDefParent();
        else
            extensionDef = null;
        return DataNodeDialogObjectFactory.createDialogObjectTree(instanceDialog, false,
            extensionDef);
    }

    private ParamExpressionChangeOperation getModifyParamOperation(
        ModelParametersDataNodeObject dataNodeObject, String value)
    {
        // Targets the row's part reference and parameter name, and passes along the row's current
        // expression together with the new value; instantiation is switched on for every operation
        // built here.
        ParamExpressionChangeOperation operation = new ParamExpressionChangeOperation(
            dataNodeObject.getPartReference(), dataNodeObject.getParamName(), value, dataNodeObject
                .getParamExpression());
        operation.setInstantiate(true);
        return operation;
    }

    @Override
    protected boolean canEdit(Object element)
    {
        // Every row is editable.
        return true;
    }

    @Override
    protected Object getValue(Object element)
    {
        if (element instanceof ModelParametersDataNodeObject)
        {
            ModelParametersDataNodeObject modelParametersDataNodeObject = (ModelParametersDataNodeObject)element;
            // Returns the pending new value rather than the stored expression, so reopening a cell
            // shows an edit that has not yet been turned into an operation.
            return modelParametersDataNodeObject.getNewParamValue();
        }

        return null;
    }

    @Override
    public void setValue(Object element, Object value)
    {
        if (element instanceof ModelParametersDataNodeObject)
        {
            ModelParametersDataNodeObject dataNodeObject = (ModelParametersDataNodeObject)element;
            // The value must be a String or null, otherwise the cast throws.
            dataNodeObject.setValue((String)value);
            getViewer().refresh(dataNodeObject);
        }
    }

    public List<ParamExpressionChangeOperation> setParamValues(
        List<ModelParametersDataNodeObject> dataNodeObjects)
    {
        List<ParamExpressionChangeOperation> setParamOperations = new ArrayList<ParamExpressionChangeOperation>();
        for (ModelParametersDataNodeObject dataNodeObject : dataNodeObjects)
        {
            // Rows that are not embedded-model parameters, or that are unchanged, are skipped.
            // Operations follow the input order, and the result is an empty list when nothing
            // qualifies.
            if (dataNodeObject.isParamOfEmbeddedModel() && dataNodeObject.isChanged())
            {
                String value = dataNodeObject.getNewParamValue();

                ParamExpressionChangeOperation operation = getModifyParamOperation(dataNodeObject,
                    value);
                setParamOperations.add(operation);
            }
        }

        return setParamOperations;
    }
}
