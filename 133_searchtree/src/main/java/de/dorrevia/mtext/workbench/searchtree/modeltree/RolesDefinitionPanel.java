package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;
import de.dorrevia.mtext.workbench.searchtree.editor.DocumentTreeEditorUndoRedoOperations;

import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Provides a panel to show user roles of the model element associated with the passed {@link DocumentTreeNode} and
 * allows to edit these roles.
 */
public class RolesDefinitionPanel extends Composite
{
    private final String mColumnPreferenceName;

    /**
     * List of available actions panel.
     */
    private enum Actions
    {
        /**
         * Add user role to model element.
         */
        ADD_USER_ROLE_ACTION, /**
         * Remove user role from model element.
         */
        REMOVE_USER_ROLE_ACTION;
    }

    /**
     * Viewer for user roles.
     */
    private TreeViewer mRolesViewer;

    /**
     * Reference to document operations implementation.
     */
    private final DocumentTreeEditorUndoRedoOperations mOperations;

    /**
     * Reference to model file object.
     */
    private IFile mModelFile;

    /**
     * Reference to parent document node.
     */
    private DocumentTreeNode mDocumentNode;

    /**
     * Internal map, allows to get action objects directly.
     */
    private final HashMap<Actions, IAction> mActions = new HashMap<>();

    // Stored preferences in order to restore column widths.
    private IPreferenceStore mPreferences;

    /**
     * Internal add user role button.
     */
    private ToolItem mAddUserButton;

    /**
     * Internal button object, used to enable/disable remove user role button.
     */
    private ToolItem mRemoveUserButton;

    /**
     * Creates new panel instance.
     * 
     * @param parent
     *            Reference to parent UI composite.
     * @param style
     *            Requested style.
     * @param operations
     *            Reference to document operations implementation.
     */
    public RolesDefinitionPanel(Composite parent, int style, DocumentTreeEditorUndoRedoOperations operations)
    {
        // createActions must run before createButtonPanel, because createButtons reads both
        // actions out of mActions. The tool bar is created before the viewer so that it takes the
        // first cell of the two-column grid and the tree starts on the next row.
        super(parent, style);

        mPreferences = SearchTreePlugin.getDefault().getPreferenceStore();
        // The key includes the runtime class name, so every panel of this class shares one stored
        // width, while a subclass keeps its own.
        mColumnPreferenceName = getClass().getName() + "_roles_column_width";

        this.setBackground(parent.getBackground());
        this.setForeground(parent.getForeground());

        mOperations = operations;

        GridLayout layout = new GridLayout(2, false);
        this.setLayout(layout);

        createActions();
        createButtonPanel(this);
        createRolesViewer(this);
    }

    /**
     * Creates required internal actions for this panel.
     */
    private void createActions()
    {
        mActions.put(Actions.ADD_USER_ROLE_ACTION, new AddAction(Messages
            .getString("RolesDefinitonPanel.ADD_USER_ROLE"), //$NON-NLS-1$
            getImageDescriptor("icons/add_user.gif"))); //$NON-NLS-1$
        mActions.put(Actions.REMOVE_USER_ROLE_ACTION, new RemoveAction(Messages
            .getString("RolesDefinitonPanel.REMOVE_USER_ROLE"), //$NON-NLS-1$
            getImageDescriptor("icons/delete.gif"))); //$NON-NLS-1$
    }

    /**
     * Creates the button panel with required actions.
     * 
     * @param parent
     *            Reference to ui parent composite.
     */
    private void createButtonPanel(Composite parent)
    {
        ToolBar panel = new ToolBar(parent, SWT.FLAT);
        panel.setBackground(parent.getBackground());
        panel.setForeground(parent.getForeground());

        createButtons(panel);
    }

    /**
     * Sets the input node object for this panel, i.e. an {@link IFile} representing a model file and the
     * {@link DocumentTreeNode} representing the root object of the model.
     * 
     * @param modelFile
     *            Reference to model file.
     * @param docNode
     *            Reference to model config node.
     */
    public void setInput(IFile modelFile, DocumentTreeNode docNode)
    {
        // The add and remove actions pass these two fields to mOperations, so setInput must be
        // called before either button is used. Until then they pass null.
        mModelFile = modelFile;
        mDocumentNode = docNode;
        mRolesViewer.setInput(mDocumentNode);
    }

    /**
     * Gets the preferred column width, if the preference cannot be found, the passed default is returned.
     * 
     * @param defaultValue
     *            Default value.
     * @return Preferred value.
     */
    private int getPreferredColumnWidth(int defaultValue)
    {
        // IPreferenceStore.getInt yields 0 when nothing is stored, so 0 counts as "unset". A
        // stored width of 0 is also replaced by the default. Example: stored 250 gives 250; never
        // stored gives 400.
        int result = mPreferences.getInt(mColumnPreferenceName);
        return result == 0 ? defaultValue : result;
    }

    /**
     * Stores the current column width.
     * 
     * @param value
     *            Column width.
     */
    private void storePreferredColumnWidth(int value)
    {
        mPreferences.setValue(mColumnPreferenceName, value);
    }

    /**
     * Creates the viewer with user roles.
     * 
     * @param parent
     *            Reference to parent composite.
     */
    private void createRolesViewer(Composite parent)
    {
        // SWT.SINGLE allows at most one selected role, so the remove action always deals with a
        // single entry.
        mRolesViewer = new TreeViewer(parent,
            SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);

        final Tree tree = mRolesViewer.getTree();
        final TreeColumn usersColumn = new TreeColumn(tree, SWT.NONE);
        usersColumn.setText(Messages.getString("RolesDefinitionPanel.USERS_COLUMN_TITLE")); //$NON-NLS-1$
        usersColumn.setWidth(getPreferredColumnWidth(400));
        // The listener is attached after setWidth, so the initial width is not written back. Only
        // later resizes, including user drags, are stored.
        usersColumn.addControlListener(new ControlListener()
        {
            public void controlResized(ControlEvent e)
            {
                storePreferredColumnWidth(usersColumn.getWidth());
            }

            public void controlMoved(ControlEvent e)
            {
                // NOP
            }
        });

        final GridData tgd = new GridData(GridData.FILL_BOTH);
        // The tool bar fills one of the two cells, so spanning both columns places the tree on its
        // own row across the full width.
        tgd.horizontalSpan = 2;
        tgd.grabExcessVerticalSpace = true;
        tgd.grabExcessHorizontalSpace = true;
        tree.setLayoutData(tgd);
        tree.setHeaderVisible(true);

        mRolesViewer.setContentProvider(new RolesContentProvider());
        mRolesViewer.setLabelProvider(new RolesLabelProvider());

        // Connect listener.
        mRolesViewer.addSelectionChangedListener(new ISelectionChangedListener()
        {
            public void selectionChanged(SelectionChangedEvent event)
            {
                updateActions();
            }
        });
    }

    /**
     * Creates the user role buttons.
     * 
     * @param comp
     *            Reference to tool bar.
     */
    private void createButtons(ToolBar comp)
    {
        final IAction addUserAction = mActions.get(Actions.ADD_USER_ROLE_ACTION);

        mAddUserButton = new ToolItem(comp, SWT.PUSH);
        mAddUserButton.setToolTipText(Messages.getString("RolesDefinitionPanel.ADD_USER_ROLE")); //$NON-NLS-1$
        // The image is looked up in the plugin image registry under the descriptor's toString. If
        // nothing is registered under that key, ImageRegistry.get yields null and the button shows
        // no image.
        mAddUserButton.setImage(SearchTreePlugin.getDefault().getImageRegistry().get(
            addUserAction.getImageDescriptor().toString()));
        mAddUserButton.addSelectionListener(new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                // NOP.
            }

            public void widgetSelected(SelectionEvent e)
            {
                addUserAction.run();
            }
        });

        final IAction removeUserAction = mActions.get(Actions.REMOVE_USER_ROLE_ACTION);
        mRemoveUserButton = new ToolItem(comp, SWT.PUSH);
        mRemoveUserButton.setToolTipText(Messages.getString("RolesDefinitionPanel.REMOVE_USER_ROLE")); //$NON-NLS-1$
        mRemoveUserButton.setImage(SearchTreePlugin.getDefault().getImageRegistry().get(
            removeUserAction.getImageDescriptor().toString()));
        // No role is selected when the panel is created, so remove starts disabled.
        mRemoveUserButton.setEnabled(false);
        // The button also follows the action's own "enabled" property if it changes. Other
        // property changes are ignored.
        removeUserAction.addPropertyChangeListener(new IPropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent event)
            {
                if ("enabled".equals(event.getProperty()))
                {
                    mRemoveUserButton.setEnabled(removeUserAction.isEnabled());
                }
            }
        });
        mRemoveUserButton.addSelectionListener(new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                // NOP.
            }

            public void widgetSelected(SelectionEvent e)
            {
                removeUserAction.run();
            }
        });
    }

    /**
     * Updates the enabling state of the available actions.
     */
    private void updateActions()
    {
        // Remove is enabled exactly when a role is selected. This sets the button directly and
        // leaves the action's enabled flag untouched.
        mRemoveUserButton.setEnabled(!mRolesViewer.getSelection().isEmpty());
    }

    /**
     * Provides the content provider for the roles viewer.
     */
    private class RolesContentProvider implements ITreeContentProvider
    {
        /**
         * {@inheritDoc}
         */
        public void dispose()
        {
            // NOP.
        }

        /**
         * {@inheritDoc}
         */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
            // NOP.
        }

        /**
         * {@inheritDoc}
         */
        public Object[] getElements(Object inputElement)
        {
            // Input that is not a DocumentTreeNode, or a node without users, yields an empty
            // array, so the viewer shows no rows instead of failing.
            if (inputElement instanceof DocumentTreeNode)
            {
                DocumentTreeNode node = (DocumentTreeNode)inputElement;
                List<String> users = node.getUsers();
                if (users != null)
                {
                    return users.toArray();
                }
            }

            return new Object[] {};
        }

        /**
         * {@inheritDoc}
         */
        public Object[] getChildren(Object parentElement)
        {
            // The roles are a flat list: no element has children or a parent.
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public Object getParent(Object element)
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public boolean hasChildren(Object element)
        {
            return false;
        }
    }

    /**
     * Provides labels and icons for the roles viewer.
     */
    private class RolesLabelProvider extends BaseLabelProvider implements ITableLabelProvider
    {
        /**
         * {@inheritDoc}
         */
        public Image getColumnImage(Object element, int columnIndex)
        {
            // Every row and column gets the same role icon.
            return SearchTreePlugin.getDefault().getImageRegistry().get(
                getImageDescriptor("icons/role.gif").toString());
        }

        /**
         * {@inheritDoc}
         */
        public String getColumnText(Object element, int columnIndex)
        {
            // Elements are the user strings from DocumentTreeNode.getUsers, so toString is the
            // role text itself.
            return element.toString();
        }
    }

    /**
     * Action implementation used to add a new user/role.
     */
    private class AddAction extends Action
    {
        /**
         * Action constructor.
         * 
         * @param text
         *            Action display name.
         * @param dataImage
         *            Image descriptor data to show when running the action.
         */
        public AddAction(String text, ImageDescriptor dataImage)
        {
            super(text, dataImage);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            IStatus status = mOperations.doAddUserRoleAction(mModelFile, mDocumentNode, mRolesViewer);
            handleActionResult(status);
        }
    }

    /**
     * Action implementation used to remove a user/role.
     */
    private class RemoveAction extends Action
    {
        /**
         * Action constructor.
         * 
         * @param text
         *            Action display name.
         * @param dataImage
         *            Image descriptor data to show when running the action.
         */
        public RemoveAction(String text, ImageDescriptor dataImage)
        {
            super(text, dataImage);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            IStatus status = mOperations.doRemoveUserRoleAction(mModelFile, mDocumentNode, mRolesViewer);
            handleActionResult(status);
        }
    }

    /**
     * Shows the display of the passed status value as an error message if the status is not <code>null</code> and tagged
     * as an error.
     * 
     * @param status
     *            Status object.
     */
    private void handleActionResult(IStatus status)
    {
        // Only statuses whose severity matches ERROR are reported, by both logging and a dialog. A
        // null status, or an OK, INFO or WARNING status, is ignored silently.
        if ((status != null) && (status.matches(IStatus.ERROR)))
        {
            SearchTreePlugin.logError(getClass(), status.getMessage(), status.getException());
            CommonPlugin.errorMessage(getClass(), this.getShell(), Messages
                .getString("RolesDefinitionPanel.ERROR_MESSAGE_TITLE"), status.getMessage(), status); //$NON-NLS-1$
        }
    }

    /**
     * Gets the image descriptor with the passed relative path.
     * 
     * @param filePath
     *            Relative path to image descriptor data file.
     * @return Image descriptor object.
     */
    private ImageDescriptor getImageDescriptor(String filePath)
    {
        return SearchTreePlugin.getDefault().getImageDescriptor(filePath);
    }
}
