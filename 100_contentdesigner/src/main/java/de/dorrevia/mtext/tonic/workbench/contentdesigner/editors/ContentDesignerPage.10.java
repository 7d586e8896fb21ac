package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;
import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.swt.action.SWTActionAdapter;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractContentDesignerAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorInsertElementAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorInsertModelAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.InsertActionCode;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInlineFieldObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ActionLinkObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AttachmentSectionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContentLinkObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.DocumentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.EndnoteContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.GroupObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.GuideFolderObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.MarkerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ModelObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ParObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.SectionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.StaticContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableRowObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.UIContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.insertmenu.InsertMenuProvider;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.forms.widgets.Section;

public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
        ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider {

    /** The structure tree control */
    private TreeViewer mStructureTree;

    /** The popup for the insertion actions */
    private final HashMap<Class<? extends Element>, List<IAction>> mInsertPopup = new HashMap<Class<? extends Element>, List<IAction>>();

    /** The special actions of a span */
    private final List<IAction> mSpanSecondaryPopupActions = new ArrayList<IAction>();

    /** The special action of a the marker insertion */
    private final List<IAction> mSpanSecondaryPopupMarkerActions = new ArrayList<IAction>();

    /** The special action of a the note insertion */
    private final List<IAction> mSpanSecondaryPopupNoteActions = new ArrayList<IAction>();

    /** The special actions of a inline field */
    private final List<IAction> mSpanSecondaryPopupInlineFieldActions = new ArrayList<IAction>();

    /** The insert model sub menu action for the editor popup menu */
    private EditorInsertModelAction mEditorInsertModelAction;

    /** The separator for the popup menus */
    private final IAction SEPARATOR = new Action() {
    }; // Dummy

    /**
     * Checks whether the insert menu can be created in the current situation or not.
     *
     * @param menuId
     *            The menu id.
     * @return <code>true</code> if the insert menu can be created. Otherwise <code>false</code>.
     */
    private boolean canInsertMenu(String menuId) {
        // Only a single selected object of one of the listed kinds can get an insert menu; no
        // selection or a multi-selection always gives false.
        boolean result = false;
        List<AbstractObject> selectedObjects = StructureTreeUtils.getSelectedObjects(mStructureTree);
        if (selectedObjects.size() == 1) {
            AbstractObject selectedObject = selectedObjects.get(0);
            if (selectedObject instanceof AbstractElementObject || selectedObject instanceof AbstractInlineFieldObject
                    || selectedObject instanceof ActionLinkObject || selectedObject instanceof ContentLinkObject
                    || selectedObject instanceof GroupObject || selectedObject instanceof GuideFolderObject
                    || selectedObject instanceof MarkerObject || selectedObject instanceof OutputSettingsObject
                    || selectedObject instanceof OutputSettingsRefObject
                    || selectedObject instanceof UIContributionObject) {
                if (menuId.equals("de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu")) {
                    // A model object qualifies for the into-menu only when it has children,
                    // because createInsertMenu then uses its first child as the insertion parent.
                    result = !(selectedObject instanceof ModelObject) || !selectedObject.getChildren().isEmpty();
                } else {
                    AbstractObject selectedObjectParent = selectedObject.getParent();
                    // Before/after insertion needs an element object as parent, and the listed
                    // kinds are excluded even when their parent is one.
                    if (selectedObjectParent instanceof AbstractElementObject
                            && !(selectedObject instanceof AbstractInlineFieldObject)
                            && !(selectedObject instanceof EndnoteContainerObject)
                            && !(selectedObject instanceof OutputSettingsObject)
                            && !(selectedObject instanceof UIContributionObject)
                            && !(selectedObject instanceof GroupObject)
                            && !(selectedObject instanceof ContentLinkObject)
                            && !(selectedObject instanceof GuideFolderObject)
                            && !(selectedObject instanceof ActionLinkObject)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Retrieves the tree selection for the insert menu.
     *
     * @return The selection.
     */
    private AbstractObject getMenuTreeSelection() {
        // Fails when nothing is selected, so callers must first confirm a selection, for example
        // through canInsertMenu.
        List<AbstractObject> selectedObjects = StructureTreeUtils.getSelectedObjects(mStructureTree);
        return selectedObjects.get(0);
    }

    /**
     * Creates the insert sub menu for the given tree elements.
     *
     * @param selectedObject
     *            The selected object.
     * @param menuId
     *            The menu id.
     * @return The menu.
     */
    private MenuManager createInsertMenu(AbstractObject selectedObject, String menuId) {
        String prefix = "ContentDesignerPage.";
        String label;
        if (menuId.equals("de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu")) {
            label = "InsertIntoMenuLabel";
        } else if (menuId.equals("de.kwoft.mtext.tonic.workbench.contentdesigner.insertBeforeMenu")) {
            label = "InsertBeforeMenuLabel";
        } else {
            label = "InsertAfterMenuLabel";
        }
        // Only the into-menu carries an icon; before and after menus get none.
        ImageDescriptor icon = menuId.equals("de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu")
                ? ContentDesignerPlugin.getImageDescriptor("icons/insert.gif") : null;
        MenuManager insertMenu = new MenuManager(Messages.getString(prefix + label), icon, menuId);
        if (menuId.equals("de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu")) {
            insertMenu.setActionDefinitionId("de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu");
            // For model object we use the first content element as 'parent'
            if (selectedObject instanceof ModelObject && !selectedObject.getChildren().isEmpty()) {
                selectedObject = (AbstractObject) selectedObject.getChildren().get(0);
            }
            // Index -1 is passed with ELEMENT_INTO, where the position comes from the filter
            // rather than from an index.
            createInsertActions(insertMenu, selectedObject, InsertMenuProvider.FilterChildren.ELEMENT_INTO, -1);
            // Visibility follows the object actually used as parent, which is the first child when
            // a model object was selected.
            insertMenu.setVisible(selectedObject.canBeEdited());
        } else {
            if (selectedObject instanceof AbstractElementObject) {
                AbstractObject selectedObjectParent = selectedObject.getParent();
                AbstractElementObject selectedElementObject = (AbstractElementObject) selectedObject;
                AbstractElement selectedElement = selectedElementObject.getElement();
                // The selected element's parent must be an AbstractElement, or this cast throws.
                AbstractElement parentElement = (AbstractElement) selectedElement.getParent();
                boolean isHeader = selectedElement instanceof TableHeader;
                boolean isFooter = selectedElement instanceof TableFooter;
                int selectedElementIndex = parentElement.getChildElementIndex(selectedElement);
                // Header and footer are offered insertion even when the parent would not accept
                // the selected object as a child.
                boolean allowInsertion = selectedObjectParent.canAcceptChild(selectedObject) || isHeader || isFooter;
                InsertMenuProvider.FilterChildren filterChildren = isHeader
                        ? InsertMenuProvider.FilterChildren.HEADER_ON_INDEX
                        : isFooter ? InsertMenuProvider.FilterChildren.FOOTER_ON_INDEX
                        : InsertMenuProvider.FilterChildren.ELEMENT_ON_INDEX;
                if (allowInsertion) {
                    if (menuId.equals("de.kwoft.mtext.tonic.workbench.contentdesigner.insertBeforeMenu")) {
                        createInsertActions(insertMenu, selectedObjectParent, filterChildren, selectedElementIndex);
                    } else {
                        // For a plain element at index 3 the after-menu inserts at index 4; for a
                        // header or footer it passes index - 1 together with the header or footer
                        // filter.
                        int newElementIndex = !isHeader && !isFooter ? selectedElementIndex + 1 : selectedElementIndex - 1;
                        createInsertActions(insertMenu, selectedObjectParent, filterChildren, newElementIndex);
                    }
                    // When insertion is not allowed the menu stays empty and its visibility is
                    // left unchanged.
                    insertMenu.setVisible(selectedObjectParent.canBeEdited());
                }
            }
        }
        return insertMenu;
    }

    /**
     * Creates the insert sub menu for the editor at the current caret position.
     *
     * @return The menu.
     */
    private MenuManager createInsertEditorMenu() {
        MenuManager menu = new MenuManager(Messages.getString("ContentDesignerPage.InsertAction"),
                ContentDesignerPlugin.getImageDescriptor("icons/insert.gif"),
                "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu");
        menu.setActionDefinitionId("de.dorrevia.mtext.tonic.workbench.contentdesigner.editorInsertMenu");
        AbstractPartInstance currentInstance = getController().getCurrentInstance();
        // Without a current part instance the menu is returned empty and its visibility is left
        // unchanged.
        if (currentInstance != null) {
            Element element = getCaretPosition().resolve((Element) currentInstance);
            createEditorInsertMenu(menu, element);
            // Visibility depends on the roles of the current user, not only on the element itself.
            menu.setVisible(((AbstractElement) element).canBeEdited(UserRolesContext.getUserRolesFromContext()));
        }
        return menu;
    }

    /**
     * Retrieves the menu label for the given class.
     *
     * @param cls
     *            The class.
     * @return The menu label.
     */
    private String getMenuLabelByClass(Class cls) {
        String messageId = Messages.getString(cls.getSimpleName() + ".Label");
        // The first matching branch wins, so a class assignable to several of these types gets the
        // label of the earliest one; keep this order when adding types.
        if (ExtensionDef.class.isAssignableFrom(cls)) {
            messageId = "ExtensionDef.Label";
        } else if (Part.class.isAssignableFrom(cls)) {
            messageId = "PartObject.Label";
        } else if (PartRef.class.isAssignableFrom(cls)) {
            messageId = "ModelObject.Label";
        } else if (Translation.class.isAssignableFrom(cls)) {
            messageId = "TranslationItems.Label";
        } else if (UIContribution.class.isAssignableFrom(cls)) {
            messageId = "UIContributionModel.Label";
        } else if (OutputSettingsRef.class.isAssignableFrom(cls)) {
            messageId = "OutputSettingsRef.LabelInsertion";
        } else if (PartSelector.class.isAssignableFrom(cls)) {
            messageId = "PartSelectorObject.Label";
        } else if (ActionLink.class.isAssignableFrom(cls)) {
            messageId = "ActionLinkModel.Label";
        } else if (ContentLink.class.isAssignableFrom(cls)) {
            messageId = "ContentLinkModel.Label";
        } else if (GuideFolder.class.isAssignableFrom(cls)) {
            messageId = "GuideFolderModel.Label";
        } else if (Field.class.isAssignableFrom(cls)) {
            messageId = "FieldModel.Label";
        } else if (Group.class.isAssignableFrom(cls)) {
            messageId = "GroupModel.Label";
        }
        return Messages.getString(messageId);
    }

    /**
     * Creates the insert actions for the given sub menu manager for a structure tree object.
     *
     * @param menu
     *            The menu manager.
     * @param target
     *            The target object.
     * @param filterChildren
     *            The child flag.
     * @param newElementIndex
     *            The index for the new element.
     */
    private void createInsertActions(MenuManager menu, AbstractObject target,
            InsertMenuProvider.FilterChildren filterChildren, int newElementIndex) {
        // External factory actions are added only once, just before the first separator; if the
        // insertable classes contain no separator, no external actions appear.
        boolean externalInsertMenuActionsAdded = false;
        for (Class<?> c : target.getInsertableClasses(filterChildren)) {
            if (Separator.class.isAssignableFrom(c)) {
                if (!externalInsertMenuActionsAdded) {
                    externalInsertMenuActionsAdded = true;
                    // When the target's element is not an Element, the external factories are
                    // skipped, but the separator is still added.
                    Object element = target.getElement();
                    if (element instanceof Element) {
                        forEachInsertMenuActionFactory(factory -> {
                            AbstractContentDesignerAction[] actions = factory.createStructureTreePopupActions((Element) element,
                                    getShell(), getContentDesigner());
                            for (AbstractContentDesignerAction action : actions) {
                                menu.add(action);
                            }
                        });
                    }
                }
                // Every separator entry yields a menu separator, including the one that follows
                // the external actions.
                menu.add(new Separator());
            } else {
                createInsertAction(menu, target, c, getMenuLabelByClass(c), filterChildren, newElementIndex);
            }
        }
    }

    /**
     * Retrieves the part ref class to use by the given parent object class.
     *
     * @param parentObject
     *            The parent object.
     * @return The part ref class to use or <code>null</code>, if the class is not suitable for the insertion.
     */
    private Class getModelClassByParent(Object parentObject) {
        // Returns null for any parent not listed. Each branch accepts the tree object, the DOM
        // element, its extension definition and its part selector alike.
        Class result = null;
        if (parentObject instanceof DocumentObject || parentObject instanceof Document
                || parentObject instanceof DocumentExtensionDef || parentObject instanceof DocumentPartSelector) {
            result = DocumentPartRef.class;
        } else if (parentObject instanceof SectionObject || parentObject instanceof de.dorrevia.mtext.tonic.dom.Section
                || parentObject instanceof SectionExtensionDef || parentObject instanceof SectionPartSelector) {
            result = SectionPartRef.class;
        } else if (parentObject instanceof AttachmentSectionObject || parentObject instanceof AttachmentSection) {
            result = SectionPartRef.class;
        } else if (parentObject instanceof ContainerObject || parentObject instanceof Container
                || parentObject instanceof StaticContainerObject || parentObject instanceof StaticContainer
                || parentObject instanceof ContainerExtensionDef || parentObject instanceof ContainerPartSelector) {
            result = ContainerPartRef.class;
        } else if (parentObject instanceof TableObject || parentObject instanceof Table
                || parentObject instanceof TableExtensionDef || parentObject instanceof TablePartSelector) {
            result = TablePartRef.class;
        } else if (parentObject instanceof TableRowObject || parentObject instanceof Row
                || parentObject instanceof RowExtensionDef || parentObject instanceof RowPartSelector) {
            result = RowPartRef.class;
        } else if (parentObject instanceof ParObject || parentObject instanceof Par
                || parentObject instanceof ParExtensionDef || parentObject instanceof ParPartSelector) {
            result = ParPartRef.class;
        }
        return result;
    } // getModelClassByParent

    /**
     * Adds the given actions list to the given menu manager.
     *
     * @param menu
     *            The menu manager.
     * @param actions
     *            The actions.
     */
    private void addActions(MenuManager menu, List<IAction> actions) {
        // A separator goes in front of each group only when the menu already has items, so the
        // menu never starts with a separator.
        if (!menu.isEmpty()) {
            menu.add(new Separator());
        }
        for (IAction action : actions) {
            // SEPARATOR is a placeholder compared by identity; it is never added itself but
            // replaced by a fresh Separator.
            if (action == SEPARATOR) {
                menu.add(new Separator());
            } else {
                // The action lists are fields reused on every menu build, so the marker action's
                // enabled state is set in both directions each time; setting only false would
                // leave it disabled later.
                if ((action instanceof EditorInsertElementAction)
                        && ((EditorInsertElementAction) action).getElementClass().equals(Marker.class)) {
                    if (!ContentDesignerDOMUtils
                            .canInsertMarker(getController().getTextSelectionHandler().getTextSelection())) {
                        action.setEnabled(false);
                    } else {
                        action.setEnabled(true);
                    }
                }
                menu.add(action);
            }
        }
    }

    /**
     * Creates the insert actions for the given sub menu manager for an editor view.
     *
     * @param menu
     *            The menu manager.
     * @param selected
     *            The currently selected element.
     */
    private void createEditorInsertMenu(MenuManager menu, Element selected) {
        // Only a span caret position produces entries; for any other element the menu stays empty.
        if (selected instanceof Span) {
            // mInsertPopup must hold lists for Span, Container and Document; a missing key yields
            // null, and addActions fails when it iterates over it.
            addActions(menu, mInsertPopup.get(Span.class));
            Element selectedParent = selected.getParent();
            boolean containerActionsCreated = false;
            // Walks up the ancestors and stops at a Part, a Table or the root, so a span inside a
            // table gets no container or document actions.
            while (selectedParent != null 
                    && !(selectedParent instanceof Part)
                    && !(selectedParent instanceof Table)) {
                // Nested section containers add the container actions only once.
                if (selectedParent instanceof AbstractSectionContainer  && !containerActionsCreated){
                    addActions(menu, mInsertPopup.get(Container.class));
                    containerActionsCreated = true;
                } else if (selectedParent instanceof Document){
                    addActions(menu, mInsertPopup.get(Document.class));
                }
                selectedParent = selectedParent.getParent();
            }
            // When the walk stopped on a container part, its container actions are still added
            // unless an enclosing section container already added them.
            if (selectedParent instanceof ContainerPart) {
                if (!containerActionsCreated){
                    addActions(menu, mInsertPopup.get(Container.class));
                }
            }
            // The model action is shown only when enabled and gets its own separator, added by
            // hand because it is not part of a list passed to addActions.
            if (mEditorInsertModelAction.isEnabled()) {
                if (!menu.isEmpty()) {
                    menu.add(new Separator());
                }
                menu.add(mEditorInsertModelAction);
            }
            addActions(menu, mSpanSecondaryPopupActions);
            // Marker insertion is hidden when the caret lies above an existing marker.
            if (!ContentDesignerDOMUtils.isAboveMarker(selected, getCaretPosition(), getController().getCurrentInstance())) {
                addActions(menu, mSpanSecondaryPopupMarkerActions);
            }
            addActions(menu, mSpanSecondaryPopupNoteActions);
            addActions(menu, mSpanSecondaryPopupInlineFieldActions);
        } // if
    }

    /**
     * Creates a new insert action for an editor view.
     *
     * @param clazz
     *            The element class.
     * @param label
     *            The action label.
     * @param code
     *            The insert action code.
     * @return The action.
     */
    private IAction createEditorInsertAction(Class clazz, String label, InsertActionCode code) {
        if (InsertActionCode.INSERT_DATA.equals(code)) {
            // The tab-separated suffix is shown as the shortcut text in the menu; it does not bind
            // the key.
            label += "\tCtrl+Space";
        }
        AbstractAction action = new EditorInsertElementAction(clazz, label, getContentDesigner(), code);
        // The controller is set on each new action so it acts on this page's controller.
        action.setController(getController());
        return action;
    }

    /**
     * Creates the action for the given action code.
     *
     * @param code
     *            The action code.
     * @param parameter
     *            The action parameter.
     * @param accelerator
     *            The accelerator.
     * @return The action.
     */
    private IAction createEditorAction(ActionCode code, Object parameter, int accelerator) {
        // An action already registered for this code and parameter is reused; otherwise it is
        // created and registered, so the next call with the same pair finds it.
        de.dorrevia.mtext.tonic.module.Action action = getUI().getDocumentEditorUI().getAction(code, parameter);
        if (action == null) {
            action = new de.dorrevia.mtext.tonic.module.Action(getController().getActionHandler(), code);
            action.setProperty(de.dorrevia.mtext.tonic.module.Action.PARAMETER, parameter, false);
            getUI().getDocumentEditorUI().registerAction(action, getUI().getDocumentEditorUI().getI18n());
        }
        // A new adapter is made on every call, and the accelerator is set on the SWT action it
        // returns.
        SWTActionAdapter actionAdapter = new SWTActionAdapter(action);
        IAction swtAction = actionAdapter.getSWTAction();
        swtAction.setAccelerator(accelerator);
        return swtAction;
    }

}
