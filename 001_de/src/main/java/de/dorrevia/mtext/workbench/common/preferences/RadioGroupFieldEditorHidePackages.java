/*
 * A JFace field editor that stores one string preference chosen from a row of radio buttons. Each
 * button carries its stored value as widget data and has a companion control beside it: a
 * date/time picker, a number spinner or an empty label. getRadioBoxControl builds the buttons and
 * companions once and wires listeners so that clicking a button or editing its companion rewrites
 * both the editor's current value and that button's data. On load, updateValue selects the button
 * whose configured value is a prefix of the stored string and passes the rest of the string to
 * that button's companion. doStore writes the current value back, or resets the preference to its
 * default when the value is null.
 */
package de.dorrevia.mtext.workbench.common.preferences;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.dialogs.DateTimeDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class RadioGroupFieldEditorHidePackages extends FieldEditor {

	protected RadioGroupFieldEditorHidePackages() {
		super();
	}

	/**
	 * Rows of {label, value}; checkArray forces exactly two entries per row, and column 1 is the
	 * prefix that updateValue compares against the stored string.
	 */
	private String[][] labelsAndValues;

	private int numColumns;

	/**
	 * Pixel indent of the radio box, used only when no group box is drawn.
	 */
	private int indent = 8;

	/**
	 * Current preference string; null makes doStore reset the preference instead of writing it.
	 */
	private String value;

	private Composite radioBox;

	private Button[] radioButtons;

	/**
	 * Parallel to radioButtons: index i holds the companion of button i.
	 */
	private MultiControl[] radioControls;

	private boolean useGroup;

	/**
	 * Creates a new radio group field editor
	 */
	public RadioGroupFieldEditorHidePackages(String name, String labelText,
			int numColumns, String[][] labelAndValues, Composite parent) {
		this(name, labelText, numColumns, labelAndValues, parent, false);
	}

	/**
	 * Creates a radio group field editor. Use the this constructor if you wish
	 * to specify whether a group box should be used.
	 */
	public RadioGroupFieldEditorHidePackages(String name, String labelText,
			int numColumns, String[][] labelAndValues, Composite parent,
			boolean useGroup) {
		super();
		init(name, labelText);
		// A null table, or any row that is null or not of length 2, fails here before any widget
		// is created.
		Assert.isTrue(checkArray(labelAndValues));
		this.labelsAndValues = labelAndValues;
		this.numColumns = numColumns;
		this.useGroup = useGroup;
		// FieldEditor.createControl calls doFillIntoGrid, which builds the radio box, so
		// radioButtons already exists when a later load calls updateValue.
		createControl(parent);
	}

	/*
	 * (non-Javadoc) Method declared on FieldEditor.
	 */
	protected void adjustForNumColumns(int numColumns) {
		Control control = getLabelControl();
		// In group mode the label is never created and this returns null, so only the radio box
		// span is adjusted.
		if (control != null) {
			((GridData) control.getLayoutData()).horizontalSpan = numColumns;
		}
		((GridData) radioBox.getLayoutData()).horizontalSpan = numColumns;
	}

	/**
	 * Checks whether given <code>String[][]</code> is of "type" 
	 * <code>String[][2]</code>.
	 * 
	 * @return <code>true</code> if it is ok, and <code>false</code> otherwise
	 */
	private boolean checkArray(String[][] table) {
		if (table == null)
			return false;
		for (int i = 0; i < table.length; i++) {
			String[] array = table[i];
			if (array == null || array.length != 2)
				return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc) Method declared on FieldEditor.
	 */
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		Control control;
		GridData gd;
		// With a group box, the label text becomes the group's title; otherwise a separate label
		// and an indented radio box each span every column.
		if (useGroup) {
			control = getRadioBoxControl(parent);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			control.setLayoutData(gd);
		} else {
			control = getLabelControl(parent);
			gd = new GridData();
			gd.horizontalSpan = numColumns;
			control.setLayoutData(gd);
			control = getRadioBoxControl(parent);
			gd = new GridData();
			gd.horizontalSpan = numColumns;
			gd.horizontalIndent = indent;
			control.setLayoutData(gd);
		}
	}

	/*
	 * (non-Javadoc) Method declared on FieldEditor.
	 */
	protected void doLoad() {
		updateValue(getPreferenceStore().getString(getPreferenceName()));
	}

	/* (non-Javadoc)
	 * Method declared on FieldEditor.
	 */
	protected void doLoadDefault() {
		updateValue(getPreferenceStore().getDefaultString(getPreferenceName()));
	}

	/*
	 * (non-Javadoc) Method declared on FieldEditor.
	 */
	protected void doStore() {
		if (value == null) {
			getPreferenceStore().setToDefault(getPreferenceName());
			return;
		}
		getPreferenceStore().setValue(getPreferenceName(), value);
	}

	/*
	 * (non-Javadoc) Method declared on FieldEditor.
	 */
	public int getNumberOfControls() {
		// Only one column is needed, because the label and the radio box are stacked rather than
		// placed side by side.
		return 1;
	}

	/**
	 * Returns this field editor's radio group control.
	 * 
	 * @param parent
	 *            The parent to build the widget on if not yet created.
	 * @return the radio group control
	 */
	public Composite getRadioBoxControl(Composite parent) {
		// Widgets are built on the first call only; later calls just check that the same parent is
		// passed.
		if (radioBox == null) {
			Font font = parent.getFont();
			if (useGroup) {
				Group group = new Group(parent, SWT.NONE);
				group.setFont(font);
				String text = getLabelText();
				if (text != null)
					group.setText(text);
				radioBox = group;
				GridLayout layout = new GridLayout();
				layout.horizontalSpacing = HORIZONTAL_GAP;
				layout.numColumns = numColumns;
				radioBox.setLayout(layout);
			} else {
				radioBox = new Composite(parent, SWT.NONE);
				GridLayout layout = new GridLayout();
				layout.marginWidth = 0;
				layout.marginHeight = 0;
				layout.horizontalSpacing = HORIZONTAL_GAP;
				layout.numColumns = numColumns;
				radioBox.setLayout(layout);
				radioBox.setFont(font);
			}
			radioButtons = new Button[labelsAndValues.length];
			radioControls = new MultiControl[labelsAndValues.length];
			for (int i = 0; i < labelsAndValues.length; i++) {
				final Button radio = new Button(radioBox, SWT.RADIO | SWT.LEFT);
				radioButtons[i] = radio;
				String[] labelAndValue = labelsAndValues[i];
				radio.setText(labelAndValue[0]);
				// The data holds the value string that the listener below reads back; the date and
				// spinner companions later overwrite it with the value plus a parameter.
				radio.setData(labelAndValue[1]);
				radio.setFont(font);
				// The companion is added to the same grid right after its button, so with
				// numColumns 2 the cells run button 0, companion 0, button 1, companion 1, giving
				// one row per option.
				final MultiControl radioControl = createRadioControl(radioBox, i, radio);
				// createRadioControl registered its own selection listeners on this button first,
				// so they refresh the button's data before this listener copies it into value. SWT
				// also sends this event to the button that loses selection; there getSelection is
				// false and its companion is disabled.
				radio.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						String oldValue = value;
						value = (String) event.widget.getData();
						setPresentsDefaultValue(false);
						fireValueChanged(VALUE, oldValue, value);
						radioControl.setEnabled(radio.getSelection());
					}
				});
				radioControls[i] = radioControl;
			}
			// Clearing these on dispose makes the next getRadioBoxControl call rebuild the
			// widgets, and makes updateValue store only the string.
			radioBox.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent event) {
					radioBox = null;
					radioButtons = null;
				}
			});
		} else {
			checkParent(radioBox, parent);
		}
		return radioBox;
	}

	/**
	 * Sets the indent of this field eidtor's radio group.
	 * 
	 * @param indent
	 *            the indent in pixels. If the indent is negative, the indent is
	 *            set to zero.
	 */
	public void setIndent(int indent) {
		// Negative indents are clamped to 0.
		if (indent < 0)
			this.indent = 0;
		else
			this.indent = indent;
	}

	/**
	 * Sets this field editor's value.
	 * 
	 * @param selectedValue
	 *            the new value, or <code>null</code> meaning the default
	 *            value
	 */
	private void updateValue(String selectedValue) {
		value = selectedValue;
		// Before the widgets exist, only the string is kept.
		if (radioButtons == null)
			return;
		if (value != null) {
			boolean found = false;
			for (int i = 0; i < radioButtons.length; i++) {
				Button radio = radioButtons[i];
				boolean selection = false;
				String data = labelsAndValues[i][1];
				// Example: if row 1's value is "show_last" and the stored string is "show_last25",
				// parameter is "25" and is handed to that row's companion.
				if(value.startsWith(data)){
					String parameter = value.substring(data.length());
					radioControls[i].setValue(parameter);
					selection = true;
					found = true;
				}
				radio.setSelection(selection);
				radioControls[i].setEnabled(selection);
			}
			if (found)
				return;
		}
		// No records match, select first option
		if (radioButtons.length > 0) {
			radioButtons[0].setSelection(true);
			radioControls[0].setEnabled(true);
			value = (String) radioButtons[0].getData();
		}
	}

	/*
	 * (non-Javadoc) Method declared on FieldEditor.
	 */
	public void setEnabled(boolean enabled, Composite parent) {
		// In group mode there is no label; the inherited setEnabled would fetch the label for this
		// parent and create one, so it is skipped.
		if (!useGroup){
			super.setEnabled(enabled, parent);
		}
		for (int i = 0; i < radioButtons.length; i++) {
			radioButtons[i].setEnabled(enabled);
			// A companion is enabled only when the editor is enabled and its own button is
			// selected.
			radioControls[i].setEnabled(enabled && radioButtons[i].getSelection());
		}
	}

	protected MultiControl createRadioControl(Composite parent, int index, Button radio) {
		// The index alone picks the companion: 0 gets the date/time picker, 1 the spinner, and any
		// later index an empty label.
		switch (index) {
		case 0:
			return createDateTimeSelector(parent, radio);
			
		case 1:
			return createIntSpinner(parent, radio);
			
		default:
			return getEmptyLabelControl(parent);
		}
	}

	private MultiControl getEmptyLabelControl(Composite parent) {
		MultiControl multiControl = new MultiControl() {
			public void setValue(String value) {
			}
		};
		// The empty label fills the grid cell beside its button so later rows stay aligned.
		multiControl.addControl(new Label(parent, SWT.NONE)); // add empty label  
		return multiControl;
	}
	
	private MultiControl createDateTimeSelector(Composite parent, final Button radio) {
		Composite dateTimeComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		dateTimeComp.setLayout(gl);
		
		final Text dateText = new Text(dateTimeComp, SWT.READ_ONLY | SWT.BORDER);
		// Starts at the epoch, Date(0), formatted in the default locale's date-time style.
		dateText.setText(DateFormat.getDateTimeInstance().format(new Date(0)));
		
		Button dateButton =  new Button(dateTimeComp, SWT.PUSH);
		Image image = CommonPlugin.getResourceHelper().getImage("icons/schedule.gif");
		if(image != null){
			dateButton.setImage(image);
		}
		dateButton.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				DateTimeDialog dateDialog;
				try {
					// The dialog opens preset to the shown date; if the text cannot be parsed, it
					// opens with no preset.
					dateDialog = new DateTimeDialog(Display.getCurrent().getActiveShell(), 
							DateFormat.getDateTimeInstance().parse(dateText.getText()));
				} catch (ParseException e1) {
					dateDialog = new DateTimeDialog(Display.getCurrent().getActiveShell());
				}
				if(dateDialog.open() == Window.OK){
					String date = DateFormat.getDateTimeInstance().format(dateDialog.getResult());
					dateText.setText(date);
					String oldValue = value;
					// Update radio value
					value = "hide_older" + date;
					radio.setData(value);
					setPresentsDefaultValue(false);
					fireValueChanged(VALUE, oldValue, value);
				}
			}
			
		});
		
		// Update on radio button click 
		radio.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				// Text filled by setValue during load does not touch the button's data, so the
				// data is rebuilt from the text when the button is clicked.
				if(radio.getSelection()){
					// Update radio value
					value = "hide_older" + dateText.getText();
					radio.setData(value);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
		});
		
		MultiControl multiControl = new MultiControl() {
			// Writes the loaded parameter into the date text; failures are logged rather than
			// thrown.
			public void setValue(String value) {
				try {
					Control holder = getValueHolder();
					if(holder != null){
						((Text) holder).setText(value);
					}
				} catch (Exception e) {
					CommonPlugin.logError(getClass(), e.getLocalizedMessage());
				}
			}
		};
		multiControl.addControl(dateText);
		multiControl.addControl(dateButton);
		multiControl.setValueHolder(dateText);
		
		return multiControl;
	}
	
	private MultiControl createIntSpinner(Composite parent, final Button radio) {
		final Spinner spinner = new Spinner(parent, SWT.BORDER);
		// Selection 10, range 1 to 100, no decimal digits, step 1, page step 10.
		spinner.setValues(10, 1, 100, 0, 1, 10);
		spinner.addModifyListener(new ModifyListener(){

			public void modifyText(ModifyEvent e) {
				int val = spinner.getSelection();
				String oldValue = value;
				// Update radio value
				value = "show_last" + String.valueOf(val);
				radio.setData(value);
				// The change event fires only when the string actually changes; value and data are
				// rewritten on every modify.
				if (!value.equals(oldValue)) {
					setPresentsDefaultValue(false);
					fireValueChanged(VALUE, oldValue, value);
				}
			}
			
		});
		radio.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				if(radio.getSelection()){
					int val = spinner.getSelection();
					// Update radio value
					value = "show_last" + String.valueOf(val);
					radio.setData(value);
				}	
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
		});
		MultiControl control = new MultiControl() {

			public void setValue(String value) {
				try {
					Control holder = getValueHolder();
					if(holder != null){
						((Spinner) holder).setSelection(Integer.valueOf(value));
					}
				} catch (Exception e) {
					CommonPlugin.logError(getClass(), e.getLocalizedMessage());
				}
			}	
		};
		// setValueHolder also adds the spinner to the control list, so setEnabled reaches it even
		// though addControl is never called.
		control.setValueHolder(spinner);
		return control;
	}
	
	/**
	 * Groups a companion's widgets so they can be enabled together, and names one of them as the
	 * target of setValue.
	 */
	private abstract class MultiControl {

		private List<Control> controlList;

		private Control valueHolder = null;

		public MultiControl() {
			controlList = new ArrayList<Control>();
		}

		public void setEnabled(boolean enabled) {
			for (Control control : controlList) {
				control.setEnabled(enabled);
			}
		}

		public void addControl(Control control) {
			controlList.add(control);
		}
		
		public void setValueHolder(Control holder) {
			// Prevents the holder from being listed twice when it was already added with
			// addControl.
			if(!controlList.contains(holder)){
				// In case not yet contained
				controlList.add(holder);
			}
			valueHolder = holder;
		}
		
		public Control getValueHolder() throws Exception {
			if(valueHolder != null){
				return valueHolder;
			}
			// Both setValue implementations catch this and log it.
			throw new Exception("Error, value holder not specified");
		}
		
		public abstract void setValue(String value);
	}

}
