package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractTreeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.SwitchContainerTypeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeDeleteWholeColumnAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeDeriveColumnsAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeInsertColumnAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeInsertElementAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeInsertUIContributionAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeMoveWholeColumnAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ColumnObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContentElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OptionalContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.StaticContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.insertmenu.InsertMenuProvider;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
        ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider {

    /**
     * Contains the structure tree
     */
    private TreeViewer mStructureTree;

    /**
     * Creates an insert action and adds it to the menu
     *
     * @param menu         The menu manager
     * @param parent       The parent to insert children
     * @param elementClass The class of the object to insert
     * @param label        The optional label to enter into the menu text
     */
    private void createInsertAction(MenuManager menu, AbstractObject parent, Class<? extends Object> elementClass,
                                    String label, InsertMenuProvider.FilterChildren filterChildren, int newElementIndex) {
        AbstractTreeAction action;

        String menuId = menu.getId();

        if (elementClass.equals(UIContribution.class))
            action = new TreeInsertUIContributionAction(parent, mStructureTree, label, getContentDesigner());
        else if (menuId != null && (menuId.equals("de.kwoft.mtext.tonic.workbench.contentdesigner.insertBeforeMenu")
                || menuId.equals("de.kwoft.mtext.tonic.workbench.contentdesigner.insertAfterMenu"))) {
            action = new TreeInsertElementAction(elementClass, parent, mStructureTree, label, getContentDesigner(), newElementIndex);
        } else {
            action = new TreeInsertElementAction(elementClass, parent, mStructureTree, label, getContentDesigner(), -1);
        }

        // Output settings, inline or by reference, can only be inserted while the holder has none.
        // Otherwise the action is shown disabled.
        if ((elementClass.equals(OutputSettings.class) || elementClass.equals(OutputSettingsRef.class))
                && parent.getElement() instanceof OutputSettingsHolder) {
            OutputSettings outputSettings = ((OutputSettingsHolder) parent.getElement())
                    .getOutputSettings();
            action.setEnabled(outputSettings == null);
        }
        action.setController(getController());
        action.addActionListener(this);
        // The action holds the controller and this page as a listener. Both are detached when the
        // page is disposed, so the menu does not keep them alive.
        addDisposeListener(e -> {
            action.setController(null);
            action.removeActionListener(this);
        });

        menu.add(action);
    }

    /**
     * Creates the context menu for table/columns
     *
     * @return The contribution item, or null if none applies
     */
    private IContributionItem createColumnActions() {
        // Table and column entries exist only for a single selected object. Any other selection
        // yields null and adds no item.
        List<AbstractObject> selectedObjects = StructureTreeUtils
                .getSelectedObjects(mStructureTree);
        if (selectedObjects.size() == 1) {
            AbstractObject abstractObject = selectedObjects.get(0);
            // A table gets a single derive-columns action rather than a submenu.
            if (abstractObject instanceof TableObject) {
                TreeDeriveColumnsAction action = new TreeDeriveColumnsAction(
                        mStructureTree, getContentDesigner(),
                        ((TableObject) abstractObject).getElement());
                return new ActionContributionItem(action);
            } else if (abstractObject instanceof ColumnObject) {
                MenuManager menu = new MenuManager(
                        Messages.getString("ContentDesignerPage.ColumnPopup"),
                        ContentDesignerPlugin.getImageDescriptor("icons/column.gif"),
                        "de.dorrevia.mtext.tonic.workbench.contentdesigner.columnMenu");
                ColumnObject selected = (ColumnObject) selectedObjects.get(0);
                createColumnActions(selected, menu);
                return menu;
            }
        }
        return null;

    }

    /**
     * Fills the column submenu in a fixed order: insert after, insert before, move up, move down,
     * delete.
     */
    private void createColumnActions(ColumnObject selected, MenuManager menu) {
        // The boolean selects insert after (true) or insert before (false).
        TreeInsertColumnAction insertAfterAction = new TreeInsertColumnAction(
                mStructureTree, getContentDesigner(), true,
                selected.getElement());
        menu.add(insertAfterAction);
        TreeInsertColumnAction insertBeforeAction = new TreeInsertColumnAction(
                mStructureTree, getContentDesigner(), false,
                selected.getElement());
        menu.add(insertBeforeAction);
        TreeMoveWholeColumnAction moveWholeColumnActionUp = new TreeMoveWholeColumnAction(
                mStructureTree, getContentDesigner(), true,
                selected.getElement());
        // Moving is disabled at the ends of the column sequence, as reported by the column itself.
        moveWholeColumnActionUp.setEnabled(selected.canMoveUp());
        menu.add(moveWholeColumnActionUp);
        TreeMoveWholeColumnAction moveWholeColumnActionDown = new TreeMoveWholeColumnAction(
                mStructureTree, getContentDesigner(), false,
                selected.getElement());
        moveWholeColumnActionDown.setEnabled(selected.canMoveDown());
        menu.add(moveWholeColumnActionDown);
        TreeDeleteWholeColumnAction deleteWholeColumnAction = new TreeDeleteWholeColumnAction(
                mStructureTree, getContentDesigner(),
                selected.getElement());
        menu.add(deleteWholeColumnAction);
    }

    /**
     * Builds the submenu for switching a container to another container type. It returns null
     * unless exactly one content element is selected whose element's parent is a SectionElement.
     */
    private MenuManager createSwitchContainerMenu() {
        List<AbstractObject> selectedObjects = StructureTreeUtils
                .getSelectedObjects(mStructureTree);
        if (selectedObjects.size() == 1) {
            MenuManager menu = new MenuManager(
                    Messages.getString("ContentDesignerPage.switchToContainerTitle"),
                    ContentDesignerPlugin
                            .getImageDescriptor("icons/switchContainer.gif"),
                    "de.dorrevia.mtext.tonic.workbench.contentdesigner.switchContainerMenu");
            AbstractObject abstractObject = selectedObjects.get(0);
            SwitchContainerTypeAction.SwitchType switchTypeAction1;
            SwitchContainerTypeAction.SwitchType switchTypeAction2;

            // Only content elements directly under a section can switch type.
            if (abstractObject instanceof ContentElementObject
                    && ((ContentElementObject) abstractObject).getElement()
                    .getParent() instanceof SectionElement) {
                // Each container kind is offered the two kinds it is not. The menu is returned for
                // every qualifying element, but it only gets entries for these three kinds.
                if (abstractObject instanceof ContainerObject) {
                    switchTypeAction1 = SwitchContainerTypeAction.SwitchType.OPTIONAL_CONTAINER;
                    switchTypeAction2 = SwitchContainerTypeAction.SwitchType.STATIC_CONTAINER;
                    createSwitchContainerActions(switchTypeAction1, switchTypeAction2, menu);
                } else if (abstractObject instanceof StaticContainerObject) {
                    switchTypeAction1 = SwitchContainerTypeAction.SwitchType.CONTAINER;
                    switchTypeAction2 = SwitchContainerTypeAction.SwitchType.OPTIONAL_CONTAINER;
                    createSwitchContainerActions(switchTypeAction1, switchTypeAction2, menu);
                } else if (abstractObject instanceof OptionalContainerObject) {
                    switchTypeAction1 = SwitchContainerTypeAction.SwitchType.CONTAINER;
                    switchTypeAction2 = SwitchContainerTypeAction.SwitchType.STATIC_CONTAINER;
                    createSwitchContainerActions(switchTypeAction1, switchTypeAction2, menu);
                }

                return menu;
            }
        }
        return null;
    }

    /**
     * Adds one switch action per target type, in the order given.
     */
    private void createSwitchContainerActions(SwitchContainerTypeAction.SwitchType switchTypeAction1,
                                              SwitchContainerTypeAction.SwitchType switchTypeAction2,
                                              MenuManager menu) {
        menu.add(new SwitchContainerTypeAction(getStructureTree(), getContentDesigner(), getController(), switchTypeAction1));
        menu.add(new SwitchContainerTypeAction(getStructureTree(), getContentDesigner(), getController(), switchTypeAction2));
    }

    /**
     * Creates the structure tree
     *
     * @param parent          The parent of the control
     * @param focusDispatcher The focus dispatcher (create listener to track focus changes for the control)
     */
    private void createStructureTree(Composite parent,
                                     ContentDesignerFocusDispatcher focusDispatcher) {
        // The tree allows multi-selection, but the column and switch-container menus only appear
        // when exactly one object is selected.
        mStructureTree = new TreeViewer(parent, SWT.MULTI | SWT.FULL_SELECTION) {

            @Override
            public void setSelection(ISelection selection, boolean reveal) {
                super.setSelection(selection, reveal);
                // An empty selection leaves nothing to scroll to.
                if (selection.isEmpty()) {
                    return;
                } else {
                    Tree tree = (Tree) getControl();
                    TreeItem[] treeSelection = tree.getSelection();
                    // The viewer's selection may not map to any tree item, so this check is needed
                    // before reading the first item.
                    if (treeSelection == null || treeSelection.length == 0)
                        return;
                    TreeItem selectedItem = treeSelection[0];
                    List<TreeItem> visibleItems = new ArrayList<>();
                    Rectangle treeBounds = new Rectangle(0, 0, 0, 0);
                    Point treeSize = tree.getSize();
                    treeBounds.width = treeSize.x;
                    treeBounds.height = treeSize.y;
                    // Places a window one tree-height tall, centred on the selected item. For
                    // example, a height of 400 and an item at y = 900 give a window from 700 to
                    // 1100.
                    treeBounds.y = treeBounds.y - treeSize.y / 2 + selectedItem.getBounds().y;

                    getVisibleItems(tree.getItems(), treeBounds, visibleItems);

                    // The first item found becomes the top item. This scrolls the tree so the
                    // selected item sits about mid-height.
                    if (visibleItems.isEmpty() || visibleItems.get(0) == null) {
                        return;
                    } else {
                        tree.setTopItem(visibleItems.get(0));
                        try {
                            // Reflection failures are ignored, so the selection and the top item
                            // set above stay in effect.
                            StructureTreeUtils.fixedShowItem(tree, selectedItem);
                        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException
                                | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                        }

                    }
                }
            }

            /**
             * This method will get all visible items in the current visible scroller
             */
            private void getVisibleItems(TreeItem[] items, Rectangle treeBounds,
                                         List<TreeItem> visibleItems) {
                // Walks the tree depth-first in display order, so the first match is the topmost
                // item that intersects the window. Every child is visited, not only the visible
                // rows.
                for (TreeItem treeItem : items) {
                    if (treeBounds.intersects(treeItem.getBounds()))
                        visibleItems.add(treeItem);
                    this.getVisibleItems(treeItem.getItems(), treeBounds, visibleItems);
                }

            }
        };

        Tree tree = mStructureTree.getTree();
        // Hash lookup maps model elements to tree items. The elements' equals and hashCode must
        // stay stable while they are shown.
        mStructureTree.setUseHashlookup(true);

        tree.setLayoutData(new GridData(GridData.FILL_BOTH
                | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
        StructureTreeContentProvider provider = new StructureTreeContentProvider(this);
        mStructureTree.setContentProvider(provider);
        mStructureTree.setLabelProvider(new StructureTreeLabelProvider(0, this));
        // NO_RECREATE keeps an open tooltip while the pointer stays over the same cell.
        ColumnViewerToolTipSupport.enableFor(mStructureTree, ToolTip.NO_RECREATE);

        focusDispatcher.addControl(tree);
        installStructureTreeListeners();
    }

}
