/*
 * Builds the content page of the template designer: a toolbar above a single-selection tree that
 * shows a document template's items, plus the add, remove, move and model-dialog actions that edit
 * it. Each selection change in the tree is passed to the optional item selection listener and then
 * recomputes which actions are enabled, from the selected designer object. The actions report back
 * through actionExecuted, which refreshes and expands the tree and moves the selection to the
 * added item or to the removed item's parent. Command handlers and an editor context are active
 * only while the tree has focus. The large-icons toggle rebuilds the tree in place and is saved as
 * a persistent property of the edited file.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.syntax.SwitchCaseSyntax;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.TemplateDesignerPlugin;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AbstractAction.IContentActionListener;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AbstractAction.IContentActionListener.DesignerObjectChangeType;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.AddItemAction;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.MoveItemAction;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.OpenModelDialogAction;
import de.dorrevia.mtext.workbench.templatedesigner.editor.actions.RemoveItemAction;
import de.dorrevia.mtext.workbench.templatedesigner.editor.dnd.ContentEditorDragSourceListener;
import de.dorrevia.mtext.workbench.templatedesigner.editor.dnd.ContentEditorDropTargetListener;
import de.dorrevia.mtext.workbench.templatedesigner.editor.dnd.TemplateItemTransfer;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.CaseObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject.DocumentTemplateItemType;
import de.dorrevia.mtext.workbench.templatedesigner.model.ModelObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.SwitchObject;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * A composite for editing the content of the document template.
 */
public class ContentEditorComposite extends AbstractEditorComposite implements EditorChangeListener,
        IContentActionListener {
    /**
     * Command ids given to the actions whose handlers are registered in createActions; the
     * handlers only respond while activateHandlers is in effect, which the tree's focus listener
     * controls.
     */
    private static final String ADD_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.templatedesigner.content.add";
    private static final String REMOVE_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.templatedesigner.content.remove";
    private static final String MOVE_DOWN_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.templatedesigner.content.down";
    private static final String MOVE_UP_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.templatedesigner.content.up";
    /**
     * Public, unlike the other command ids; the open-model-dialog action gets no text or image and
     * is not put in any menu or toolbar here, so its registered handler is how it is run.
     */
    public static final String OPEN_MODEL_DIALOG_ID = "de.dorrevia.mtext.workbench.templatedesigner.content.openModelDialog";
    /**
     * Context id that is activated when the tree gains focus and deactivated when it loses focus
     * or the composite is disposed.
     */
    private static final String CONTENT_EDITOR_PAGE = "de.dorrevia.mtext.workbench.templatedesigner.contentEditorPage";
    /**
     * Key of the persistent property on the edited file that stores the large-icons flag as the
     * string "true" or "false".
     */
    private static final QualifiedName USE_LARGE_ICONS = new QualifiedName(
            "de.dorrevia.mtext.workbench", "templatedesigner.contenteditor.uselargeicons");
    /**
     * Token returned by the last context activation; it is needed to deactivate that same
     * activation later, and is replaced on each focus gain.
     */
    private IContextActivation mContentEditorContext;
    
    private ToolItem mButtonAdd;
    /**
     * The add drop-down menu most recently built from the arrow of the add button; the previous
     * one is disposed before each rebuild and the last one in dispose.
     */
    private MenuManager mAddDropDownMenu;
    private ToolItem mButtonRemove;
    private ToolItem mButtonMoveDown;
    private ToolItem mButtonMoveUp;

    /**
     * The add action behind the add button's main part and the add command; updateActions also
     * stores selection-derived flags on it that the other add actions read back.
     */
    private AddItemAction mActionAdd;
    private AddItemAction mActionAddLoop;
    private AddItemAction mActionAddWith;
    private AddItemAction mActionAddModel;
    private AddItemAction mActionAddSet;
    private AddItemAction mActionAddCondition;
    private AddItemAction mActionAddConditionElse;
    private AddItemAction mActionAddSwitch;
    private AddItemAction mActionAddCase;
    private AddItemAction mActionAddCaseDefault;
    private AddItemAction mActionAddInsertionPoint;
    private AddItemAction mActionAddInclude;

    private RemoveItemAction mActionRemove;

    private MoveItemAction mActionMoveUp;
    private MoveItemAction mActionMoveDown;

    private OpenModelDialogAction mOpenModelDialogAction;

    private TreeViewer mTreeViewer;
    private DocumentTemplateObject mDocumentTemplate;

    private ILabelProvider mLabelProvider;
    private IContentProvider mContentProvider;

    /**
     * Details editor last reported through detailsEditorChanged; actionExecuted uses it only for
     * EDIT changes when it is a ModelDetailsComposite.
     */
    private AbstractEditorComposite mCurrentDetailsEditor;
    private ToolItem mButtonLargeIcons;

    /**
     * Chooses the icon size given to the label provider; read from the file on construction,
     * flipped by the toolbar check item and written back on dispose.
     */
    protected boolean mUseLargeIcons = false;

    /**
     * Receives every tree selection change before the actions are updated; may be null, in which
     * case only the actions are updated.
     */
    private TemplateItemSelectionListener mListener;
    private DragSource mDragSource;
    private DropTarget mDropTarget;
    private ContentEditorDropTargetListener mDropTargetListener;
    private ContentEditorDragSourceListener mDragSourceListener;

    /**
     * Creates the content editor composite.
     * 
     * @param parent
     *            the parent composite.
     * @param editor
     *            the document template editor.
     * @param listener
     *            the listener for monitoring the selection events in the tree viewer.
     */
    public ContentEditorComposite(Composite parent, TemplateDesignerContentEditor editor,
            TemplateItemSelectionListener listener) {
        // loadUseLargeIcons ends by setting the selection of mButtonLargeIcons, so it may only run
        // once the toolbar has been created.
        super(parent, editor);
        mListener = listener;
        loadUseLargeIcons();
    }

    /**
     * Creates the composite hosting the tree element.
     */
    private void createTreeComposite() {
        // The tree composite takes all extra space in both directions, so the tree grows with the
        // editor while the button row keeps its own height.
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = SWT.FILL;

        GridLayout gridLayout = new GridLayout();
        SWTUtils.setMarginsGridLayout(gridLayout, 1);

        // The composite is created from the form toolkit so that paintBordersFor below can draw
        // the form-style border around the tree it contains.
        Composite treeComposite = mFormToolkit.createComposite(this, SWT.NONE);
        treeComposite.setLayout(gridLayout);
        treeComposite.setLayoutData(gridData);

        createTree(treeComposite);
        mFormToolkit.paintBordersFor(treeComposite);
    }

    /**
     * Creates the tree viewer.
     * 
     * @param parent
     *            the parent composite.
     */
    private void createTree(Composite parent) {
        // Redraw stays off while the tree, viewer, drag and drop support and popup menu are built;
        // the finally block turns it back on even if any step throws, otherwise the parent would
        // stay frozen.
        parent.setRedraw(false);
        try {
            GridData gridDataTree = new GridData(GridData.FILL_BOTH);
            // SWT.SINGLE lets getSelectedObject use the first selected element as the whole
            // selection.
            Tree tree = mFormToolkit.createTree(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
            tree.setLayoutData(gridDataTree);

            // The context and the command handlers follow keyboard focus, so the add, remove and
            // move key bindings only act while the tree is focused.
            tree.addFocusListener(new FocusListener() {
                @Override
                public void focusLost(FocusEvent e) {
                    IContextService contextService = (IContextService) mEditor.getSite().getService(
                            IContextService.class);
                    contextService.deactivateContext(mContentEditorContext);
                    deactivateHandlers();
                }

                @Override
                public void focusGained(FocusEvent e) {
                    IContextService contextService = (IContextService) mEditor.getSite().getService(
                            IContextService.class);
                    mContentEditorContext = contextService.activateContext(CONTENT_EDITOR_PAGE);
                    activateHandlers();
                }
            });
            // Ties the drag source and drop target to the lifetime of this particular tree; the
            // large-icons toggle disposes the tree and calls createTree again, which makes a new
            // pair for the new tree.
            tree.addDisposeListener(new DisposeListener() {

                @Override
                public void widgetDisposed(DisposeEvent e) {
                    mDragSource.removeDragListener(mDragSourceListener);
                    mDragSource.dispose();

                    mDropTarget.removeDropListener(mDropTargetListener);
                    mDropTarget.dispose();
                }
            });
            // A new viewer replaces the field each time createTree runs, so after a rebuild every
            // method here works on the new tree.
            mTreeViewer = new TreeViewer(tree);

            // Runs for user clicks and for programmatic setSelection calls alike, so doLoad and
            // actionExecuted also end up updating the actions through this listener.
            mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    if (mListener != null) {
                        mListener.templateItemSelectionChanged(event);
                    }
                    updateActions();
                }
            });

            // Items can only be dragged out as template items, while drops accept workspace
            // resources, plain files and template items; both sides allow move and copy.
            Transfer[] sourceTypes = new Transfer[] { TemplateItemTransfer.getInstance() };
            int style = DND.DROP_MOVE | DND.DROP_COPY;

            mDragSource = new DragSource(tree, style);
            mDragSourceListener = new ContentEditorDragSourceListener(this, tree);
            mDragSource.addDragListener(mDragSourceListener);
            mDragSource.setTransfer(sourceTypes);

            Transfer[] targetTypes = new Transfer[] { ResourceTransfer.getInstance(), FileTransfer.getInstance(),
                    TemplateItemTransfer.getInstance() };
            mDropTarget = new DropTarget(tree, style);
            
            mDropTargetListener = new ContentEditorDropTargetListener(this);
            mDropTarget.addDropListener(mDropTargetListener);
            mDropTarget.setTransfer(targetTypes); 

            // Lays out the parent again so that a tree created after the first layout, as happens
            // with the large-icons toggle, gets its size.
            parent.layout();
            // The popup menu belongs to the tree control, so each rebuilt tree needs its own.
            createTreePopupMenu();
        } finally {
            parent.setRedraw(true);
        }
    }

    /**
     * Returns a listener that shortens an item's text to fit the tree width, adding an ellipsis
     * when it cuts. The usable width is the client width minus the x position of the item's text
     * minus 5 pixels. Example with 10-pixel characters and a 12-pixel ellipsis: width 100 and a
     * 10-character label gives 112 and then 102, both not below 100, so two characters are
     * dropped; at 8 characters 92 fits and the item shows 8 characters plus "...". If nothing
     * fits, the loop stops at length 0 and the item shows "..." alone.
     */
    protected Listener createMasureItemListener(final Tree tree) {
        final Listener paintListener = new Listener() {
            private static final String ELLIPSIS = "..."; //$NON-NLS-1$ 
            @Override
            public void handleEvent(Event e) {
                // Shortens the item text so that it fits into the visible tree area.
                Rectangle treeArea = tree.getClientArea();
                TreeItem item = (TreeItem) e.item;
                ILabelProvider labelProvider = (ILabelProvider) mTreeViewer.getLabelProvider();
                String originalText = labelProvider.getText(item.getData());
                int width = treeArea.width - item.getTextBounds(0).x - 5;
                String text = originalText;
                // The check measures the text with the ellipsis appended, so a label that fits on
                // its own but not with the ellipsis is still cut.
                while (text.length() > 0 && e.gc.textExtent(text + ELLIPSIS).x >= width) {
                    text = text.substring(0, text.length() - 1);
                }
                // Keeps the original text without an ellipsis when the loop removed nothing.
                item.setText(text.equals(originalText) ? originalText : text + ELLIPSIS);
            }
        };
        return paintListener;
    }

    /**
     * Creates the composite hosting the buttons.
     */
    private void createButtonsComposite() {
        // Margins are reset to zero so the toolbar lines up with the edge of the tree composite
        // beneath it.
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        SWTUtils.resetMarginsGridLayout(gridLayout);

        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.verticalAlignment = GridData.FILL;

        Composite compositeButtons = mFormToolkit.createComposite(this, SWT.NONE);
        compositeButtons.setLayoutData(gridData);
        compositeButtons.setLayout(gridLayout);

        ToolBar toolBar = new ToolBar(compositeButtons, SWT.FLAT);
        toolBar.setLayoutData(new GridData(GridData.FILL_BOTH));

        // A drop-down item: its arrow part opens the add menu, while a click on the button itself
        // runs the generic add action.
        mButtonAdd = new ToolItem(toolBar, SWT.DROP_DOWN);
        mButtonAdd.setImage(TemplateDesignerPlugin.getImage("icons/add.gif")); //$NON-NLS-1$
        mButtonAdd.setToolTipText(Messages.getString("ActionAdd")); //$NON-NLS-1$

        mButtonAdd.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // event.detail is SWT.ARROW only when the arrow part of the drop-down item was
                // clicked.
                if (event.detail == SWT.ARROW) {
                    Rectangle rect = mButtonAdd.getBounds();
                    // The menu point is the bottom-left corner of the add button, converted from
                    // toolbar coordinates into display coordinates for Menu.setLocation.
                    Point pt = new Point(rect.x, rect.y + rect.height);

                    pt = toolBar.toDisplay(pt);
                    if (mAddDropDownMenu != null) {
                        mAddDropDownMenu.dispose();
                    }
                    // The menu is built again on each open so it shows the add actions as they are
                    // now; the enabled states come from the last updateActions run.
                    mAddDropDownMenu = createAddMenu();
                    Menu menu = mAddDropDownMenu.createContextMenu(getShell());
                    menu.setLocation(pt.x, pt.y);
                    menu.setVisible(true);
                } else {
                    mActionAdd.run();
                }
            }
        });

        mButtonRemove = new ToolItem(toolBar, SWT.FLAT);
        mButtonRemove.setImage(TemplateDesignerPlugin.getImage("icons/delete.gif")); //$NON-NLS-1$
        mButtonRemove.setToolTipText(Messages.getString("ActionRemove")); //$NON-NLS-1$

        mButtonRemove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                mActionRemove.run();
            }
        });

        new ToolItem(toolBar, SWT.SEPARATOR);

        mButtonMoveDown = new ToolItem(toolBar, SWT.FLAT);
        mButtonMoveDown.setImage(TemplateDesignerPlugin.getImage("icons/down.gif")); //$NON-NLS-1$
        mButtonMoveDown.setToolTipText(Messages.getString("ActionDown")); //$NON-NLS-1$

        mButtonMoveDown.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                mActionMoveDown.run();
            }
        });

        mButtonMoveUp = new ToolItem(toolBar, SWT.FLAT);
        mButtonMoveUp.setImage(TemplateDesignerPlugin.getImage("icons/up.gif")); //$NON-NLS-1$
        mButtonMoveUp.setToolTipText(Messages.getString("ActionUp")); //$NON-NLS-1$

        mButtonMoveUp.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                mActionMoveUp.run();
            }
        });

        new ToolItem(toolBar, SWT.SEPARATOR);

        // A check item whose pressed state mirrors mUseLargeIcons; it is also set in
        // loadUseLargeIcons after the flag is read from the file.
        mButtonLargeIcons = new ToolItem(toolBar, SWT.CHECK);
        mButtonLargeIcons.setImage(TemplateDesignerPlugin.getImage("icons/large_icons.gif")); //$NON-NLS-1$
        mButtonLargeIcons.setSelection(mUseLargeIcons);

        final String text = Messages.getString("TemplateContentShowLargeIcons");
        mButtonLargeIcons.setToolTipText(text);

        mButtonLargeIcons.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                mUseLargeIcons = !mUseLargeIcons;
                // The expanded elements and the selection have to be read before the tree is
                // disposed, because the viewer cannot report them afterwards.
                Object[] expandedElements = mTreeViewer.getExpandedElements();
                ISelection selection = mTreeViewer.getSelection();
                Composite parent = mTreeViewer.getTree().getParent();
                // Disposing the tree also runs its dispose listener, which releases the old drag
                // source and drop target before createTree makes new ones.
                mTreeViewer.getTree().dispose();

                createTree(parent);

                // A new input is needed because the new viewer starts empty; setTreeViewerInput
                // also creates the label provider with the new icon size.
                setTreeViewerInput();
                mTreeViewer.setExpandedElements(expandedElements);
                // The true argument reveals the restored selection, scrolling it into view in the
                // rebuilt tree.
                mTreeViewer.setSelection(selection, true);
            }
        });
    }

    /**
     * Builds a new menu from the shared add actions, so the toolbar drop-down and the popup menu
     * show the same actions with the same enabled states. The entries below the separator (else,
     * case, case default) only make sense for a selected condition, switch or case.
     */
    private MenuManager createAddMenu() {
        MenuManager menu = new MenuManager(Messages.getString("ActionAdd"), //$NON-NLS-1$
                TemplateDesignerPlugin.getImageDescriptor("icons/add.gif"), null); //$NON-NLS-1$
        menu.add(mActionAddModel);
        menu.add(mActionAddInclude);
        menu.add(mActionAddLoop);
        menu.add(mActionAddSet);
        menu.add(mActionAddWith);
        menu.add(mActionAddInsertionPoint);
        menu.add(mActionAddCondition);
        menu.add(mActionAddSwitch);
        menu.add(new Separator());
        menu.add(mActionAddConditionElse);
        menu.add(mActionAddCase);
        menu.add(mActionAddCaseDefault);

        return menu;
    }

    /**
     * Returns true if the currently selected element is condition type without else block, otherwise false. 
     * @return true if the currently selected element is condition type without else block, otherwise false. 
     */
    private boolean allowInsertElseObject() {
        // With no selection getSelectedObject returns null, and the instanceof test then yields
        // false.
        AbstractDesignerObject selectedObject = getSelectedObject();
        if (selectedObject instanceof ConditionObject) {
            if (!((ConditionObject) selectedObject).hasElseBlock()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the currently selected element is switch or case type, otherwise false. 
     * @return true if the currently selected element is switch or case type, otherwise false. 
     */
    private boolean allowInsertCaseObject() {
        // A case item may be added next to a case as well as below a switch, so either type
        // enables it.
        AbstractDesignerObject selectedObject = getSelectedObject();
        if (selectedObject instanceof SwitchObject || selectedObject instanceof CaseObject) {
            return true;
        }
        return false;
    }

    private boolean isSwitchObject(AbstractDesignerObject selectedObject) {
        if (selectedObject instanceof SwitchObject) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the currently selected element is switch or case type without a case default type, 
     * otherwise false. 
     * @return true if the currently selected element is switch or case type without a case default type, 
     * otherwise false. 
     */
    private boolean allowInsertCaseDefaultObject() {
        // Finds the switch syntax that a case default would join. A selected switch uses its own
        // element; a selected case uses its parent's element only when that parent is a
        // SwitchObject, otherwise the syntax stays null and the result is false. Example: a case
        // under a switch whose syntax already has a case default gives false, so a second default
        // cannot be added.
        AbstractDesignerObject selectedObject = getSelectedObject();
        if (selectedObject instanceof SwitchObject || selectedObject instanceof CaseObject) {
            SwitchCaseSyntax switchCaseSyntax = null;
            if (selectedObject instanceof SwitchObject) {
                // The cast assumes that the element of every SwitchObject is a SwitchCaseSyntax.
                switchCaseSyntax = (SwitchCaseSyntax) selectedObject.getElement();
            } else if (selectedObject.getParent() instanceof SwitchObject) {
                switchCaseSyntax = (SwitchCaseSyntax) selectedObject.getParent().getElement();
            }
            if (switchCaseSyntax != null) {
                if (switchCaseSyntax.getCaseDefault() == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines the enabled state of the defined actions.
     */
    @Override
    protected void updateActions() {
        // Recomputes every action from the single selected object. Example: a selected switch with
        // no default enables add, case and case default but disables model, include, loop, set,
        // with, insertion point, condition, switch and else; a selected condition without an else
        // enables everything except case and case default.
        AbstractDesignerObject selectedObject = getSelectedObject();
        // Action add
        mActionAdd.setEnabled(selectedObject != null);
        // The flags have to be stored on mActionAdd before the steps below, because the case, case
        // default and other add actions read them back from it.
        mActionAdd.setAllowInsertElseObject(allowInsertElseObject());
        mActionAdd.setAllowInsertCaseObject(allowInsertCaseObject());
        mActionAdd.setAllowInsertCaseDefaultObject(allowInsertCaseDefaultObject());
        mActionAdd.setIsSwitchObject(isSwitchObject(selectedObject));
        mActionAdd.setSelectedObject(selectedObject);
        // The toolbar items are plain ToolItems rather than contributions, so their enabled state
        // has to be copied from the actions by hand.
        mButtonAdd.setEnabled(mActionAdd.isEnabled());

        // Action addElse
        mActionAddConditionElse.setEnabled(allowInsertElseObject() && !mActionAdd.isIsSwitchObject());
        mActionAddConditionElse.setSelectedObject(selectedObject);

        // Action addModel
        mActionAddModel.setEnabled(mActionAdd.isEnabled() && !mActionAdd.isIsSwitchObject());
        mActionAddModel.setSelectedObject(selectedObject);

        // Action addLoop
        mActionAddLoop.setEnabled(mActionAdd.isEnabled() && !mActionAdd.isIsSwitchObject());
        mActionAddLoop.setSelectedObject(selectedObject);

        // Action addSet
        mActionAddSet.setEnabled(mActionAdd.isEnabled() && !mActionAdd.isIsSwitchObject());
        mActionAddSet.setSelectedObject(selectedObject);

        // Action addCondition
        mActionAddCondition.setEnabled(mActionAdd.isEnabled() && !mActionAdd.isIsSwitchObject());
        mActionAddCondition.setSelectedObject(selectedObject);

        // Action addWith
        mActionAddWith.setEnabled(mActionAdd.isEnabled() && !mActionAdd.isIsSwitchObject());
        mActionAddWith.setSelectedObject(selectedObject);

        // Action addInsertionPoint
        mActionAddInsertionPoint.setEnabled(mActionAdd.isEnabled() && !mActionAdd.isIsSwitchObject());
        mActionAddInsertionPoint.setSelectedObject(selectedObject);

        // Action addInclude
        mActionAddInclude.setEnabled(mActionAdd.isEnabled() && !mActionAdd.isIsSwitchObject());
        mActionAddInclude.setSelectedObject(selectedObject);

        // Action addSwitch
        mActionAddSwitch.setEnabled(mActionAdd.isEnabled() && !mActionAdd.isIsSwitchObject());
        mActionAddSwitch.setSelectedObject(selectedObject);

        // Action addCase
        mActionAddCase.setEnabled(mActionAdd.isAllowInsertCaseObject());
        mActionAddCase.setSelectedObject(selectedObject);

        // Action addCaseDefault
        mActionAddCaseDefault.setEnabled(mActionAdd.isAllowInsertCaseDefaultObject());
        mActionAddCaseDefault.setSelectedObject(selectedObject);

        // Action remove
        mActionRemove.setEnabled(selectedObject != null && selectedObject.canDelete());
        mActionRemove.setSelectedObject(selectedObject);
        mButtonRemove.setEnabled(mActionRemove.isEnabled());

        // Action moveDown
        mActionMoveDown.setEnabled(selectedObject != null && selectedObject.canMoveDown());
        mActionMoveDown.setSelectedObject(selectedObject);
        mButtonMoveDown.setEnabled(mActionMoveDown.isEnabled());

        // Action moveUp
        mActionMoveUp.setEnabled(selectedObject != null && selectedObject.canMoveUp());
        mActionMoveUp.setSelectedObject(selectedObject);
        mButtonMoveUp.setEnabled(mActionMoveUp.isEnabled());

        // Action open model dialog
        mOpenModelDialogAction.setSelectedObject(selectedObject);
        // The model dialog applies only to model items; the selection is set before the enabled
        // state.
        mOpenModelDialogAction.setEnabled(selectedObject instanceof ModelObject);
    }

    @Override
    protected void createActions() {
        // Action add popup menu
        mActionAdd = new AddItemAction();
        mActionAdd.setActionDefinitionId(ADD_ACTION_DEFINITION_ID);
        registerHandler(mActionAdd.getActionHandler());
        // Each action gets this composite as its listener, so its changes come back through
        // actionExecuted to refresh the tree and the selection.
        mActionAdd.addContentActionListener(this);
        mActionAdd.setEditor(mEditor);
        mActionAdd.setShell(this.getShell());
        mActionAdd.setText(Messages.getString("ActionAdd")); //$NON-NLS-1$
        mActionAdd.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/add.gif")); //$NON-NLS-1$

        // Action add loop popup menu
        mActionAddLoop = new AddItemAction();
        // Each typed add action is fixed to one item type. Only the model, include and insertion
        // point actions are also given the shell and the editor, besides the generic add action.
        mActionAddLoop.setDocumentTemplateItemType(DocumentTemplateItemType.LOOP);
        mActionAddLoop.addContentActionListener(this);
        mActionAddLoop.setText(Messages.getString("ContentItemLoop")); //$NON-NLS-1$
        mActionAddLoop.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/loop.gif")); //$NON-NLS-1$

        // Action add model popup menu
        mActionAddModel = new AddItemAction();
        mActionAddModel.setDocumentTemplateItemType(DocumentTemplateItemType.MODEL);
        mActionAddModel.addContentActionListener(this);
        mActionAddModel.setShell(this.getShell());
        mActionAddModel.setEditor(mEditor);
        mActionAddModel.setText(Messages.getString("ContentItemModel")); //$NON-NLS-1$
        mActionAddModel.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/mtextModel.gif")); //$NON-NLS-1$

        // Action add include popup menu
        mActionAddInclude = new AddItemAction();
        mActionAddInclude.setDocumentTemplateItemType(DocumentTemplateItemType.INCLUDE);
        mActionAddInclude.addContentActionListener(this);
        mActionAddInclude.setShell(this.getShell());
        mActionAddInclude.setEditor(mEditor);
        mActionAddInclude.setText(Messages.getString("ContentItemInclude")); //$NON-NLS-1$
        mActionAddInclude.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/includedDocument.gif")); //$NON-NLS-1$

        // Action add set variable popup menu
        mActionAddSet = new AddItemAction();
        mActionAddSet.setDocumentTemplateItemType(DocumentTemplateItemType.SET);
        mActionAddSet.addContentActionListener(this);
        mActionAddSet.setText(Messages.getString("ContentItemSet")); //$NON-NLS-1$
        mActionAddSet.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/setVar.gif")); //$NON-NLS-1$

        // Action add with popup menu
        mActionAddWith = new AddItemAction();
        mActionAddWith.setDocumentTemplateItemType(DocumentTemplateItemType.WITH);
        mActionAddWith.addContentActionListener(this);
        mActionAddWith.setText(Messages.getString("ContentItemWith")); //$NON-NLS-1$
        mActionAddWith.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/with.gif")); //$NON-NLS-1$

        // Action add insertion point popup menu
        mActionAddInsertionPoint = new AddItemAction();
        mActionAddInsertionPoint.setDocumentTemplateItemType(DocumentTemplateItemType.INSERTION_POINT);
        mActionAddInsertionPoint.addContentActionListener(this);
        mActionAddInsertionPoint.setEditor(mEditor);
        mActionAddInsertionPoint.setShell(this.getShell());
        mActionAddInsertionPoint.setText(Messages.getString("ContentItemInsertionPoint")); //$NON-NLS-1$
        mActionAddInsertionPoint.setImageDescriptor(TemplateDesignerPlugin
                .getImageDescriptor("icons/insertion_point.gif")); //$NON-NLS-1$

        // Action add Condition popup menu
        mActionAddCondition = new AddItemAction();
        mActionAddCondition.setDocumentTemplateItemType(DocumentTemplateItemType.CONDITION);
        mActionAddCondition.addContentActionListener(this);
        mActionAddCondition.setText(Messages.getString("ContentItemCondition")); //$NON-NLS-1$
        mActionAddCondition.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/condition.gif")); //$NON-NLS-1$

        // Action add ELSE popup menu
        mActionAddConditionElse = new AddItemAction();
        mActionAddConditionElse.setDocumentTemplateItemType(DocumentTemplateItemType.CONDITION_ELSE);
        mActionAddConditionElse.addContentActionListener(this);
        // The else action is the only add action without an image descriptor.
        mActionAddConditionElse.setText(Messages.getString("ContentItemElse")); //$NON-NLS-1$

        // Action add Switch popup menu
        mActionAddSwitch = new AddItemAction();
        mActionAddSwitch.setDocumentTemplateItemType(DocumentTemplateItemType.SWITCH);
        mActionAddSwitch.addContentActionListener(this);
        mActionAddSwitch.setText(Messages.getString("ContentItemSwitch")); //$NON-NLS-1$
        mActionAddSwitch.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/condition.gif")); //$NON-NLS-1$

        // Action add Case popup menu
        mActionAddCase = new AddItemAction();
        mActionAddCase.setDocumentTemplateItemType(DocumentTemplateItemType.CASE);
        mActionAddCase.addContentActionListener(this);
        mActionAddCase.setText(Messages.getString("ContentItemCase")); //$NON-NLS-1$
        mActionAddCase.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/condition_then.gif")); //$NON-NLS-1$

        // Action add Case Default popup menu
        mActionAddCaseDefault = new AddItemAction();
        mActionAddCaseDefault.setDocumentTemplateItemType(DocumentTemplateItemType.CASE_DEFAULT);
        mActionAddCaseDefault.addContentActionListener(this);
        mActionAddCaseDefault.setText(Messages.getString("ContentItemCaseDefault")); //$NON-NLS-1$
        mActionAddCaseDefault.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/condition_else.gif")); //$NON-NLS-1$

        mActionRemove = new RemoveItemAction();
        mActionRemove.setActionDefinitionId(REMOVE_ACTION_DEFINITION_ID);
        registerHandler(mActionRemove.getActionHandler());
        mActionRemove.addContentActionListener(this);
        mActionRemove.setText(Messages.getString("ActionRemove")); //$NON-NLS-1$
        mActionRemove.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/delete.gif")); //$NON-NLS-1$

        // The constructor argument picks the direction: true for moving up, false for moving down.
        mActionMoveUp = new MoveItemAction(true);
        mActionMoveUp.setActionDefinitionId(MOVE_UP_ACTION_DEFINITION_ID);
        registerHandler(mActionMoveUp.getActionHandler());
        mActionMoveUp.addContentActionListener(this);
        mActionMoveUp.setText(Messages.getString("ActionUp")); //$NON-NLS-1$
        mActionMoveUp.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/up.gif")); //$NON-NLS-1$

        mActionMoveDown = new MoveItemAction(false);
        mActionMoveDown.setActionDefinitionId(MOVE_DOWN_ACTION_DEFINITION_ID);
        registerHandler(mActionMoveDown.getActionHandler());
        mActionMoveDown.addContentActionListener(this);
        mActionMoveDown.setText(Messages.getString("ActionDown")); //$NON-NLS-1$
        mActionMoveDown.setImageDescriptor(TemplateDesignerPlugin.getImageDescriptor("icons/down.gif")); //$NON-NLS-1$

        mOpenModelDialogAction = new OpenModelDialogAction();
        mOpenModelDialogAction.setActionDefinitionId(OPEN_MODEL_DIALOG_ID);
        registerHandler(mOpenModelDialogAction.getActionHandler());
        mOpenModelDialogAction.addContentActionListener(this);
        mOpenModelDialogAction.setEditor(mEditor);
    }

    @Override
    protected void createContent() {
        // The button row is created first, so it comes before the tree in this composite's child
        // order.
        createButtonsComposite();
        createTreeComposite();
    }

    /**
     * Creates the popup menu of the tree viewer.
     */
    private void createTreePopupMenu() {
        Tree tree = mTreeViewer.getTree();
        MenuManager popupMenu = new MenuManager();
        // The add submenu is built separately from the toolbar drop-down, but both share the same
        // action objects.
        MenuManager addMenu = createAddMenu();

        popupMenu.add(addMenu);
        popupMenu.add(mActionRemove);
        popupMenu.add(new Separator());

        popupMenu.add(mActionMoveUp);
        popupMenu.add(mActionMoveDown);

        Menu menu = popupMenu.createContextMenu(tree);
        tree.setMenu(menu);
    }

    @Override
    protected void doLoad(AbstractDesignerObject object) {
        // The loaded object must be a DocumentTemplateObject; null is accepted, giving an empty
        // tree with no selection.
        mDocumentTemplate = (DocumentTemplateObject) object;
        setTreeViewerInput();
        mTreeViewer.expandAll();
        if (mDocumentTemplate != null) {
            // Selecting the root makes the selection listener run, so the listener and the action
            // states follow the newly loaded template.
            mTreeViewer.setSelection(new StructuredSelection(mDocumentTemplate));
        }
    }

    private void setTreeViewerInput() {
        // The template is wrapped because a JFace viewer never shows its input as an item; with
        // the wrapper as input, the template itself can be a tree item, which doLoad relies on
        // when it selects it.
        TreeViewerInput input = new TreeViewerInput(mDocumentTemplate);
        if (mContentProvider != null) {
            // The old providers are disposed before new ones replace them, since this runs on each
            // load and on each large-icons rebuild.
            mContentProvider.dispose();
        }
        mContentProvider = new DocumentTemplateContentProvider(input);
        mTreeViewer.setContentProvider(mContentProvider);

        if (mLabelProvider != null) {
            mLabelProvider.dispose();
        }
        // The label provider takes the current icon size and the edited file, so a change of
        // mUseLargeIcons only shows after a new provider is created here.
        mLabelProvider = new DocumentTemplateLabelProvider(getEditedFile(), mUseLargeIcons);
        mTreeViewer.setLabelProvider(mLabelProvider);

        Tree tree = mTreeViewer.getTree();
        // Clears the old items before the new input is set, so no items from the earlier input
        // stay in the tree.
        tree.removeAll();

        mTreeViewer.setInput(input);
    }

    /**
     * Container for providing the tree content.
     */
    public class TreeViewerInput {
        /**
         * Root object passed to setInput; it only holds the template, which may be null when
         * doLoad received null.
         */
        private DocumentTemplateObject mTemplate;

        public TreeViewerInput(DocumentTemplateObject documentTemplate) {
            mTemplate = documentTemplate;
        }

        /**
         * Returns the document template object.
         * 
         * @return the document template object.
         */
        public DocumentTemplateObject getTemplate() {
            return mTemplate;
        }
    }

    @Override
    public void dispose() {
        // The icon flag is written first, while the edited file can still be reached.
        storeUseLargeIcons();
        // Deactivates the context and handlers here as well, because disposal can happen without
        // the tree first losing focus.
        IContextService contextService = (IContextService) mEditor.getSite().getService(IContextService.class);
        contextService.deactivateContext(mContentEditorContext);
        deactivateHandlers();

        // Removes this composite from the add, remove and move actions it registered with in
        // createActions.
        mActionAdd.removeContentActionListener(this);
        mActionAddModel.removeContentActionListener(this);
        mActionAddInclude.removeContentActionListener(this);
        mActionAddLoop.removeContentActionListener(this);
        mActionAddSet.removeContentActionListener(this);
        mActionAddWith.removeContentActionListener(this);
        mActionAddInsertionPoint.removeContentActionListener(this);
        mActionAddConditionElse.removeContentActionListener(this);
        mActionAddCondition.removeContentActionListener(this);
        mActionAddSwitch.removeContentActionListener(this);
        mActionAddCase.removeContentActionListener(this);
        mActionAddCaseDefault.removeContentActionListener(this);

        mActionRemove.removeContentActionListener(this);
        mActionMoveDown.removeContentActionListener(this);
        mActionMoveUp.removeContentActionListener(this);

        if (mLabelProvider != null) {
            mLabelProvider.dispose();
        }
        if (mContentProvider != null) {
            mContentProvider.dispose();
        }
        // Only the last drop-down menu is kept; earlier ones were disposed when the arrow was
        // clicked again.
        if (mAddDropDownMenu != null) {
            mAddDropDownMenu.dispose();
        }
        // The superclass dispose runs last, after the actions, providers and menus have been
        // released.
        super.dispose();
    }

    /**
     * Returns the selected object in the tree viewer.
     * 
     * @return the selected object in the tree viewer.
     */
    protected AbstractDesignerObject getSelectedObject() {
        // With an empty selection getFirstElement returns null, so callers get null. The cast
        // assumes every tree element is an AbstractDesignerObject.
        IStructuredSelection selection = (IStructuredSelection) mTreeViewer.getSelection();
        AbstractDesignerObject selectedObject = (AbstractDesignerObject) selection.getFirstElement();
        return selectedObject;
    }

    @Override
    public void objectPropertyChanged() {
        // A property change only updates the labels and structure; it does not expand all nodes,
        // so the user's collapsed branches stay as they are.
        refreshTreeView(false);
    }

    /**
     * Refreshes the tree viewer.
     * 
     * @param expandAll
     *            whether all tree elements are expanded after the refresh.
     */
    private void refreshTreeView(boolean expandAll) {
        mTreeViewer.refresh();
        if (expandAll) {
            mTreeViewer.expandAll();
        }
    }

    @Override
    public void actionExecuted(Object designerObject, DesignerObjectChangeType changeType) {
        // After an add, remove or move the whole tree is expanded so the changed item is visible
        // before it is selected.
        refreshTreeView(true);
        if (changeType == DesignerObjectChangeType.ADD) {
            // Selects the new item, which also runs the selection listener for it.
            mTreeViewer.setSelection(new StructuredSelection(designerObject));
        } else if (changeType == DesignerObjectChangeType.REMOVE) {
            if (designerObject instanceof AbstractDesignerObject) {
                // The removed item is no longer in the tree, so the selection moves to its parent.
                AbstractDesignerObject parent = ((AbstractDesignerObject) designerObject).getParent();
                mTreeViewer.setSelection(new StructuredSelection(parent));
            }
        } else if (changeType == DesignerObjectChangeType.EDIT) {
            // An EDIT change carries a String only for model parameter updates, and it is passed
            // on only when a model details editor is the current details editor.
            if (designerObject instanceof String && mCurrentDetailsEditor instanceof ModelDetailsComposite) {
                ((ModelDetailsComposite) mCurrentDetailsEditor).updateModelParameters((String) designerObject);
            }
        }
        // Also needed when the selection itself did not change, for example after a move, where
        // canMoveUp and canMoveDown of the same item may now give different results.
        updateActions();
    }

    @Override
    public void detailsEditorChanged(AbstractEditorComposite currentEditor) {
        // Tracks the details editor that is showing now, so EDIT changes reach the matching one.
        mCurrentDetailsEditor = currentEditor;
    }

    /**
     * Writes the icon flag as "true" or "false" on the edited file. With no edited file nothing is
     * written, and a CoreException leaves the stored value as it was.
     */
    private void storeUseLargeIcons() {
        try {
            IFile editedFile = getEditedFile();
            if (editedFile != null) {
                editedFile.setPersistentProperty(USE_LARGE_ICONS, String.valueOf(mUseLargeIcons));
            }
        } catch (CoreException e) {
            // Do nothing
        }
    }

    /**
     * Reads the icon flag from the edited file. A missing property or a CoreException gives false,
     * and Boolean.parseBoolean gives true only for "true" in any letter case. With no edited file
     * the flag keeps its current value.
     */
    private void loadUseLargeIcons() {
        try {
            IFile editedFile = getEditedFile();
            if (editedFile != null) {
                String value = editedFile.getPersistentProperty(USE_LARGE_ICONS);
                mUseLargeIcons = value == null ? false : Boolean.parseBoolean(value);
            }
        } catch (CoreException e) {
            mUseLargeIcons = false;
        }
        // Makes the check item show the value that was just read.
        mButtonLargeIcons.setSelection(mUseLargeIcons);
    }

}
