/*
 * Provides a resizable JFace dialog for editing a Part's modification rights in two tables, one
 * for allowed and one for denied rights. Each table has one row per role, a checkbox column per
 * PartOperation and an apply-if script column. When the dialog area is created, the part's
 * existing ModificationRights are copied into mutable TableItemModel rows, and getDialogResult
 * builds new rights from those rows. Both tables share one RoleProvider for the role combo. It
 * lists the everyone role, the roles already used and the connected server's test-user roles, and
 * it can prompt for a server connection. An initial role selection registered before the area is
 * built is applied once both tables exist.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialogPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDelayedRefreshContext;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IServerConnectDialog;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.RolesSelectionDialog;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.RolesViewContentProvider;
import de.dorrevia.mtext.workbench.testuser.TestUserPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

/**
 * Callers read the edited rights through getDialogResult, which dereferences both table fields, so
 * createDialogArea must have run before that call.
 */
public class ModificationRightsDialog extends Dialog implements IResultDialog {

	private final AbstractElementObject<Part> mModel;
	private RightsManagementTable mAllowRightsTable;
	private RightsManagementTable mDeniedRightsTable;
	/**
	 * Set by registerInitioalRoleSelection and read only in createDialogArea, so registering after
	 * the dialog area exists has no effect.
	 */
	private ModificationRightDialogSelection mInitialSelection;

	/**
	 * Localized label shown in place of the stored role name _EVERYONE_; the role combo puts this
	 * text at the everyone index of its item array.
	 */
	final static String EVERYONE_TRANSLATION = Messages.getString("ModificationRightsDialog.Role.Label.EVERYONE");

	protected ModificationRightsDialog(Shell parentShell, AbstractElementObject<Part> model) {
		super(parentShell);
		mModel = model;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.getString("ModificationRightsDialog.DialogTitle")); //$NON-NLS-1$
		Composite dialog = new Composite(parent, SWT.NONE);
		dialog.setLayout(GridLayoutFactory.swtDefaults().numColumns(1).create());
		dialog.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		// May be null when the part has no rights yet; both tables then start empty and
		// RoleProvider skips the existing roles.
		ModificationRights existingModificationRights = mModel.getElement().getModificationRights();
		ModelProvider modelProvider = new ModelProvider(mModel);
		// One RoleProvider serves both tables, so server roles loaded while adding a role to one
		// table also appear in the other table's combo.
		RoleProvider roleProvider = new RoleProvider(existingModificationRights);

		// The property descriptor tells the apply-if editor which side (allowed or denied) it
		// edits, and that side becomes part of the editor's element id.
		mAllowRightsTable = new RightsManagementTable(dialog, existingModificationRights != null ? existingModificationRights.getAllowed() : Collections.emptyList(), Messages.getString("PropertyDescriptors.MODIFICATION_RIGHTS_ALLOWED"), roleProvider, modelProvider, this, //$NON-NLS-1$
				PropertyDescriptors.MODIFICATION_RIGHTS_ALLOWED);
		mAllowRightsTable.setAddButtonTooltip(Messages.getString("ModificationRightsDialog.TooltipAdd.Allowed")); //$NON-NLS-1$
		mAllowRightsTable.setRemoveButtonTooltip(Messages.getString("ModificationRightsDialog.TooltipRemove.Allowed")); //$NON-NLS-1$

		mDeniedRightsTable = new RightsManagementTable(dialog, existingModificationRights != null ? existingModificationRights.getDenied() : Collections.emptyList(), Messages.getString("PropertyDescriptors.MODIFICATION_RIGHTS_DENIED"), roleProvider, modelProvider, this, //$NON-NLS-1$
				PropertyDescriptors.MODIFICATION_RIGHTS_DENIED);
		mDeniedRightsTable.setAddButtonTooltip(Messages.getString("ModificationRightsDialog.TooltipAdd.Denied")); //$NON-NLS-1$
		mDeniedRightsTable.setRemoveButtonTooltip(Messages.getString("ModificationRightsDialog.TooltipRemove.Denied")); //$NON-NLS-1$

		// Runs only after both tables exist, because the selection looks up a row in one of them.
		if (mInitialSelection != null) {
			handleInitialRoleSelection();
		}

		return dialog;
	}

	/**
	 * Ordered, duplicate-free list of role names for the role combo; positions matter because the
	 * combo editor stores the selected index, not the name.
	 */
	public static class RoleProvider {
		private final List<String> mAvailableRoles = new ArrayList<>();

		public RoleProvider(ModificationRights existingModificationRights) {
			// The everyone role is always at index 0, so a negative combo index clamped to 0 in
			// setValue falls back to it.
			mAvailableRoles.add("_EVERYONE_"); //$NON-NLS-1$
			if (existingModificationRights != null) {
				addRights(existingModificationRights.getAllowed());
				addRights(existingModificationRights.getDenied());
			}
			// Passing false reads roles only when a server is already connected and never opens
			// the connect dialog.
			loadServerRoles(false);
		}

		/**
		 * Appends each right's role unless already present, keeping first-seen order; e.g. allowed
		 * [A, B] and denied [B, C] give [_EVERYONE_, A, B, C].
		 */
		public void addRights(Iterable<ModificationRight> rights) {
			rights.forEach(right -> {
				if (!mAvailableRoles.contains(right.getRole())) {
					mAvailableRoles.add(right.getRole());
				}
			});
		}

		/**
		 * With force true and no connection, opens the server-connect dialog with the
		 * delayed-refresh context pushed, but only if none was registered. That context is popped
		 * again when the dialog returned non-zero or still no server is connected; otherwise it
		 * stays on the registry.
		 */
		private void loadServerRoles(boolean force) {
			// -1 marks that the connect dialog was not opened.
			int connectServerDialog = -1;
			if (force && !testIsServerConnected()) {
				boolean contextPushed = false;
				if (ContextRegistry.getInstance().get(ContentDesignerDelayedRefreshContext.class) == null) {
					ContextRegistry.getInstance().push(ContentDesignerDelayedRefreshContext.class, new ContentDesignerDelayedRefreshContext());
					contextPushed = true;
				}
				try {
					connectServerDialog = PlatformUI.getWorkbench().getService(IServerConnectDialog.class).open();
				} finally {
					if (connectServerDialog != 0 || !testIsServerConnected()) {
						if (contextPushed) {
							ContextRegistry.getInstance().pop(ContentDesignerDelayedRefreshContext.class);
						}
					}
				}
			}

			// With force true this returns unless the connect dialog was opened and returned 0; an
			// already connected server leaves the value at -1, so roles are then not read again
			// here.
			if (force && connectServerDialog != 0) {
				return;
			}

			// Adds each test-user role's full name not yet listed, after the document's own roles.
			if (testIsServerConnected()) {
				DocumentUserInformationProvider testUserProvider = TestUserPlugin.getDefault().getTestUserProvider();
				IntStream.range(0, testUserProvider.getRoleCount()).mapToObj(testUserProvider::getRoleByIndex).forEach(role -> {
					if (!mAvailableRoles.contains(role.getFullName())) {
						mAvailableRoles.add(role.getFullName());
					}
				});
			}
		}

		/**
		 * Connected means the test-user handler has a current server descriptor whose getMText
		 * result is non-null.
		 */
		private static boolean testIsServerConnected() {
			if (TestUserPlugin.getDefault().getTestUserHandler().mCurrentServerDescriptor != null && TestUserPlugin.getDefault().getTestUserHandler().mCurrentServerDescriptor.getMText() != null) {
				return true;
			}
			return false;
		}

		/**
		 * A read-only view of the live list, so roles added later show through to anyone holding
		 * the view.
		 */
		public List<String> getRoles() {
			return Collections.unmodifiableList(mAvailableRoles);
		}

		/**
		 * Used by the add button: it first forces a connect prompt if needed, then returns the
		 * descriptor's MText cast to MTextActivationServer, or null when still not connected.
		 */
		protected MTextActivationServer getActivationServer() {
			loadServerRoles(true);
			if (testIsServerConnected()) {
				return (MTextActivationServer) TestUserPlugin.getDefault().getTestUserHandler().mCurrentServerDescriptor.getMText();
			}
			return null;
		}

	}

	/**
	 * Carries the element model so the apply-if editor can look up the part's data nodes.
	 */
	public static class ModelProvider {
		private final AbstractElementObject<Part> mModel;

		public ModelProvider(AbstractElementObject<Part> model) {
			mModel = model;
		}

		public AbstractElementObject<Part> getModel() {
			return mModel;
		}
	}

	/**
	 * Builds one bordered section with a bold header, an add/remove toolbar and a table. Rows live
	 * in mTableItemModelData, which is also the viewer's input, and add and remove update both the
	 * list and the viewer.
	 */
	public static class RightsManagementTable {
		private ToolItem mAddButton;
		private ToolItem mRemoveButton;
		final TableViewer mTableViewer;

		/**
		 * Mutable row behind one ModificationRight; operations are kept as PartOperation names in
		 * a set, so their order is lost and duplicates collapse.
		 */
		public static class TableItemModel {
			private final Set<String> mOperations = new HashSet<>();
			String mRole;
			private String mApplyIf;

			private TableItemModel(Iterable<PartOperation> operations, String role, String applyIf) {
				operations.forEach(partOperation -> mOperations.add(partOperation.name()));
				mRole = role;
				mApplyIf = applyIf;
			}

			/**
			 * Rows created from the roles dialog start with no operations and no condition.
			 */
			public static TableItemModel fromRoleName(String roleName) {
				return new TableItemModel(Collections.emptyList(), roleName, null);
			}

			public static TableItemModel ofModificationRight(ModificationRight modificationRight) {
				return new TableItemModel(modificationRight.getOperations(), modificationRight.getRole(), modificationRight.getApplyIf());
			}

			public static TableItemModel ofEveryone() {
				return new TableItemModel(Collections.emptyList(), "_EVERYONE_", null); //$NON-NLS-1$
			}

			public String getRole() {
				return mRole;
			}

			public void setRole(String role) {
				mRole = role;
			}

			public boolean isOperationEnabled(String operationName) {
				return mOperations.contains(operationName);
			}

			/**
			 * Flips membership of one operation; the checkbox editor calls this without looking at
			 * the value it receives.
			 */
			public void toggleOperationEnabled(String operationName) {
				if (mOperations.contains(operationName)) {
					mOperations.remove(operationName);
				} else {
					mOperations.add(operationName);
				}
			}

			public String getApplyIf() {
				return mApplyIf;
			}

			public void setApplyIf(String applyIf) {
				mApplyIf = applyIf;
			}

			/**
			 * Throws IllegalStateException on a null or empty role, which getModificationRights
			 * passes on. Operation names are turned back into enums with PartOperation.valueOf,
			 * and the apply-if text is parsed with Script.fromString, which receives null when no
			 * condition is set.
			 */
			public ModificationRight toModificationRight() {
				if (mRole == null || mRole.isEmpty()) {
					throw new IllegalStateException("Role cannot be empty"); //$NON-NLS-1$
				}
				if (mRole == EVERYONE_TRANSLATION) {
					mRole = "_EVERYONE_"; //$NON-NLS-1$
				}
				return new ModificationRight(mRole, mOperations.stream().map(PartOperation::valueOf).collect(Collectors.toList()), Script.fromString(mApplyIf));
			}
		}

		/**
		 * Serves as the viewer's input and must be changed together with mTableViewer.add or
		 * remove, since the viewer is not refreshed from it.
		 */
		private final List<TableItemModel> mTableItemModelData = new ArrayList<>();
		final String mTableHeader;
		final RoleProvider mRoleProvider;
		final ModelProvider mModelProvider;
		/**
		 * Optional hook run when the role combo gains focus; it only takes effect if set before
		 * the combo editor is first created.
		 */
		Consumer<ComboBoxCellEditor> mComboListAcitvator;
		ModificationRightsDialog mDialog;
		Property mProperty;

		public RightsManagementTable(Composite parent, Iterable<ModificationRight> iterable, String tableHeader, RoleProvider roleProvider, ModelProvider modelProvider,
				final ModificationRightsDialog dialog, final Property property) {
			mTableHeader = tableHeader;
			mRoleProvider = roleProvider;
			mModelProvider = modelProvider;
			mDialog = dialog;
			mProperty = property;
			// Rows are copied from the rights before the table is built, so setInput at the end of
			// createTable shows them.
			iterable.forEach(modificationRight -> mTableItemModelData.add(TableItemModel.ofModificationRight(modificationRight)));
			Composite editorComposite = new Composite(parent, SWT.BORDER);
			editorComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
			editorComposite.setLayout(GridLayoutFactory.swtDefaults().numColumns(1).create());
			// The toolbar is created first because it assigns mAddButton and mRemoveButton, which
			// the listeners below use.
			createToolbar(editorComposite, tableHeader);
			mTableViewer = createTable(editorComposite);
			// Remove is enabled only while the first selected element is a row.
			mTableViewer.addSelectionChangedListener(event -> {
				StructuredSelection selection = (StructuredSelection) event.getSelection();
				boolean enabled = selection != null && selection.getFirstElement() instanceof TableItemModel;
				mRemoveButton.setEnabled(enabled);
			});
			mAddButton.addListener(SWT.Selection, event -> {
				// May open the server-connect dialog first; when no connection results, a null
				// server is passed to RolesSelectionDialog.
				MTextActivationServer activationServer = mRoleProvider.getActivationServer();
				RolesSelectionDialog rolesDialog = new RolesSelectionDialog(dialog.getShell(), activationServer, true) {
					@Override
					protected ITreeContentProvider createProvider() {
						return new RolesViewContentProvider(null, false, false, true);
					}
				};

				// Cancel leaves the table unchanged.
				if (rolesDialog.open() != Window.OK) {
					return;
				}
				List<String> result = rolesDialog.getUserRoleNames();
				// Each chosen role becomes a new row; a role already in the table is added again
				// as a further row.
				for (String roleName : result) {
					TableItemModel model = TableItemModel.fromRoleName(roleName);
					mTableItemModelData.add(model);
					mTableViewer.add(model);
				}
			});

			// Removes every selected row, not just the first, from both the backing list and the
			// viewer.
			mRemoveButton.addListener(SWT.Selection, event -> mTableViewer.getStructuredSelection().iterator().forEachRemaining(element -> {
				TableItemModel tableModelItem = (TableItemModel) element;
				mTableItemModelData.remove(tableModelItem);
				mTableViewer.remove(tableModelItem);
			}));
		}

		private TableViewer createTable(Composite parent) {

			Composite tableComposite = new Composite(parent, SWT.NONE);
			TableColumnLayout tableLayout = new TableColumnLayout();
			tableComposite.setLayout(tableLayout);
			// The height hint of 200 gives the table a minimum visible size while it still grabs
			// extra space.
			tableComposite.setLayoutData(GridDataFactory.fillDefaults().hint(-1, 200).grab(true, true).create());

			Table table = new Table(tableComposite, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
			table.setHeaderVisible(true);
			TableViewer tableViewer = new TableViewer(table);

			// The input is the mTableItemModelData list, copied to an array each time the viewer
			// asks for elements.
			tableViewer.setContentProvider((IStructuredContentProvider) inputElement -> ((List) inputElement).toArray());

			TableViewerColumn roleColumn = new TableViewerColumn(tableViewer, SWT.NONE);
			roleColumn.getColumn().setText(Messages.getString("ModificationRightsDialog.Role.Label")); //$NON-NLS-1$
			roleColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					String role = ((TableItemModel) element).getRole();
					// The stored role _EVERYONE_ is shown with its localized label; the comparison
					// ignores case.
					return role.equalsIgnoreCase("_EVERYONE_") ? Messages.getString("ModificationRightsDialog.Role.Label.EVERYONE") : role; //$NON-NLS-1$
				}
			});
			EditingSupport editingSupport = new EditingSupport(tableViewer) {
				private ComboBoxCellEditor mComboBoxCellEditor;

				@Override
				protected void setValue(Object element, Object value) {
					// The value is a combo index, and a negative one is clamped to 0, the everyone
					// role; e.g. roles [_EVERYONE_, A, B] and index 2 set role B.
					String selectedRole = mRoleProvider.getRoles().get(Math.max(0, (int) value));
					TableItemModel tableModelItem = (TableItemModel) element;
					tableModelItem.setRole(selectedRole);
					tableViewer.update(tableModelItem, null);
				}

				@Override
				protected Object getValue(Object element) {
					// Returns -1 when the row's role is not in the provider's list.
					String role = ((TableItemModel) element).getRole();
					return mRoleProvider.getRoles().indexOf(role);
				}

				@Override
				protected CellEditor getCellEditor(Object element) {
					// Items are rebuilt from the current role list on every edit so newly loaded
					// roles are offered. The raw everyone name is replaced by its label at the
					// same position, so indices still match getRoles.
					List<String> roles = mRoleProvider.getRoles();
					int everyoneIndex = roles.indexOf("_EVERYONE_");
					String[] items = roles.toArray(new String[roles.size()]);
					if (everyoneIndex >= 0) {
						items[everyoneIndex] = EVERYONE_TRANSLATION;
					}

					// One combo editor is created lazily and reused; only its items change on
					// later edits.
					if (mComboBoxCellEditor == null) {
						ComboBoxCellEditor comboBoxCellEditor = new ComboBoxCellEditor(table, items, SWT.BORDER);
						if (mComboListAcitvator != null) {
							comboBoxCellEditor.getControl().addListener(SWT.FocusIn, event -> mComboListAcitvator.accept(comboBoxCellEditor));
						}
						mComboBoxCellEditor = comboBoxCellEditor;
					}
					mComboBoxCellEditor.setItems(items);
					return mComboBoxCellEditor;
				}

				@Override
				protected boolean canEdit(Object element) {
					return true;
				}
			};
			roleColumn.setEditingSupport(editingSupport);
			tableLayout.setColumnData(roleColumn.getColumn(), new ColumnWeightData(60, 200));

			// One checkbox column per PartOperation; the header uses the operation's toString,
			// while rows store name().
			PartOperation.all().forEach(partOperation -> {
				TableViewerColumn operationsColumn = new TableViewerColumn(tableViewer, SWT.NONE);
				operationsColumn.getColumn().setText(partOperation.toString());
				operationsColumn.getColumn().setAlignment(SWT.CENTER);
				operationsColumn.setLabelProvider(new StyledCellLabelProvider() {
					@Override
					public void update(ViewerCell cell) {
						TableItemModel tableItemModel = (TableItemModel) cell.getElement();
						boolean isEnabled = tableItemModel.isOperationEnabled(partOperation.name());
						// A set operation shows this table's header text (the allowed or denied
						// label), and an unset one shows the not-set message in a shadow colour.
						String text = isEnabled ? mTableHeader : Messages.getString("ModificationRightsDialog.ModificationRights.NotSet"); //$NON-NLS-1$
						cell.setText(text);
						Display display = cell.getControl().getShell().getDisplay();
						cell.setForeground(display.getSystemColor(isEnabled ? -1 : SWT.COLOR_WIDGET_NORMAL_SHADOW));
					}
				});
				tableLayout.setColumnData(operationsColumn.getColumn(), new ColumnWeightData(10, 100));
				operationsColumn.setEditingSupport(new EditingSupport(tableViewer) {
					@Override
					protected void setValue(Object element, Object value) {
						TableItemModel model = (TableItemModel) element;
						model.toggleOperationEnabled(partOperation.name());
						tableViewer.update(model, null);
					}

					@Override
					protected Object getValue(Object element) {
						TableItemModel model = (TableItemModel) element;
						return model.isOperationEnabled(partOperation.name());
					}

					@Override
					protected CellEditor getCellEditor(Object element) {
						// A CheckboxCellEditor shows no control of its own, so activating the cell
						// calls setValue at once, which toggles the operation.
						return new CheckboxCellEditor(null, SWT.NONE);
					}

					@Override
					protected boolean canEdit(Object element) {
						return true;
					}
				});
			});

			TableViewerColumn applyIfColumn = new TableViewerColumn(tableViewer, SWT.NONE);
			applyIfColumn.getColumn().setText(Messages.getString("ModificationRightsDialog.ApplyIf.Label")); //$NON-NLS-1$
			applyIfColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					return ((TableItemModel) element).getApplyIf();
				}
			});
			applyIfColumn.setEditingSupport(new EditingSupport(tableViewer) {
				private CellEditor mApplyIfCellEditor;

				@Override
				protected void setValue(Object element, Object value) {
					TableItemModel tableModelItem = (TableItemModel) element;
					String applyIf = (String) value;
					// Empty text is stored as null, so the row carries no condition.
					tableModelItem.setApplyIf(!Utils.isEmpty(applyIf) ? applyIf : null);
					tableViewer.update(tableModelItem, null);
				}

				@Override
				protected Object getValue(Object element) {
					return ((TableItemModel) element).getApplyIf();
				}

				@Override
				protected CellEditor getCellEditor(Object element) {
					TableItemModel tableItemModel = (TableItemModel) element;

					// The factory is rebuilt on every edit so its editor captures this row's role;
					// includeSelectedPart is overridden to return true.
					DataNodePropertyDescriptorFactory factory = new DataNodePropertyDescriptorFactory(null, false) {
						@Override
						protected boolean includeSelectedPart() {
							return true;
						}

						@Override
						protected DataNodeDialogObjectPropertyEditor createDataNodeDefPropertyEditor(Object factoryModel, Composite parentComposite, Property property) {
							DataNodeDialogObjectContainer container = findDataNodeDialogObjects(factoryModel);
							DataNodeDialogObjectUtils.sort(container);
							// Element id is the factory's element id, then
							// MODIFICATION_RIGHTS_ALLOWED or MODIFICATION_RIGHTS_DENIED, then the
							// row's role between slashes; e.g. role A on the denied side ends in
							// MODIFICATION_RIGHTS_DENIED/A/.
							String elementId = getElementId(factoryModel) + (PropertyDescriptors.MODIFICATION_RIGHTS_ALLOWED.equals(property) ? "MODIFICATION_RIGHTS_ALLOWED" : "MODIFICATION_RIGHTS_DENIED") //$NON-NLS-1$ //$NON-NLS-2$
									+ "/" + tableItemModel.mRole + "/"; //$NON-NLS-1$ //$NON-NLS-2$
							DataNodeSelectionDialogPage.ValueConverter valueConverter = getValueConverter();
							DataNodeDialogObjectPropertyEditor editor = new DataNodeDialogObjectPropertyEditor(parentComposite, null, null, container, mFilter, elementId, property, mShowButton, valueConverter,
									null) {

								@Override
								protected void runScriptEditor() {
									// A still active editor first writes its text into the row, so
									// the rights read after okPressed include it.
									if (isActivated()) {
										fireApplyEditorValue();
										deactivate();
									}

									// Close the dialog and open the script in the active editor's JavaScript editor
									mDialog.okPressed();
									final IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
									if (activeEditor instanceof IEditableJavascript) {
										CommonPlugin.asyncExec(new Runnable() {
											@Override
											public void run() {
												((IEditableJavascript) activeEditor).activateJavascriptEditor(mElementId, mProperty, null);
											}
										});
									}
								}
							};

							editor.getAutoCompleteTextHelper().setReplaceContent(mReplaceContent);
							return editor;
						}

					};
					// The previous apply-if editor is disposed before a new one is built, so this
					// column holds at most one.
					if (mApplyIfCellEditor != null) {
						mApplyIfCellEditor.dispose();
					}
					// The editor is created with the table itself as its parent control.
					DataNodeDialogObjectPropertyEditor cellEditor = factory.createDataNodeDefPropertyEditor(mModelProvider.getModel(), mTableViewer.getTable(), mProperty);
					mApplyIfCellEditor = cellEditor;
					return cellEditor;
				}

				@Override
				protected boolean canEdit(Object element) {
					return true;
				}
			});
			tableLayout.setColumnData(applyIfColumn.getColumn(), new ColumnWeightData(60, 200));
			// The input is set last, so every column exists before rows are rendered.
			tableViewer.setInput(mTableItemModelData);
			return tableViewer;
		}

		/**
		 * Builds a two-column strip with the bold header label on the left and the toolbar aligned
		 * right.
		 */
		private void createToolbar(Composite parent, String tableHeader) {
			Composite toolbarComposite = new Composite(parent, SWT.NONE);
			toolbarComposite.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
			toolbarComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

			Label label = new Label(toolbarComposite, SWT.NONE);
			label.setText(tableHeader);
			setBoldFont(label);

			ToolBar toolBar = new ToolBar(toolbarComposite, SWT.FLAT);
			toolBar.setLayoutData(GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).create());
			mAddButton = new ToolItem(toolBar, SWT.FLAT);
			mAddButton.setImage(ContentDesignerPlugin.getImage("icons/add.gif")); //$NON-NLS-1$
			mRemoveButton = new ToolItem(toolBar, SWT.FLAT);
			mRemoveButton.setImage(ContentDesignerPlugin.getImage("icons/delete.gif")); //$NON-NLS-1$
		}

		public void setAddButtonTooltip(String text) {
			mAddButton.setToolTipText(text);
		}

		public void setRemoveButtonTooltip(String text) {
			mRemoveButton.setToolTipText(text);
		}

		/**
		 * Builds new rights from all rows in table order; any row with an empty role makes this
		 * throw.
		 */
		public List<ModificationRight> getModificationRights() {
			return mTableItemModelData.stream().map(TableItemModel::toModificationRight).collect(Collectors.toList());
		}

		private static void setBoldFont(Label label) {
			// Copies the first font data entry with bold style and obtains the matching font from
			// ResourceHelper.
			FontData fontData = label.getFont().getFontData()[0];
			label.setFont(ResourceHelper.getFont(label, new FontData(fontData.getName(), fontData.getHeight(), SWT.BOLD)));
		}

		protected TableViewer getTableViewer() {
			return mTableViewer;
		}

		/**
		 * Linear search returning the first row whose role equals the argument exactly
		 * (case-sensitive), or null.
		 */
		protected TableItemModel getTableItemModelByRole(String role) {
			for (TableItemModel tableItemModel : mTableItemModelData) {
				if (tableItemModel.getRole().equals(role)) {
					return tableItemModel;
				}
			}
			return null;
		}
	}

	/**
	 * Reads both tables on every call and does not check how the dialog was closed.
	 */
	@Override
	public Object getDialogResult() {
		return new ModificationRights(mAllowRightsTable.getModificationRights(), mDeniedRightsTable.getModificationRights());
	}

	/**
	 * Must be called before the dialog area is created to take effect.
	 */
	public void registerInitioalRoleSelection(String role, boolean allowed) {
		mInitialSelection = new ModificationRightDialogSelection(role, allowed);
	}

	private void handleInitialRoleSelection() {
		mInitialSelection.select();
	}

	/**
	 * An inner class, so it can reach the dialog's two table fields.
	 */
	protected class ModificationRightDialogSelection {
		private String mRole;
		private boolean mAllowed;

		public ModificationRightDialogSelection(String role, boolean allowed) {
			mRole = role;
			mAllowed = allowed;
		}

		/**
		 * Focuses the allowed or denied table and selects the row for the role; nothing happens
		 * when no row has that role.
		 */
		private void select() {
			RightsManagementTable table = mAllowed ? mAllowRightsTable : mDeniedRightsTable;
			RightsManagementTable.TableItemModel tableItemModelByRole = table.getTableItemModelByRole(mRole);
			if (tableItemModelByRole != null) {
				TableViewer tableViewer = table.getTableViewer();
				tableViewer.getTable().setFocus();
				tableViewer.setSelection(new StructuredSelection(tableItemModelByRole));
			}
		}
	}
}
