/*
 * Supplies the cell editors and value transfer for the VCS configuration tree. Plain string leaves
 * get a text editor, and resolvable string leaves get a text editor with proposals. Enum leaves
 * and Git auth or user-info selectors get a read-only combo that works on ordinals.
 * Ignored-folders leaves are edited in a modal dialog opened from canEdit. setValue checks host
 * and repo id uniqueness, forwards id renames in global mode, marks the parent dirty and queues a
 * tree refresh.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuthType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfoType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.dialogs.IConfigView;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.EnumDependentTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.GitHostTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigEnumTreeLeaf;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigIgnoredFoldersTreeLeaf;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigResolvableStringTreeLeaf;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigStringTreeLeaf;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigTreeLeaf;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The editing support used by the VCS configuration tree.
 */
public class VCSConfigEditingSupport extends EditingSupport {

    private final TreeViewer mViewer;
    private final IConfigView mParent;
    private final VCSConfigContentProvider mProvider;
    /**
     * When true, accepted host or repo id changes are passed to mParent.refactorUserConfig.
     */
    private boolean mGlobal;
    private VCSConfigVariableResolver mResolver;
    /**
     * The cell editors are made once and reused for every edit, so editing does not pile up
     * controls on the tree.
     */
    private TextCellEditor mTextEditor;
    /**
     * Created lazily with mResolver and used only for resolvable string leaves.
     */
    private TextCellEditor mProposalEditor;
    /**
     * One combo editor serves all enum cells; getComboEditor swaps in the current item list before
     * each use.
     */
    private ComboBoxCellEditor mComboEditor;

    public VCSConfigEditingSupport(TreeViewer viewer, IConfigView parent, VCSConfigContentProvider provider,
            boolean global, VCSConfigVariableResolver resolver) {
        super(viewer);
        mViewer = viewer;
        mParent = parent;
        mProvider = provider;
        mGlobal = global;
        mResolver = resolver;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        // The resolvable check sits inside the string branch, so a resolvable leaf gets the
        // proposal editor and any other string leaf gets the plain text editor.
        if (element instanceof VCSConfigStringTreeLeaf) {
            if (element instanceof VCSConfigResolvableStringTreeLeaf) {
                if (mProposalEditor == null)
                    mProposalEditor = new VCSConfigTextCellEditorWithContentProposal(mViewer.getTree(), mResolver);
                return mProposalEditor;
            }
            if (mTextEditor == null)
                mTextEditor = new TextCellEditor(mViewer.getTree());
            return mTextEditor;
        } else if (element instanceof VCSConfigEnumTreeLeaf<?>) {
            VCSConfigEnumTreeLeaf<?> elem = (VCSConfigEnumTreeLeaf<?>) element;
            // The combo lists every enum value, and getValue hands it the current ordinal as the
            // selected index.
            return getComboEditor(elem.getAllValues());
        } else if (element instanceof EnumDependentTreeItem) {
            EnumDependentTreeItem dependentItem = (EnumDependentTreeItem) element;
            // Only selectors holding a GitAuthType or GitUserInfoType are editable here; any other
            // dependent item falls through to null.
            if (dependentItem.getTypeSelection().getValue() instanceof GitAuthType
                    || dependentItem.getTypeSelection().getValue() instanceof GitUserInfoType) {
                return getComboEditor(dependentItem.getTypeSelection().getAllValues());
            }
        }

        // Returning null means no cell editor is activated for this element.
        return null;
    }

    /**
     * The editor is built on the first call, with the items of that call; READ_ONLY limits input
     * to listed values, and the activation style opens the drop-down for key, mouse and
     * programmatic activation. setItems runs on every call because the shared editor may still
     * hold another enum's values.
     */
    private ComboBoxCellEditor getComboEditor(String[] items) {
        if (mComboEditor == null) {
            mComboEditor = new ComboBoxCellEditor(mViewer.getTree(), items, SWT.READ_ONLY);
            mComboEditor.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_KEY_ACTIVATION
                    | ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION
                    | ComboBoxCellEditor.DROP_DOWN_ON_PROGRAMMATIC_ACTIVATION);
        }
        mComboEditor.setItems(items);
        return mComboEditor;
    }

    private void openDialog(Shell shell, VCSConfigIgnoredFoldersTreeLeaf ignoredFolders) {
        VCSConfigIgnoredFoldersDialog dialog = new VCSConfigIgnoredFoldersDialog(shell,
                ignoredFolders.getIgnoredFolders());

        // Cancel, or OK with an unchanged list, leaves the leaf, the dirty flag and the tree
        // untouched.
        if (dialog.open() == Window.OK) {
            if (!ignoredFolders.getIgnoredFolders().equals(dialog.getIgnoredFolders())) {
                ignoredFolders.setIgnoredFolders(dialog.getIgnoredFolders());
                mParent.setDirty(true);

                // The refresh is deferred to a later UI cycle, and the disposed check skips it if
                // the tree has been closed by then.
                Display.getCurrent().asyncExec(() -> {
                    if (!mViewer.getControl().isDisposed())
                        mViewer.refresh();
                });
            }
        }
    }

    @Override
    protected boolean canEdit(Object element) {
        if (element instanceof VCSConfigTreeLeaf) {
            VCSConfigTreeLeaf leaf = (VCSConfigTreeLeaf) element;
            // For an editable ignored-folders leaf, the actual edit happens here in the blocking
            // dialog, as a side effect of the editability query.
            if (leaf.isEditable() && element instanceof VCSConfigIgnoredFoldersTreeLeaf)
                openDialog(mViewer.getControl().getShell(), (VCSConfigIgnoredFoldersTreeLeaf) element);
            return leaf.isEditable();
        } else if (element instanceof EnumDependentTreeItem) {
            EnumDependentTreeItem elem = (EnumDependentTreeItem) element;
            // Dependent items use their type selector's editable flag, and only for the two Git
            // enum kinds.
            if (elem.getTypeSelection().getValue() instanceof GitAuthType
                    || elem.getTypeSelection().getValue() instanceof GitUserInfoType)
                return elem.getTypeSelection().isEditable();
        }

        return false;
    }

    @Override
    protected Object getValue(Object element) {
        // Values match the editor types: String for text editors and an Integer ordinal for
        // combos; null for anything else.
        if (element instanceof VCSConfigStringTreeLeaf)
            return ((VCSConfigStringTreeLeaf) element).getString();
        else if (element instanceof VCSConfigEnumTreeLeaf<?>)
            return ((VCSConfigEnumTreeLeaf<?>) element).getValueOrdinal();
        else if (element instanceof EnumDependentTreeItem) {
            EnumDependentTreeItem dependentItem = (EnumDependentTreeItem) element;
            if (dependentItem.getTypeSelection().getValue() instanceof GitAuthType
                    || dependentItem.getTypeSelection().getValue() instanceof GitUserInfoType)
                return dependentItem.getTypeSelection().getValueOrdinal();
        }

        return null;
    }

    @Override
    protected void setValue(Object element, Object value) {
        // Set only when a dependent item's type changes, so its child subtree can be re-expanded
        // afterwards.
        boolean expandChild = false;

        if (element instanceof VCSConfigStringTreeLeaf) {
            VCSConfigStringTreeLeaf elem = (VCSConfigStringTreeLeaf) element;
            // An unchanged string returns early, with no dirty flag and no refresh.
            if (elem.getString() != null && elem.getString().equals(value.toString()))
                return;

            // The old value is kept to roll back a colliding id and as the "from" name of a
            // rename.
            String oldValue = elem.getString();

            elem.setString(value.toString());

            // The new string is written before the check because the uniqueness helpers read the
            // leaf's current value; && binds tighter than ||, so each test applies only to its own
            // kind of leaf.
            if (elem.isHostIdTreeLeaf() && !VCSConfigUtils.hasUniqueHostId(elem, mProvider)
                    || elem.isRepoIdTreeLeaf() && !VCSConfigUtils.hasUniqueRepoId(elem, mProvider)) {
                elem.setString(oldValue);

                // Show an error dialog and keep the old value
                String title = Messages.getString("ContentHubConfigEditingSupport.CannotSetIdTitle");
                String message = String.format(Messages.getString("ContentHubConfigEditingSupport.CannotSetIdText"), value.toString());
                CommonPlugin.displayErrorMessage(null, title, message);
                return;
            }
            
            // Host ids are renamed with old and new value, and repo ids additionally with the
            // owning host's id.
            if (mGlobal && elem.isHostIdTreeLeaf())
                mParent.refactorUserConfig(oldValue, elem.getString());
            else if (mGlobal && elem.isRepoIdTreeLeaf())
                mParent.refactorUserConfig(oldValue, elem.getString(), getHostId(element));
        } else if (element instanceof VCSConfigEnumTreeLeaf<?>) {
            VCSConfigEnumTreeLeaf<?> enumLeaf = (VCSConfigEnumTreeLeaf<?>) element;
            // A false result from setValue means nothing was stored, so the method leaves without
            // marking dirty.
            if (!enumLeaf.setValue((Integer) value)) {
                return;
            }
        } else if (element instanceof EnumDependentTreeItem) {
            EnumDependentTreeItem dependentItem = (EnumDependentTreeItem) element;
            if (dependentItem.getTypeSelection().getValue() instanceof GitAuthType
                    || dependentItem.getTypeSelection().getValue() instanceof GitUserInfoType) {
                if (!dependentItem.getTypeSelection().setValue((Integer) value))
                    return;
                expandChild = true;
            }
        }

        // Any path that did not return early marks the configuration dirty and queues a refresh.
        mParent.setDirty(true);

        Display.getCurrent().asyncExec(() -> {
            if (!mViewer.getControl().isDisposed())
                mViewer.refresh();
        });

        if (expandChild) {
            // Queued after the plain refresh; collapsing everything and then expanding one level
            // shows the children of the newly selected type.
            Display.getCurrent().asyncExec(() -> {
                if (!mViewer.getControl().isDisposed()) {
                    mViewer.collapseToLevel(element, AbstractTreeViewer.ALL_LEVELS);
                    mViewer.expandToLevel(element, 1);
                    mViewer.refresh();
                }
            });
        }
    }

    /**
     * Walks four parent levels up from a repo id leaf to its host; the cast assumes that exact
     * tree depth.
     */
    private String getHostId(Object repoIdElement) {
        GitHostTreeItem hostElement = (GitHostTreeItem) mProvider.getParent(
                mProvider.getParent(mProvider.getParent(mProvider.getParent(repoIdElement))));
        return hostElement.getId();
    }

}
