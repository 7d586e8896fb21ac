/*
 * Shows a resizable dialog with one row per parameter definition of a data instance's part, each
 * row holding a name column and an editable value column, and turns the edits into a single
 * operation when OK is pressed. The constructor builds the rows before any widget exists, so
 * callers can ask shouldOpen first and skip the dialog when the part has no parameters. The table,
 * the editing support and the buttons are created later, when the dialog opens. On OK the editing
 * support converts the rows into parameter change operations, which are collected into a
 * ComplexOperation and unwound into mSetOperation. Callers read that operation through
 * getSetOperation after the dialog closes; after a cancel it stays null.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.expression.ParamExpressionChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.ModelParametersEditingSupport;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.ModelParametersDataNodeObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class ModelParametersDialog extends StatusDialog {

    /**
     * Source of the rows and of the title; getTitle casts it to AbstractPartInstance and casts its
     * part to PartRef.
     */
    private DataInstance                                   mInstance                = null;
    private TableViewer                                    mTableViewer             = null;
    private ModelParametersEditingSupport                  mModelParametersEditingSupport = null;
    /**
     * Built once in the constructor and also used as the viewer input, so the row objects the
     * editor changes are the same ones buttonPressed reads back.
     */
    private List<ModelParametersDataNodeObject>            mParameters              = null;
    /**
     * Stays null unless OK is pressed.
     */
    private Operation                                      mSetOperation            = null;
    private Language                                       mLanguage;

    public ModelParametersDialog(Shell parent, DataInstance instance, Language language) {
        super(parent);
        mInstance = instance;
        mParameters = getDataViewParameters();
        mLanguage = language;
    }

    @Override
    public Control createDialogArea(Composite parent) {
        Composite contentComposite = (Composite)super.createDialogArea(parent);

        // The title contains the part's resource name with its extension removed.
        setTitle(getTitle());
        createTable(contentComposite);
        return contentComposite;
    }

    public Operation getSetOperation() {
        return mSetOperation;
    }

    /**
     * True when at least one ParamDef produced a row; meant to be checked before open.
     */
    public boolean shouldOpen() {
        return !mParameters.isEmpty();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * The table gets its own composite because TableColumnLayout has to own the table's parent;
     * the composite asks for 300 pixels of height and grabs extra space in both directions.
     */
    public TableViewer createTable(Composite parent) {
        Composite tableComposite = new Composite(parent, SWT.NONE);
        TableColumnLayout tableLayout = new TableColumnLayout();
        tableComposite.setLayout(tableLayout);
        tableComposite.setLayoutData(GridDataFactory.fillDefaults().hint(-1, 300).grab(true, true).create());
        Table table = new Table(tableComposite, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        mTableViewer = new TableViewer(table);
        mTableViewer.setContentProvider(ArrayContentProvider.getInstance());
        TableViewerColumn columnName = new TableViewerColumn(mTableViewer, SWT.NONE);
        columnName.getColumn().setText(Messages.getString("DataView.Name"));
        TableViewerColumn columnValue = new TableViewerColumn(mTableViewer, SWT.NONE);
        columnValue.getColumn().setText(Messages.getString("DataView.Value"));
        // Kept in a field because buttonPressed later asks the same editing support to turn the
        // rows into operations.
        mModelParametersEditingSupport = new ModelParametersEditingSupport(mTableViewer, mLanguage);
        columnValue.setEditingSupport(mModelParametersEditingSupport);
        columnName.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Casts without a check; the viewer input is always mParameters, which holds only
                // row objects.
                return ((ModelParametersDataNodeObject)element).getName();
            }

            @Override
            public Image getImage(Object element) {
                // Any element that is not a row object gets no image.
                return element instanceof ModelParametersDataNodeObject ?
                    ((ModelParametersDataNodeObject)element).getImage(): null;
            }
        });
        columnValue.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public Font getFont(Object element) {
                // Every value cell uses the italic form of the default font.
                return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
            }

            @Override
            public String getText(Object element) {
                if (element instanceof ModelParametersDataNodeObject) {
                    ModelParametersDataNodeObject dataNodeElement = (ModelParametersDataNodeObject)element;
                    // The cell text comes from the row's getNewParamValue; elements that are not
                    // rows show an empty string.
                    return dataNodeElement.getNewParamValue();
                }
                return "";
            }
        });
        // Equal weights of 50 split the width evenly, and neither column gets narrower than 240
        // pixels.
        tableLayout.setColumnData(columnName.getColumn(), new ColumnWeightData(50, 240));
        tableLayout.setColumnData(columnValue.getColumn(), new ColumnWeightData(50, 240));
        // Because the list itself is passed, getInput in buttonPressed returns this same list.
        mTableViewer.setInput(mParameters);

        return mTableViewer;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Any button id other than OK and Cancel is ignored.
        if (buttonId == IDialogConstants.OK_ID) {
            ComplexOperation complexOperation = new ComplexOperation(false);
            @SuppressWarnings("unchecked")
            List<ModelParametersDataNodeObject> dataNodeObjects = (List<ModelParametersDataNodeObject>)mTableViewer
                    .getInput();
            List<ParamExpressionChangeOperation> setParamValuesOperations = mModelParametersEditingSupport
                    .setParamValues(dataNodeObjects);
            for (ParamExpressionChangeOperation operation : setParamValuesOperations) {
                complexOperation.addOperation(operation);
            }
            // The operation is stored before okPressed closes the dialog, so it is ready when open
            // returns.
            mSetOperation = complexOperation.unwind();
            okPressed();
            return;
        }
        if (buttonId == IDialogConstants.CANCEL_ID) {
            cancelPressed();
        }
    }

    /**
     * Walks the part's data definitions in order and keeps only the ParamDef entries; for example,
     * definitions [ParamDef a, another def, ParamDef b] give two rows, a then b. If the instance
     * is not an AbstractPartInstance, the result is the immutable empty list.
     */
    private List<ModelParametersDataNodeObject> getDataViewParameters() {
        if (mInstance instanceof AbstractPartInstance) {
            DataContainer dataContainer = mInstance.getDataContainer();
            ItemList dataDefs = mInstance.getPart().getDataDefinition();
            List<ModelParametersDataNodeObject> inputs = new ArrayList<>();
            for (int i = 0; i < dataDefs.size(); i++) {
                Object dataDef = dataDefs.get(i);
                if (dataDef instanceof ParamDef) {
                    ParamDef paramDef = (ParamDef)dataDef;
                    List<DataNode> children = dataContainer.getChildrenByDef(paramDef);
                    DataNode dataNode = null;
                    // If several nodes exist for a definition, only the first is shown; if none
                    // exist, an absent node is created for the definition so the row still has a
                    // node to edit.
                    if (!children.isEmpty())
                        dataNode = children.get(0);
                    else
                        dataNode = DataNode.createAbsent(dataContainer, paramDef);
                    ModelParametersDataNodeObject dataNodeObject = new ModelParametersDataNodeObject(dataNode, mInstance);
                    inputs.add(dataNodeObject);
                }
            }
            return inputs;
        }
        return Collections.emptyList();
    }

    private String getResourceName(String uri) {
        // An empty uri, as judged by Utils.isEmpty, gives an empty name.
        if (Utils.isEmpty(uri)) {
            return "";
        }
        String name = DocumentName.fromResourceName(uri).getName();
        return removeExt(name);
    }

    private String getTitle() {
        // Requires the instance to be an AbstractPartInstance whose part is a PartRef; otherwise
        // the casts throw ClassCastException while the dialog area is being built.
        AbstractPartInstance partInstance = (AbstractPartInstance)mInstance;
        PartRef partRef = (PartRef)partInstance.getPart();
        String shortName = getResourceName(partRef.getUri());
        return MessageFormat.format(Messages.getString("ModelParametersDialog.Title"), shortName);
    }

    /**
     * Cuts at the last dot only: "report.v2.xml" gives "report.v2", a name with no dot is returned
     * unchanged, and ".xml" gives "".
     */
    private String removeExt(String name) {
        int index = name.lastIndexOf('.');
        if (index == -1) {
            return name;
        }
        return name.substring(0, index);
    }
}
