/*
 * Shows one responsive layout in a GEF editor: a horizontal sash holds a side panel on the left
 * (columns, rows and regions sections above a two-column properties table) and the graphical
 * viewer on the right. setLayout stores the layout, builds a model from it through the model
 * factory, makes that model the viewer contents, then refreshes the side panel and the part name.
 * Later model changes reach the editor through the listener handed to the model factory, which
 * refreshes the side panel and the title again. Command stack listeners report dirty-state
 * changes, and saving rebuilds a layout from the viewer's model and hands the old and new layouts
 * to the editor input. setLayout needs the viewer and the side panel sections, so it can only run
 * after createGraphicalViewer.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.responsive.PixelValueConverter;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayoutType;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.properties.MinMediaWidthEditableComboBoxCellEditor;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelListener;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.ResponsiveLayoutDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions.AddColumnAction;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions.AddRegionAction;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions.AddRowAction;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions.ChangePropertyAction;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutDesignerModelFactory;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts.ResponsiveLayoutDesignerEditPartFactory;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts.ResponsiveLayoutPart;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts.RootPart;
import de.dorrevia.mtext.workbench.common.editor.EnhancedPropertySheetSorter;
import de.dorrevia.mtext.workbench.common.editor.SortedPropertySheetPage;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.custom.SashFormKW;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.gef.ui.properties.UndoablePropertySheetEntry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.part.MultiPageEditorSite;
import org.eclipse.ui.views.properties.IPropertySheetPage;

public class ResponsiveLayoutDesignerGraphicalEditor extends GraphicalEditor {

    private RootPart mRootEditPart;
    private ResponsiveLayoutDesignerEditPartFactory mEditPartFactory;
    private ResponsiveLayoutDesignerModelFactory mModelFactory;
    private SashFormKW mMainSashForm;
    /**
     * Two entries: index 0 is the side panel and index 1 the graphical viewer, matching the order
     * the sash children are created in; filled by initWeights before being applied.
     */
    private int[] mMainSashFormWeights;
    /**
     * Assigned only in initWeights, so storeWeights depends on createGraphicalViewer having run
     * first.
     */
    private IPreferenceStore mPreferenceStore;
    private SidePanelSection mSidePanelColumnsSection;
    private SidePanelSection mSidePanelRowsSection;
    private SidePanelRegionsSection mSidePanelRegionsSection;
    /**
     * The layout currently shown; replaced by setLayout and by doSave with the rebuilt layout, and
     * handed out by getAdapter.
     */
    private ResponsiveLayout mResponsiveLayout;
    private TableViewer mTablePropertiesViewer;
    private Composite mSidebarComposite;

    /**
     * Reads the root model from the viewer contents on each call, so it always reflects the
     * current contents rather than a cached model.
     */
    private RootModelProviderImpl mRootModelProvider;


    /**
     * Preference keys for the two sash weights; a stored 0, which is also what getInt returns for
     * an unset key, is treated as absent by initWeights.
     */
    private static final String PREFERENCE_STORE_SIDE_PANEL_WEIGHT =
        "SIDE_PANEL_WEIGHT";
    private static final String PREFERENCE_STORE_CONTENT_COMPOSITE_WEIGHT =
       "CONTENT_COMPOSITE_WEIGHT";

    /**
     * The command stack is passed in and shared with the edit domain; the model factory receives
     * the side panel listener so every model it creates reports changes back to this editor.
     * Actions are registered here, before any viewer exists, so they are already in the registry
     * when the context menu provider is built.
     */
    public ResponsiveLayoutDesignerGraphicalEditor(CommandStack commandStack) {
        super();
        mMainSashFormWeights = new int[2];
        mRootModelProvider = new RootModelProviderImpl();
        mModelFactory = new ResponsiveLayoutDesignerModelFactory(new UpdateSidePanelModelListener());
        setEditDomain(new ResponsiveLayoutDesignerEditDomain(
                        this, commandStack, mRootModelProvider, mModelFactory));
        registerActions();
    }

    @Override
    protected void createGraphicalViewer(Composite parent) {
        // The side panel is created before the viewer so it becomes the first sash child; weights
        // are applied only after both children exist, matching the two-entry weight array.
        mMainSashForm = new SashFormKW(parent, SWT.HORIZONTAL | SWT.SMOOTH);
        createSidePanel(mMainSashForm);
        super.createGraphicalViewer(mMainSashForm);
        initWeights();
        mMainSashForm.setWeights(mMainSashFormWeights);
    }

    /**
     * Builds the sidebar as a margin-free grid holding a vertical sash with the three sections,
     * and below it a composite for the properties table.
     */
    private void createSidePanel(Composite parent) {
        mSidebarComposite = new Composite(parent, SWT.NONE);

        mSidebarComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout layout = createGridLayoutWithoutMargins();

        mSidebarComposite.setLayout(layout);
        SashFormKW sidepanelSashform = new SashFormKW(mSidebarComposite, SWT.VERTICAL | SWT.SMOOTH);
        final GridData sidePanelSashFormData = new GridData(SWT.FILL, SWT.FILL, true, true);
        sidepanelSashform.setLayoutData(sidePanelSashFormData);
        sidepanelSashform.setLayout(new GridLayout(1, false));

        mSidePanelColumnsSection = new SidePanelColumnsSection(sidepanelSashform, this);
        mSidePanelRowsSection = new SidePanelRowsSection(sidepanelSashform, this);
        mSidePanelRegionsSection = new SidePanelRegionsSection(sidepanelSashform, this);
        // One equal weight per section, in the order the sections were created.
        sidepanelSashform.setWeights(new int[] {1 , 1 , 1});

        Composite propertiesComposite = new Composite(mSidebarComposite, SWT.NONE);
        propertiesComposite.setLayout(createGridLayoutWithoutMargins());
        final GridData propertiesCompositeData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Leaves a small gap between the section sash and the properties table.
        propertiesCompositeData.verticalIndent = 5;
        propertiesComposite.setLayoutData(propertiesCompositeData);

        // Gives the sections 90% of the sidebar height and the properties table the rest
        mSidebarComposite.addListener(SWT.Resize, new Listener(){

            // Example: a sidebar 333 pixels high gives the sections (int) 299.7 = 299 and the
            // table 333 - 299 = 34, so the truncated remainder always goes to the table.
            public void handleEvent(Event event) {
                final Point size = mSidebarComposite.getSize();
                sidePanelSashFormData.heightHint = (int) (size.y * 0.9);
                propertiesCompositeData.heightHint = size.y - sidePanelSashFormData.heightHint;
                mSidebarComposite.layout();
            }

        });

        // The table is created after the resize listener is in place; its content comes from
        // updateSidePanel.
        createPropertiesTableViewer(propertiesComposite);
    }

    /**
     * The table gets its own composite because TableColumnLayout has to be the layout of a
     * composite whose only child is the table.
     */
    private void createPropertiesTableViewer(Composite parent) {
        Composite tableViewerComposite = new Composite(parent, SWT.NONE);
        mTablePropertiesViewer = new TableViewer(tableViewerComposite,
                SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION | SWT.DOUBLE_BUFFERED);
        Table table = mTablePropertiesViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setHeaderBackground(ResourceHelper.getColor(table, new RGB(232, 232, 232)));
        table.setHeaderForeground(ResourceHelper.getColor(table, new RGB(0, 0, 0)));

        TableColumnLayout tableLayout = new TableColumnLayout();
        tableViewerComposite.setLayout(tableLayout);
        tableViewerComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

        // The name column resolves a message key built from the property name; any element that is
        // not a PropertyTableItem shows as blank.
        TableViewerColumn nameColumn = new TableViewerColumn(mTablePropertiesViewer, SWT.NONE);
        nameColumn.getColumn().setText(Messages.getString("PropertiesPanel.PropertyLabel"));
        nameColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                if (element instanceof PropertyTableItem) {
                    return Messages.getString("PropertiesPanel.PropertyName." +
                            ((PropertyTableItem) element).getProperty().getName());
                }
                return ""; //$NON-NLS-1$
            }

        });
        // Name and value columns each take half the width.
        tableLayout.setColumnData(nameColumn.getColumn(), new ColumnWeightData(50));

        TableViewerColumn valueColumn = new TableViewerColumn(mTablePropertiesViewer, SWT.NONE);
        valueColumn.getColumn().setText(Messages.getString("PropertiesPanel.ValueLabel"));
        valueColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                if (element instanceof PropertyTableItem) {
                    // A null value means the property is unset and is shown with the default-value
                    // message instead of a pixel value.
                    PixelValue pixelValue = ((PropertyTableItem) element).getPixelValue();
                    return pixelValue == null ? 
                            Messages.getString("PropertiesPanel.Value.Default") :  //$NON-NLS-1$
                            pixelValue.toString();
                }
                return ""; //$NON-NLS-1$
            }

        });
        // Edits are applied through ChangePropertyAction rather than by writing the model
        // directly, so the model listener refreshes the side panel afterwards.
        valueColumn.setEditingSupport(new EditingSupport(mTablePropertiesViewer) {

            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            protected void setValue(Object element, Object value) {
                if (element instanceof PropertyTableItem) {
                    // Raw property and value types are cast here, hence the suppressed warnings.
                    Property<PixelValue> property = ((PropertyTableItem)element).getProperty();
                    PixelValue pixelValue = ((PropertyTableItem)element).getPixelValue();
                    // nullEqual treats two nulls as equal, so committing an unchanged value,
                    // including an empty default, creates no action.
                    if (!Utils.nullEqual(pixelValue, value)) {
                        ChangePropertyAction changePropertyAction = new ChangePropertyAction(
                                ResponsiveLayoutDesignerGraphicalEditor.this,
                                property,
                                value);
                        changePropertyAction.run();
                    }
                }
            }

            @Override
            protected Object getValue(Object element) {
                if (element instanceof PropertyTableItem) {
                    return ((PropertyTableItem)element).getPixelValue();
                }
                return null;
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
               // A new combo cell editor is built for each edit, parented on the table control.
               final MinMediaWidthEditableComboBoxCellEditor pixelValueTextCellEditor = 
                       new MinMediaWidthEditableComboBoxCellEditor((Composite) getViewer().getControl(), SWT.NONE);
               // Computed once per editor and captured by the validator, so the media width
               // uniqueness check applies only to the minimum media width row.
               final boolean isMinMediaWidthRow = element instanceof PropertyTableItem
                       && ResponsiveLayoutProperties.MIN_MEDIA_WIDTH.equals(((PropertyTableItem) element).getProperty());
               pixelValueTextCellEditor.setValidator(new ICellEditorValidator() {

                   @Override
                   public String isValid(Object value) {
                       // Values that are not strings pass without any check.
                       if (value instanceof String) {
                           try {
                               // Text that cannot be parsed throws SerializationException, caught
                               // below; a parsed value below zero, such as -10, is rejected as
                               // well.
                               PixelValue newMediaWidth = new PixelValueConverter().deconvert((String) value);
                               if (newMediaWidth.getValue() < 0) {
                                   return Messages.format("PropertiesPanel.PixelValue.ErrorMessage", value); //$NON-NLS-1$
                               }
                               // In the minimum media width row, the entered value must not equal the
                               // minimum media width of any layout in the editor input. That includes the layout open in this
                               // editor. Other rows need no further check.
                               if (!isMinMediaWidthRow) {
                                   return null;
                               }
                               // The editor input must adapt to ResponsiveLayouts; a layout
                               // without a media query contributes a null width, which is compared
                               // with nullEqual like the others.
                               ResponsiveLayouts responsiveLayouts = (ResponsiveLayouts) getEditorInput().getAdapter(
                                       ResponsiveLayouts.class);
                               for (ResponsiveLayout responsiveLayout : responsiveLayouts.getLayouts()) {
                                   PixelValue responsiveLayoutMinMediaWidth =
                                           responsiveLayout.getMediaQuery() != null ? 
                                                   responsiveLayout.getMediaQuery().getMinMediaWidth() : 
                                                       null;
                                   if (Utils.nullEqual(responsiveLayoutMinMediaWidth, newMediaWidth)) {
                                       return Messages.format("PropertiesPanel.PixelValue.ErrorMessage", value); //$NON-NLS-1$
                                   }
                               }
                           } catch (SerializationException e) {
                               return Messages.format("PropertiesPanel.PixelValue.ErrorMessage", value); //$NON-NLS-1$
                           }
                       }
                       return null;
                   }

               });
               // The validator's message is what the cell editor reports for a rejected value.
               return pixelValueTextCellEditor;
            }

            @Override
            protected boolean canEdit(Object element) {
                // Every row is editable, including rows whose value is currently unset.
                return true;
            }

        });
        tableLayout.setColumnData(valueColumn.getColumn(), new ColumnWeightData(50));

        // The content provider turns the model set by updateSidePanel into table rows.
        mTablePropertiesViewer.setContentProvider(new TableViewerPropertiesContentProvider());
    }

    /**
     * Zeroes margins through SWTUtils and both spacings so nested composites sit flush.
     */
    private GridLayout createGridLayoutWithoutMargins() {
        GridLayout layout = new GridLayout();
        SWTUtils.resetMarginsGridLayout(layout);
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        return layout;
    }

    /**
     * Reads the model of the viewer's current contents part and pushes its column and row lists,
     * its regions and the model itself to the side panel; the raw list casts need the suppressed
     * warnings. It runs after setContents and on every structure or property change, so the
     * properties table is rebuilt with fresh rows each time.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void updateSidePanel() {
        ResponsiveLayoutPart responsiveLayoutPart = getTypedContents();
        ResponsiveLayoutModel responsiveLayoutModel = (ResponsiveLayoutModel) responsiveLayoutPart.getModel();
        mSidePanelColumnsSection.setInput((List)responsiveLayoutModel.get(
                ResponsiveLayoutProperties.GRID_COLUMNS));
        mSidePanelRowsSection.setInput((List)responsiveLayoutModel.get(
                ResponsiveLayoutProperties.GRID_ROWS));
        mSidePanelRegionsSection.setInput(responsiveLayoutModel.getRegions());
        mTablePropertiesViewer.setInput(responsiveLayoutModel);
    }

    /**
     * Delegates to the root part, which is only created in configureGraphicalViewer.
     */
    public ResponsiveLayoutPart getTypedContents() {
        return mRootEditPart.getTypedContents();
    }

    @Override
    protected void configureGraphicalViewer() {
        mEditPartFactory = new ResponsiveLayoutDesignerEditPartFactory();
        super.configureGraphicalViewer();
        GraphicalViewer viewer = getGraphicalViewer();
        FigureCanvas canvas = (FigureCanvas) viewer.getControl();
        // Scroll bars appear only when the diagram is larger than the canvas.
        canvas.setScrollBarVisibility(FigureCanvas.AUTOMATIC);

        // The root part gets the same model provider and factory as the edit domain, so both work
        // on the same model.
        mRootEditPart = new RootPart(mRootModelProvider, mModelFactory);

        viewer.setRootEditPart(mRootEditPart);
        viewer.setEditPartFactory(mEditPartFactory);

        ZoomManager zoomManager = mRootEditPart.getZoomManager();
        // Starts at 100 percent zoom.
        zoomManager.setZoom(1.0);
        // Two separate StackListener instances are registered, one per listener interface, and
        // each keeps its own last dirty state.
        getCommandStack().addCommandStackListener(new StackListener());
        getCommandStack().addCommandStackEventListener(new StackListener());


        // The context menu draws its entries from the action registry filled by registerActions.
        getGraphicalViewer().setContextMenu(
                new ResponsiveLayoutContextMenuProvider(getGraphicalViewer(), getActionRegistry()));
    }

    @Override
    protected void initializeGraphicalViewer() {
        // Region selection listeners are hooked only once the viewer is configured, since they
        // connect the section to the viewer.
        mSidePanelRegionsSection.createAndConnectSelectionListeners();
    }

    /**
     * Registers the add-column, add-row and add-region actions; getAction looks them up later by
     * ID.
     */
    private void registerActions() {
        registerAction(new AddColumnAction(this));
        registerAction(new AddRowAction(this));
        registerAction(new AddRegionAction(this));
    }

    private void registerAction(IAction action) {
        ActionRegistry actionRegistry = getActionRegistry();
        actionRegistry.registerAction(action);
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        IWorkbenchSite site = getSite();
        IEditorPart activeEditor = site.getPage().getActiveEditor();
        if (this.equals(activeEditor)) {
            updateActions(getSelectionActions());
        } else if (activeEditor != null &&
                site instanceof MultiPageEditorSite) {
            MultiPageEditorSite multiSite = (MultiPageEditorSite) site;
            if (activeEditor.equals(multiSite.getMultiPageEditor())) {
                updateActions(getSelectionActions());
            }
        }
    }

    /**
     * Missing or zero stored weights fall back to 20 for the side panel and 80 for the viewer; for
     * example a stored side weight of 30 and no content weight gives {30, 80}.
     */
    private void initWeights() {
        mPreferenceStore = ResponsiveLayoutDesignerPlugin.getDefault().getPreferenceStore();
        int sidePanelWeight = mPreferenceStore.getInt(
                PREFERENCE_STORE_SIDE_PANEL_WEIGHT);
        mMainSashFormWeights[0] = sidePanelWeight == 0 ? 20 : sidePanelWeight;
        int mainPanelWeight = mPreferenceStore.getInt(
                PREFERENCE_STORE_CONTENT_COMPOSITE_WEIGHT);
        mMainSashFormWeights[1] = mainPanelWeight == 0 ? 80 : mainPanelWeight;
    }

    /**
     * Stores the current sash weights under the same keys initWeights reads, side panel first, so
     * the next editor opens with the same split.
     */
    void storeWeights() {
        int[] weights = mMainSashForm.getWeights();
        mPreferenceStore.setValue(PREFERENCE_STORE_SIDE_PANEL_WEIGHT, weights[0]);
        mPreferenceStore.setValue(PREFERENCE_STORE_CONTENT_COMPOSITE_WEIGHT, weights[1]);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Object getAdapter(Class type) {
        // A new property sheet page is built for each request, sorted alphabetically, with its
        // root entry tied to this editor's command stack.
        if (type == IPropertySheetPage.class) {
            final SortedPropertySheetPage propertyPage = new SortedPropertySheetPage();
            propertyPage.setSorter(new EnhancedPropertySheetSorter(EnhancedPropertySheetSorter.SortType.alphabetic));
            propertyPage.setRootEntry(new UndoablePropertySheetEntry(getCommandStack()));
            return propertyPage;
        }
        // Returns the root part's contents part, or null while the viewer is not configured yet.
        if (type == ResponsiveLayoutModelCommandProvider.class) {
            if (mRootEditPart != null) {
                return mRootEditPart.getContents();
            }
            return null;
        }
        if (type == ResponsiveLayout.class) {
            return mResponsiveLayout;
        }
        return super.getAdapter(type);
    }

    /**
     * A new model is built from the current layout on every call; the viewer contents are replaced
     * before updateSidePanel, which reads those contents, and the title is set last.
     */
    private void updateContents() {
        ResponsiveLayoutModel responsiveLayoutModel = mModelFactory.createModel(mResponsiveLayout);
        getGraphicalViewer().setContents(responsiveLayoutModel);
        updateSidePanel();
        MediaQuery mediaQuery = mResponsiveLayout.getMediaQuery();
        setPartName(getPartName(mediaQuery));
    }

    /**
     * A layout without a media query is named as mobile portrait.
     */
    private String getPartName(MediaQuery mediaQuery) {
        if (mediaQuery != null) {
            return getPartName(mediaQuery.getMinMediaWidth());
        }
        return de.dorrevia.mtext.tonic.workbench.common.Messages.getString(
                "ResponsiveLayoutType." + ResponsiveLayoutType.MOBILE_PORTRAIT.toString()); //$NON-NLS-1$
    }

    /**
     * Returns the localized name of the first predefined type, other than CUSTOM, whose value
     * equals the width; a width that matches no type is shown through its own toString, and a null
     * width falls back to the mobile portrait name.
     */
    private String getPartName(PixelValue minMediaWidth) {
        if (minMediaWidth != null) {
            for (ResponsiveLayoutType type : ResponsiveLayoutType.values()) {
                if (!type.equals(ResponsiveLayoutType.CUSTOM) && minMediaWidth.equals(type.getValue())) {
                    return de.dorrevia.mtext.tonic.workbench.common.Messages.getString("ResponsiveLayoutType." + type.toString()); //$NON-NLS-1$
                }
            }
            return minMediaWidth.toString();
        }
        return de.dorrevia.mtext.tonic.workbench.common.Messages.getString(
                "ResponsiveLayoutType." + ResponsiveLayoutType.MOBILE_PORTRAIT.toString()); //$NON-NLS-1$
    }

    /**
     * Sets the responsive layout
     * @param responsiveLayout the responsive layout
     */
    public void setLayout(ResponsiveLayout responsiveLayout) {
       // Needs the viewer and side panel sections to exist, so it only works after
       // createGraphicalViewer.
       mResponsiveLayout = responsiveLayout;
       updateContents();
    }

    private class UpdateSidePanelModelListener implements ModelListener {

        /**
         * Structural changes such as added columns, rows or regions only need the side panel lists
         * refreshed.
         */
        public void structureChanged(BasicModel model) {
            ResponsiveLayoutDesignerGraphicalEditor.this.updateSidePanel();
        }

        /**
         * Besides refreshing the side panel, a property change on the layout model renames the
         * part from its minimum media width, so a width cleared to null shows the mobile portrait
         * name.
         */
        public void propertiesChanged(BasicModel model, boolean visualChange) {
            ResponsiveLayoutDesignerGraphicalEditor.this.updateSidePanel();
            if (model instanceof ResponsiveLayoutModel) {
                @SuppressWarnings("unchecked")
                PixelValue minMediaWidth = (PixelValue) model.get(ResponsiveLayoutProperties.MIN_MEDIA_WIDTH);
               ResponsiveLayoutDesignerGraphicalEditor.this.setPartName(getPartName(minMediaWidth));
            }
        }

    }

    private class RootModelProviderImpl implements RootModelProvider {

        @Override
        public ResponsiveLayoutModel getRoot() {
            // The root model is whatever model the viewer contents currently hold, so it follows
            // each setContents call.
            GraphicalViewer viewer = ResponsiveLayoutDesignerGraphicalEditor.this.getGraphicalViewer();
            return (ResponsiveLayoutModel) viewer.getContents().getModel();
        }

    }

    /**
     * Looks the ID up in the registry filled by registerActions.
     */
    public IAction getAction(String actionID) {
        return getActionRegistry().getAction(actionID);
    }

    @Override
    public void setFocus() {
        // Refreshing on focus keeps the selection actions in step when the user returns to this
        // editor.
        super.setFocus();
        updateActions(getSelectionActions());
    }

    private class StackListener implements CommandStackListener, CommandStackEventListener {

        /**
         * Starts as false, so the first change to a dirty stack fires a notification.
         */
        private boolean mDirtyState;

        /**
         * Reacts only to post-change events and fires only on a transition; for example the first
         * executed command flips isDirty from false to true and fires, while a second command
         * keeps it true and fires nothing.
         */
        public void stackChanged(CommandStackEvent event) {
            if (event.isPostChangeEvent()) {
                boolean dirty = isDirty();
                if (dirty != mDirtyState) {
                    mDirtyState = dirty;
                    ResponsiveLayoutDesignerGraphicalEditor.this.firePropertyChange(
                            IEditorPart.PROP_DIRTY);
                }
            }
        }

        /**
         * The same transition check for the plain command stack listener interface; the stored
         * state is updated after the notification.
         */
        public void commandStackChanged(EventObject event) {
            if (mDirtyState != isDirty()) {
                ResponsiveLayoutDesignerGraphicalEditor.this.firePropertyChange(
                        IEditorPart.PROP_DIRTY);
                mDirtyState = isDirty();
            }
        }

    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        IEditorInput editorInput = getEditorInput();
        doSave(editorInput);
    }

    /**
     * The new layout is built from the model first; only a ResponsiveLayoutDesignerEditorInput
     * receives the old and new layouts, after which the new one becomes current so the next save
     * passes it as the old one. Returns true for any input.
     */
    protected boolean doSave(IEditorInput editorInput) {
        ResponsiveLayout updatedResponsiveLayout = constructResponsiveLayoutFromModel();
        if (editorInput instanceof ResponsiveLayoutDesignerEditorInput) {
            ((ResponsiveLayoutDesignerEditorInput) editorInput).updateResponsiveLayout(mResponsiveLayout, updatedResponsiveLayout);
            mResponsiveLayout = updatedResponsiveLayout;
        }
        return true;
    }

    /**
     * Converts the viewer's current model back into a layout through the model factory.
     */
    protected ResponsiveLayout constructResponsiveLayoutFromModel() {
        GraphicalViewer viewer = getGraphicalViewer();
        ResponsiveLayoutModel model = (ResponsiveLayoutModel) viewer.getContents().getModel();
        return mModelFactory.createDOM(model);
    }

    /**
     * Holds a property and its value as read when the rows were built; rows are not updated by
     * edits, the table gets new rows the next time updateSidePanel sets its input.
     */
    protected class PropertyTableItem {
        private PixelValue mPixelValue;
        private Property<PixelValue> mProperty;

        public PropertyTableItem(Property<PixelValue> property, PixelValue value) {
            mProperty = property;
            mPixelValue = value;
        }

        public Property<PixelValue> getProperty() {
            return mProperty;
        }

        public PixelValue getPixelValue() {
            return mPixelValue;
        }

    }

    protected class TableViewerPropertiesContentProvider
        implements IStructuredContentProvider {

        /**
         * Builds three rows in a fixed order, minimum media width, column gap and row gap; any
         * other input gives an empty table.
         */
        public Object[] getElements(Object inputElement) {
            List<PropertyTableItem> properties = new ArrayList<PropertyTableItem>();
            if (inputElement instanceof ResponsiveLayoutModel) {
                properties.add(new PropertyTableItem(ResponsiveLayoutProperties.MIN_MEDIA_WIDTH,
                        (PixelValue) ((ResponsiveLayoutModel)inputElement).
                        get(ResponsiveLayoutProperties.MIN_MEDIA_WIDTH)));
                properties.add(new PropertyTableItem(ResponsiveLayoutProperties.COLUMN_GAP,
                        (PixelValue) ((ResponsiveLayoutModel)inputElement).
                        get(ResponsiveLayoutProperties.COLUMN_GAP)));
                properties.add(new PropertyTableItem(ResponsiveLayoutProperties.ROW_GAP,
                        (PixelValue) ((ResponsiveLayoutModel)inputElement).
                        get(ResponsiveLayoutProperties.ROW_GAP)));
            }
            return properties.toArray();
        }

    }

}
