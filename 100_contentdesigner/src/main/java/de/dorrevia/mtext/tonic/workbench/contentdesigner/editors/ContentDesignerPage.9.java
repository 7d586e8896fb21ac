package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.OutputSettingsInstancesHolder;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowTreeSearchAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeChangeModelsLockStateAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeDeleteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExtractModelAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeInsertLogicAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeMoveAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ModelObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.RootObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TargetObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.ContentDesignerSelectionProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.StructureTreeSelectionProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditorUI;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.custom.SashFormKW;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Page that hosts the structure tree of the content designer, with its toolbar and the logic and
 * insert menus. It also works out which data instance and extension definition the data view
 * should show for the current editor or tree selection.
 */
public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
        ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider {
    private ContentDesignerGraphicalEditor mParentEditor;

    private FormToolkit mFormToolkit;

    private TreeViewer mStructureTree;

    private PagePanel mActivePagePanel;

    private ContentDesignerEditorUI mUI;

    private TreeDeleteAction mTreeDeleteAction;
    private TreeExtractModelAction mTreeExtractModelAction;
    private ShowTreeSearchAction mTreeSearchAction;
    private TreeMoveAction mTreeMoveUpAction;
    private TreeMoveAction mTreeMoveDownAction;

    private SimpleActionToolItem mTreeDeleteButton;
    private SimpleActionToolItem mTreeMoveUpButton;
    private SimpleActionToolItem mTreeMoveDownButton;
    private SimpleActionToolItem mTreeExtractModelButton;

    private Composite mTreeParent;
    private AbstractElementObject mRootObject;

    private ToolItem mTreeInsertButton;
    private ToolItem mTreeLogicButton;
    private SimpleActionToolItem mTreeSearchButton;

    private TreeInsertLogicAction mTreeInsertForeachAction;
    private TreeInsertLogicAction mTreeInsertConditionAction;
    private TreeInsertLogicAction mTreeInsertElseAction;
    private TreeInsertLogicAction mTreeInsertSwitchAction;
    private TreeInsertLogicAction mTreeInsertCaseAction;
    private TreeInsertLogicAction mTreeInsertSwitchElseAction;
    private TreeInsertLogicAction mTreeInsertBlockAction;
    private TreeInsertLogicAction mTreeInsertForEachMarkerAction;
    private TreeInsertLogicAction mTreeInsertVisibleIfMarkerAction;
    private TreeInsertLogicAction mTreeInsertPartSelectorAction;

    private DataViewProvider mDataViewProvider;

    private TreeChangeModelsLockStateAction mTreeChangeModelsLockStateAction;

    private ContentDesignerEditorStateFlags mEditorStateFlags = null;
    StructureTreeSelectionProvider mStructureTreeSelectionProvider;

    private Composite mTreeComposite;
    private Section mTreeSection;

    /**
     * Never returns null. The list stays empty when there is no current instance or when the
     * caret's default element is not a Span.
     */
    private List<Class> getAllowedModelTypes() {
        List<Class> allowedModelTypes = new ArrayList<Class>();

        AbstractPartInstance currentInstance = getController().getCurrentInstance();
        Element element = null;
        if (currentInstance != null) {
            element = getCaretPosition().resolveDefaultElement((Element) currentInstance);
        }
        if (element instanceof Span) {
            allowedModelTypes = ContentDesignerUtils.getAllowedModelTypes(element);
        }
        return allowedModelTypes;
    }

    /**
     * Editor and global actions are refreshed before the guard, so their enablement follows every
     * selection, including internal or ignored ones.
     */
    protected void editorSelectionChanged(TextSelection selection) {
        updateEditorActions();
        updateGlobalActions();
        // mEditorStateFlags starts out null, so it must be assigned before the first selection
        // event arrives.
        if (mEditorStateFlags.isInternalEditorSelection() || mEditorStateFlags.isIgnoreEditorSelection())
            return;

        ContentDesignerController controller = getController();
        List<Element> selectedElements = controller.getSelectedElements(selection);

        controller.highlightElements(selectedElements, true);

        AbstractObject input = (AbstractObject) mStructureTree.getInput();

        selectObjects(selectedElements, input, selection);
        // While a data operation runs, the data view keeps its current instance instead of
        // following the selection.
        if (!mEditorStateFlags.isDataOperationInProgress()) {
            changeDataViewCurrentInstance(false);
        }
    }

    /**
     * Prefers the selected instance. Otherwise, when the tree root is a PartRef but not a
     * RootObject, it falls back to the first instance of the referenced part. Returns null if
     * neither applies.
     */
    private DataInstance getCurrentInstance() {
        DataInstance currentInstance = getSelectedDataInstance();

        if (currentInstance == null && mRootObject != null) {
            AbstractElement element = mRootObject.getElement();
            if (!(mRootObject instanceof RootObject) && element instanceof PartRef) {
                AbstractPart part = ((PartRef) element).getPart();
                if (part != null) {
                    // Only the first instance is used; a null or empty array leaves the result
                    // null.
                    DataInstance[] instances = element.getRoot().getPartInstanceIndex().getPartInstances(part);
                    if (instances != null && instances.length > 0)
                        currentInstance = instances[0];
                }
            }
        }
        return currentInstance;

    }

    /**
     * providerData may be null when there is no usable instance, and it is passed on as is in both
     * branches.
     */
    public void changeDataViewCurrentInstance(boolean reload) {
        DataViewProvider.DataViewProviderData providerData = createProviderData();
        if (reload) {
            mDataViewProvider.reloadCurrentInstance(providerData);
        } else {
            mDataViewProvider.changeCurrentInstance(providerData);
        }
    }

    /**
     * Returns null when there is no instance, or when the instance or any nested instance has no
     * part.
     */
    private DataViewProvider.DataViewProviderData createProviderData() {
        DataInstance currentInstance = getCurrentInstance();
        if (currentInstance == null)
            return null;
        if (invalidInstance(currentInstance))
            return null;

        ExtensionDef currentExtensionDef = getSelectedExtensionDef();

        DataViewProvider.DataViewProviderData dataViewProviderData = new DataViewProvider.DataViewProviderData(
                currentInstance, currentExtensionDef, mDataViewProvider.getSelectedElement());
        return dataViewProviderData;
    }

    // NOTE: instances ohne parts behandeln wir als ungültig
    private static boolean invalidInstance(DataInstance instance) {
        return constainsInstanceWithoutPart(instance);
    }

    /**
     * Depth-first walk that stops at the first DataInstance without a part. Only DataInstance
     * children are descended into, so part-less instances below other element kinds are not found.
     * Null children count as valid.
     */
    private static boolean constainsInstanceWithoutPart(DataInstance instance) {
        AbstractPart part = instance.getPart();
        if (part == null)
            return true;
        ElementList<Element> children = instance.getChildren();
        if (children != null) {
            for (Element element : children) {
                if (element instanceof DataInstance) {
                    boolean constainsInstanceWithoutPart = constainsInstanceWithoutPart((DataInstance) element);
                    if (constainsInstanceWithoutPart)
                        return true;
                }
            }
        } else
            return false;

        return false;
    }

    /**
     * In the editor panel the controller decides. Otherwise the extension definition comes from
     * the element selected in the tree.
     */
    private ExtensionDef getSelectedExtensionDef() {
        if (mActivePagePanel == PagePanel.EDITOR) {
            ExtensionDef currentExtensionDefinition = getController().getCurrentExtensionDefinition();
            return currentExtensionDefinition;
        } else {
            AbstractObject selectedObject = getSelectedObject();
            if (selectedObject == null)
                return null;
            Object element = selectedObject.getElement();
            // A SpanItem carries no extension definition of its own here, so its tree parent's
            // element is used. Such a selection must therefore have a parent.
            if (element instanceof SpanItem)
                element = selectedObject.getParent().getElement();

            if (element instanceof AbstractElement)
                return ((AbstractElement) element).getExtensionDefParent();
        }
        return null;
    }

    protected DataInstance getSelectedStructureTreeDataInstance() {
        return getSelectedDataInstance(mStructureTreeSelectionProvider.getSelection());
    }

    /**
     * Reads the selection provider of the editor site.
     */
    protected DataInstance getSelectedDataInstance() {
        ISelectionProvider selectionProvider = mParentEditor.getSite().getSelectionProvider();
        return getSelectedDataInstance(selectionProvider);
    }

    // Get the instance the selection selects
    protected DataInstance getSelectedDataInstance(ISelectionProvider selectionProvider) {
        // Only a ContentDesignerSelectionProvider yields an instance. In the editor panel its
        // selection is ignored and the controller's current instance wins.
        if (selectionProvider instanceof ContentDesignerSelectionProvider) {
            if (mActivePagePanel == PagePanel.EDITOR) {
                return getController().getCurrentInstance();
            } else {
                ISelection selection = selectionProvider.getSelection();
                return getSelectedDataInstance(selection);
            }
        } else
            return null;
    }

    /**
     * Only the first element of a structured selection counts. Anything that is not an
     * AbstractObject gives null.
     */
    private DataInstance getSelectedDataInstance(ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            Object selected = ((IStructuredSelection) selection).getFirstElement();
            if (selected instanceof AbstractObject) {

                // A ModelObject stands for its first child. An empty model gives null.
                if ((selected instanceof ModelObject)) {
                    List<AbstractObject> children = ((AbstractObject) selected).getChildren();
                    if (children.isEmpty())
                        return null;
                    selected = children.get(0);
                }
                Part part = StructureTreeUtils.getNearestPart((AbstractObject) selected);
                if (part != null) {
                    DataInstance[] partInstances = part.getPartInstanceIndex().getPartInstances(part);
                    // Fallback when the part itself has no instances: use the instances registered
                    // for the PartRef that contains it.
                    if (partInstances == null || partInstances.length == 0)
                        if (part.getParent() instanceof PartRef) {
                            partInstances = part.getPartInstanceIndex().getPartInstances((PartRef) part.getParent());
                        }
                    if (partInstances != null && partInstances.length > 0) {
                        // Output settings, their references and targets resolve to an
                        // OutputSettingsInstance of the first part instance when it holds them. If
                        // none matches, the result is null, not the part instance.
                        if ((selected instanceof OutputSettingsObject
                                || selected instanceof OutputSettingsRefObject
                                || selected instanceof TargetObject)
                                && partInstances[0] instanceof OutputSettingsInstancesHolder) {
                            List<OutputSettingsInstance> instances = ((OutputSettingsInstancesHolder) partInstances[0])
                                    .getOutputSettingsInstances();
                            return getSelectedOutputSettingsInstance((AbstractObject) selected, instances);

                        }
                        // Every other selection maps to the first part instance.
                        return partInstances[0];
                    }
                }
            }
        }

        return null;
    }

    /**
     * A TargetObject is resolved through its parent. Matching uses equals on OutputSettings, and
     * the first match wins. A null or empty list, or an unresolvable selection, gives null.
     */
    private DataInstance getSelectedOutputSettingsInstance(AbstractObject selected,
            List<OutputSettingsInstance> instances) {
        if (instances != null && instances.size() > 0) {
            OutputSettings selectedOutputSettings = null;

            if (selected instanceof TargetObject) {
                selected = selected.getParent();
            }

            if (selected instanceof OutputSettingsRefObject) {
                selectedOutputSettings = ((OutputSettingsRefObject) selected).getReferencedOutputSettings();
            } else if (selected instanceof OutputSettingsObject) {
                selectedOutputSettings = ((OutputSettingsObject) selected).getElement();
            }
            if (selectedOutputSettings != null) {
                for (OutputSettingsInstance instance : instances) {
                    if (selectedOutputSettings.equals(instance.getOutputSettings()))
                        return instance;
                }
            }

        }

        return null;
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public ContentDesignerEditorUI getUI() {
        if (mUI == null) {
            mUI = new ContentDesignerEditorUI();
        }
        return mUI;
    }

    private void createTreeComposite(SashFormKW parent, ContentDesignerFocusDispatcher focusDispatcher) {
        final Composite composite = mFormToolkit.createComposite(parent, SWT.NONE);
        mTreeComposite = composite;
        GridLayout layout = createGridLayoutWithoutMargins();
        composite.setLayout(layout);

        GridData treeGd = new GridData(GridData.FILL_BOTH);
        // The tree area keeps at least 100 pixels of height.
        treeGd.minimumHeight = 100;

        Composite treeArea = createSection(composite, Messages.getString("ContentDesignerPage.StructureTreeTitle"),
                treeGd, false); //$NON-NLS-1$

        // Relies on the composite from createSection being a direct child of a Section. Any other
        // parent makes this cast throw ClassCastException.
        mTreeSection = (Section) treeArea.getParent();
        final GridData sectionLayoutData = (GridData) mTreeSection.getLayoutData();
        // The section itself keeps at least 150 pixels, more than the tree area inside it.
        sectionLayoutData.minimumHeight = 150;
        mTreeSection.setLayoutData(sectionLayoutData);
        // Built only after the section layout is fixed, so the tree is created inside the final
        // section client.
        createStructureTree(treeArea, focusDispatcher);

        composite.layout(true, true);
        mTreeParent = composite;
    }

    /**
     * A gridData passed in is used directly and modified, because its minimumWidth is overwritten
     * below. Without one, a fill-both default with a 100 pixel minimum height is used.
     */
    private Composite createSection(Composite parent, String sectionTitle, GridData gridData, boolean expandable) {
        GridData sectionGridData;
        if (gridData != null) {
            sectionGridData = gridData;
        } else {
            sectionGridData = new GridData(GridData.FILL_BOTH);
            sectionGridData.minimumHeight = 100;
        }

        final int style = expandable ? 354 : 256;
        Composite sectionComposite = SWTUtils.createSection(parent, mFormToolkit, sectionTitle, style,
                2048, sectionGridData);

        Point textSize = SWTUtils.calcTextSize(sectionComposite.getParent(), sectionTitle);
        // Scales the minimum width from the title width and truncates the result. Example: a title
        // 50 pixels wide gives 180; one 51 pixels wide gives 183 (183.6 truncated).
        sectionGridData.minimumWidth = (int) (textSize.x * 3.6);

        GridLayout sectionGridLayout = createGridLayoutWithoutMargins();
        sectionComposite.setLayout(sectionGridLayout);
        return sectionComposite;
    }

    /**
     * The action fields and mTreeSection must be assigned before this runs, because each button is
     * bound to whatever the fields hold at this moment.
     */
    private ToolBar createTreeSectionToolbar() {

        final ToolBar toolbar = new ToolBar(mTreeSection, SWT.FLAT);
        GridData groupGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
        groupGridData.widthHint = 150;
        toolbar.setLayoutData(groupGridData);

        mTreeInsertButton = new ToolItem(toolbar, SWT.FLAT | SWT.DROP_DOWN);
        mTreeInsertButton.setImage(ContentDesignerPlugin.getImage("icons/insert.gif"));//$NON-NLS-1$
        mTreeInsertButton.setToolTipText(Messages.getString("ContentDesignerPage.InsertAction")); //$NON-NLS-1$
        mTreeInsertButton.addSelectionListener( //
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Places the drop-down menu at the button's lower-left corner, converted
                        // from toolbar to display coordinates.
                        Rectangle rect = mTreeInsertButton.getBounds();
                        Point pt = new Point(rect.x, rect.y + rect.height);
                        pt = toolbar.toDisplay(pt);
                        // The insert menu is rebuilt on every click, so it always reflects the
                        // current tree selection.
                        AbstractObject selected = getMenuTreeSelection();
                        Menu menu = createInsertMenu(selected,
                                "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu")
                                        .createContextMenu(getShell());
                        menu.setLocation(pt.x, pt.y);
                        menu.setVisible(true);
                    }
                });
        mTreeInsertButton.setEnabled(false);

        mTreeDeleteButton = new SimpleActionToolItem(toolbar, SWT.FLAT);
        mTreeDeleteButton.setImage(ContentDesignerPlugin.getImage("icons/delete.gif"));//$NON-NLS-1$
        mTreeDeleteButton.setToolTipText(Messages.getString("ContentDesignerPage.DeleteAction")); //$NON-NLS-1$
        mTreeDeleteButton.setupAction(mTreeDeleteAction);
        mTreeDeleteButton.setEnabled(false);

        new ToolItem(toolbar, SWT.SEPARATOR);

        mTreeMoveUpButton = new SimpleActionToolItem(toolbar, SWT.FLAT);
        mTreeMoveUpButton.setImage(ContentDesignerPlugin.getImage("icons/up.gif"));//$NON-NLS-1$
        mTreeMoveUpButton.setToolTipText(Messages.getString("ContentDesignerPage.MoveUpAction"));//$NON-NLS-1$
        mTreeMoveUpButton.setupAction(mTreeMoveUpAction);
        mTreeMoveUpButton.setEnabled(false);

        mTreeMoveDownButton = new SimpleActionToolItem(toolbar, SWT.FLAT);
        mTreeMoveDownButton.setImage(ContentDesignerPlugin.getImage("icons/down.gif"));//$NON-NLS-1$
        mTreeMoveDownButton.setToolTipText(Messages.getString("ContentDesignerPage.MoveDownAction"));//$NON-NLS-1$
        mTreeMoveDownButton.setupAction(mTreeMoveDownAction);
        mTreeMoveDownButton.setEnabled(false);

        new ToolItem(toolbar, SWT.SEPARATOR);

        mTreeExtractModelButton = new SimpleActionToolItem(toolbar, SWT.FLAT);
        mTreeExtractModelButton.setImage(ContentDesignerPlugin.getImage("icons/extract.gif"));//$NON-NLS-1$
        mTreeExtractModelButton.setToolTipText(Messages.getString("ContentDesignerPage.ExtractModelAction"));//$NON-NLS-1$
        mTreeExtractModelButton.setupAction(mTreeExtractModelAction);
        mTreeExtractModelButton.setEnabled(false);

        mTreeLogicButton = new ToolItem(toolbar, SWT.FLAT | SWT.DROP_DOWN);
        mTreeLogicButton.setImage(ContentDesignerPlugin.getImage("icons/logic.gif"));//$NON-NLS-1$
        mTreeLogicButton.setToolTipText(Messages.getString("ContentDesignerPage.LogicAction"));//$NON-NLS-1$
        mTreeLogicButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Rectangle rect = mTreeLogicButton.getBounds();
                Point pt = new Point(rect.x, rect.y + rect.height);
                pt = toolbar.toDisplay(pt);
                Menu menu = createLogicMenu(true).createContextMenu(getShell());
                menu.setLocation(pt.x, pt.y);
                menu.setVisible(true);
            }
        });
        mTreeInsertButton.setEnabled(true);
        new ToolItem(toolbar, SWT.SEPARATOR);
        ActionContributionItem actionContributionItem = new ActionContributionItem(mTreeChangeModelsLockStateAction);
        // Inserting at the current item count appends the lock-state item right after the
        // preceding separator.
        actionContributionItem.fill(toolbar, toolbar.getItemCount());
        new ToolItem(toolbar, SWT.SEPARATOR);
        mTreeSearchButton = new SimpleActionToolItem(toolbar, SWT.FLAT);
        mTreeSearchButton.setImage(ContentDesignerPlugin.getImage("icons/search.gif"));//$NON-NLS-1$
        mTreeSearchButton.setToolTipText(Messages.getString("ContentDesignerPage.SearchAction"));//$NON-NLS-1$
        mTreeSearchButton.setupAction(mTreeSearchAction);

        // The toolbar becomes the section's text client, so it is drawn in the section header. The
        // width hint of 150 limits its width there.
        mTreeSection.setTextClient(toolbar);

        return toolbar;
    }

    /**
     * The same action instances are shared by the tree and editor menus. The two variants differ
     * only in definition id and in the part selector entry, which only the tree menu offers. The
     * order of the add calls is the order shown in the menu.
     */
    protected MenuManager createLogicMenu(boolean treeMenu) {

        MenuManager menu = new MenuManager(Messages.getString("ContentDesignerPage.LogicAction"),
                ContentDesignerPlugin.getImageDescriptor("icons/logic.gif"),
                "de.dorrevia.mtext.tonic.workbench.contentdesigner.logicMenu");
        String actionDefinitionId = null;
        if (treeMenu) {
            actionDefinitionId = "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeLogicMenu";
        } else {
            actionDefinitionId = "de.dorrevia.mtext.tonic.workbench.contentdesigner.editorLogicMenu";
        }
        menu.setActionDefinitionId(actionDefinitionId);
        menu.add(mTreeInsertForeachAction);
        menu.add(mTreeInsertConditionAction);
        menu.add(mTreeInsertElseAction);
        menu.add(mTreeInsertSwitchAction);
        menu.add(mTreeInsertCaseAction);
        menu.add(mTreeInsertSwitchElseAction);
        menu.add(mTreeInsertForEachMarkerAction);
        menu.add(mTreeInsertVisibleIfMarkerAction);
        if (treeMenu)
            menu.add(mTreeInsertPartSelectorAction);
        menu.add(mTreeInsertBlockAction);
        return menu;
    }

}
