package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.Condition;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;

import java.util.ArrayList;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;

/**
 * This is a GUI component to edit a boolean condition.
 * 
 */
public class ConditionTreeComponent {

	/**
	 * Listener interface called on selection changes of the editor.
	 * 
	 */
	public interface ConditionSelectionListener {
		/**
		 * Called on selection changes.
		 * 
		 * @param newSelection
		 *            the new selection of the editor.
		 */
		void selectionChanged(ConditionTreeNode newSelection);
	}

	private static final class ConditionLabelProvider extends BaseLabelProvider implements ILabelProvider {

		@Override
		public Image getImage(Object element) {
			Object value = ((ConditionTreeNode) element).getValue();
			EditorPluginImageHelper resourcePluginHelper = EditorPluginImageHelper
					.getInstance("de.dorrevia.mtext.workbench.common");
			if (value instanceof Condition.AndCondition)
				return resourcePluginHelper.getImage("icons/ConditionAndNode.gif");

			if (value instanceof Condition.OrCondition)
				return resourcePluginHelper.getImage("icons/ConditionOrNode.gif");

			if (value instanceof Condition.Not)
				return resourcePluginHelper.getImage("icons/ConditionNotNode.gif");

			if (value instanceof Condition.IsEmpty)
				return resourcePluginHelper.getImage("icons/ConditionIsEmptyNode.gif");

			return resourcePluginHelper.getImage("icons/ConditionTreeNode.gif"); 
		}

		@Override
		public String getText(Object element) {
			Object value = ((ConditionTreeNode) element).getValue();
			// A null value marks the synthetic root node. Any other condition type is shown by its
			// toString().
			if (value instanceof Condition.Not)
				return Messages.getString("ConditionTreeComponent.NOT_NODE");
			else if (value instanceof Condition.IsEmpty)
				return Messages.getString("ConditionTreeComponent.ISEMPTY_NODE");
			else if (value instanceof Condition.AndCondition)
				return Messages.getString("ConditionTreeComponent.AND_NODE");
			else if (value instanceof Condition.OrCondition)
				return Messages.getString("ConditionTreeComponent.OR_NODE");
			else
				return value == null ? Messages.getString("ConditionTreeComponent.ROOT_NODE") : value.toString();
		}

	}

	private static class ConditionContentProvider implements ITreeContentProvider {
		public Object[] getChildren(Object parentElement) {
			// The editor input itself is never shown; its only visible element is the root node.
			if (parentElement instanceof ConditionTreeEditorInput)
				return new Object[] { ((ConditionTreeEditorInput) parentElement).getRoot() };
			else
				return ((ConditionTreeNode) parentElement).getChildren();
		}

		public Object getParent(Object element) {
			if (element instanceof ConditionTreeEditorInput)
				return null;
			else
				return ((ConditionTreeNode) element).getParent();
		}

		public boolean hasChildren(Object element) {
			if (getChildren(element).length > 0)
				return true;
			return false;
		}

		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public void dispose() {
			// no implementation required.
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// no implementation required.
		}
	}

	private final TreeViewer mTreeViewer;
	private ArrayList<ConditionSelectionListener> mListeners = new ArrayList<ConditionSelectionListener>();
	private ConditionTreeNode mRoot;
	private final ConditionTreeNode.ChangeListener mTreeChangeListener;

	/**
	 * Create a new instance of this class.
	 * 
	 * @param parent
	 *            the composite used as parent of this component.
	 */
	public ConditionTreeComponent(Composite parent) {
		Tree tree = new Tree(parent, SWT.SINGLE | SWT.BORDER);
		tree.setLinesVisible(false);
		mTreeViewer = new TreeViewer(tree);
		mTreeViewer.setContentProvider(new ConditionContentProvider());
		mTreeViewer.setLabelProvider(new ConditionLabelProvider());
		mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent p_event) {
				ITreeSelection sel = (ITreeSelection) p_event.getSelection();
				Object firstElement = sel.getFirstElement();
				// The tree is SWT.SINGLE, so only the first element matters. An empty selection,
				// or anything that is not a node, is reported to listeners as null.
				if (firstElement instanceof ConditionTreeNode)
					fireSelectionChanged((ConditionTreeNode) firstElement);
				else
					fireSelectionChanged(null);
			}
		});

		mTreeChangeListener = new ConditionTreeNode.ChangeListener() {
			public void valueChanged(ConditionTreeNode newValue) {
				// Refreshing with label updates and then expanding fully keeps newly added or
				// replaced children visible.
				mTreeViewer.refresh(newValue, true);
				mTreeViewer.expandToLevel(newValue, TreeViewer.ALL_LEVELS);
			}
		};
	}

	/**
	 * Return the GUI object used to represent this condition editor (i.e. the tree widget).
	 * 
	 * @return the SWT control of this component.
	 */
	public Control getControl() {
		return mTreeViewer.getControl();
	}

	/**
	 * Return the boolean condition currently edited by this component.
	 * 
	 * @return the boolean condition of this component.
	 */
	public Condition getCondition() {
		// Requires setCondition to have been called first, since mRoot is null until then. mRoot
		// is the synthetic node with a null value, and the edited condition is its first child.
		return mRoot.getChild(0).createConditionTree();
	}

	private ConditionTreeNode createTree(ConditionTreeNode parent, Condition condition) {
		ConditionTreeNode result = new ConditionTreeNode(condition);
		parent.add(result);
		// A combined condition gets its left operand as child 0 and its right operand as child 1.
		// A Not gets one child, and any other condition is a leaf. createConditionTree relies on
		// this order.
		if (condition instanceof Condition.CombinedCondition) {
			Condition.CombinedCondition cc = (Condition.CombinedCondition) condition;
			createTree(result, cc.getLCondition());
			createTree(result, cc.getRCondition());
		} else if (condition instanceof Condition.Not) {
			Condition.Not not = (Condition.Not) condition;
			createTree(result, not.getValue());
		}
		return result;
	}

	/**
	 * Set the boolean condition that should be edited by this component.
	 * 
	 * @param condition
	 *            the boolean condition to be edited.
	 */
	public void setCondition(Condition condition) {
		// The wrapper root has a null value, which the label provider shows as the ROOT_NODE text.
		// The change listener is attached only after createTree, so building the tree fires no
		// viewer refresh.
		ConditionTreeNode root = new ConditionTreeNode(null);
		createTree(root, condition);

		ConditionTreeEditorInput editorInput = new ConditionTreeEditorInput() {
			@Override
			public ConditionTreeNode getRoot() {
				// Reads the field at call time, so the input always reports the root set by the
				// latest setRoot call.
				return mRoot;
			}

			@Override
			public void setRoot(ConditionTreeNode newRoot) {
				// The tree change listener is moved from the old root to the new one, so only the
				// current tree refreshes the viewer.
				if (mRoot != null)
					mRoot.removeChangeListener(mTreeChangeListener);
				mRoot = newRoot;
				if (mRoot != null)
					mRoot.addChangeListener(mTreeChangeListener);
			}
		};
		editorInput.setRoot(root);

		mTreeViewer.setInput(editorInput);
	}

	ConditionTreeEditorInput getEditorInput() {
		// Returns null before setCondition has set an input.
		return (ConditionTreeEditorInput) mTreeViewer.getInput();
	}

	/**
	 * Add the given listener to this component.
	 * 
	 * @param listener
	 *            the listener to be called on selection changes of this component.
	 */
	public void addSelectionListener(ConditionSelectionListener listener) {
		mListeners.add(listener);
	}

	/**
	 * Remove the given listener from this component.
	 * 
	 * @param listener
	 *            the listener to be removed.
	 */
	public void removeSelectionListener(ConditionSelectionListener listener) {
		mListeners.remove(listener);
	}

	private void fireSelectionChanged(ConditionTreeNode newSel) {
		int cnt = mListeners.size();
		// The count is read once, so a listener added during notification is not called for this
		// event.
		for (int i = 0; i < cnt; i++) {
			mListeners.get(i).selectionChanged(newSel);
		}
	}
}
