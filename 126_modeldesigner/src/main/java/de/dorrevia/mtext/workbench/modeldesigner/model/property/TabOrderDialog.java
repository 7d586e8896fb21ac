/*
 * Dialog for reordering a model dialog's direct children, which sets their tab order. `execute`
 * must be the entry point: it clones the dialog into `mDialogRoot` before opening, because the
 * content provider reads that field during `createDialogArea`. The tree shows the clone's root
 * with its visible children, and the up/down buttons reorder the clone, skipping hidden children,
 * which keep their slots. The tree also has drag and drop support. On OK, the original children
 * are moved to match the clone, and the original is marked as no longer using its default order.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.common.syntax.AbstractEditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.common.syntax.PushButtonFieldSyntax;
import de.dorrevia.mtext.workbench.common.views.SyntaxTreeDragSourceAdapter;
import de.dorrevia.mtext.workbench.common.views.SyntaxTreeDropTargetAdapter;
import de.dorrevia.mtext.workbench.common.views.SyntaxTreeLabelProviders;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.part.PluginTransfer;

public class TabOrderDialog extends TrayDialog
{
	/**
	 * When false, only edit fields and push buttons are listed; when true, every field element is
	 * listed as well.
	 */
	private boolean mShowAll;
	private TreeViewer mViewer;
	/**
	 * The clone being edited; the original dialog is only touched after OK.
	 */
	private ISyntaxElement mDialogRoot;
	private Button mMoveUpButton;
	private Button mMoveDownButton;

	public TabOrderDialog(Shell parentShell)
	{
		super(parentShell);
	}

	public TabOrderDialog(IShellProvider parentShell)
	{
		super(parentShell);
	}

	@Override
	protected boolean isResizable()
	{
		return true;
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);

		newShell.setText(Messages.getString("TabOrderDialog.Title"));
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite result = (Composite) super.createDialogArea(parent);

		GridLayout layout = (GridLayout) result.getLayout();
		// Two columns: the tree on the left and the button panel on the right.
		layout.numColumns = 2;

		mViewer = new TreeViewer(result, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		mViewer.setContentProvider(new ViewContentProvider());
		mViewer.setLabelProvider(new SyntaxTreeLabelProviders());
		mViewer.addSelectionChangedListener(createSelectionListener());

		Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer(),
				PluginTransfer.getInstance() };
		mViewer.addDragSupport(DND.DROP_MOVE, transfers, new SyntaxTreeDragSourceAdapter(mViewer));
		mViewer.addDropSupport(DND.DROP_MOVE, new Transfer[] { LocalSelectionTransfer.getTransfer() },
				new SyntaxTreeDropTargetAdapter(mViewer));

		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.heightHint = 200;
		layoutData.widthHint = 300;

		mViewer.getTree().setLayoutData(layoutData);
		mViewer.getTree().setLinesVisible(false);
		mViewer.setAutoExpandLevel(3);
		// The dialog itself is the input, so `getElements` returns `mDialogRoot` as the single top
		// node.
		mViewer.setInput(this);

		Composite buttonPanel = new Composite(result, SWT.NONE);
		GridLayout buttonPanelLayout = new GridLayout(1, true);

		buttonPanel.setLayout(buttonPanelLayout);
		buttonPanel.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		mMoveUpButton = createButton(buttonPanel, SWT.PUSH,
				Messages.getString("TabOrderDialog.buttonUpCaption"),
				Messages.getString("TabOrderDialog.buttonUpIcon"));

		mMoveUpButton.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				moveSelection(true);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
				moveSelection(true);
			}
		});

		mMoveDownButton = createButton(buttonPanel, SWT.PUSH,
				Messages.getString("TabOrderDialog.buttonDownCaption"),
				Messages.getString("TabOrderDialog.buttonDownIcon"));

		mMoveDownButton.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				moveSelection(false);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
				moveSelection(false);
			}
		});

		final Button showAllButton = createButton(buttonPanel, SWT.TOGGLE,
				Messages.getString("TabOrderDialog.buttonShowAllCaption"),
				Messages.getString("TabOrderDialog.buttonShowAllIcon"));

		showAllButton.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// The toggle's own selection is set from the flag afterwards, keeping button and
				// filter in step.
				showAllControls(!mShowAll);
				showAllButton.setSelection(mShowAll);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
				showAllControls(!mShowAll);
				showAllButton.setSelection(mShowAll);
			}
		});

		return result;
	}

	private ISelectionChangedListener createSelectionListener()
	{
		return new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				checkActionState((IStructuredSelection) event.getSelection());
			}
		};
	}

	private void checkActionState(IStructuredSelection selection)
	{
		// An empty selection leaves both buttons disabled.
		boolean up = false, down = false;

		if (!selection.isEmpty())
		{
			Iterator it = selection.iterator();
			up = true;
			down = true;
			while (it.hasNext())
			{
				ISyntaxElement e = (ISyntaxElement) it.next();
				int idx = mDialogRoot.indexOf(e);
				// A button stays enabled only if every selected element is a child of the root
				// (index > -1) and has a visible neighbour in that direction.
				up &= idx > -1 && getPrevIndex(idx) > -1;
				down &= idx > -1 && getNextIndex(idx) < mDialogRoot.getChildCount();
			}
		}

		mMoveUpButton.setEnabled(up);
		mMoveDownButton.setEnabled(down);
	}

	private Button createButton(Composite buttonPanel, int style, String label, String icon)
	{
		Button result = new Button(buttonPanel, style);

		result.setAlignment(SWT.LEFT);
		result.setText(label);

		// An empty icon key means the button shows text only.
		if (icon.length() > 0)
		{
			Image image = EditorPluginImageHelper.getInstance("de.dorrevia.mtext.workbench.modeldesigner")
					.getImage(icon);
			result.setImage(image);
		}

		result.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return result;
	}

	private void showAllControls(boolean show)
	{
		mShowAll = show;
		// The refresh re-runs `filterDialogChildren` with the new flag.
		mViewer.refresh(true);
		mViewer.expandAll();
	}

	private void moveSelection(boolean moveUp)
	{
		List sel = ((IStructuredSelection) mViewer.getSelection()).toList();
		if (moveUp)
		{
			// Example: with show-all off and children [Label, EditA, Label, EditB], selecting
			// EditB at index 3 gives `getPrevIndex(3)`. That skips the hidden label at 2 and
			// returns 1, so EditB moves to index 1.
			for (int i = 0; i < sel.size(); ++i)
			{
				ISyntaxElement e = (ISyntaxElement) sel.get(i);
				int prev = mDialogRoot.indexOf(e);
				int idx = getPrevIndex(prev);
				// -1 means no visible child precedes it, so it stays put.
				if (idx >= 0)
				{
					mDialogRoot.moveChild(prev, idx);
				}
			}
		}
		else
		{
			// Downward moves walk the selection backwards. With the selection in tree order, the
			// lower of two adjacent items moves first, so they don't leapfrog.
			for (int i = sel.size() - 1; i >= 0; --i)
			{
				ISyntaxElement e = (ISyntaxElement) sel.get(i);
				int prev = mDialogRoot.indexOf(e);
				int idx = getNextIndex(prev);
				// Reaching the child count means no visible child follows, so nothing moves.
				if (idx < mDialogRoot.getChildCount())
				{
					mDialogRoot.moveChild(prev, idx);
				}
			}
		}

		mViewer.refresh(true);
		mViewer.expandAll();

		// Positions have changed, so button states are recomputed for the same selection.
		checkActionState((IStructuredSelection) mViewer.getSelection());
	}

	private int getPrevIndex(int prev)
	{
		int idx;
		// Scans backwards past hidden children and returns -1 when none are left.
		for (idx = prev - 1; idx >= 0 && !isElementVisible(mDialogRoot.getChild(idx)); --idx)
			;
		return idx;
	}

	private int getNextIndex(int prev)
	{
		int idx;
		// Scans forwards past hidden children and returns the child count when none are left.
		for (idx = prev + 1; idx < mDialogRoot.getChildCount()
				&& !isElementVisible(mDialogRoot.getChild(idx)); ++idx)
			;
		return idx;
	}

	class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider
	{
		public void inputChanged(Viewer v, Object oldInput, Object newInput)
		{
		}

		public void dispose()
		{
		}

		public Object[] getElements(Object parent)
		{
			if (parent instanceof TabOrderDialog)
				return new Object[] { mDialogRoot };
			else
				return getChildren(parent);
		}

		public Object getParent(Object child)
		{
			if (child instanceof ISyntaxElement)
			{
				return ((ISyntaxElement) child).getParent();
			}
			return null;
		}

		public Object[] getChildren(Object parent)
		{
			// Only a `ModelDialogSyntax` node has listed children, and those are always the root's
			// filtered ones. This keeps the tree at two levels.
			if (parent instanceof ModelDialogSyntax)
				return filterDialogChildren();
			else
				return new Object[0];
		}

		public boolean hasChildren(Object parent)
		{
			if (parent instanceof ISyntaxElement)
			{
				return ((ISyntaxElement) parent).getChildCount() > 0 ? true : false;
			}
			return false;
		}
	}

	private ISyntaxElement[] filterDialogChildren()
	{
		int cnt = mDialogRoot.getChildCount();
		ArrayList<ISyntaxElement> result = new ArrayList<ISyntaxElement>();
		for (int i = 0; i < cnt; ++i)
		{
			ISyntaxElement next = mDialogRoot.getChild(i);
			if (isElementVisible(next))
				result.add(next);
		}
		return result.toArray(new ISyntaxElement[result.size()]);
	}

	private boolean isElementVisible(ISyntaxElement next)
	{
		// Hidden unless it is an edit field or push button, or show-all is on and it is any field.
		if (!(next instanceof AbstractEditFieldSyntax) && !(next instanceof PushButtonFieldSyntax)
				&& !(mShowAll && (next instanceof AbstractFieldSyntax)))
			return false;
		return true;
	}

	public boolean execute(ModelDialogSyntax dialogSyntax)
	{
		// Editing a clone means Cancel leaves the original untouched. `childMap` pairs each cloned
		// child with the original at the same position, which assumes the clone keeps the child
		// order.
		mDialogRoot = (ISyntaxElement) dialogSyntax.clone();
		HashMap<ISyntaxElement, ISyntaxElement> childMap = new HashMap<ISyntaxElement, ISyntaxElement>();
		int cnt = mDialogRoot.getChildCount();
		for (int i = 0; i < cnt; ++i)
		{
			childMap.put(mDialogRoot.getChild(i), dialogSyntax.getChild(i));
		}

		boolean changed = false;

		if (open() == Window.OK)
		{
			// Walks the clone's final order; for each position `i`, the matching original is moved
			// from its current index to `i`. Earlier positions are already settled, so each pass
			// places one original element.
			for (int i = 0; i < cnt; ++i)
			{
				// Get the original element for the cloned child
				ISyntaxElement e = childMap.get(mDialogRoot.getChild(i));
				int idx = dialogSyntax.indexOf(e);
				if (idx != i)
				{
					dialogSyntax.moveChild(idx, i);
					e.destroy();
					changed = true;
				}
			}

			if (changed)
			{
				// Default order is switched off and the dialog is fully updated only when
				// something actually moved. The returned flag tells the cell editor whether to set
				// a new value.
				dialogSyntax.setDefaultOrder(false);
				dialogSyntax.fullUpdate();
			}
		}

		return changed;
	}

}
