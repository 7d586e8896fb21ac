/*
 * Shows a tree of key-based user properties for the selected MUserObjects and keeps the property
 * page's add, remove and overwrite actions in step with the selected tree entry. setInput wraps
 * each MUserObject in a KeyBasedPropertySource supplied by the subclass and registers this section
 * as a listener on that object's user properties, so key-based additions, changes and removals
 * trigger a refresh. A tree selection is turned into mCurrentPropertyDesc by getSelectedData, and
 * createItem, removeCurrentItem and setCanAttrOverwrite then apply that descriptor to every held
 * source. The mDisableRefresh flag stops refreshes from running inside a refresh or an item
 * creation. When the current operation handler differs from the one captured in setInput, refresh
 * drops all listeners and sources instead of redrawing.
 */
package de.dorrevia.mtext.workbench.muser.property;

import de.dorrevia.mtext.clientserver.userprops.IUserPropertiesChangeListener;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.TreeBasedSource;
import de.dorrevia.mtext.workbench.muser.property.descriptors.ShowMorePropertyDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySheetEntry;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertySheetEntry;
import org.eclipse.ui.views.properties.PropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public abstract class MUserAdvancedPropertySection extends AbstractPropertySection implements
        IUserPropertiesChangeListener {
    /**
     * Set in createControls; the cast there requires the tabbed page to be an
     * MUserPropertySheetPage.
     */
    protected MUserPropertySheetPage mTabbedPropertySheetPage;
    /**
     * One entry per selected MUserObject for which the subclass returned a source, rebuilt by
     * setInput and emptied, with listener removal, by clear.
     */
    private List<KeyBasedPropertySource> mPropSources = new ArrayList<KeyBasedPropertySource>();
    /**
     * Descriptor of the selected tree entry as found by getSelectedData; null when no entry
     * matched.
     */
    private IPropertyDescriptor mCurrentPropertyDesc;

    /**
     * Re-entrancy guard checked by refresh(boolean) and also raised while createItem runs.
     */
    private boolean mDisableRefresh;
    protected PropertySheetPage page;
    protected MUserOperationHandler mOperationHandler;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        // Throws ClassCastException if the tabbed page is not an MUserPropertySheetPage.
        this.mTabbedPropertySheetPage = (MUserPropertySheetPage) tabbedPropertySheetPage;

        super.createControls(parent, tabbedPropertySheetPage);

        // use a flat form to create the viewer
        Composite composite = getWidgetFactory().createFlatFormComposite(parent);

        page = new UnsortedPropertySheetPage();
        page.createControl(composite);
        FormData data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        page.getControl().setLayoutData(data);
        // Lets the tabbed page recompute its scrolled area whenever the embedded tree changes
        // size.
        page.getControl().addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                tabbedPropertySheetPage.resizeScrolledComposite();
            }
        });

        page.makeContributions(new MenuManager(), new ToolBarManager(), tabbedPropertySheetPage
                .getSite().getActionBars().getStatusLineManager());

        // Puts the tabbed page's contributions into the embedded tree's context menu.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        tabbedPropertySheetPage.makeContributions(menuMgr, null, null);
        page.getControl().setMenu(menuMgr.createContextMenu(page.getControl()));

        ((Tree) page.getControl()).addSelectionListener(new SelectionListener() {

            // Double-click or Enter runs the default action, except on a "show more" entry, where
            // it does nothing.
            public void widgetDefaultSelected(SelectionEvent e) {
                if (!checkDescriptorClass((IPropertySheetEntry) e.item.getData(),
                        ShowMorePropertyDescriptor.class)) {
                    onDblClick((IPropertySheetEntry) e.item.getData());
                }
            }

            // Selecting a "show more" entry expands the sources through refresh(true); any other
            // entry only updates the action states.
            public void widgetSelected(SelectionEvent e) {
                if (checkDescriptorClass((IPropertySheetEntry) e.item.getData(),
                        ShowMorePropertyDescriptor.class)) {
                    refresh(true);
                } else {
                    selectionChanged((IPropertySheetEntry) e.item.getData());
                }

            }
        });
    }

    /**
     * Events with a null user are ignored.
     */
    public void KeyBasedPropertyAdded(Object changedUser, UserProperty<?> property, Object key,
            Object newValue) {
        if (changedUser != null) {
            refresh();
        }
    }

    protected void onDblClick(IPropertySheetEntry selectedEntry) {
        // The tree's data is cast to the root PropertySheetEntry, and the search starts from
        // there.
        getSelectedData((PropertySheetEntry) page.getControl().getData(),
                (IPropertySheetEntry) selectedEntry);
        // Only the first source runs the default action, even when several objects are selected.
        if (mPropSources.size() > 0) {
            mPropSources.get(0).doDefaultAction(mCurrentPropertyDesc);
        }
    }

    protected void selectionChanged(IPropertySheetEntry selectedEntry) {
        getSelectedData((PropertySheetEntry) page.getControl().getData(),
                (IPropertySheetEntry) selectedEntry);
        // A read-only handler disables all three actions and returns before any source is asked.
        if (mOperationHandler != null && mOperationHandler.isReadOnly()) {
            mTabbedPropertySheetPage.getRemoveItemAction().setEnabled(false);
            mTabbedPropertySheetPage.getCanBeOverWrittenAction().setEnabled(false);
            mTabbedPropertySheetPage.getAddItemAction().setEnabled(false);
            return;
        }
        mTabbedPropertySheetPage.getAddItemAction().setEnabled(true);

        // Remove is enabled only if every source reports the descriptor deletable; the loop stops
        // at the first false, and with no sources res stays false.
        Boolean res = false;
        for (Object source : mPropSources) {
            res = ((KeyBasedPropertySource) source).isDeletable(mCurrentPropertyDesc);
            if (!res) {
                break;
            }
        }

        mTabbedPropertySheetPage.getRemoveItemAction().setEnabled(res);

        // Each source overwrites res and the loop stops at the first null, so the last source
        // decides the checked state: TRUE then FALSE gives enabled and unchecked, while any null
        // or no sources disables the action.
        res = null;
        for (Object source : mPropSources) {
            res = ((KeyBasedPropertySource) source).getAttrCanBeOverWritten(mCurrentPropertyDesc);
            if (res == null) {
                break;
            }
        }
        if (res == null) {
            mTabbedPropertySheetPage.getCanBeOverWrittenAction().setEnabled(false);
        } else {
            mTabbedPropertySheetPage.getCanBeOverWrittenAction().setEnabled(true);
            mTabbedPropertySheetPage.getCanBeOverWrittenAction().setChecked(res);
        }

    }

    /**
     * Depth-first search that maps the selection to a descriptor by position: at a level whose
     * first value is a KeyBasedPropertySource, the index of the matching child indexes that
     * source's descriptor array. For example, selecting the third child gives i=2 and
     * descriptors[2]. This relies on child entries keeping descriptor order. Returns the index or
     * -1.
     */
    private int getSelectedData(IPropertySheetEntry parent, IPropertySheetEntry currSelection) {
        int i = 0;
        if (currSelection instanceof PropertySheetEntry) {
            mCurrentPropertyDesc = null;
            Object[] values = ((PropertySheetEntry) parent).getValues();
            if (values.length > 0 && values[0] instanceof KeyBasedPropertySource) {
                for (IPropertySheetEntry entry : parent.getChildEntries()) {
                    if (entry.equals(currSelection)) {
                        mCurrentPropertyDesc = ((KeyBasedPropertySource) values[0])
                                .getPropertyDescriptors()[i];
                        return i;
                    }
                    i++;
                }
            }
        }

        // Not found at this level, so each child is searched and the first index other than -1
        // wins.
        for (IPropertySheetEntry entry : parent.getChildEntries()) {
            i = getSelectedData(entry, currSelection);
            if (i != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the same position mapping as getSelectedData but checks only the root level. Returns
     * false when the entry isn't found or the root's first value is not a KeyBasedPropertySource.
     */
    private boolean checkDescriptorClass(IPropertySheetEntry currSelection, Class descClass) {
        int i = 0;
        IPropertySheetEntry parent = (PropertySheetEntry) page.getControl().getData();
        if (currSelection instanceof PropertySheetEntry) {
            Object[] values = ((PropertySheetEntry) parent).getValues();
            if (values.length > 0 && values[0] instanceof KeyBasedPropertySource) {
                for (IPropertySheetEntry entry : parent.getChildEntries()) {
                    if (entry.equals(currSelection)) {
                        return descClass.isInstance(((KeyBasedPropertySource) values[0])
                                .getPropertyDescriptors()[i]);
                    }
                    i++;
                }
            }
        }
        return false;
    }

    @Override
    public void refresh() {
        // The handler captured in setInput is no longer current, so the section drops listeners
        // and sources instead of redrawing.
        if (getOperationHandler() != mOperationHandler) {
            clear();
            mOperationHandler = null;
        } else {
            refresh(false);
        }
    }

    protected void refresh(boolean showMore) {
        // Re-entrant calls, for example from listener events raised while the sources refresh,
        // return at once.
        if (mDisableRefresh) {
            return;
        }
        mDisableRefresh = true;
        try {
            ISelection selection = getSelection();
            if (selection instanceof IStructuredSelection) {
                Iterator<?> iterator = ((IStructuredSelection) selection).iterator();

                while (iterator.hasNext()) {
                    Object next = iterator.next();

                    // Sources expand only for a "show more" click.
                    if (showMore && next instanceof KeyBasedPropertySource) {
                        ((KeyBasedPropertySource) next).showMore();
                    }

                    // Tree-capable sources take the page's current show-as-tree flag before they
                    // rebuild.
                    if (next instanceof TreeBasedSource) {
                        ((TreeBasedSource) next).setShowAsTree(mTabbedPropertySheetPage
                                .isShowAsTree());
                        ((TreeBasedSource) next).refresh();
                    }
                }
            }
            if (page != null) {
                page.refresh();
            }
            // After the redraw, the first selected item that holds a sheet entry is passed to
            // selectionChanged, so the action states match the new contents.
            TreeItem[] treeSelection = ((Tree) page.getControl()).getSelection();
            if (treeSelection != null) {
                for (TreeItem item : treeSelection) {
                    Object next = item.getData();
                    if (next instanceof IPropertySheetEntry) {
                        selectionChanged((IPropertySheetEntry) next);
                        break;
                    }
                }
            }

        } finally {
            mDisableRefresh = false;
        }
    }

    /**
     * Applies to every source, then clears the descriptor so a repeat call does nothing until a
     * new selection.
     */
    public void removeCurrentItem() {
        if (mPropSources != null && mCurrentPropertyDesc != null) {
            for (Object source : mPropSources) {
                ((KeyBasedPropertySource) source).removeKeyPropertyItem(mCurrentPropertyDesc);
            }
        }
        mCurrentPropertyDesc = null;
    }

    /**
     * Plain property changes need no action in this section; only key-based events refresh it.
     */
    public void propertyChanged(Object changedUser, UserProperty<?> property, Object oldValue,
            Object newValue) {
    }

    public void KeyBasedPropertyChanged(Object changedUser, UserProperty<?> property, Object key,
            Object oldValue, Object newValue) {
        if (changedUser != null) {
            refresh();
        }
    }

    public void KeyBasedPropertyRemoved(Object changedUser, UserProperty<?> property, Object key,
            Object oldValue) {
        if (changedUser != null) {
            refresh();
        }
    }

    /**
     * Returning null leaves the object unwrapped and unwatched; a non-null result is cast to
     * KeyBasedPropertySource by setInput.
     */
    abstract IPropertySource getKeyBasePropertySource(MUserObject objDef);

    protected void clear() {
        for (KeyBasedPropertySource source : mPropSources) {
            // Listeners were added on the owner's user properties in setInput, so they are removed
            // from the same object.
            source.mOwner.getUserProperties().removePropertyChangeListeners(this);
        }
        mPropSources.clear();
    }

    @Override
    public void dispose() {
        // Listeners are removed before the base class is disposed, and the embedded page is
        // disposed last.
        clear();
        super.dispose();
        if (page != null) {
            page.dispose();
            page = null;
        }
    }

    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            Iterator<?> iterator = ((IStructuredSelection) selection).iterator();

            // Listeners from the previous input are removed before new ones are registered.
            clear();

            // Snapshot that refresh() compares against to notice a handler switch.
            mOperationHandler = getOperationHandler();

            ArrayList<Object> arrayList = new ArrayList<Object>();
            while (iterator.hasNext()) {
                IPropertySource keyBasedPropertySource = null;
                Object next = iterator.next();
                if (next instanceof MUserObject) {
                    keyBasedPropertySource = getKeyBasePropertySource((MUserObject) next);
                    if (keyBasedPropertySource != null) {
                        ((MUserObject) next).getUserProperties().addPropertyChangeListeners(this);
                    }
                }
                // Objects that are not MUserObjects, or for which no source was returned, pass
                // through unchanged.
                if (keyBasedPropertySource != null) {
                    mPropSources.add((KeyBasedPropertySource) keyBasedPropertySource);
                    arrayList.add(keyBasedPropertySource);
                } else {
                    arrayList.add(next);
                }
            }

            // The wrapped selection is what both the base section and the embedded page receive.
            selection = new StructuredSelection(arrayList);

            // With exactly one tree item selected, the action states are re-evaluated against the
            // new sources.
            TreeItem[] treeSelection = ((Tree) page.getControl()).getSelection();
            if (treeSelection.length == 1) {
                selectionChanged((IPropertySheetEntry) treeSelection[0].getData());
            }
        }
        // A selection that is not structured is passed on unchanged.
        super.setInput(part, selection);
        page.selectionChanged(part, selection);
    }

    @Override
    public boolean shouldUseExtraSpace() {
        return true;
    }

    /**
     * The first source picks object definitions using the active window's shell. A null result
     * does nothing; otherwise every source creates an item for the current descriptor with refresh
     * suppressed, so listener events cannot refresh in the middle of the loop.
     */
    public void createItem() {
        if (mPropSources != null && mPropSources.size() > 0) {
            final IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();
            List<MUserObject> res = mPropSources.get(0).selectObjectDefinition(window.getShell());
            if (res != null) {
                mDisableRefresh = true;
                try {
                    for (Object source : mPropSources) {
                        ((KeyBasedPropertySource) source).createKeyPropertyItem(
                                mCurrentPropertyDesc, res);
                    }
                } finally {
                    mDisableRefresh = false;
                }
            }
        }
    }

    /**
     * Sets the overwrite flag for the current descriptor on every source.
     */
    public void setCanAttrOverwrite(boolean checked) {
        if (mPropSources != null) {
            for (Object source : mPropSources) {
                ((KeyBasedPropertySource) source).setCanAttrOverwrite(mCurrentPropertyDesc,
                        checked);
            }
        }
    }

    /**
     * Read on each call, so refresh can detect a handler that changed since setInput.
     */
    protected static MUserOperationHandler getOperationHandler() {
        return ControlCenterPlugin.getDefault().getMUserOperations()
                .getCurrentMUserOperationHandler();
    }

    /**
     * Null when there is no handler or it is not connected.
     */
    protected Integer getMUserRoleDicitionaryRootKey() {
        if (mOperationHandler != null && mOperationHandler.isConnected()) {
            return (Integer) mOperationHandler.getMUserHelper().getRoleDicitionaryRoot().getKey();
        }
        return null;
    }

}
