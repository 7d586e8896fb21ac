/*
 * Builds an SWT form inside an expand-bar item for editing one finishing-operation triplet. The
 * form has read-only combos for type, option and reference, spinners with device-default
 * checkboxes for count and offset, and a text field for positions. User actions go to a
 * FinishingOperationController, which works on the FinishingOperationModel. The model reports back
 * through the inner listener, which selects combo entries, sets spinner values, enables or
 * disables spinners and shows position errors. The spinner modify listeners only check the typed
 * text and show a red message; values reach the controller through selection events, the default
 * checkboxes and the positions focus listener.
 */
package de.dorrevia.mtext.workbench.mfceditor.gui;

import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet;
import de.dorrevia.mtext.workbench.mfceditor.Messages;
import de.dorrevia.mtext.workbench.mfceditor.controller.FinishingOperationController;
import de.dorrevia.mtext.workbench.mfceditor.editor.MFCEditor;
import de.dorrevia.mtext.workbench.mfceditor.model.FinishingOperationModel;
import de.dorrevia.mtext.workbench.mfceditor.model.MFCEditorConstants;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * View for finishing operation triplets.
 *
 */
public class FinishingOperationView extends AbstractFinishingOperationView {

    /**
     * Same model instance that is passed to the base class. It is kept with its concrete type so
     * the listener can be registered and getTripletModel can return FinishingOperationModel.
     */
    private FinishingOperationModel mTripletModel;

    // Controller
    private FinishingOperationController mController;

    // Listener
    private FinishingOperationModel.FinishingOperationTripletModelListener mModelListener = new FinishingOperationTripletModelListenerImpl();

    /**
     * Grid composite holding the whole form; it becomes the control of the expand item and is
     * reused when makeNewExpandItem builds a replacement item.
     */
    private Composite mOperationComposite;

    // Colors
    private Color mRed;
    /**
     * System colors belong to the display, so they are fetched once and not disposed here. Red
     * marks invalid input; black restores the positions text, while the spinners are reset by
     * passing null.
     */
    private Color mBlack;

    // Components
    private Combo mComboOperationType;
    private Combo mComboOperationOption;
    private Combo mComboOperationReference;
    private Spinner mSpinnerCount;
    /**
     * When checked, the model callback disables the count spinner.
     */
    private Button mCheckCountDefault;
    /**
     * Hidden until the count spinner's modify listener finds a problem.
     */
    private Label mLabelCountError;
    private Spinner mSpinnerOffset;
    private Button mCheckOffsetDefault;
    private Label mLabelOffsetError;
    /**
     * Holds positions as comma-separated numbers; its text goes to the controller only when focus
     * is lost.
     */
    private Text mTextPositions;
    private Label mLabelPositionsError;



    /**
     * The order matters: widgets are built first, then listeners are attached to them, and only
     * then is the controller initialized, so any model callbacks it causes find every widget in
     * place.
     */
    public FinishingOperationView(MFCEditor plugin, ExpandBar bar, FinishingOperationModel tripletModel) {
        super(plugin, bar, tripletModel);
        mTripletModel = tripletModel;
        // Add model listener;
        mTripletModel.addListener(mModelListener);

        // The controller is given the model and the editor's undo context.
        mController = new FinishingOperationController(tripletModel, plugin.getUndoContext());

        mRed = bar.getDisplay().getSystemColor(SWT.COLOR_RED);
        mBlack = bar.getDisplay().getSystemColor(SWT.COLOR_BLACK);
        initialize(bar);
        addListenersToComponents();
        mController.initialize();
        // mExpanded is inherited and is applied only after the item and its control exist.
        mExpandItem.setExpanded(mExpanded);
        // The flags make the bar lay out all of its descendants as well as itself.
        bar.layout(true,true);
    }


    @Override
    public FinishingOperationModel getTripletModel() {
        return mTripletModel;
    }

    private void addListenersToComponents() {
        mComboOperationType.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // The combo items were added in values() order, so selection index i maps to
                // values()[i]; with a read-only combo the index always refers to one of those
                // entries.
                FinishingOperationTriplet.FinishingOperationType type =
                        FinishingOperationTriplet.FinishingOperationType.values()[mComboOperationType.getSelectionIndex()];
                mController.setOperationType(type);
            }
        });

        mComboOperationOption.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                FinishingOperationTriplet.FinishingOperationOption option =
                        FinishingOperationTriplet.FinishingOperationOption.values()[mComboOperationOption.getSelectionIndex()];
                mController.setOperationOption(option);
            }
        });

        mComboOperationReference.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                FinishingOperationTriplet.FinishingOperationReferenceCornerOrEdge reference =
                        FinishingOperationTriplet.FinishingOperationReferenceCornerOrEdge.values()[mComboOperationReference.getSelectionIndex()];
                mController.setOperationReference(reference);
            }
        });

        // Checks the raw spinner text against the spinner's own range. For example, with minimum
        // 1, typing "0" shows the minimum message followed by "1". Empty or non-numeric text makes
        // parseInt throw, which shows the not-numeric message instead.
        mSpinnerCount.addModifyListener(e -> {
                    String string = mSpinnerCount.getText();
                    String message = null;
                    try {
                        int value = Integer.parseInt(string);
                        int maximum = mSpinnerCount.getMaximum();
                        int minimum = mSpinnerCount.getMinimum();
                        if (value > maximum)
                            message = Messages.getString("FinishingOperationView_MaximumCountMessage") + maximum; //$NON-NLS-1$
                        else if (value < minimum)
                            message = Messages.getString("FinishingOperationView_MinimumCountMessage") + minimum; //$NON-NLS-1$
                    } catch (Exception e1) {
                        message = Messages.getString("FinishingOperationView_NotNumericInput"); //$NON-NLS-1$
                    }
                    if (message != null) {
                        mSpinnerCount.setForeground(mRed);
                        mLabelCountError.setText(message);
                        mLabelCountError.setVisible(true);
                    }
                    else {
                        mLabelCountError.setVisible(false);
                        // Passing null restores the platform's default foreground.
                        mSpinnerCount.setForeground(null);
                    }
                }
        );

        // Same check as for the count, against the offset range. With minimum 0, typing "-3" shows
        // the minimum-offset message followed by "0".
        mSpinnerOffset.addModifyListener(e -> {
                    String string = mSpinnerOffset.getText();
                    String message = null;
                    try {
                        int value = Integer.parseInt(string);
                        int maximum = mSpinnerOffset.getMaximum();
                        int minimum = mSpinnerOffset.getMinimum();
                        if (value > maximum)
                            message = Messages.getString("FinishingOperationView_MaximumOffset") + maximum; //$NON-NLS-1$
                        else if (value < minimum)
                            message = Messages.getString("FinishingOperationView_MinimumOffset") + minimum; //$NON-NLS-1$
                    } catch (Exception e1) {
                        message = Messages.getString("FinishingOperationView_NotNumericInput"); //$NON-NLS-1$
                    }
                    if (message != null) {
                        mSpinnerOffset.setForeground(mRed);
                        mLabelOffsetError.setText(message);
                        mLabelOffsetError.setVisible(true);
                    }
                    else {
                        mLabelOffsetError.setVisible(false);
                        mSpinnerOffset.setForeground(null);
                    }
                }
        );

        mSpinnerCount.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // getSelection returns the spinner's value, which is kept within its range, not
                // the raw typed text.
                mController.setOperationCount(mSpinnerCount.getSelection());
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // left out on purpose
            }
        });

        mCheckCountDefault.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Passes the checkbox state together with the current spinner value.
                mController.setDefaultOperationCount(mCheckCountDefault.getSelection(), mSpinnerCount.getSelection());
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // left out on purpose
            }
        });

        mSpinnerOffset.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                mController.setOperationOffset(mSpinnerOffset.getSelection());
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // left out on purpose
            }
        });

        // SelectionAdapter is used so that only widgetSelected needs a body.
        mCheckOffsetDefault.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                mController.setDefaultOperationOffset(mCheckOffsetDefault.getSelection(), mSpinnerOffset.getSelection());
            }
        });

        mTextPositions.addFocusListener(new FocusListener() {

            // Text at focus gain, so only actual changes are passed to the controller.
            String temp = ""; //$NON-NLS-1$

            @Override
            public void focusLost(FocusEvent e) {
                // Sends the text only when it differs from the text at focus gain. If the field
                // held "1,2" on entry and still holds "1,2" on exit, the controller is not called.
                if (!temp.equals(mTextPositions.getText())) {
                    mController.positionsChanged(mTextPositions.getText());
                }
                // mButtonsComposite is inherited from the base class; it is laid out again after
                // each focus loss.
                mButtonsComposite.layout(true, true);
            }

            @Override
            public void focusGained(FocusEvent e) {
                temp = mTextPositions.getText();
            }
        });
    }

    /**
     * Builds a two-column grid with a label on the left and its control on the right for each row,
     * then wraps the grid in a new expand item.
     */
    private void initialize(ExpandBar bar) {
        mOperationComposite = new Composite(bar, SWT.NONE);

        // Layout
        GridLayout layout = new GridLayout(2, false);
        mOperationComposite.setLayout(layout);

        GridData gridDataLabel = new GridData(SWT.FILL, SWT.CENTER, false, true);
        // Fixed label width of 150 keeps the control column aligned; every row is 30 pixels high.
        gridDataLabel.widthHint = 150;
        gridDataLabel.heightHint = 30;
        GridData gridDataAction = new GridData(SWT.FILL, SWT.FILL, true, true);
        // A minimum width of zero lets the control column shrink with the bar.
        gridDataAction.minimumWidth = 0;
        gridDataAction.heightHint = 30;



        // Operation type
        Label labelOperationType = new Label(mOperationComposite, SWT.NONE);
        labelOperationType.setText(Messages.getString("FinishingOperationView_OperationType")); //$NON-NLS-1$
        labelOperationType.setLayoutData(gridDataLabel);
        mComboOperationType = new Combo(mOperationComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Items are added in enum declaration order, and the listeners rely on this order for
        // their index and ordinal mapping. Each display string is looked up by the constant's
        // name.
        for (FinishingOperationTriplet.FinishingOperationType type : FinishingOperationTriplet.FinishingOperationType.values()) {
            mComboOperationType.add(Messages.getString("FinishingOperationView_OperationType." + type.name()));     //$NON-NLS-1$
        }
        mComboOperationType.setVisibleItemCount(7);
        mComboOperationType.setLayoutData(gridDataAction);

        // Operation option
        Label labelOperationOption = new Label(mOperationComposite, SWT.NONE);
        labelOperationOption.setText(Messages.getString("FinishingOperationView_OperationOption")); //$NON-NLS-1$
        labelOperationOption.setLayoutData(gridDataLabel);
        mComboOperationOption = new Combo(mOperationComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        for (FinishingOperationTriplet.FinishingOperationOption option : FinishingOperationTriplet.FinishingOperationOption.values()) {
            mComboOperationOption.add(Messages.getString("FinishingOperationView_OperationOption." + option.name()));  //$NON-NLS-1$
        }
        mComboOperationOption.setVisibleItemCount(7);
        mComboOperationOption.setLayoutData(gridDataAction);

        // Operation reference
        Label labelReference = new Label(mOperationComposite, SWT.NONE);
        labelReference.setText(Messages.getString("FinishingOperationView_Reference")); //$NON-NLS-1$
        labelReference.setLayoutData(gridDataLabel);
        mComboOperationReference = new Combo(mOperationComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        for (FinishingOperationTriplet.FinishingOperationReferenceCornerOrEdge reference : FinishingOperationTriplet.FinishingOperationReferenceCornerOrEdge.values()) {
            mComboOperationReference.add(Messages.getString("FinishingOperationView_Reference." + reference.name()));  //$NON-NLS-1$
        }
        mComboOperationReference.setVisibleItemCount(7);
        mComboOperationReference.setLayoutData(gridDataAction);

        // Operation count
        Label labelOperationCount = new Label(mOperationComposite, SWT.NONE);
        labelOperationCount.setText(Messages.getString("FinishingOperationView_OperationCount")); //$NON-NLS-1$
        labelOperationCount.setLayoutData(gridDataLabel);
        // Nested three-column grid holding spinner, checkbox and error label. Zero margins keep it
        // aligned with the other rows.
        Composite compositeCount = new Composite(mOperationComposite, SWT.NONE);
        GridLayout layoutCount = new GridLayout(3, false);
        layoutCount.marginWidth = 0;
        layoutCount.marginHeight = 0;
        compositeCount.setLayout(layoutCount);
        compositeCount.setLayoutData(gridDataAction);
        mSpinnerCount = new Spinner( compositeCount, SWT.BORDER);
        // The modify listener reads this range (1 to MAXIMUM_OPERATION_COUNT) back to build its
        // messages.
        mSpinnerCount.setMinimum(1);
        mSpinnerCount.setMaximum(MFCEditorConstants.MAXIMUM_OPERATION_COUNT);
        mCheckCountDefault = new Button(compositeCount, SWT.CHECK);
        mCheckCountDefault.setText(Messages.getString("FinishingOperationView_DeviceDefault")); //$NON-NLS-1$
        mLabelCountError = new Label(compositeCount, SWT.NONE);
        // The label starts hidden, and the modify listener replaces this text before showing it. A
        // hidden control still takes grid space, so the text also sizes the cell.
        mLabelCountError.setText("Maximum value of the operation count is 0x7A = 122");  //$NON-NLS-1$
        mLabelCountError.setForeground(mRed);
        mLabelCountError.setVisible(false);

        // Axis offset
        Label labelOffset = new Label(mOperationComposite, SWT.NONE);
        labelOffset.setText(Messages.getString("FinishingOperationView_AxisOffset")); //$NON-NLS-1$
        labelOffset.setLayoutData(gridDataLabel);
        Composite compositeOffset = new Composite(mOperationComposite, SWT.NONE);
        // Four columns: spinner, unit label, checkbox and error label.
        GridLayout layoutOffset = new GridLayout(4, false);
        layoutOffset.marginWidth = 0;
        layoutOffset.marginHeight = 0;
        compositeOffset.setLayout(layoutOffset);
        compositeOffset.setLayoutData(gridDataAction);
        mSpinnerOffset = new Spinner( compositeOffset, SWT.BORDER);
        mSpinnerOffset.setMinimum(0);
        mSpinnerOffset.setMaximum(MFCEditorConstants.MAXIMUM_OPERATION_OFFSET);
        new Label(compositeOffset, SWT.NONE).setText("[mm]"); //$NON-NLS-1$
        mCheckOffsetDefault = new Button(compositeOffset, SWT.CHECK);
        mCheckOffsetDefault.setText(Messages.getString("FinishingOperationView_DeviceDefault")); //$NON-NLS-1$
        mLabelOffsetError = new Label(compositeOffset, SWT.NONE);
        // The starting text is overwritten by the offset modify listener before the label becomes
        // visible.
        mLabelOffsetError.setText("Maximum value of the operation count is 0x7A = 122");  //$NON-NLS-1$
        mLabelOffsetError.setForeground(mRed);
        mLabelOffsetError.setVisible(false);

        // Operation positions
        Label labelPosition = new Label(mOperationComposite, SWT.NONE);
        labelPosition.setText(Messages.getString("FinishingOperationView_OperationPositions")); //$NON-NLS-1$
        labelPosition.setLayoutData(gridDataLabel);
        Composite compositePositions = new Composite(mOperationComposite, SWT.NONE);
        GridLayout layoutPositions = new GridLayout(1, false);
        layoutPositions.marginWidth = 0;
        layoutPositions.marginHeight = 0;
        compositePositions.setLayout(layoutPositions);
        // The positions cell is top-aligned and spans two grid rows; it stacks the text field
        // above its error label.
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, true);
        gd.verticalSpan = 2;
        compositePositions.setLayoutData(gd);
        mTextPositions = new Text(compositePositions, SWT.BORDER);
        mTextPositions.setToolTipText(Messages.getString("FinishingOperationView_OperationPositionsTooltip")); //$NON-NLS-1$
        mTextPositions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        mLabelPositionsError = new Label(compositePositions, SWT.NONE);
        // Replaced by the message from the model listener before it is shown.
        mLabelPositionsError.setText("Number of specified positions must match operation count");  //$NON-NLS-1$
        mLabelPositionsError.setForeground(mRed);
        mLabelPositionsError.setVisible(false);


        // Buttons
        makeButtons(mOperationComposite);

        mExpandItem = new ExpandItem(bar, SWT.NONE);
        // No type is selected yet, so getText returns an empty string here; operationTypeChanged
        // rewrites the title once a type is set.
        mExpandItem.setText(Messages.getString("FinishingOperationView_FinishingOperation") + mComboOperationType.getText() +")");      //$NON-NLS-1$ //$NON-NLS-2$
        // An expand item does not size itself, so its height is taken from the composite's
        // preferred size.
        mExpandItem.setHeight(mOperationComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        mExpandItem.setControl(mOperationComposite);
    }


    @Override
    public void makeNewExpandItem(ExpandBar bar) {
        // Wraps the existing composite in a fresh item, using the same title and height as
        // initialize, and restores the expanded state.
        mExpandItem = new ExpandItem(bar, SWT.NONE);
        mExpandItem.setText(Messages.getString("FinishingOperationView_FinishingOperation") + mComboOperationType.getText() +")");      //$NON-NLS-1$ //$NON-NLS-2$
        mExpandItem.setHeight(mOperationComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        mExpandItem.setControl(mOperationComposite);
        mExpandItem.setExpanded(mExpanded);
    }

    /*****************************************************************************************************************
     * Model listener
     *****************************************************************************************************************/
    private class FinishingOperationTripletModelListenerImpl implements FinishingOperationModel.FinishingOperationTripletModelListener {

        @Override
        public void operationTypeChanged(FinishingOperationTriplet.FinishingOperationType newType) {
            // The ordinal is the combo index because the items were added in values() order.
            mComboOperationType.select(newType.ordinal());
            // The title is rebuilt from the new type's display string, so it stays in step with
            // the combo.
            mExpandItem.setText(Messages.getString("FinishingOperationView_FinishingOperation") + Messages.getString("FinishingOperationView_OperationType." + newType) + ")");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        @Override
        public void operationOptionChanged(FinishingOperationTriplet.FinishingOperationOption newOption) {
            mComboOperationOption.select(newOption.ordinal());
        }

        @Override
        public void operationReferenceChanged(FinishingOperationTriplet.FinishingOperationReferenceCornerOrEdge newReference) {
            mComboOperationReference.select(newReference.ordinal());
        }

        @Override
        public void operationCountChanged(Integer newCount) {
            int newValue;
            // A null count becomes 0. Spinner minimum is 1, and setSelection keeps values inside
            // the range, so the spinner shows 1.
            if (newCount == null) {
                newValue = 0;
            }
            else {
                newValue = newCount.intValue();
            }
            // Writes only when the value differs.
            if (mSpinnerCount.getSelection() != newValue) {
                mSpinnerCount.setSelection(newValue);
            }
            // Positions are checked against the count, so each count change triggers revalidation.
            mController.validatePositions();
        }

        @Override
        public void operationCountDefaultSet(boolean selection) {
            mCheckCountDefault.setSelection(selection);
            // A default count makes the spinner read-only; validation runs again because the count
            // in effect has changed.
            mSpinnerCount.setEnabled(!selection);
            mController.validatePositions();
        }

        @Override
        public void operationOffsetChanged(Integer newOffset) {
            int newValue;
            // A null offset becomes 0, which is also the spinner's minimum.
            if (newOffset == null) {
                newValue = 0;
            }
            else {
                newValue = newOffset.intValue();
            }
            if (mSpinnerOffset.getSelection() != newValue) {
                mSpinnerOffset.setSelection(newValue);
            }
        }

        @Override
        public void operationOffsetDefaultSet(boolean set) {
            mCheckOffsetDefault.setSelection(set);
            // A default offset disables the spinner; unlike the count, no position validation
            // follows.
            mSpinnerOffset.setEnabled(!set);
        }

        @Override
        public void positionsChanged(int[] positions, boolean isValid, String message) {

            if (isValid) {
                mLabelPositionsError.setVisible(false);
                mTextPositions.setForeground(mBlack);
                // Valid positions are joined with commas, so {10, 20, 30} becomes "10,20,30"; null
                // clears the field.
                String text = ""; //$NON-NLS-1$
                if (positions == null) {
                    mTextPositions.setText(text);
                    return;
                }
                for (int i=0; i<positions.length-1; i++) {
                    text += positions[i] + ","; //$NON-NLS-1$
                }
                text += positions[positions.length-1];
                mTextPositions.setText(text);
            }
            else {
                // On invalid input the user's text is kept and colored red. The message label is
                // shown, and the composite is laid out again because the label's text changed.
                mLabelPositionsError.setForeground(mRed);
                mLabelPositionsError.setText(message);
                mLabelPositionsError.setVisible(true);
                mTextPositions.setForeground(mRed);
                mOperationComposite.layout(true, true);
            }
        }

        @Override
        public void positionsValidated(boolean isValid, String message) {
            // Changes only the colors and the error label, never the text; unlike positionsChanged
            // it does not lay the composite out again.
            if (isValid) {
                mLabelPositionsError.setVisible(false);
                mTextPositions.setForeground(mBlack);
            }
            else {
                mLabelPositionsError.setForeground(mRed);
                mLabelPositionsError.setText(message);
                mLabelPositionsError.setVisible(true);
                mTextPositions.setForeground(mRed);
            }
        }
    }

}
