/*
 * Form-styled panel that lists a data mapping model's own parameters in a sortable one-column
 * table and lets the user add or remove them. setInput hands the model to a TableViewer whose
 * content provider hides parameters flagged as referenced rules and whose sorter orders the names
 * ascending or descending. The add and remove buttons change the model in place, refresh the table
 * and mark the editor dirty. Button enablement is recomputed after construction, on each input
 * change and after each selection change, from whether a model is set and whether a row is
 * selected.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.format.datamapping.DataMappingModel;
import de.dorrevia.mtext.format.datamapping.DataMappingParameter;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class MappingParametersComposite extends Composite {
    private IDataMappingEditor mEditor;
    private FormToolkit mFormToolkit;
    private Form mMainForm;

    private TableViewer mTableViewer;
    private Button buttonAdd;
    private Button buttonRemove;



    /**
     * Fields are set before initialize because widget creation uses the toolkit;
     * setActionsAvailability runs last, when the buttons exist and no input is set yet, so both
     * buttons start disabled.
     */
    public MappingParametersComposite(Composite parent, IDataMappingEditor editor, FormToolkit formToolkit) {
        super(parent, SWT.NONE);

        this.mEditor = editor;
        this.mFormToolkit = formToolkit;

        initialize();
        getFormToolkit().adapt(this);

        setActionsAvailability();
    }

    /**
     * Buttons are created before the table, so the one-column grid places them above it.
     * createMainForm must run before the other creation steps, because its getFormToolkit call
     * creates the toolkit when none was passed in, and later steps read mFormToolkit directly.
     */
    private void initialize() {
        GridLayout gridLayout = new GridLayout(1, false);
        SWTUtils.resetMarginsGridLayout(gridLayout);
        setLayout(gridLayout);

        createMainForm();

        Composite body = mMainForm.getBody();
        createButtons(body);
        createParametersList(body);
        getFormToolkit().adapt(body);
    }


    /**
     * The table's elements are plain parameter name strings, which the label provider, the sorter
     * and getSelection all rely on.
     */
    private void createParametersList(Composite parent) {
        Composite composite2 = mFormToolkit.createComposite(parent);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        composite2.setLayoutData(gd);
        GridLayout layout = new GridLayout();
        composite2.setLayout(layout);

        mTableViewer = new TableViewer(composite2);

        mTableViewer.setLabelProvider(new TableLabelProvider());
        mTableViewer.setContentProvider(new TableContentProvider());
        mTableViewer.setSorter(new TableViewerSorter());

        // The post-selection listener re-enables or disables the remove button as rows are
        // selected or deselected.
        mTableViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                setActionsAvailability();
            }
        });


        Table table = mTableViewer.getTable();
        GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
        table.setLayoutData(gridData);

        // Create column
        TableColumn tc = new TableColumn(table, SWT.LEFT);
        String columnName = Messages.getString("column_parameters");
        tc.setText(columnName);

        // Each click on the column header flips the sort direction; refresh is needed because
        // changing the sorter's field does not re-sort the rows by itself.
        tc.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent event) {
                ((TableViewerSorter)mTableViewer.getSorter()).doSort();
                mTableViewer.refresh();
            }
        });

        tc.setWidth(150);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }


    public static final int BUTTON_STYLE = SWT.FLAT;
    public static final int TREE_STYLE = SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL;

    /**
     * Stateless provider that expects the input to be a DataMappingModel.
     */
    private static class TableContentProvider implements IStructuredContentProvider {
        public void dispose() {
        }

        /**
         * Keeps the names in the order getParamNames returns them and drops every parameter whose
         * isReferencedRule is true; the sorter orders the rows afterwards.
         */
        public Object[] getElements(Object inputElement) {
            DataMappingModel model = (DataMappingModel)inputElement;
            List<String> paramNames = model.getParamNames();
            List<String> ownParamNames = new ArrayList<String>(paramNames.size());
            for (String name : paramNames) {
                DataMappingParameter param = model.getParam(name);
                if (param.isReferencedRule())
                    continue;
                ownParamNames.add(name);
            }

            return ownParamNames.toArray();
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    /**
     * Shows every row with the same icon and uses the name string itself as the text, whatever the
     * column index.
     */
    private class TableLabelProvider implements ITableLabelProvider {
        public void addListener(ILabelProviderListener listener) {
        }

        public void dispose() {
        }

        public Image getColumnImage(Object element, int columnIndex) {
            return DataMappingPlugin.getImage("icons/public.gif");
        }

        public String getColumnText(Object element, int columnIndex) {
            return (String)element;
        }

        public boolean isLabelProperty(Object element, String property) {
            return false;
        }



        public void removeListener(ILabelProviderListener listener) {
        }
    }

    /**
     * direction starts at 0, meaning ascending; any other value than DESCENDING keeps the
     * comparator's order.
     */
    private class TableViewerSorter extends ViewerSorter {
        private static final int DESCENDING = 1;
        private int direction;

        public void doSort() {
            // Toggles between 0 and 1: 0 becomes 1 (descending), and 1 becomes 0 (ascending)
            // again.
            direction = 1 - direction;
        }

        public int compare(Viewer viewer, Object e1, Object e2) {
            int result;
            String p1 = (String)e1;
            String p2 = (String)e2;
            // Uses the sorter's inherited comparator on the two name strings and negates the
            // result for descending order, so "alpha" before "beta" turns into "beta" before
            // "alpha".
            result = getComparator().compare(p1, p2);
            if (direction == DESCENDING) {
                result = -result;
            }
            return result;
        }
    }


    /**
     * Returns null until setInput has been called with a model.
     */
    public DataMappingModel getInput() {
        return (DataMappingModel)mTableViewer.getInput();
    }

    /**
     * Button state is refreshed here because the add button depends on a model being present.
     */
    public void setInput(DataMappingModel input) {
        mTableViewer.setInput(input);
        setActionsAvailability();
    }


    /**
     * Lazily creates a bordered toolkit on this composite's display when the constructor received
     * null.
     */
    private FormToolkit getFormToolkit() {
        if (mFormToolkit == null) {
            mFormToolkit = new FormToolkit(getDisplay());
            mFormToolkit.setBorderStyle(SWT.BORDER);
        }
        return mFormToolkit;
    }

    private void createMainForm() {
        GridLayout gridLayout = new GridLayout();
        SWTUtils.resetMarginsGridLayout(gridLayout);
        gridLayout.marginTop = 5;
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.horizontalIndent = 0;
        gridData.verticalIndent = 0;

        mMainForm = getFormToolkit().createForm(this);
        mMainForm.setLayoutData(gridData);
        mMainForm.getBody().setLayout(gridLayout);
        String formTitle = Messages.getString("data-mapping-parameters-page-title");
        mMainForm.setText(formTitle);
        Image formImage = DataMappingPlugin.getImage("icons/datamapping.gif");
        mMainForm.setImage(formImage);

        FormColors colors = mFormToolkit.getColors();
        Color top = colors.getColor("org.eclipse.ui.forms.H_GRADIENT_END");
        Color bot = colors.getColor("org.eclipse.ui.forms.H_GRADIENT_START");
        // Draws the title background as a gradient between the two theme colors over the full
        // height (100 percent), oriented vertically.
        mMainForm.setTextBackground(new Color[]{top, bot}, new int[]{100}, true);
    }

    private void createButtons(Composite parent) {
        Composite buttonsComposite = mFormToolkit.createComposite(parent);
        GridData gdButtons = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        buttonsComposite.setLayoutData(gdButtons);
        // Lays the add and remove buttons out side by side, 5 pixels apart.
        RowLayout layoutButtons = new RowLayout(SWT.HORIZONTAL);
        layoutButtons.spacing = 5;
        buttonsComposite.setLayout(layoutButtons);

        createButtonAdd(buttonsComposite);
        createButtonRemove(buttonsComposite);
    }

    private void createButtonAdd(Composite composite) {
        Button button = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
        button.setImage(DataMappingPlugin.getImage("icons/add.gif"));

        button.setToolTipText(Messages.getString("data-mapping-add-parameter"));
        buttonAdd = button;

        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                InputDialog inputDialog = new InputDialog(null,
                        Messages.getString("DIALOG_TITLE_CREATE_PARAMETER"),
                        Messages.getString("ENTER_PARAMETER_NAME"),
                        null, new IInputValidator() {
                    // Any non-null return keeps the dialog's OK button disabled. A blank entry, or
                    // a lone "$", is rejected without a message. A leading "$" is ignored, so
                    // "$amount" is checked as "amount".
                    public String isValid(String newText) {
                        if (StringUtilities.isEmptyWithIgnoreWhiteSpace(newText))
                            return "";
                        String s = newText;
                        if (newText.startsWith("$"))
                            s = newText.substring(1);
                        if (StringUtilities.isEmpty(s))
                            return "";

                        boolean nameValid = isParameterNameValid(s);
                        if (!nameValid) {
                            // Name collisions are case-insensitive: "Amount" is refused when
                            // "amount" already exists.
                            return Messages.format("parameter_already_exists_F1", s);
                        }
                        return null;
                    }
                });
                int returnCode = inputDialog.open();
                if (returnCode == InputDialog.OK) {
                    // getValue returns the raw text, so the "$" prefix must be stripped again
                    // here, just as the validator did.
                    String newParameterName = inputDialog.getValue();
                    if (newParameterName.startsWith("$"))
                        newParameterName = newParameterName.substring(1);

                    // The name is checked again before the model is changed; only a valid name
                    // leads to an add, a refresh and marking the editor dirty.
                    boolean nameValid = isParameterNameValid(newParameterName);
                    if (nameValid) {
                        DataMappingParameter parameter = new DataMappingParameter
                                (newParameterName);
                        getInput().addParam(parameter);
                        refresh();
                        mEditor.markDirty();
                    }
                }
            }
        });
    }

    private void createButtonRemove(Composite composite) {
        Button button = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
        button.setImage(DataMappingPlugin.getImage("icons/delete.gif"));
        button.setToolTipText(Messages.getString("data-mapping-remove-parameter"));
        buttonRemove = button;

        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Without a selected row the click does nothing; otherwise the user must confirm
                // before the parameter is removed.
                String selectionParamName = getSelection();
                if (selectionParamName == null)
                    return;

                String dialogQuestionDelete = Messages.getDialogQuestionDelete
                        ("DIALOG_MESSAGE_PARAMETER_F1", selectionParamName);
                String dialogTitle = Messages.getString("DIALOG_TITLE_DELETE_PARAMETER");
                boolean question = MessageDialog.openQuestion(null, dialogTitle,
                        dialogQuestionDelete);
                if (question) {
                    boolean removed = getInput().removeParam(selectionParamName);
                    // The table is refreshed and the editor marked dirty only when the model
                    // reports that a parameter was actually removed.
                    if (removed) {
                        refresh();
                        mEditor.markDirty();
                    }
                }
            }
        });
    }

    private String getSelection() {
        // The cast holds because the table's elements are parameter names.
        String selectionNode = (String)SWTUtils.getSelectionNode(mTableViewer);
        return selectionNode;
    }

    public void refresh() {
        // Passing true also updates the labels of existing rows, not just the set of rows.
        mTableViewer.refresh(true);
    }

    /**
     * Add is enabled whenever a model is set; remove additionally needs a selected row. Without a
     * model both are disabled.
     */
    private void setActionsAvailability() {
        DataMappingModel input = getInput();

        boolean enabledAdd = false;
        boolean enabledRemove = false;
        if (input != null) {
            String selectionNode = getSelection();
            enabledAdd = true;
            enabledRemove = selectionNode != null;
        }

        buttonAdd.setEnabled(enabledAdd);
        buttonRemove.setEnabled(enabledRemove);
    }

    /**
     * Checks against every name from getParamNames, including referenced-rule parameters the table
     * hides, so such a name can't be reused. Comparison ignores case, and an empty name is always
     * invalid.
     */
    private boolean isParameterNameValid(String newName) {
        if (StringUtilities.isEmpty(newName))
            return false;

        List<String> paramNames = getInput().getParamNames();
        for (String string : paramNames) {
            if (newName.equalsIgnoreCase(string))
                return false;
        }

        return true;
    }
}
