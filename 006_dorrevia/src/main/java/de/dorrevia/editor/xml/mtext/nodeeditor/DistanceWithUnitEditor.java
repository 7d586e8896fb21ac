package de.dorrevia.editor.xml.mtext.nodeeditor;

import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.StringNodeEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Editor to edit a number with a unit. If no unit is entered "mgraf" is used as default.
 */
public class DistanceWithUnitEditor extends StringNodeEditor {
	/**
	 * Unit entries to show in the combo box of this node editor.
	 * @see #mCombo
	 * @see #doFillIntoGrid(Composite, FormToolkit, int)
	 */
	private static final String[] UNITS = {
		"mgraf", "mpt", "in", "mm", "cm" 
	};
	
	private Combo mCombo;

	@Override
	protected int doFillIntoGrid(Composite parent, FormToolkit formToolkit, int numColumns) {
		// One column is held back for the unit combo box added next.
		super.doFillIntoGrid(parent, formToolkit, numColumns - 1);
		
		Control control = getComboBoxControl(parent, formToolkit);
		GridData gd = new GridData();
	    gd.horizontalAlignment = SWT.FILL;		
	    gd.widthHint = 30;		
		control.setLayoutData(gd);
		control.setFont(parent.getFont());
		return 0;
	}

	private Control getComboBoxControl(Composite parent, FormToolkit formToolkit) {
		// The combo is built once and reused. The dispose listener resets the field, so a later
		// call builds a new one.
		if (mCombo == null) {
			mCombo = new Combo(parent, SWT.READ_ONLY);
			if (formToolkit != null) {
				formToolkit.adapt(mCombo);
			}
			mCombo.setFont(parent.getFont());
			mCombo.setVisibleItemCount(3);
			fillUnitsCombo();
			
			mCombo.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent event) {
					mCombo = null;
				}
			});
						
			// The number text is passed here. changeValue replaces it with number plus unit, and
			// an empty number stays empty.
			mCombo.addModifyListener(new ModifyListener() {			
				public void modifyText(ModifyEvent e) {					
					changeValue(getTextControl().getText());
				}
			});
		}
		return mCombo;
	}
	
	/**
	 * Overriden to append unit to the given number of this editor.<br>
	 * If the given value is empty then the value remains empty without unit.
	 */
	@Override
	protected boolean changeValue(String newValue) {
		if (newValue == null || "".equals(newValue)) {
			newValue = null;
		} else {
			// The stored value is number text plus unit, e.g. "12" and "mm" give "12mm". An empty
			// value stays null, without a unit.
			newValue = getTextControl().getText() + mCombo.getText();
		}

		return super.changeValue(newValue);
	}	

	@Override
	protected String resolveNewText(VerifyEvent e) {
		String newText = super.resolveNewText(e);
		if (newText == null || "".equals(newText)) {
			return newText;
		} else {
			// The unit is appended so the verified text matches what changeValue stores.
			return newText + mCombo.getText();
		}
	}
	
	/**
	 * Overriden to remove unit from the given number.<br>
	 * Base implementation will get a pure number without unit.
	 */
	@Override
	protected void setControlValue(String newValue, boolean disableFireListener) {
		String value = extractUnit(newValue);
		super.setControlValue(value, disableFireListener);
	}

	/**
	 * newValue must not be null. A value without a known unit is kept as is, and "mgraf" is
	 * selected.
	 */
	private String extractUnit(String newValue) {
		for (int i = 0; i < UNITS.length; i++) {
			String unit = UNITS[i];
			
			// The first matching suffix in UNITS wins, e.g. "12mm" selects "mm" and yields "12".
			if (newValue.endsWith(unit)) {
				selectUnit(i);
				
				return newValue.substring(0, newValue.length() - unit.length());
			}
		}
		
		selectUnit(0);
		return newValue;
	}

	private void selectUnit(int i) {
		// Change events are suppressed so that selecting the unit while loading a value does not
		// write it back. The finally block re-enables them even if select throws.
		disableFireChangeValue();
		try {
			mCombo.select(i);
		} finally {
			enableFireChangeValue();
		}
	}
	
	/**
	 * Overriden to count combo box for units.
	 */
	@Override
	public int getNumberOfControls() {
		return super.getNumberOfControls() + 1;
	}	
		
	private void fillUnitsCombo() {
		disableFireChangeValue();
		try {
			for (String unit : UNITS) {
				mCombo.add(unit);
			}
			mCombo.select(0);
		} finally {
			enableFireChangeValue();			
		}
	}

	
	@Override
	protected void repaintControls() {
		super.repaintControls();

		// combo box takes over the foreground color of the text field
		mCombo.setForeground(getTextControl().getForeground());
	}
	
}
