package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.util.StringUtilities;

import java.math.BigDecimal;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Editor für Werte in Milipoints, die per Texteingabe in einer auswählbaren Einheit bearbeitet werden.
 *
 */
public class MilipointsUnitNodeEditor extends StringNodeEditor
	{
	// Liste der möglichen Units
	private static final String[] UNITS = { "cm", "mm", "mpt", "mgraf", "inch" };

	// Editor-Parameter-Name für den Label für den Button, falls spezieller Wert für "keine Angabe" genutztr werden soll.
	private static final String SPECIAL_VALUE_LABEL = "special-value-label";
	
	// Editor-Parameter-Name für den Wert, der als spezieller Wert für "keine Angabe" genutztr werden soll.
	private static final String SPECIAL_VALUE = "special-value";
	
	// Combobox zur Auswahl der Units
	private Combo mComboUnits;

	// Checkbox zum Setzen eines speziellen "keine Angabe"-Wertes.
	private Button mSpecialValueButton;
	
	// Spezieller Wert für "keine Angabe"
	private String mSpecialValue;
	
	// Label für Button zur Angabe eines speziellen Wertes
	private String mSpecialValueLabel;
	
	// Flag, ob die Combobox gerade disabled wurde um spezielle Events zu verhindern
	private boolean mDisableCombo = false;
	

	/**
	 * Konstruktor
	 */
	public MilipointsUnitNodeEditor()
		{
		}

	
	/**
	 * Erzeugt das Ui des Editors im übergebenen Compostite mit den übergebenen Layout-Daten.
	 * @param parent Parent
	 * @param formToolkit Form-Toolkit
	 * @param numColumns Anzahl der Spalten
	 * @return immer 0
	 */
	@Override
	protected int doFillIntoGrid(final Composite parent, final FormToolkit formToolkit, int numColumns)
		{
		// The checkbox exists only when a special value is configured. Otherwise the combo spans
		// two columns, so the row still fills numColumns.
		boolean hasSpecialValue = hasSpecialValue();
		
		// Erzeuge zunüchst das Textfeld
		super.doFillIntoGrid(parent, formToolkit, numColumns - 2);
		
		// Erzeuge nun die Combobox
		Control control = getComboBoxControl(parent, formToolkit);
		GridData gdCombo = new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false);
		gdCombo.widthHint = 30;
		control.setLayoutData(gdCombo);
		control.setFont(parent.getFont());

		if(hasSpecialValue)
			{
			mSpecialValueButton = formToolkit.createButton(parent, mSpecialValueLabel, SWT.CHECK);
			mSpecialValueButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
			
			mSpecialValueButton.addDisposeListener(new DisposeListener()
				{
				public void widgetDisposed(DisposeEvent e)
					{
					mSpecialValueButton = null;
					}
				});
			
			mSpecialValueButton.addSelectionListener(new SelectionAdapter()
				{
				@Override
				public void widgetSelected(SelectionEvent e)
					{
					boolean selection = mSpecialValueButton.getSelection();
					Text textControl = getTextControl();
					
					// Unchecking clears the special value from the field and resets the unit to
					// "cm", the first entry of UNITS, so editing starts from an empty value.
					if(!selection)
						{
						textControl.setText("");
						mComboUnits.setText("cm");
						}
					
					refreshSpecialValue();
					}
				});
			}
		else
			{
			gdCombo.horizontalSpan = 2;
			}
		
		return 0;
		}
	
	// ------------------------------------------------------------------------
	
	/**
	 * Erzeugt und liefert die Combobox-Control.
	 * @param parent Parent
	 * @param formToolkit Form-Toolkit
	 * @return Combo-Control
	 */
	private Control getComboBoxControl(Composite parent, FormToolkit	formToolkit)
		{
		if(mComboUnits == null)
			{
			// Combobox erzeugen
			mComboUnits	= new Combo(parent, SWT.READ_ONLY);
			if(formToolkit != null) formToolkit.adapt(mComboUnits);
			mComboUnits.setFont(parent.getFont());
			mComboUnits.setVisibleItemCount(6);
			
			// Einträge füllen und Listener anhängen
			fillUnitsCombo();
			
			mComboUnits.addDisposeListener(new DisposeListener()
				{
				public void widgetDisposed(DisposeEvent event)
					{
					// Referenz im Objekt zurücksetzen
					mComboUnits = null;	
					}
				});
			
			// Switching the unit re-reads the stored milipoint value and shows it in the new unit
			// without firing a change. A unit switch alone never rewrites the stored value. This
			// is skipped while mDisableCombo is set.
			mComboUnits.addModifyListener(new ModifyListener()
				{
				public void modifyText(ModifyEvent e)
					{
					if(!mDisableCombo)
						{
						String textValue = getValueOfValueProvider();
						setControlValue(textValue, true);
						}
					}
				});
			
			mComboUnits.addListener(SWT.MouseWheel, new DenyMouseWhellScrollListener());
			}
		
		return mComboUnits;
		}
		
	// ------------------------------------------------------------------------
	
	/**
	 * Schreibt den übergebenen Wert in den Speicher zurück.
	 * @param textValue Wert
	 */
	@Override
	protected boolean changeValue(String textValue)
		{
		String newTextValue = null;
		
		if(StringUtilities.isEmpty(textValue))
			{
			newTextValue = "";
			}
		else
			{
			// Wert in Twips wandeln
			String textUnit	= mComboUnits.getText();
			Constants.MTextUnit unit = Constants.convertUnitName(textUnit);
			
			// In mpt the text is stored exactly as typed, with no rounding.
			if(Constants.MTextUnit.MPT.equals(unit))
				{
				// Wert liegt bereits in Milipoints vor
				newTextValue = textValue;
				}	
			else
				{		
				// Other units go through a whole number of twips and then a whole number of
				// milipoints, so the stored text is always an integer string.
				double twips = Constants.unitToTwips(textValue, unit);
				long twipsLong = Math.round(twips);
				
				// Und jetzt wieder in Milipoints konvertieren
				double mptValue = Constants.twipsToUnit(twipsLong, Constants.MTextUnit.MPT);
				long mptValueLong = Math.round(mptValue);
				
				newTextValue = Long.valueOf(mptValueLong).toString();
				}
			}

		return super.changeValue(newTextValue);
		}
	
	// ------------------------------------------------------------------------
	
	/**
	 * Ermittelt den Text, den der Control enthalten wird, wenn die übergebenen Tasten-Verarbeitungsdaten
	 * ausgeführt werden
	 * @param verifyEvent Ereignis-Objekt
	 * @return Text nach Verarbeitung
	 */
	@Override
	protected String resolveNewText(VerifyEvent verifyEvent)
		{
		String newText = super.resolveNewText(verifyEvent);
		
		if(!StringUtilities.isEmpty(newText))
			{
			// The unit is appended so the checked text includes it, e.g. "2.5" with cm selected
			// becomes "2.5cm". Empty text stays empty rather than becoming a bare unit.
			newText += mComboUnits.getText();			
			}
		
		return newText;
		}

	// ------------------------------------------------------------------------
	
	/**
	 * Setzt den Wert eines Nodes. Der Wert (in Milipoints) wird dabei in die ausgewählte
	 * Einheit konvertiert.
	 * @param textValue Wert
	 * @param disableFireChangeValue Flag, ob der FireListener für diese Wertänderung abgeschaltet werden soll.
	 */
	@Override
	protected void setControlValue(String textValue, boolean disableFireChangeValue)
		{
		String newTextValue = textValue;
		
		String textUnit = mComboUnits.getText();
		Constants.MTextUnit unit = Constants.convertUnitName(textUnit);
		
		if(textValue != null)
			{
			// The stored value is in milipoints and is shown converted, via twips, into the
			// selected unit.
			double twips = Constants.unitToTwips(textValue, Constants.MTextUnit.MPT);
			double unitsValue = Constants.twipsToUnit(twips, unit);
			
			// Auf ein vielfaches einer Twip runden
			double twipsUnitsValue = round(unitsValue, unit);
			
			BigDecimal bd = BigDecimal.valueOf(twipsUnitsValue);
			
			// toPlainString avoids exponent notation, e.g. 1.0E-4 is shown as "0.00010" rather
			// than "1.0E-4".
			newTextValue = bd.toPlainString();
			}
		else
			{
			newTextValue = "";
			}
		
		super.setControlValue(newTextValue, disableFireChangeValue);
		
		if(hasSpecialValue())
			{
			// Special-Value-Button entsprechend setzen
			boolean selection = mSpecialValue.equals(textValue);
			mSpecialValueButton.setSelection(selection);
			refreshSpecialValue();
			}
		}

	// ------------------------------------------------------------------------
	
	/**
	 * Liefert die Anzahl der erzeugten Controls
	 * @return Anzahl der Controls
	 */
	public int getNumberOfControls()
		{
		// Adds the unit combo. The checkbox is not counted.
		return super.getNumberOfControls() + 1;
		}
	
	// ------------------------------------------------------------------------
	
	/**
	 * Fügt die Einträge für die Units in die Unit-Combobox ein.
	 */
	private void fillUnitsCombo()
		{
		// Firing is off so that select(0) does not write a value back. The finally block
		// re-enables it even if filling fails.
		disableFireChangeValue();

		try
			{
			for(String unit : UNITS)
				{
				mComboUnits.add(unit);
				}
			
			mComboUnits.select(0);
			}
		finally
			{
			enableFireChangeValue();
			}
		}
	
	// ------------------------------------------------------------------------
	
	/**
	 * Setzt jeweils den korrekten Vordergrund für die Controls des Editors
	 */
	@Override
	protected void repaintControls()
		{
		super.repaintControls();
		mComboUnits.setForeground(getTextControl().getForeground());
		}

	// ------------------------------------------------------------------------

	/*
	 * Wir runden den übergebenen Wert auf ein vielfaches der kleinsten Unit (Twip)
	 */
	private double round(double unitsValue, Constants.MTextUnit unit)
		{
		// twip is the size of one twip in the target unit. It is scaled up by 10 until it reaches
		// at least 0.1, and div records the factor. For example, a twip of 0.0176 units gives div
		// 10, so values are rounded to one decimal. If a twip is already 0.1 units or more, the
		// value is returned unrounded.
		double twip = Constants.twipsToUnit(1d, unit);
		
		double div = 1d;
		
		while(twip < 0.1)
			{
			twip *= 10d;
			div *= 10d;
			}
		
		double twipsUnitsValue;
		if(div == 1d)
			{
			// Kein Runden notwendig
			twipsUnitsValue = unitsValue;
			}
		else
			{
			unitsValue = unitsValue * div; 
			twipsUnitsValue = Math.round(unitsValue) / div;
			}
		
		return twipsUnitsValue;
		}
	
	// ------------------------------------------------------------------------
	
	@Override
	protected void getControls(List<Control> controlsList)
		{
		super.getControls(controlsList);
		controlsList.add(mComboUnits);
		}

	// ------------------------------------------------------------------------
	
	/**
	 * Lädt die Systemeinstellungen bzw. die INodeEditorSettings-Parameter.
	 */
	protected void loadEditorParameters()
		{
		super.loadEditorParameters();
		
		mSpecialValue = getEditorParamValue(SPECIAL_VALUE);
		mSpecialValueLabel = getEditorParamValue(SPECIAL_VALUE_LABEL);
		}
	
	// ------------------------------------------------------------------------
	
	/*
	 * Prüft, ob der Editor einen speziellen Wert-"keine Angabe"-Wert besitzt.
	 */
	private boolean hasSpecialValue()
		{
		return !StringUtilities.isEmpty(mSpecialValue);
		}
	
	// ------------------------------------------------------------------------
	
	/*
	 * Beim Auswählen des Special-Value-Buttons werden Textbox und Combobox deaktiviert
	 * und der spezielle Wert in die Textbox gesetzt.
	 */
	private void refreshSpecialValue()
		{
		boolean selection = mSpecialValueButton.getSelection();
		Text textControl = getTextControl();
		
		textControl.setEnabled(!selection);
		mComboUnits.setEnabled(!selection);
		
		if(selection)
			{
			// mDisableCombo stops the combo listener from redisplaying the stored value. Disabled
			// firing keeps the clear and the unit switch from being written back.
			mDisableCombo = true;
			disableFireChangeValue();
			
			try
				{
				textControl.setText("");
				mComboUnits.setText("mpt");
				}
			finally
				{
				mDisableCombo = false;
				enableFireChangeValue();
				}
			
			// This runs after firing is re-enabled, so it is a normal change. Because mpt is
			// selected, changeValue stores the special value unconverted.
			textControl.setText(mSpecialValue);
			}
		}
	
	// ------------------------------------------------------------------------
	
	/* (non-Javadoc)
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#refreshValue()
	 */
	@Override
	public void refreshValue()
		{
		super.refreshValue();
		}
	}
