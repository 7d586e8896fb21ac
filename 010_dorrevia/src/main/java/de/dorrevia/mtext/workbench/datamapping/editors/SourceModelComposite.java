package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.ConfigChangedListener;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.DataSourceSelectionComposite;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModel;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;
import de.dorrevia.mtext.workbench.datamapping.util.DataMappingUtils;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Composite zum Anzeigen und Auswählen des Quelldatenmodells einer
 * Datenbindung.
 * 
 */
public class SourceModelComposite extends Composite {
    /**
     * FormToolkit für die verwendeten Controls.
     */
    private FormToolkit mFormToolkit;

    /**
     * Auswahl der Datenquelle.
     */
    private DataSourceSelectionComposite mDataSourceSelectionComposite;

    /**
     * Tree zum Darstellen und Auswählen des Quelldatenmodells.
     */
    private CheckboxTreeViewer mTreeViewerSourceModel;

    /**
     * Prefix, das für die Persistierung der Dateneingabe verwendet wird.
     */
    private String mDataSourceSelectionPrefix;

    /**
     * Properties der Resource, für die das Quelldatenmodell
     * dargestellt/editiert werden soll.
     */
    private ResourceProperties mResourceProperties;

    /**
     * Content-Provider für den Tree zum Anzeigen des Quelldatenmodells.
     */
    private SourceModelTreeContentProvider mTreeContentProvider;

    /**
     * Listener für Änderungen am Quelldatenmodell
     */
    private ListenerList<SourceModelChangeListener> mSourceModelChangeListeners;

    /**
     * Konstruktor.
     * 
     * @param parent
     * @param style
     * @param formToolkit
     * @param dataSourceSelectionPrefix
     *            Prefix, das für die Persistierung der Dateneingabe verwendet
     *            wird.
     * @param resourceProperties
     *            Properties der Resource, für das die Datenbindung bearbeitet
     *            wird.
     */
    public SourceModelComposite(Composite parent, int style, FormToolkit formToolkit,
        String dataSourceSelectionPrefix, ResourceProperties resourceProperties) {
        // Must exist before any event can fire; doDataSourceSelectionChanged below already
        // notifies listeners.
        super(parent, style);

        this.mSourceModelChangeListeners = new ListenerList<SourceModelChangeListener>();

        // The fields are set before the controls are built, because createSourceModelComposite2
        // reads the prefix and properties.
        this.mFormToolkit = formToolkit;
        this.mDataSourceSelectionPrefix = dataSourceSelectionPrefix;
        this.mResourceProperties = resourceProperties;

        int columns = 3;
        GridLayout gridLayout = new GridLayout(columns, false);
        setLayout(gridLayout);
        // The controls are built before the model is loaded; doDataSourceSelectionChanged reads
        // the data source selection and the tree.
        createSourceModelComposite2(this);

        // getFormToolkit() creates a toolkit with bordered controls when the caller passed null,
        // as the dialog does.
        getFormToolkit().adapt(this);

        // Quelldatenmodell laden
        doDataSourceSelectionChanged();
    }

    /**
     * Erzeugt die entsprechenden Controls auf dem Composite und initialisiert
     * die evtl. gemerkten eingestellten Werte.
     * 
     * @param parent
     */
    private void createSourceModelComposite2(Composite parent) {
        // Every child spans all layout columns, so the count comes from the layout rather than
        // being repeated.
        int columns = ((GridLayout) parent.getLayout()).numColumns;

        // Source-Modell Auswahl
        String label = Messages.getString("LABEL_SOURCE_MODEL_FILE");
        // Only these data source definition ids are offered; the prefix and properties let the
        // selection be persisted for the resource.
        this.mDataSourceSelectionComposite = new DataSourceSelectionComposite(parent, SWT.NONE,
            getFormToolkit(), label + ": ", this.mResourceProperties, this.mDataSourceSelectionPrefix,
            new String[] {"de.dorrevia.mtext.workbench.datamapping.FileDataSourceDefinition",
                "de.dorrevia.mtext.workbench.datamapping.CSVDataSourceDefinition",
                "de.dorrevia.mtext.workbench.datamapping.JSONDataSourceDefinition",
                "de.dorrevia.mtext.workbench.datamapping.JSONSchemaDataSourceDefinition"});

        getFormToolkit().adapt(this.mDataSourceSelectionComposite);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.horizontalSpan = columns;
        this.mDataSourceSelectionComposite.setLayoutData(gridData);
        // Every change of the data source reloads the model and rebuilds the tree.
        this.mDataSourceSelectionComposite.addConfigChangedListener(new ConfigChangedListener() {
            public void configChanged() {
                doDataSourceSelectionChanged();
            }
        });

        // Source-Modell Tree
        GridData gridDataTree = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridDataTree.horizontalSpan = columns;
        gridDataTree.verticalIndent = 5;
        // mFormToolkit is non-null here, because getFormToolkit() already ran above and set it
        // when needed.
        Tree tree = mFormToolkit.createTree(parent, SWT.SINGLE | SWT.CHECK | SWT.H_SCROLL
            | SWT.V_SCROLL);
        // SWT.SINGLE limits the plain selection to one node, while checkboxes allow several nodes
        // at once.
        this.mTreeViewerSourceModel = new CheckboxTreeViewer(tree);

        // Tree-Viewer initialisieren
        mTreeContentProvider = new SourceModelTreeContentProvider();
        // One object serves as both content and label provider.
        this.mTreeViewerSourceModel.setContentProvider(mTreeContentProvider);
        this.mTreeViewerSourceModel.setLabelProvider(mTreeContentProvider);
        this.mTreeViewerSourceModel.getTree().setLayoutData(gridDataTree);

        mFormToolkit.adapt(parent);
        paintBordersFor(parent);

        // Rule: checked nodes never nest. Checking a node clears its whole subtree and every
        // ancestor; unchecking changes nothing else.
        this.mTreeViewerSourceModel.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                if (event.getChecked()) {
                    Object element = event.getElement();

                    // zunächst Subelemente entchecken
                    mTreeViewerSourceModel.setSubtreeChecked(element, false);

                    // sicherstellen, daß keiner der Parents gecheckt ist
                    ITreeContentProvider contentProvider = (ITreeContentProvider)
                        mTreeViewerSourceModel.getContentProvider();
                    Object parentElement = contentProvider.getParent(element);
                    // Ends at the root, whose getParent returns null.
                    while (parentElement != null) {
                        mTreeViewerSourceModel.setChecked(parentElement, false);
                        parentElement = contentProvider.getParent(parentElement);
                    }

                    // setSubtreeChecked also cleared the element itself, so it is checked again
                    // last.
                    mTreeViewerSourceModel.setChecked(element, true);
                }
            }
        });
    }

    /**
     * Listener für Quelldatenmodell-Änderungen hinzufügen. Wird immer dann
     * benachrichtigt, wenn ein neues Quelldatenmodell angezeigt wird.
     * 
     * @param listener
     *            the listener to be added
     */
    public void addSourceModelChangeListener(SourceModelChangeListener listener) {
        this.mSourceModelChangeListeners.add(listener);
    }

    /**
     * Listener wieder entfernen.
     * 
     * @param listener
     *            the listener to be removed
     */
    public void removeSourceModelChangeListener(SourceModelChangeListener listener) {
        this.mSourceModelChangeListeners.remove(listener);
    }

    /**
     * Sendet ein Event an alle registrierten Listeners, daß das Quelldatenmodell
     * geändert wurde.
     * 
     * @param sourceModel
     *            geändertes Quelldatenmodell
     */
    private void fireSourceModelChange(SourceModel sourceModel) {
        // Listeners added during the constructor miss the initial load; they only hear about later
        // changes.
        for (SourceModelChangeListener listener : this.mSourceModelChangeListeners) {
            listener.modelChanged(sourceModel);
        }
    }

    /**
     * Liefert den verwendeten {@link FormToolkit}. Wenn noch keiner gesetzt
     * wurde, so wird ein neuer erzeugt.
     * 
     * @return {@link FormToolkit} to use
     */
    private FormToolkit getFormToolkit() {
        // Lazy creation, so callers may pass null for the toolkit.
        if (this.mFormToolkit == null) {
            this.mFormToolkit = new FormToolkit(getDisplay());
            this.mFormToolkit.setBorderStyle(SWT.BORDER);
            // A toolkit created here is released with this composite.
            addDisposeListener(e -> this.mFormToolkit.dispose());
        }
        return this.mFormToolkit;
    }

    /**
     * Passt die Ränder an das aktuelle Toolkit an.
     * 
     * @param composite
     *            Composite, dessen Border angepaßt werden soll
     */
    private void paintBordersFor(Composite composite) {
        getFormToolkit().paintBordersFor(composite);
    }

    /**
     * Reagiert auf Änderungen seitens der Datenquellenauswahl. Lädt das
     * Quelldatenmodell neu und zeigt es im Tree an.
     */
    private void doDataSourceSelectionChanged() {
        // Only the model is taken from the load result; its other content is not used here.
        DataMappingUtils.LoadSourceModelResult loadSourceModel =
            DataMappingUtils.loadSourceModel(this.mDataSourceSelectionComposite);
        SourceModel sourceModel = loadSourceModel.getSourceModel();
        refreshSourceModel(sourceModel);
    }

    /**
     * Zeigt das übergebene {@link SourceModel} im Tree an.
     * 
     * @param templateModel
     *            anzuzeigendes Quelldatenmodell
     */
    private void refreshSourceModel(SourceModel templateModel) {
        SourceModelInput currInput = (SourceModelInput) mTreeViewerSourceModel.getInput();
        // Same model as shown: no rebuild and no event. A null model while a model is shown clears
        // the tree and still fires.
        if (currInput != null && currInput.getModelRoot().equals(templateModel)) {
            return;
        }

        SourceModelInput sourceModelInput = null;
        if (templateModel != null) {
            sourceModelInput = new SourceModelInput(templateModel);
        }

        // Tree-Neuaufbau erzwingen
        this.mTreeViewerSourceModel.getTree().setRedraw(false);
        try {
            // Clearing the input first forces a full rebuild, even if the new input holds an equal
            // model.
            this.mTreeViewerSourceModel.setInput(null);
            this.mTreeViewerSourceModel.refresh();

            if (sourceModelInput != null) {
                this.mTreeViewerSourceModel.setInput(sourceModelInput);

                // zwei Ebenen aufklappen
                int level = 3;
                this.mTreeViewerSourceModel.expandToLevel(level);
                this.mTreeViewerSourceModel.refresh();
            }
        } finally {
            this.mTreeViewerSourceModel.getTree().setRedraw(true);
        }

        // fire event
        fireSourceModelChange(templateModel);
    }

    /**
     * Liefert den aktuell ausgewählten Knoten des Quelldatenmodells.
     * 
     * @return {@link SourceModelNode} des Quelldatenmodells oder
     *         <code>null</code> wenn nichts ausgewählt ist.
     */
    public SourceModelNode getSelection() {
        return (SourceModelNode) SWTUtils.getSelectionNode(this.mTreeViewerSourceModel);
    }

    /**
     * Liefert die aktuell ausgewählten Knoten des Quelldatenmodells (entweder
     * aktuell selektierte Node oder gecheckte Nodes).
     * 
     * @return {@link SourceModelNode}s des Quelldatenmodells oder
     *         <code>null</code> wenn nichts ausgewählt ist.
     */
    public SourceModelNode[] getSelections() {
        SourceModelNode[] resultElements;

        // Checked nodes take precedence; the plain tree selection is used only when nothing is
        // checked.
        Object[] checkedElements = this.mTreeViewerSourceModel.getCheckedElements();
        if (checkedElements == null || checkedElements.length <= 0) {
            SourceModelNode sourceModelNode = (SourceModelNode) SWTUtils
                .getSelectionNode(this.mTreeViewerSourceModel);
            if (sourceModelNode == null) {
                // Nothing checked or selected gives null, not an empty array.
                resultElements = null;
            } else {
                resultElements =
                    new SourceModelNode[] {(SourceModelNode) SWTUtils
                        .getSelectionNode(this.mTreeViewerSourceModel)};
            }
        } else {
            resultElements = new SourceModelNode[checkedElements.length];
            // Relies on every tree element being a SourceModelNode; any other element type would
            // make the copy fail.
            System.arraycopy(checkedElements, 0, resultElements, 0, checkedElements.length);
        }

        return resultElements;
    }

    /**
     * Registriert den übergebenen Listener am Quelldatenmodell-Tree, um bei
     * Auswahländerungen informiert zu werden.
     * 
     * @param listener
     *            anzumeldender Listener
     */
    public void addTreeSelectionListener(ISelectionChangedListener listener) {
        // Post-selection events are delayed and merged, so quick keyboard moves cause fewer
        // callbacks.
        mTreeViewerSourceModel.addPostSelectionChangedListener(listener);
    }

    /**
     * Registriert den übergebenen Listener am Quelldatenmodell-Tree, um bei
     * MouseEvents informiert zu werden.
     * 
     * @param listener
     *            anzumeldender Listener
     */
    public void addTreeMouseListener(MouseListener listener) {
        mTreeViewerSourceModel.getTree().addMouseListener(listener);
    }

    /**
     * Liefert das aktuell angezeigte Quellmodell.
     * 
     * @return aktuelles Quellmodell oder <code>null</code> wenn keines
     *         angezeigt wird.
     */
    public SourceModel getSourceModel() {
        SourceModelInput input = (SourceModelInput) mTreeViewerSourceModel.getInput();
        return input != null ? input.getModelRoot() : null;
    }

    /**
     * Listener, der bei Änderungen des Quelldatenmodell benachrichtigt wird.
     * 
     */
    public interface SourceModelChangeListener {
        /**
         * Diese Methode wird aufgerufen wenn sich das angezeigte
         * Quelldatenmodell geändert hat.
         * 
         * @param sourceModel
         *            das geänderte Quelldatenmodell
         */
        void modelChanged(SourceModel sourceModel);
    }
}
