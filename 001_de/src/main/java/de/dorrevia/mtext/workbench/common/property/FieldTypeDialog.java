/*
 * Provides a modal dialog for editing a list of field type definitions and, for the one selected
 * alone, the user roles in its four access lists: allow read, deny read, allow write and deny
 * write. The left table shows the working list of definitions. Selecting exactly one row loads
 * that definition into a tree model of action nodes holding user nodes, which the right tree
 * shows. Role edits stay in the tree model until the table selection changes or OK is pressed;
 * saveChanges then writes the names back into that definition. Callers open the dialog, then read
 * getResult and hasChanged.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.IServerConnectDialog;
import de.dorrevia.mtext.workbench.common.IUserRoleDialogProvider;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.property.FieldTypeDialog.FieldTypeDefinitionTreeModel.ActionNode;
import de.dorrevia.mtext.workbench.common.property.FieldTypeDialog.FieldTypeDefinitionTreeModel.ModelNode;
import de.dorrevia.mtext.workbench.common.property.FieldTypeDialog.FieldTypeDefinitionTreeModel.UserNode;
import de.dorrevia.mtext.workbench.common.syntax.FieldTypeDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;

class FieldTypeDialog extends Dialog {

	/**
	 * Working list holding the same definition objects as the input array. Add and remove change
	 * only this list, while renames and role edits change the shared definition objects.
	 */
	private List<FieldTypeDefinition> mDefinitions;
	private TableViewer mDefinitionsViewer;
	private TreeViewer mTreeViewer;
	private FieldTypeDefinitionTreeModel mTreeModel;

	/**
	 * One constant per access list. The order of the nodes in the tree comes from setData, not
	 * from the order of these constants.
	 */
	private enum ActionTypes {
		ALLOW_READ_INDEX, ALLOW_WRITE_INDEX, DENY_READ_INDEX, DENY_WRITE_INDEX
	}

	/**
	 * A single instance serves the whole dialog and is reloaded through setData each time one
	 * definition is selected alone.
	 */
	class FieldTypeDefinitionTreeModel {

		private final String ALLOW_READ_NAME = Messages.getString("FieldTypePropertyEditor.allowRead");
		private final String ALLOW_WRITE_NAME = Messages.getString("FieldTypePropertyEditor.allowWrite");
		private final String DENY_READ_NAME = Messages.getString("FieldTypePropertyEditor.denyRead");
		private final String DENY_WRITE_NAME = Messages.getString("FieldTypePropertyEditor.denyWrite");

		/**
		 * Null when no definition is loaded; the tree's getElements then returns null.
		 */
		private ActionNode[] mActionNodes;
		private FieldTypeDefinition mDefinition;
		/**
		 * Set by addUsers and removeUser and cleared only by setData, so it marks edits not yet
		 * written back to mDefinition.
		 */
		private boolean mChanged = false;
		
		public FieldTypeDefinitionTreeModel() {
		}
		
		/**
		 * Builds four action nodes in the order allow read, deny read, allow write, deny write,
		 * copying each name list into user nodes. A null definition clears the nodes. Resetting
		 * mChanged drops any unsaved edits, which is why callers run saveChanges first when
		 * isChanged is true.
		 */
		public void setData(FieldTypeDefinition ftd) {
			if (ftd == null) {
				mActionNodes = null;
			} else {
				mActionNodes = new ActionNode[] {
						new ActionNode(ActionTypes.ALLOW_READ_INDEX, ftd.getAllowRead()),
						new ActionNode(ActionTypes.DENY_READ_INDEX, ftd.getDenyRead()),
						new ActionNode(ActionTypes.ALLOW_WRITE_INDEX, ftd.getAllowWrite()),
						new ActionNode(ActionTypes.DENY_WRITE_INDEX, ftd.getDenyWrite()) };
			}
			mDefinition = ftd;
			mChanged = false;
		}
		
		public ActionNode[] getActions() {
			return mActionNodes;
		}
		
		public boolean isChanged() {
			return mChanged;
		}

		/**
		 * Matches each node to its list by action id rather than by position, and replaces that
		 * list on mDefinition with the node's current names. It needs a prior setData with a
		 * non-null definition, since mActionNodes is iterated directly.
		 */
		public void saveChanges() {
			for (ActionNode node : mActionNodes) {
				switch (node.getActionId()) {
				case ALLOW_READ_INDEX:
					mDefinition.setAllowRead(node.getUserNames());
					break;
				case ALLOW_WRITE_INDEX:
					mDefinition.setAllowWrite(node.getUserNames());
					break;
				case DENY_READ_INDEX:
					mDefinition.setDenyRead(node.getUserNames());
					break;
				case DENY_WRITE_INDEX:
					mDefinition.setDenyWrite(node.getUserNames());
					break;
				}				
			}
			// Raises the outer dialog's flag, so hasChanged also reports pure role edits with no
			// rename, add or remove.
			mValueChanged = true;
		}

		/**
		 * Two-level tree: action nodes are roots whose parent is null, and user nodes are their
		 * leaves. The content and label providers work only through this type.
		 */
		abstract class ModelNode {
			abstract ModelNode[] getChildren();

			abstract boolean hasChildren();

			abstract ModelNode getParent();

			abstract String getName();
		}

		/**
		 * UserNode does not override equals, so indexOf and remove in removeUser match this exact
		 * instance. Two nodes with the same role name stay distinct.
		 */
		class UserNode extends ModelNode {

			ActionNode mParent;
			String mUserName;

			public UserNode(ActionNode parent, String userName) {
				mParent = parent;
				mUserName = userName;
			}

			@Override
			ModelNode[] getChildren() {
				return null;
			}

			@Override
			ModelNode getParent() {
				return mParent;
			}

			@Override
			String getName() {
				return mUserName;
			}

			@Override
			boolean hasChildren() {
				return false;
			}
		}

		class ActionNode extends ModelNode {
			private ActionTypes mAction;
			List<UserNode> mUsers;

			/**
			 * Each name becomes one user node in array order, duplicates included. The users array
			 * must not be null because its length is read.
			 */
			public ActionNode(ActionTypes action, String[] users) {
				mAction = action;
				mUsers = new ArrayList<>(users.length);
				for (String user : users) {
					mUsers.add(new UserNode(this, user));
				}
			}

			ActionTypes getActionId() {
				return mAction;
			}

			@Override
			UserNode[] getChildren() {
				return mUsers.toArray(new UserNode[mUsers.size()]);
			}

			/**
			 * Names come back in the current child order, which is the order saveChanges stores.
			 */
			String[] getUserNames() {
				UserNode[] userNodes = getChildren();
				String[] userNames = new String[userNodes.length];
				for (int i = 0; i < userNodes.length; i++) {
					userNames[i] = userNodes[i].getName();
				}
				return userNames;
			}

			@Override
			ModelNode getParent() {
				return null;
			}

			@Override
			String getName() {
				switch (mAction) {
				case ALLOW_READ_INDEX:
					return ALLOW_READ_NAME;
				case ALLOW_WRITE_INDEX:
					return ALLOW_WRITE_NAME;
				case DENY_READ_INDEX:
					return DENY_READ_NAME;
				case DENY_WRITE_INDEX:
					return DENY_WRITE_NAME;
				default:
					return "UNKNOWN";
				}
			}

			/**
			 * Appends in the given order without checking for duplicates and marks the model
			 * changed. The add button calls this only with a non-empty list.
			 */
			void addUsers(List<String> users) {
				for (String user : users) {
					mUsers.add(new UserNode(this, user));
				}
				mChanged = true;
			}

			/**
			 * Returns the node to select after removal. With users a, b, c: removing b (index 1)
			 * leaves size 2, and 1 < 2 returns c. Removing c (index 2) fails that test and returns
			 * the last node, b. Removing the only user returns this action node. A user not in the
			 * list is returned unchanged, and mChanged is left alone.
			 */
			ModelNode removeUser(UserNode user) {
				// The index is read before removal because it is the slot the following node moves
				// into.
				int index = mUsers.indexOf(user);
				if (mUsers.remove(user)) {
					mChanged = true;
					int size = mUsers.size();
					if (size == 0) {
						return this;
					} else {
						return (index < size) ? mUsers.get(index) : mUsers.get(size - 1);
					}
				} else {
					return user;
				}
			}

			@Override
			boolean hasChildren() {
				if (mUsers != null && mUsers.size() > 0) {
					return true;
				}
				return false;
			}

		}
	}

	/**
	 * First node selected in the tree, read by both role buttons; null while the tree has no
	 * selection.
	 */
	private ModelNode mTreeSelection = null;
	/**
	 * Last definition that was selected alone. The F2 key, double-click and rename act on it, and
	 * the cell modifier renames it.
	 */
	private FieldTypeDefinition mSelectedDefinition = null;
	private Button mAddUserButton;
	private Button mRemoveUserButton;
	/**
	 * Column property that ties the single table column to the text cell editor and the cell
	 * modifier.
	 */
	private final String mFieldTypeColumnProperty = "fieldType";
	private boolean mValueChanged = false;
	/**
	 * Gate returned by canModify. It is true only around the editElement calls below, so the
	 * editor opens only through F2, double-click, rename or add.
	 */
	private boolean mCanModify;

	/**
	 * Copies the input references into a growable list. The tree model starts empty until a
	 * definition is selected.
	 */
	protected FieldTypeDialog(Shell parentShell, FieldTypeDefinition[] input) {
		super(parentShell);
		setShellStyle(SWT.APPLICATION_MODAL | SWT.MAX | SWT.MIN | SWT.CLOSE | SWT.RESIZE);
		mDefinitions = new ArrayList<>(Arrays.asList(input));
		mTreeModel = new FieldTypeDefinitionTreeModel();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		// Two columns: the definitions group on the left, the access tree on the right.
		comp.setLayout(new GridLayout(2, false));
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));

		createDefinitionsGroup(comp);
		createTreeGroup(comp);

		getShell().setText(Messages.getString("FieldTypePropertyEditor.EDITOR_DIALOG_TITLE"));
		return parent;
	}

	private void createDefinitionsGroup(Composite comp) {
		Composite parent = new Composite(comp, SWT.NONE);
		parent.setLayout(new GridLayout());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		gd.widthHint = 280;
		gd.heightHint = 150;
		parent.setLayoutData(gd);
		
		Label lab = new Label(parent, SWT.NONE);
		lab.setText(Messages.getString("FieldTypePropertyEditor.FIELD_TYPES_LABEL"));

		mDefinitionsViewer = new TableViewer(parent);
		mDefinitionsViewer.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
		mDefinitionsViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void dispose() {
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// The input is mDefinitions itself, so each refresh shows adds and removals made
				// to the list.
				return ((List<?>) inputElement).toArray();
			}
		});
		mDefinitionsViewer.setLabelProvider(new DefinitionsTableLabelProvider());
		final Table table = mDefinitionsViewer.getTable();
		TableColumn column = new TableColumn(table, SWT.NONE);
		table.addListener(SWT.KeyDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// F2 opens the editor only when exactly one row is selected.
				if (event.keyCode == SWT.F2) {
					if (table.getSelectionCount() == 1) {
						mCanModify = true;
						mDefinitionsViewer.editElement(mSelectedDefinition, 0);
						mCanModify = false;
					}
				}
			}
			
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				mCanModify = true;
				mDefinitionsViewer.editElement(mSelectedDefinition, 0);
				mCanModify = false;
			}
		});
		
		column.setWidth(264);
		mDefinitionsViewer.setInput(mDefinitions);
		mDefinitionsViewer.setColumnProperties(new String[] { mFieldTypeColumnProperty });
		mDefinitionsViewer.setCellEditors(new CellEditor[] { new TextCellEditor(table)});
		mDefinitionsViewer.setCellModifier(new ICellModifier() {
			
			@Override
			public void modify(Object element, String property, Object value) {
				String stringValue = (String) value;
				if (!mSelectedDefinition.getFieldName().equals(stringValue) && stringValue.length() > 0) {
					mSelectedDefinition.setFieldName(stringValue);
					mDefinitionsViewer.refresh();
					mValueChanged = true;
				}
			}
			
			@Override
			public Object getValue(Object element, String property) {
				return ((FieldTypeDefinition) element).getFieldName();
			}
			
			@Override
			public boolean canModify(Object element, String property) {
				return mCanModify;
			}
		});

		Composite buttonComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.marginWidth = 0;
		buttonComp.setLayout(gl);
		buttonComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Button addDefButton = new Button(buttonComp, SWT.PUSH);
		GridData bgd = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		bgd.widthHint = 88;
		addDefButton.setLayoutData(bgd);
		addDefButton.setText(Messages.getString("FieldTypePropertyEditor.ADD_FIELD_TYPE"));
		addDefButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The default name is formatted with size + 1; with three definitions listed, the
				// new one gets 4. The editor then opens on it at once.
				FieldTypeDefinition newDefinition = new FieldTypeDefinition();
				newDefinition.setFieldName(Messages.format("FieldTypeDialog.DefaultFieldTypeName", mDefinitions.size() + 1));
				mDefinitions.add(newDefinition);
				mDefinitionsViewer.refresh();
				mCanModify = true;
				mDefinitionsViewer.editElement(newDefinition, 0);
				mCanModify = false;
				mValueChanged = true;
			}
			
		});
		final Button renameDefButton = new Button(buttonComp, SWT.PUSH);
		renameDefButton.setLayoutData(bgd);
		renameDefButton.setText(Messages.getString("FieldTypePropertyEditor.RENAME_FIELD_TYPE"));
		renameDefButton.setEnabled(false);
		
		renameDefButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				mCanModify = true;
				mDefinitionsViewer.editElement(mSelectedDefinition, 0);
				mCanModify = false;
			}
			
		});
		
		final Button removeDefButton = new Button(buttonComp, SWT.PUSH);
		removeDefButton.setLayoutData(bgd);
		removeDefButton.setText(Messages.getString("FieldTypePropertyEditor.REMOVE_FIELD_TYPE"));
		removeDefButton.setEnabled(false);
		removeDefButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// If every definition is selected, the list is cleared. Otherwise the index of the
				// first selected element is kept, all selected elements are removed, and the index
				// steps back until it is in range. For A, B, C, D with B and C selected, the index
				// is 1, the list becomes A, D, and D is selected. Removing D alone gives index 3,
				// which steps back to 2 and selects C.
				IStructuredSelection selection = (IStructuredSelection) mDefinitionsViewer.getSelection();
				if (selection.size() != mDefinitions.size()) {
					int nextIndex = mDefinitions.indexOf(selection.getFirstElement());
					mDefinitions.removeAll(selection.toList());
					mDefinitionsViewer.refresh();
					while (nextIndex >= mDefinitions.size()) {
						nextIndex--;
					}
					if (nextIndex > -1) {
						// Setting the selection fires the table listener below, which loads the
						// new definition into the tree.
						mDefinitionsViewer.setSelection(new StructuredSelection(mDefinitions.get(nextIndex)));
					}
				} else {
					mDefinitions.clear();
					mDefinitionsViewer.refresh();
				}
				mValueChanged = true;
			}

		});

		mDefinitionsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Pending role edits must be written to the previously loaded definition before
				// setData replaces the model, or they are lost.
				if (mTreeModel.isChanged()) {
					mTreeModel.saveChanges();
				}
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (selection.isEmpty()) {
					mTreeViewer.setInput(null);
					removeDefButton.setEnabled(false);
					renameDefButton.setEnabled(false);
				} else {
					if (selection.size() == 1) {
						mSelectedDefinition = (FieldTypeDefinition) selection.getFirstElement();
						mTreeModel.setData(mSelectedDefinition);
						mTreeViewer.setInput(mTreeModel);
						mTreeViewer.expandAll();
					} else {
						// With several rows selected, the tree is emptied while rename and remove
						// stay enabled.
						mTreeViewer.setInput(null);
					}
					mTreeViewer.refresh();
					removeDefButton.setEnabled(true);
					renameDefButton.setEnabled(true);
				}
			}
		});
	}

	private class DefinitionsTableLabelProvider extends BaseLabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// The single column shows the field name.
			return ((FieldTypeDefinition) element).getFieldName();
		}
	}

	private void createTreeGroup(Composite comp) {
		Composite parent = new Composite(comp, SWT.NONE);
		parent.setLayout(new GridLayout());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		gd.widthHint = 280;
		gd.heightHint = 400;
		parent.setLayoutData(gd);
		
		Label lab = new Label(parent, SWT.NONE);
		lab.setText(Messages.getString("FieldTypePropertyEditor.ACCESS_RIGHTS_LABEL"));

		mTreeViewer = new TreeViewer(parent);
		mTreeViewer.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));

		mTreeViewer.setContentProvider(new UserRolesContentProvider());
		mTreeViewer.setLabelProvider(new UserRolesLabelProvider());
		
		createButtons(parent);

		// Add is enabled for any selected node; remove is enabled only when the first selected
		// node is a user node.
		mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				Object obj = selection.getFirstElement();
				if (obj != null) {
					if (obj instanceof UserNode) {
						mRemoveUserButton.setEnabled(true);
					} else {
						mRemoveUserButton.setEnabled(false);
					}
					mTreeSelection = (ModelNode) obj;
					mAddUserButton.setEnabled(true);
				} else {
					mTreeSelection = null;
					mAddUserButton.setEnabled(false);
					mRemoveUserButton.setEnabled(false);
				}
			}
		});
	}
	
	private void createButtons(Composite parent) {
		Composite buttonComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		buttonComp.setLayout(gl);
		buttonComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		GridData bgd = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		bgd.widthHint = 100;
		mAddUserButton = new Button(buttonComp, SWT.PUSH);
		mAddUserButton.setLayoutData(bgd);
		mAddUserButton.setText(Messages.getString("FieldTypePropertyEditor.ADD_USER_ROLE"));
		mAddUserButton.setEnabled(false);
		mAddUserButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Looks up the role dialog service. If none is available, it shows the server
				// connect dialog and looks up the service once more; cancelling the connect dialog
				// ends the action.
				IUserRoleDialogProvider dialog = getUserRolesDialog();
				if (dialog == null) {
					if (getServerConnectDialog().open() != Window.OK) {
						return;
					}
					dialog = getUserRolesDialog();
				}
				if (dialog.open() == Window.OK) {
					List<String> userRoles = dialog.getUserRoleNames();
					if (userRoles.size() > 0) {
						ActionNode action;
						// With a user node selected, the roles go to that user's action list.
						if (mTreeSelection instanceof UserNode) {
							action = (ActionNode) mTreeSelection.getParent();
						} else {
							action = (ActionNode) mTreeSelection;
						}
						action.addUsers(userRoles);
						// Expanded so the new roles are visible right away.
						mTreeViewer.setExpandedState(action, true);
						mTreeViewer.refresh();
					}
				}
			}
		});
		
		mRemoveUserButton = new Button(buttonComp, SWT.PUSH);
		mRemoveUserButton.setLayoutData(bgd);
		mRemoveUserButton.setText(Messages.getString("FieldTypePropertyEditor.REMOVE_USER_ROLE"));
		mRemoveUserButton.setEnabled(false);
		mRemoveUserButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// This cast holds because the button is enabled only while a user node is
				// selected.
				ActionNode actionNode = (ActionNode) ((UserNode) mTreeSelection).getParent();
				ModelNode nextSelection = actionNode.removeUser((UserNode) mTreeSelection);
				IStructuredSelection selection = new StructuredSelection(nextSelection);
				// Selecting the neighbour returned by removeUser also fires the tree listener,
				// which updates the buttons for the new node.
				mTreeViewer.setSelection(selection);
				mTreeViewer.refresh();
			}

		});
		
	}

	private class UserRolesContentProvider implements ITreeContentProvider {
		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Roots are the model's four action nodes, or null when no definition is loaded.
			return ((FieldTypeDefinitionTreeModel) inputElement).getActions();
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof ModelNode) {
				return ((ModelNode) parentElement).getChildren();
			}
			return null;
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof ModelNode) {
				return ((ModelNode) element).getParent();
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof ModelNode) {
				return ((ModelNode) element).hasChildren();
			}
			return false;
		}
	}

	private class UserRolesLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof ModelNode) {
				return ((ModelNode) element).getName();
			} else {
				return element.toString();
			}
		}
	}
	
	/**
	 * Both helpers fetch services from the workbench; the add button treats a null role dialog as
	 * "not connected yet".
	 */
	private IUserRoleDialogProvider getUserRolesDialog() {
		return PlatformUI.getWorkbench().getService(IUserRoleDialogProvider.class);
	}

	private IServerConnectDialog getServerConnectDialog() {
		return PlatformUI.getWorkbench().getService(IServerConnectDialog.class);
	}

	/**
	 * Returns a new array built from the working list, including added definitions and leaving out
	 * removed ones.
	 */
	public FieldTypeDefinition[] getResult() {
		return mDefinitions.toArray(new FieldTypeDefinition[mDefinitions.size()]);
	}
	
	public boolean hasChanged() {
		return mValueChanged;
	}

	@Override
	protected void okPressed() {
		// Role edits are otherwise saved only on a table selection change, so the pending ones are
		// flushed here before the dialog closes.
		if (mTreeModel.isChanged()) {
			mTreeModel.saveChanges();
		}
		super.okPressed();
	}

}
