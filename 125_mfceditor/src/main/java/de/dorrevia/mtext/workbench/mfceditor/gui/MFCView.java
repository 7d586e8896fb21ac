/*
 * Builds and runs an SWT form for a MediumFinishingControl model: a process-as-specified checkbox,
 * combos for boundary conditions and scope, an object offset spinner with an omit checkbox, and an
 * expand bar of finishing operation views with an add button. Widget events go only to the
 * MFCController, which changes the model. The model then calls the inner listener, which updates
 * the widgets and keeps mOperations in the same order as the bar's items. start must run before
 * any model callback, because it creates every widget the listener touches; stop unregisters the
 * listener and disposes the parent composite.
 */
package de.dorrevia.mtext.workbench.mfceditor.gui;

import de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl;
import de.dorrevia.mtext.workbench.mfceditor.Messages;
import de.dorrevia.mtext.workbench.mfceditor.controller.MFCController;
import de.dorrevia.mtext.workbench.mfceditor.editor.MFCEditor;
import de.dorrevia.mtext.workbench.mfceditor.model.AbstractFinishingOperationModel;
import de.dorrevia.mtext.workbench.mfceditor.model.FinishingOperationModel;
import de.dorrevia.mtext.workbench.mfceditor.model.FinishingOperationModelUP3i;
import de.dorrevia.mtext.workbench.mfceditor.model.MFCModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Spinner;

/**
 * This class provides a view of the current resource
 * 
 */
public class MFCView {

	// Model
	private MFCModel mMFCModel;

	private MFCEditor mMFCEditor;

	private MFCController mController;

	/**
	 * Kept in a field so stop can remove the same instance that start registered.
	 */
	private MFCModel.MFCModelListener mModelListener = new MFCModelListenerImpl();

	/**
	 * Operation views in display order; a view's position here decides whether its move-up and
	 * move-down actions are available.
	 */
	private List<AbstractFinishingOperationView> mOperations;

	// UI
	private GridLayout mLayout;

	/**
	 * System color from the display, used both for the error label and for the spinner text while
	 * its input is invalid.
	 */
	private Color mRed;

	/**
	 * Holds one expand item per operation view; items appear in creation order, which is why
	 * reordering rebuilds them all.
	 */
	private ExpandBar mBar;

	// Widgets

	private Button mCheckFlags;

	/**
	 * Items are added in enum values() order, so a selection index equals the enum ordinal; the
	 * modify listener and the model listener both rely on this mapping.
	 */
	private Combo mComboBoundaryConditions;
	private Combo mComboScope;

	/**
	 * The parent composite handed to start; stop disposes it together with all child widgets.
	 */
	private Composite mComposite;

	/**
	 * Checked means the object offset is omitted, and the spinner is then kept disabled.
	 */
	private Button mCheckObjectOffset;

	private Spinner mSpinnerObjectOffset;

	/**
	 * Hidden until the spinner's typed text fails validation, then shows the reason in red.
	 */
	private Label mLabelObjectOffsetError;

	/**
	 * scopeChanged enables or disables the children of this row and of the nested action composite
	 * as one group.
	 */
	private Composite mObjectOffsetComposite;

	private Composite mObjectOffsetActionComposite;

	/**
	 * Only wires the model and a controller bound to the editor's undo context; no widgets exist
	 * until start is called.
	 */
	public MFCView(MFCEditor editor, MFCModel model) {
		super();
		mMFCEditor = editor;
		mMFCModel = model;
		mOperations = new ArrayList<>();
		mController = new MFCController(mMFCModel, editor.getUndoContext());
	}

	public void start(final Composite composite) {

		mRed = composite.getDisplay().getSystemColor(SWT.COLOR_RED);

		// Initialize the model
		mMFCModel.addListener(mModelListener);

		// One two-column layout instance shared by the flags, boundary conditions, scope and
		// object offset rows, with no margins so the rows line up.
		mLayout = new GridLayout(2, false);
		mLayout.marginHeight = 0;
		mLayout.marginWidth = 0;

		mComposite = composite;

		// A single column stacks each row composite beneath the previous one.
		Layout layout = new GridLayout(1, false);
		mComposite.setLayout(layout);

		// Create the components and initialize listeners
		initializeComponents(mComposite);

		// Runs after every widget exists, since the model pushes its state through the listener,
		// and before widget listeners are attached, so those initial values reach no widget
		// listener.
		mController.initialize();

		addListenersToComponents();

		mComposite.layout();
	}

	/** Stops this view */
	public void stop() {

		// Dispose the model
		mMFCModel.removeListener(mModelListener);

		// Dispose UI
		mComposite.dispose();
	}

	/**
	 * Translates widget events into controller calls; the widgets themselves are updated later,
	 * when the model reports the change.
	 */
	private void addListenersToComponents() {

		mCheckFlags.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				mController.setProcessAsSpecifiedFlag(mCheckFlags.getSelection());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing

			}
		});

		mComboBoundaryConditions.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				// Converts the combo position back to the enum by ordinal, matching the order in
				// which the items were added.
				MediumFinishingControl.MFCBoundaryConditions cond = MediumFinishingControl.MFCBoundaryConditions.values()[mComboBoundaryConditions
						.getSelectionIndex()];

				mController.setBoundaryConditions(cond);

			}
		});

		mComboScope.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				MediumFinishingControl.MFCScope scope = MediumFinishingControl.MFCScope.values()[mComboScope
						.getSelectionIndex()];

				mController.setScope(scope);

			}
		});

		mCheckObjectOffset.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Passes true when the user ticks the box, meaning the offset is to be omitted.
				mController.omitObjectOffset(mCheckObjectOffset.getSelection());

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing

			}
		});

		mSpinnerObjectOffset.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Fires on spinner value changes and sends the numeric value; the modify listener
				// below only validates text and never calls the controller.
				mController.objectOffsetChanged(mSpinnerObjectOffset.getSelection());

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing

			}
		});

		// Validates typed text on every change. With minimum 0 and maximum Integer.MAX_VALUE, "-5"
		// parses and gets the minimum message ending in 0, while "abc" or "3000000000" fail
		// Integer.parseInt and get the not-numeric message, so the maximum branch cannot be
		// reached with these limits.
		mSpinnerObjectOffset.addModifyListener(e -> {

			String string = mSpinnerObjectOffset.getText();

			String message = null;

			// Check if the string is a number
			try {

				int value = Integer.parseInt(string);

				int maximum = mSpinnerObjectOffset.getMaximum();
				int minimum = mSpinnerObjectOffset.getMinimum();

				// Check if it's within the accepted range
				if (value > maximum)
					message = Messages.getString("MFCView_MaximumObjectOffset") + maximum;
				else if (value < minimum)
					message = Messages.getString("MFCView_MinimumObjectOffset") + minimum;

			} catch (Exception ex) {

				message = Messages.getString("MFCView_NotNumeric");
			}

			// Show the message
			if (message != null) {

				mSpinnerObjectOffset.setForeground(mRed);

				mLabelObjectOffsetError.setText(message);
				mLabelObjectOffsetError.setVisible(true);

			} else {

				mLabelObjectOffsetError.setVisible(false);

				// A null foreground restores the spinner's default text color after an error.
				mSpinnerObjectOffset.setForeground(null);

			}

		});
	}

	/**
	 * Creates the GUI components
	 */
	private void initializeComponents(final Composite composite) {

		// Creating each of the parts
		makeFlagsComposite(composite);

		makeBoundaryConditionsComposite(composite);

		makeScopeComposite(composite);

		makeObjectOffsetComposite(composite);

		makeOperationsComposite(composite);

	}

	/**
	 * Row with a label and the process-as-specified checkbox; the label's fixed width hint aligns
	 * it with the other rows.
	 */
	private Composite makeFlagsComposite(final Composite parent) {

		// Flags
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(mLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label labelFlags = new Label(composite, SWT.NONE);
		labelFlags.setText(Messages.getString("MFCView_ProcessAsSpecified"));
		labelFlags.pack();
		labelFlags.setLayoutData(createLabelGridData());

		mCheckFlags = new Button(composite, SWT.CHECK);
		mCheckFlags.setToolTipText(Messages.getString("MFCView_ProcessAsSpecifiedTooltip"));
		mCheckFlags.setLayoutData(createActionGridData());

		composite.layout();

		return composite;
	}

	private Composite makeBoundaryConditionsComposite(final Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(mLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label labelBoundaryConditions = new Label(composite, SWT.WRAP);
		labelBoundaryConditions.setText(Messages.getString("MFCView_BoundaryConditions"));
		labelBoundaryConditions.pack();
		labelBoundaryConditions.setLayoutData(createLabelGridData());

		mComboBoundaryConditions = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);

		for (MediumFinishingControl.MFCBoundaryConditions condition : MediumFinishingControl.MFCBoundaryConditions
				.values()) {

			// Each combo entry is looked up by a message key built from the enum constant name.
			mComboBoundaryConditions.add(Messages.getString("MFCView_BoundaryConditions." + condition.name()));

		}

		mComboBoundaryConditions.setLayoutData(createActionGridData());

		composite.layout();

		return composite;
	}

	/**
	 * Row for choosing the scope; only the selected-document scope enables the object offset row.
	 */
	private Composite makeScopeComposite(final Composite parent) {

		// What scope do the medium finishing operations have?
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(mLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label labelScope = new Label(composite, SWT.WRAP);
		labelScope.setText(Messages.getString("MFCView_Scope"));
		labelScope.pack();
		labelScope.setLayoutData(createLabelGridData());

		mComboScope = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);

		for (MediumFinishingControl.MFCScope scope : MediumFinishingControl.MFCScope.values()) {

			mComboScope.add(Messages.getString("MFCView_Scope." + scope.name()));
		}

		mComboScope.setLayoutData(createActionGridData());

		composite.layout();

		return composite;
	}

	/**
	 * The action cell holds its own three-column layout so the spinner, the omit checkbox and the
	 * error label sit side by side.
	 */
	private Composite makeObjectOffsetComposite(final Composite parent) {

		// Object offset
		mObjectOffsetComposite = new Composite(parent, SWT.NONE);
		mObjectOffsetComposite.setLayout(mLayout);
		mObjectOffsetComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label labelObjectOffset = new Label(mObjectOffsetComposite, SWT.WRAP);
		labelObjectOffset.setText(Messages.getString("MFCView_ObjectOffset"));
		labelObjectOffset.pack();
		labelObjectOffset.setLayoutData(createLabelGridData());

		// This is like an action
		mObjectOffsetActionComposite = new Composite(mObjectOffsetComposite, SWT.NONE);
		mObjectOffsetActionComposite.setLayoutData(createActionGridData());

		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		mObjectOffsetActionComposite.setLayout(layout);
		final GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
		// Replaces the layout data set a few lines above, so this cell fills and grabs space in
		// both directions without the 25-pixel height hint.
		mObjectOffsetActionComposite.setLayoutData(gd);

		mSpinnerObjectOffset = new Spinner(mObjectOffsetActionComposite, SWT.BORDER);
		mSpinnerObjectOffset.setMinimum(0);
		mSpinnerObjectOffset.setMaximum(Integer.MAX_VALUE);

		mCheckObjectOffset = new Button(mObjectOffsetActionComposite, SWT.CHECK);
		mCheckObjectOffset.setText(Messages.getString("MFCView_ObjectOffsetText"));

		mLabelObjectOffsetError = new Label(mObjectOffsetActionComposite, SWT.NONE);
		mLabelObjectOffsetError.setForeground(mRed);
		// The text is preset but the label stays hidden; the modify listener overwrites it with
		// the current message before showing it.
		mLabelObjectOffsetError.setText(Messages.getString("MFCView_MaximumObjectOffset") + Integer.MAX_VALUE); //$NON-NLS-1$
		mLabelObjectOffsetError.setVisible(false);

		return mObjectOffsetComposite;
	}

	/**
	 * Operations area: the expand bar spans both columns, with a vertical row of action buttons
	 * below it.
	 */
	private Composite makeOperationsComposite(final Composite parent) {

		// Model operations
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);

		// The operations
		mBar = new ExpandBar(composite, SWT.V_SCROLL);

		// The bar is created first because views built in the listener callbacks are attached to
		// mBar.
		mController.makeFinishingOperationTripletModels();

		GridData gridDataBar = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridDataBar.horizontalSpan = 2;
		mBar.setLayoutData(gridDataBar);

		// The actions
		Composite actions = new Composite(composite, SWT.NONE);
		actions.setLayout(new RowLayout(SWT.VERTICAL));
		GridData gridDataActionComposite = new GridData(SWT.CENTER, SWT.FILL, false, false);
		gridDataActionComposite.horizontalSpan = 2;
		actions.setLayoutData(gridDataActionComposite);

		// Buttons
		final Button buttonAddOperation = new Button(actions, SWT.PUSH);
		buttonAddOperation.setText(Messages.getString("MFCView_AddOperation"));
		buttonAddOperation.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				// No view is created here; the new operation appears when the model calls
				// operationAdded or operationAddedOnIndex.
				mController.addDefaultOperation();
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
				// nothing
			}
		});

		mBar.pack();

		mBar.setSpacing(6);

		// Layout the actions once they have been created
		actions.layout();

		return composite;
	}

	/**
	 * The fixed 200-pixel width keeps the labels of all rows the same width, so the controls start
	 * in one column.
	 */
	private static GridData createLabelGridData() {
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = 200;
		return data;
	}

	/**
	 * Controls fill their cell; the height hint gives rows a common height of 25 pixels.
	 */
	private static GridData createActionGridData() {
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 25;
		return data;
	}

	public void setFocus() {
		mCheckFlags.setFocus();

	}

	// #############################################
	//
	// Classes
	//
	// #############################################

	/** Listens to changes in the model */
	private class MFCModelListenerImpl implements MFCModel.MFCModelListener {

		/**
		 * Only bit 0x80 of the flags is shown, for example flags 0x81 tick the box and 0x01 clear
		 * it.
		 */
		@Override
		public void flagsChanged(int newFlags) {
			// 0x80: process as specified
			if ((newFlags & 0x80) == 0)
				mCheckFlags.setSelection(false);
			else
				mCheckFlags.setSelection(true);

		}

		@Override
		public void scopeChanged(MediumFinishingControl.MFCScope newScope) {

			// The ordinal is the combo index, because the items were added in values() order.
			mComboScope.select(newScope.ordinal());

			// Disable the object offset if this is not the selected document scope
			if (newScope == MediumFinishingControl.MFCScope.DOCUMENT_LEVEL_SELECTED_DOCUMENT) {

				// Everything is enabled
				for (Control c : mObjectOffsetComposite.getChildren())
					c.setEnabled(true);

				for (Control c : mObjectOffsetActionComposite.getChildren())
					c.setEnabled(true);

				// Don't enable spinner if the checkbox is checked
				mSpinnerObjectOffset.setEnabled(!mCheckObjectOffset.getSelection());

			} else {

				for (Control c : mObjectOffsetComposite.getChildren())
					c.setEnabled(false);

				for (Control c : mObjectOffsetActionComposite.getChildren())
					c.setEnabled(false);

			}

		}

		@Override
		public void operationAdded(AbstractFinishingOperationModel newFinishingOperationTripletModel) {

			// Creates the view class matching the model type; a model of any other type is ignored
			// and gets no view.
			if (newFinishingOperationTripletModel instanceof FinishingOperationModel) {

				mOperations.add(new FinishingOperationView(mMFCEditor, mBar,
						(FinishingOperationModel) newFinishingOperationTripletModel));

			} else if (newFinishingOperationTripletModel instanceof FinishingOperationModelUP3i) {

				mOperations.add(new FinishingOperationViewUP3i(mMFCEditor, mBar,
						(FinishingOperationModelUP3i) newFinishingOperationTripletModel));

			} else
				return;

			// The new view is last. With three views it sits at index 2, so views 1 and 2 are
			// refreshed, because view 1 now has a next operation; a lone view at index 0 gets
			// neither direction.
			int index = mOperations.size() - 1;

			// Check if there's enough elements in the list to modify the boolean checks
			if (index > 0) {

				updateActionsAvailability(mOperations.get(index - 1), mOperations.get(index));

			} else {

				updateActionsAvailability(mOperations.get(index));

			}
		}

		@Override
		public void boundaryConditionsChanged(MediumFinishingControl.MFCBoundaryConditions newConditions) {

			mComboBoundaryConditions.select(newConditions.ordinal());

		}

		@Override
		public void operationDeleted(AbstractFinishingOperationModel finishingOperationTripletModel) {
			// Returns quietly when no view wraps this model.
			AbstractFinishingOperationView operationExpandItem = findExpandItem(finishingOperationTripletModel);

			if (operationExpandItem == null)
				return;

			ExpandItem item = operationExpandItem.getExpandItem();

			// Delete the view from the bar
			item.getControl().dispose();
			item.dispose();

			// Position is taken before removal so the neighbours whose availability changes can be
			// found.
			int index = mOperations.indexOf(operationExpandItem);
			mOperations.remove(index);

			if (!(mOperations.isEmpty())) {

				// Removing the first view strips the new first view of its previous operation; for
				// example, deleting index 3 of four views leaves size 3, equal to the index, so
				// view 2 loses its next operation. A removal in the middle leaves both neighbours'
				// availability unchanged.
				if (index == 0) {
					updateActionsAvailability(mOperations.get(index));
				}
				// The last operation was removed
				else if (index == mOperations.size()) {
					updateActionsAvailability(mOperations.get(index - 1));
				}

			}

		}

		@Override
		public void operationOrderChanged(AbstractFinishingOperationModel finishingOperationTripletModel, int offset) {

			// In order to effectively change the order in the list we have to remove all
			// items
			// and re add them

			// Remove the items from the GUI
			for (AbstractFinishingOperationView operationExpandItem : mOperations)
				operationExpandItem.disposeExpandItem();

			// Swaps the moved view with the one offset positions away, for example index 1 with
			// offset -1 swaps positions 0 and 1.
			AbstractFinishingOperationView origin = findExpandItem(finishingOperationTripletModel);
			int index = mOperations.indexOf(origin);

			AbstractFinishingOperationView target = mOperations.get(index + offset);

			// Change the elements of the lists
			mOperations.set(index, target);
			mOperations.set(index + offset, origin);

			// Once changed push the elements once again to the GUI
			for (AbstractFinishingOperationView operationExpandItem : mOperations)
				operationExpandItem.makeNewExpandItem(mBar);

			// Only the two swapped views change position, so only they are refreshed.
			updateActionsAvailability(target, origin);
		}

		/**
		 * Matches by identity, not equals, so each model maps to exactly the view built for it.
		 */
		private AbstractFinishingOperationView findExpandItem(
				AbstractFinishingOperationModel finishingOperationTripletModel) {
			for (AbstractFinishingOperationView operationExpandItem : mOperations) {

				if (finishingOperationTripletModel == operationExpandItem.getTripletModel()) {
					return operationExpandItem;
				}
			}

			return null;
		}

		@Override
		public void objectOffsetOmitChanged(boolean selection) {
			mCheckObjectOffset.setSelection(selection);

			// Also update the spinner value
			// Do this to preserve the value entered in it
			if (!selection)
				mController.objectOffsetChanged(mSpinnerObjectOffset.getSelection());

			// Don't enable spinner if the checkbox is checked
			mSpinnerObjectOffset.setEnabled(!selection && mCheckObjectOffset.isEnabled());

		}

		@Override
		public void objectOffsetChanged(int offsetValue) {

			// Writes to the spinner only when the value differs from what it already shows.
			if (mSpinnerObjectOffset.getSelection() != offsetValue)
				mSpinnerObjectOffset.setSelection(offsetValue);

		}

		@Override
		public void operationAddedOnIndex(AbstractFinishingOperationModel model, int index) {

			// If the index is somewhere on the middle of the list we should
			// delete all the operation views to redraw them once again
			if (index != mOperations.size()) {

				if (model instanceof FinishingOperationModel) {

					mOperations.add(index,
							new FinishingOperationView(mMFCEditor, mBar, (FinishingOperationModel) model));

				} else if (model instanceof FinishingOperationModelUP3i) {

					mOperations.add(index,
							new FinishingOperationViewUP3i(mMFCEditor, mBar, (FinishingOperationModelUP3i) model));

				} else
					return;

				// Remove the items from the GUI
				for (AbstractFinishingOperationView operationExpandItem : mOperations)
					operationExpandItem.disposeExpandItem();

				// Once changed push the elements once again to the GUI
				for (AbstractFinishingOperationView operationExpandItem : mOperations)
					operationExpandItem.makeNewExpandItem(mBar);

			} // Else if it's the last item, add it on a normal basis
			else
				operationAdded(model);

			// Check the availability of options after being added
			if (mOperations.size() > 1) {
				// Refreshes the inserted view and one neighbour: at index 0 the view after it,
				// which gains a previous operation; elsewhere the view before it, which gains a
				// next operation.
				updateActionsAvailability(mOperations.get(index), mOperations.get((index == 0 ? 1 : index - 1)));
			} else
				updateActionsAvailability(mOperations.get(index));

		}

		@Override
		public void dirtyStateChanged() {
			// The editor's dirty marker is recomputed whenever the model reports a dirty-state
			// change.
			mMFCEditor.updateDirty();
		}

		private boolean hasNextOperation(int index) {

			if (mOperations.size() > index + 1)
				return true;
			else
				return false;
		}

		private boolean hasPreviousOperation(int index) {

			if (index > 0)
				return true;
			else
				return false;
		}

		/**
		 * Each view learns whether it has a previous and a next operation from its current index;
		 * with three views, index 0 gets (false, true) and index 2 gets (true, false).
		 */
		private void updateActionsAvailability(AbstractFinishingOperationView... operations) {
			for (AbstractFinishingOperationView view : operations) {
				int index = mOperations.indexOf(view);
				view.updateButtonsAvailability(hasPreviousOperation(index), hasNextOperation(index));
			}
		}
	}
}
