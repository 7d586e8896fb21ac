/*
 * Shows the PDF field tree of an attachment section object in a modal status dialog, as a
 * two-column tree of names and values. Cells are edited in place, and nodes can be added or
 * deleted only when the model reports that no PDF is loaded. The constructor takes the tree model
 * and any read-result message from the model object, and a non-empty message becomes a warning
 * status. Cell edits and both buttons set a shared dirty flag, and getDialogResult returns the
 * model only when that flag is set. Value-column editors are fed with data node definitions from
 * the structure tree, plus those from extension data containers of the element's matching part
 * instance.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AttachmentSectionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PdfFieldsTreeModel;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PdfFieldsTreeModel.PdfFieldsTreeNode;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.IconTextComboDialogCellEditor.IconTextComboDialogModelManager;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

public class PdfFieldsTreeDialog extends StatusDialog implements IResultDialog {

	/**
	 * Stays null when the PDF is loaded, because createButtons is then skipped; updateButtons
	 * checks for that.
	 */
	private Button mDeleteItem;
	private TreeViewer mTreeViewer;
	private PdfFieldsTreeModel mTreeModel;
	private AttachmentSectionObject mModelObject;
	private String mDialogMessage;
	/**
	 * Starts from the model's own dirty state, so a model that is already dirty on entry is
	 * returned even if the user changes nothing. Add, delete and any cell write whose setter
	 * reports a change set it, and nothing in this class clears it.
	 */
	private boolean mDirty;
	/**
	 * The last cell editor handed out, kept so that it is disposed when the next one is created.
	 */
	private CellEditor mCellEditor;



	public PdfFieldsTreeDialog(Shell parent, AttachmentSectionObject modelObject) {
		super(parent);
		mModelObject = modelObject;
		// The cast requires the PDF fields property to hold a PdfFieldsTreeModel. Edits in the
		// dialog change this object, and this same object is what getDialogResult returns.
		mTreeModel = (PdfFieldsTreeModel) mModelObject.getPropertyValue(PropertyDescriptors.PDF_FIELDS_PROPERTY);
		mDialogMessage = modelObject.getPdfFieldsReadResult();
		// A null or empty read result sets no status, so the dialog opens without a warning.
		if (mDialogMessage != null && !mDialogMessage.isEmpty()) {
			updateStatus(new Status(IStatus.WARNING, "de.dorrevia.mtext.tonic.workbench.contentDesigner", mDialogMessage));
		}
		setTitle(Messages.getString("PdfFieldsTreeDialog.PdfFieldsDialogTitle"));
		setHelpAvailable(false);
		mDirty = mTreeModel.isDirty();
	}

	@Override
	public Object getDialogResult() {
		// The dialog's return code is not checked here; only the dirty flag decides between the
		// model and null.
		if (mDirty) {
			return mTreeModel;
		}
		return null;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Composite main = new Composite(composite, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// A 500 by 400 hint gives the initial size; the two columns (250 + 200 pixels) fit inside
		// that width.
		layoutData.widthHint = 500;
		layoutData.heightHint = 400;
		main.setLayoutData(layoutData);
		GridLayout layout = new GridLayout(1, false);
		SWTUtils.resetMarginsGridLayout(layout);
		main.setLayout(layout);

		// SWT.SINGLE keeps the selection to at most one node, so the first selected element is the
		// whole selection.
		mTreeViewer = new TreeViewer(main, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		Tree tree = mTreeViewer.getTree();
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtons();
			}
		});
		createTreeColumns(tree);
		mTreeViewer.setContentProvider(new PdfFieldsTreeContentProvider());
		mTreeViewer.setLabelProvider(new PdfFieldsTreeLabelProvider());
		// The model yields one top-level root node, so level 2 shows the root expanded with its
		// direct children visible.
		mTreeViewer.setAutoExpandLevel(2);
		mTreeViewer.setInput(mTreeModel);

		// With a loaded PDF no add or delete buttons exist, so the tree's shape can't be changed
		// here and only cells can be edited.
		if (!mTreeModel.isPdfLoaded()) {
			createButtons(main);
		}

		tree.setFocus();
		return composite;
	}

	private void createButtons(Composite main) {
		Composite buttonComp = new Composite(main, SWT.NONE);
		buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		// Two columns of equal width, one for each button.
		GridLayout ly = new GridLayout(2, true);
		ly.marginWidth = 0;
		buttonComp.setLayout(ly);
		Button mAddItem = new Button(buttonComp, SWT.PUSH);
		// Both buttons get the 100 pixel width hint.
		GridData gd = new GridData(SWT.FILL);
		gd.widthHint = 100;
		mAddItem.setLayoutData(gd);
		mAddItem.setText(Messages.getString("PdfFieldsTreeDialog.ADD_ITEM_CAPTION"));
		mAddItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				insertItem();
				// This is set after every click, including one with no node selected, in which
				// case insertItem adds nothing.
				mDirty = true;
			}
		});
		mDeleteItem = new Button(buttonComp, SWT.PUSH);
		mDeleteItem.setText(Messages.getString("PdfFieldsTreeDialog.DELETE_ITEM_CAPTION"));
		GridData gdDelete = new GridData(SWT.FILL);
		gdDelete.widthHint = 100;
		mDeleteItem.setLayoutData(gdDelete);
		mDeleteItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteItem();
				mDirty = true;
			}
		});
	}

	private void createTreeColumns(Tree tree) {
		
		TreeViewerColumn nameColumnViewer = new TreeViewerColumn(mTreeViewer, SWT.LEFT);
		TreeViewerColumn valueColumnViewer = new TreeViewerColumn(mTreeViewer, SWT.LEFT);
		
		nameColumnViewer.getColumn().setText(Messages.getString("PdfFieldsTreeDialog.PdfFieldTreeColumnTitle"));
		nameColumnViewer.getColumn().setWidth(250);
		// Name cells use a plain text editor, while value cells use a combo or a data node editor,
		// depending on the node's options.
		nameColumnViewer.setEditingSupport(new PdfFieldNameCellEditingSupport(mTreeViewer));
		valueColumnViewer.getColumn().setText(Messages.getString("PdfFieldsTreeDialog.PdfFieldValueColumnTitle"));
		valueColumnViewer.getColumn().setWidth(200);
		valueColumnViewer.setEditingSupport(new PdfFieldValueCellEditingSupport(mTreeViewer));
		
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
	}

	private PdfFieldsTreeNode getSelectedNode() {
		// Returns null when nothing is selected. The cast requires every tree element to be a
		// PdfFieldsTreeNode.
		return (PdfFieldsTreeNode) mTreeViewer.getStructuredSelection().getFirstElement();
	}

	protected void insertItem() {
		PdfFieldsTreeNode selection = getSelectedNode();
		if (selection != null) {
			// The new child gets "*" as a placeholder name and value, and a link to its parent;
			// canEdit relies on that parent link to make the child's cells editable.
			selection.addChild(new PdfFieldsTreeNode("*", "*", selection));
			// Only the selected subtree is refreshed, then fully expanded so that the new child is
			// visible.
			mTreeViewer.refresh(selection);
			mTreeViewer.expandToLevel(selection, AbstractTreeViewer.ALL_LEVELS);
		}
		updateButtons();
	}

	protected void deleteItem() {
		PdfFieldsTreeNode selection = getSelectedNode();
		if (selection != null) {
			PdfFieldsTreeNode parent = selection.getParent();
			// The root has no parent and can't be removed, so deleting it empties its child list
			// instead. Example: selecting the root with three children leaves the root alone and
			// without children, while selecting one of those children removes just that child.
			if (parent == null) {
				selection.getChildren().clear();
			} else {
				selection.getParent().removeChild(selection);
			}
			// A full refresh is used because the changed row may be any node's parent or the root
			// itself.
			mTreeViewer.refresh();
		}
		updateButtons();
	}

	private void updateButtons() {
		if (mDeleteItem != null) {
			// The button is enabled only while a node is selected, and this is re-run after each
			// selection change, insert, delete and cell write.
			mDeleteItem.setEnabled(mTreeViewer.getStructuredSelection().size() > 0);
		}
	}

	private CellEditor trackCellEditor(CellEditor editor) {
		// Each getCellEditor call builds a new editor, so the previous one is disposed before the
		// new one replaces it.
		if (mCellEditor != null) {
			mCellEditor.dispose();
		}
		mCellEditor = editor;
		return editor;
	}

	/**
	 * For the model input it returns the single root node, for a node it returns that node's
	 * children, and for anything else it returns nothing. getChildren reuses getElements, so the
	 * same rules hold at every level of the tree.
	 */
	private class PdfFieldsTreeContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object element) {
			if (element instanceof PdfFieldsTreeNode) {
				return ((PdfFieldsTreeNode) element).getChildren().toArray();
			} else if (element instanceof PdfFieldsTreeModel) {
				return new PdfFieldsTreeNode[] { ((PdfFieldsTreeModel) element).getRoot() };
			}
			return new Object[0];
		}

		@Override
		public Object[] getChildren(Object element) {
			return getElements(element);
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof PdfFieldsTreeNode) {
				return ((PdfFieldsTreeNode) element).getParent();
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Builds the full child array just to test whether it is non-empty.
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		
	}

	private class PdfFieldsTreeLabelProvider extends BaseLabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Column 0 shows the node's name and column 1 its value; only these two columns are
			// created.
			switch (columnIndex) {
			case 0:
				return ((PdfFieldsTreeNode) element).getName();
			case 1:
				return ((PdfFieldsTreeNode) element).getValue();
			default:
				return "";
			}
		}
		
	}
	
	/**
	 * Collects the data node definitions the structure tree offers for the model object, adds
	 * extension-scope definitions whose names are new, and builds the dialog object tree from the
	 * result. The value editors call this each time a value editor is created.
	 */
	protected DataNodeDialogObjectContainer getDataNodeDialogObjects() {
		boolean ignoreForEachOfStartElement = isIgnoreForEachOfStartElement();
		List<AbstractDataNodeDef> defs = StructureTreeUtils.getDataNodeDefsFromStructureTree(mModelObject, false,
				ignoreForEachOfStartElement, true);
		addDefinitionsFromExtensionScope(defs, mModelObject.getElement());
		DataNodeDialogObjectContainer result = DataNodeDialogObjectUtils.createDialogObjectTreeFromDefinitions(defs);
		return result;
	}


	/**
	 * Searches depth first below start for the part instance whose element is the very same object
	 * as element, tested with ==, not equals. It returns the first match in child order, or null
	 * if there is none. Children that are not part instances are skipped together with everything
	 * below them.
	 */
	private AbstractPartInstance findCorrespondingInstance(AbstractPartInstance start, Element element) {
		for (Object child : start.getChildren()) {
			AbstractPartInstance inst;
			if (child instanceof AbstractPartInstance) {
				if (((AbstractPartInstance) child).getElement() == element) {
					return (AbstractPartInstance) child;
				}
				inst = findCorrespondingInstance((AbstractPartInstance) child, element);
				if (inst != null) {
					return inst;
				}
			}
		}
		return null;
	}

	private void addDefinitionsFromExtensionScope(List<AbstractDataNodeDef> defs, Object modelObject) {
		List<AbstractDataNodeDef> result = defs;
		// Nothing is added when the list is null or the object is not an Element.
		if (result == null || !(modelObject instanceof Element)) {
			return;
		}
		// Only names are compared, and each added name is recorded, so the first definition of a
		// name wins. Example: defs holds "customer" and a container defines "customer" and
		// "order"; only "order" is appended.
		Set<String> defNames = result.stream().map(d -> d.getName()).collect(Collectors.toSet());
		// The search starts at the root part instance of the element's root.
		AbstractPartInstance startInst = findCorrespondingInstance(((Element) modelObject).getRoot().getRootPartInstance(),
				(Element)modelObject);
		if (startInst != null) {
			List<DataContainer> containers = startInst.getExtensionDataContainers((Element) modelObject);
			if (containers != null) {
				containers.forEach(c -> c.getHost().getDataDefinition().forEach(d -> {
					if (!defNames.contains(d.getName())) {
						result.add(d);
						defNames.add(d.getName());
					}
				}));
			}
		}
	}

	/**
	 * Passed to the structure tree lookup as ignoreForEachOfStartElement; this class always passes
	 * false, and subclasses may override it.
	 */
	protected boolean isIgnoreForEachOfStartElement() {
		return false;
	}

	/**
	 * Editing rules shared by both columns: the root row is never editable, written values go
	 * through toString, each setter's boolean result is ORed into the dirty flag, and the edited
	 * row is refreshed after every write.
	 */
	private abstract class PdfFieldTreeCellEditingSupport extends EditingSupport {
		public PdfFieldTreeCellEditingSupport(TreeViewer viewer) {
			super(viewer);
		}
		
		Composite getEditorParent() {
			return ((TreeViewer)getViewer()).getTree();
		}

		@Override
		protected void setValue(Object element, Object value) {
			// The setter's result is combined with mDirty, so earlier changes still cause the
			// model to be returned.
			mDirty |= doSetValue((PdfFieldsTreeNode)element, value.toString());
			mTreeViewer.refresh(element);
			updateButtons();
		}
		
		abstract String doGetValue(PdfFieldsTreeNode element);
		abstract boolean doSetValue(PdfFieldsTreeNode element, String value);

		@Override
		protected Object getValue(Object element) {
			PdfFieldsTreeNode node = (PdfFieldsTreeNode)element;
			return doGetValue(node);
		}
		
		@Override
		protected boolean canEdit(Object element) {
			// Only nodes with a parent can be edited, so the root row stays fixed.
			if (((PdfFieldsTreeNode)element).getParent() != null) {
				return true;
			}
			return false;
		}
	}

	private class PdfFieldNameCellEditingSupport extends PdfFieldTreeCellEditingSupport {
		
		public PdfFieldNameCellEditingSupport(TreeViewer viewer) {
			super(viewer);
		}

		@Override
		String doGetValue(PdfFieldsTreeNode element) {
			return element.getName();
		}

		@Override
		boolean doSetValue(PdfFieldsTreeNode element, String value) {
			// The setter's boolean result is what can mark the dialog dirty.
			return element.setName(value);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return trackCellEditor(new TextCellEditor(getEditorParent()));
		}
		
	}
	
	private class PdfFieldValueCellEditingSupport extends PdfFieldTreeCellEditingSupport {
		
		public PdfFieldValueCellEditingSupport(TreeViewer viewer) {
			super(viewer);
		}

		@Override
		String doGetValue(PdfFieldsTreeNode element) {
			return element.getValue();
		}

		@Override
		boolean doSetValue(PdfFieldsTreeNode element, String value) {
			return element.setValue(value);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// A non-null option list, even an empty one, gives a combo of those options whose
			// model manager supplies data node objects when asked. A null list gives the data node
			// property editor instead.
			List<String> options = ((PdfFieldsTreeNode) element).getOptions();
			if (options != null) {
				IconTextComboDialogModelManager modelManager = new IconTextComboDialogModelManager() {
					@Override
					public DataNodeDialogObjectContainer getDataNodeObjectsContainer() {
						return getDataNodeDialogObjects();
					}
				};
				IconTextComboDialogCellEditor editor = new IconTextComboDialogCellEditor(getEditorParent(), options.toArray(new String[options.size()]), null, 0, modelManager);
				return trackCellEditor(editor);
			}
			// Here the data node objects are gathered at once, while the combo branch gets them
			// through the model manager.
			return trackCellEditor(new DataNodeDialogObjectPropertyEditor(getEditorParent(), null, null, getDataNodeDialogObjects(), null, "", PropertyDescriptors.PDF_FIELDS_PROPERTY, true));
		}
		
	}
}
