/*
 * Panel pairing a combo box of five line-spacing choices with a spinner whose model depends on the
 * choice, and converting between a LineSpacing value and those controls. localize fills the combo,
 * and its item order fixes the indices 0 to 4 that updateLineSpacingSpiner, getLineSpacing and
 * setLineSpacing all switch on. Picking an item reconfigures the spinner unless mInitializing is
 * set. setLineSpacing sets up the spinner itself after choosing an index. localize must run before
 * setLineSpacing, because selecting an index in an empty combo box throws.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.swing.EnhancedJComboBox;
import de.dorrevia.mtext.editor.device.swing.EnhancedJSpinner;
import de.dorrevia.mtext.editor.model.LineSpacing;
import de.dorrevia.mtext.editor.model.LineSpacing.LineSpacingType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.text.DefaultFormatterFactory;

public class SwingParagraphLineSpacingPanel extends JPanel {
	private EnhancedJComboBox comboLineSpacingType = null;
	private EnhancedJSpinner spinLineSpacing = null;
	private final DefaultFormatterFactory mUnitFormaterFactory;
	private final DefaultFormatterFactory mPercentFormatterFactory;
	private final SpinnerUnitValueModel.ValidationCallback mValidationCallback;
	/**
	 * Set while localize adds items, so the action event fired when the first item lands in the
	 * empty combo does not reconfigure the spinner.
	 */
	private boolean mInitializing;
	/**
	 * Lower bound for fixed spacing: zero in internal units, with no upper bound passed alongside
	 * it.
	 */
	private static final UnitValue ZERO_MINUMUM = new UnitValue(0.0, UnitValue.INTERNAL); // TODO extract this to UnitValue as constant

	SwingParagraphLineSpacingPanel(DefaultFormatterFactory unitFormaterFactory, DefaultFormatterFactory percentFormatFactory,
			SpinnerUnitValueModel.ValidationCallback validationCallback) {
		mUnitFormaterFactory = unitFormaterFactory;
		mValidationCallback = validationCallback;
		setLayout(new BorderLayout());
		Component liniSpacingType = getComboLineSpacingType();
		add(liniSpacingType, BorderLayout.WEST);
		Component lineSpacing = getLineSpacingValue();
		add(lineSpacing, BorderLayout.EAST);
		mPercentFormatterFactory = percentFormatFactory;
	}

	private Component getLineSpacingValue() {
		if (spinLineSpacing == null) {
			spinLineSpacing = new EnhancedJSpinner();
		}
		return spinLineSpacing;
	}

	private Component getComboLineSpacingType() {
		if (comboLineSpacingType == null) {
			comboLineSpacingType = new EnhancedJComboBox();
			comboLineSpacingType.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (!mInitializing) {
						updateLineSpacingSpiner();
					}
				}
			});
		}
		return comboLineSpacingType;
	}

	/**
	 * Enables the spinner only for fixed (index 3) and percent (index 4), since the three presets
	 * carry their own value. Fixed starts at 0 cm with a zero minimum, and percent starts at 100
	 * within 0 to 300.
	 */
	protected void updateLineSpacingSpiner() {
		switch (comboLineSpacingType.getSelectedIndex()) {
		case 0: // Single
		case 1: // 1.5 lines
		case 2: // Double
			spinLineSpacing.setEnabled(false);
			break;

		case 3: // Fix
			spinLineSpacing.setEnabled(true);
			setupUnitValueSpinner(spinLineSpacing, 0, ZERO_MINUMUM, null, mUnitFormaterFactory);
			break;

		case 4: // Percent
			spinLineSpacing.setEnabled(true);
			SwingUtil.setupNumberSpinner(spinLineSpacing, 100.0, 0, 300, mPercentFormatterFactory);
			break;
		}
	}

	void localize(SwingLocalizator mLocalizator) {
		mInitializing = true;
		try {
			String simple = mLocalizator.getString("ParagraphDialogLINE_SPACING_TYPE_SINGLE");
			comboLineSpacingType.addItem(simple);
			String oneAndHalf = mLocalizator.getString("ParagraphDialogLINE_SPACING_TYPE_ONE_AND_HALF");
			comboLineSpacingType.addItem(oneAndHalf);
			String doubled = mLocalizator.getString("ParagraphDialogLINE_SPACING_TYPE_DOUBLE");
			comboLineSpacingType.addItem(doubled);
			String fix = mLocalizator.getString("ParagraphDialogLINE_SPACING_TYPE_FIXED");
			comboLineSpacingType.addItem(fix);
			String percent = mLocalizator.getString("ParagraphDialogLINE_SPACING_TYPE_PERCENT");
			comboLineSpacingType.addItem(percent);
		} finally {
			mInitializing = false;
		}
	}

	/**
	 * Maps the combo index back to a model value: 1.5 lines becomes percent 150 and double becomes
	 * 200. Percent truncates the spinner's Double, so 125.7 yields 125. Fixed converts the
	 * spinner's UnitValue to internal units and truncates to int. With no selection (index -1) no
	 * case matches and null is returned.
	 */
	public LineSpacing getLineSpacing() {
		switch (comboLineSpacingType.getSelectedIndex()) {
		case 0: // Single
			return LineSpacing.DEFAULT;
		case 1: // 1.5 lines
			return new LineSpacing(150, LineSpacingType.PERCENT);
		case 2: // Double
			return new LineSpacing(200, LineSpacingType.PERCENT);
		case 4:
			Double value = (Double) spinLineSpacing.getValue();
			return new LineSpacing(value.intValue(), LineSpacingType.PERCENT);
		case 3:
			return new LineSpacing((int) ((UnitValue) spinLineSpacing.getValue()).getValue(UnitValue.INTERNAL), LineSpacingType.FIX);
		}
		return null;
	}

	/**
	 * Chooses the combo index first, which may run the listener and set up the spinner for that
	 * choice, then sets up the spinner again with the real value. Percent 100 counts as single,
	 * and 150 or 200 as the presets. Any other percent, say 120, selects index 4 and shows 120.
	 * null or the default type only selects single.
	 */
	public void setLineSpacing(LineSpacing value) {
		if (value == null || value.getType() == LineSpacingType.DEFAULT) {
			comboLineSpacingType.setSelectedIndex(0);
		} else if (value.getType() == LineSpacingType.PERCENT) {
			if (value.getValue() == 100) {
				comboLineSpacingType.setSelectedIndex(0); // Simple
			} else if (value.getValue() == 150) {
				comboLineSpacingType.setSelectedIndex(1); // 1.5 lines
			} else if (value.getValue() == 200) {
				comboLineSpacingType.setSelectedIndex(2); // Double
			} else {
				comboLineSpacingType.setSelectedIndex(4); // Percent
			}
			SwingUtil.setupNumberSpinner(spinLineSpacing, value.getValue(), 0, 300, mPercentFormatterFactory);
		} else {
			comboLineSpacingType.setSelectedIndex(3); // Fix
			// Stored fixed values are in internal units; they are converted to centimetres because
			// setupUnitValueSpinner wraps the double it gets as a centimetre UnitValue.
			setupUnitValueSpinner(spinLineSpacing, (new UnitValue(value.getValue(), UnitValue.INTERNAL)).getValue(UnitValue.CM),
					ZERO_MINUMUM, null, mUnitFormaterFactory);
		}
	}

	/**
	 * Replaces the spinner's model with a unit-value model that steps by 0.1 between min and max
	 * and reports to the shared validation callback, then puts a UnitValueFormatter on the
	 * editor's text field.
	 */
	private void setupUnitValueSpinner(EnhancedJSpinner spinner, double value, UnitValue min, UnitValue max,
			DefaultFormatterFactory formaterFactory) {
		SpinnerUnitValueModel leftSpinnerModel = new SpinnerUnitValueModel(new UnitValue(value, UnitValue.CM), 0.1, min, max,
				mValidationCallback);

		spinner.setModel(leftSpinnerModel);

		// The editor is read after setModel so the formatter lands on the editor belonging to the
		// new model.
		JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
		editor.getTextField().setFormatterFactory(new DefaultFormatterFactory(new UnitValueFormatter()));
		editor.getTextField().setEditable(true);
	}
}
