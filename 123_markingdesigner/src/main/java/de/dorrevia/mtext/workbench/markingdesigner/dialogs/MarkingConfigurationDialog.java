/*
 * Base dialog that lets the user pick and edit marking configuration items in a
 * MarkingConfigurationComposite while logging each edit as an undo entry. The caller supplies the
 * data through load before the dialog area is built. createDialogArea then builds the composite
 * through an overridable factory, sizes and initializes it, and registers the dialog as its change
 * listener. Subclasses decide through updateOKStatus and onDoubleClickItem when a selection may be
 * confirmed; on OK the composite's selected list becomes the result.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo.MarkingConfigurationDeleteUndo;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo.MarkingConfigurationInsertUndo;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo.MarkingConfigurationRenameUndo;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo.UndoItemList;
import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingConfigurationComposite;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractMomsConfigurationObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public abstract class MarkingConfigurationDialog extends SelectionStatusDialog implements MarkingConfigurationComposite.MarkingConfigurationChangeListener
{
	/**
	 * Width hint in average characters, turned into pixels when the composite is laid out; mHeight
	 * works the same way in character heights.
	 */
	protected int mWidth = 60;
	protected int mHeight = 20;
	protected Status mStatus;
	/**
	 * Receives one entry per item created, renamed or deleted in the composite, in the order the
	 * actions happen.
	 */
	protected UndoItemList mUndoList;
	protected boolean mAllowMultiSelection;
	protected Object mSelection;
	protected MarkingConfigurationComposite mComposite;
	/**
	 * Holds the constructor's filter only when it is non-null, so the list may be empty.
	 */
	protected List<ViewerFilter> mFilters = new ArrayList<ViewerFilter>();
	private MomsConfigurationHandler mMomsConfigurationHandler;

	public MarkingConfigurationDialog(Shell parent, String title, boolean allowMultiSelection, ViewerFilter filter)
	{
		super(parent);
		setTitle(title);
	    mAllowMultiSelection = allowMultiSelection;
	    if (filter != null)
			mFilters.add(filter);
		mUndoList = new UndoItemList();
	}

	public UndoItemList getUndoList()
	{
		return mUndoList;
	}
	
	protected void load(MomsConfigurationHandler momsConfigurationHandler)
	{
		mMomsConfigurationHandler = momsConfigurationHandler;
	}
	
	@Override
	protected void computeResult()
	{
		// Called by SelectionStatusDialog when OK is pressed; reads the composite created in
		// createDialogArea.
		setResult(mComposite.getSelectedList());
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite)super.createDialogArea(parent);
		mComposite = createMarkingConfigurationComposite(composite);

		applyDialogFont(composite);
		
		return composite;
	}

	protected MarkingConfigurationComposite createMarkingConfigurationComposite(Composite parent)
	{
		// Passing this registers the dialog for selection changes, which reach onSelectionChanged.
		MarkingConfigurationComposite composite = new MarkingConfigurationComposite(parent, mAllowMultiSelection, true, this, true)
		{
			@Override
			protected AbstractMomsConfigurationObject createNewItem()
			{
				AbstractMomsConfigurationObject result = super.createNewItem();
				// Only a non-null result gets an insert entry; the rename override below follows
				// the same rule.
				if (result != null)
					mUndoList.add(new MarkingConfigurationInsertUndo(result));
				return result;
			}
	
			@Override
			protected AbstractMomsConfigurationObject renameSelectedItem()
			{
				AbstractMomsConfigurationObject result = super.renameSelectedItem();
				if (result != null)
					mUndoList.add(new MarkingConfigurationRenameUndo(result));
				return result;
			}

			@Override
			protected List<AbstractMomsConfigurationObject> deleteSelectedItems()
			{
				List<AbstractMomsConfigurationObject> result = super.deleteSelectedItems();
				// Adds one delete entry per removed item; an empty list records nothing.
				for (AbstractMomsConfigurationObject o: result)
					mUndoList.add(new MarkingConfigurationDeleteUndo(o));
				return result;
			}
		};
		initMarkingConfigurationComposite(composite);
		return composite;
	}

	protected void initMarkingConfigurationComposite(MarkingConfigurationComposite composite)
	{
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = convertWidthInCharsToPixels(mWidth);
		data.heightHint = convertHeightInCharsToPixels(mHeight);
		composite.setLayoutData(data);
		composite.setInitialSelection(mSelection);
		// Uses the handler stored by load, so load must come before the dialog area is created.
		composite.initialize(mMomsConfigurationHandler);
		// Sets the starting OK state from the selection the composite reports after
		// initialization.
		updateOKStatus(composite.getSelectedList());
	}

	@Override
	public void onSelectionChanged(List selection)
	{
		updateOKStatus(selection);
	}

	public abstract void updateOKStatus(List selection);
	
	public abstract boolean onDoubleClickItem(Object item);
}
