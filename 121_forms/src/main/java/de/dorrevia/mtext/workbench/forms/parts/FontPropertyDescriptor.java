package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.property.CompoundProperty;
import de.dorrevia.mtext.workbench.common.property.DependentProperty;
import de.dorrevia.mtext.workbench.common.property.IDependentPropertyValueProvider;
import de.dorrevia.mtext.workbench.common.property.ReadOnlyPropertyDescriptor;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;

public class FontPropertyDescriptor extends ReadOnlyPropertyDescriptor implements
		CompoundProperty {
	private boolean mEnableFontStyles;

  private List<String> mAvailableFontNames;

  /**
   * Create a new font property descriptor.
   * If <code>enableFontStyles</code> is <code>true</code> then font styles (like italic, bold) will be
   * available for the property value.
   * If <code>availableFontNames</code> is not <code>null</code> then only the fonts specified in this
   * list can be used for this property.
   */
  public FontPropertyDescriptor(Object id, String displayName, boolean enableFontStyles, List<String> availableFontNames) {
		super(id, displayName);
		mEnableFontStyles = enableFontStyles;
    mAvailableFontNames = availableFontNames;
	}

	/**
	 * Create a new font property descriptor. The font property's values will have font styles.
	 */
	public FontPropertyDescriptor(Object id, String displayName) {
		this(id, displayName, true, null);
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		// Read-only properties get the superclass editor, not the font dialog.
		if (isReadOnly()) {
			return super.createPropertyEditor(parent);
		}
		// The same label provider is passed in so the cell text matches the property view text.
		CellEditor editor = new FontDialogCellEditor(parent, getLabelProvider(), mEnableFontStyles, mAvailableFontNames);

		if (getValidator() != null) {
			editor.setValidator(getValidator());
		}
		return editor;
	}

	/** 
	 * Returns a {@link FontLabelProvider} used to display the property value.
	 * @see org.eclipse.ui.views.properties.IPropertyDescriptor#getLabelProvider()
	 */
	@Override
	public ILabelProvider getLabelProvider() {
		// A new provider is created on every call.
		return new FontLabelProvider();
	}

	@Override
	public DependentProperty[] getDependentProperties() {
		// With the "adaptToFontSize" preference off there are no dependent properties, so changing
		// the font never touches the height.
		if (FormsEditorPlugin.getDefault().getPreferenceStore().getBoolean("adaptToFontSize")) {
			return new DependentProperty[] { new DependentProperty("HEIGHT_PROPERTY",
					getDependentPropertyValueSources(), getDependentPropertyValueProvider()) };
		} else {
			return new DependentProperty[0];
		}
	}

	private IDependentPropertyValueProvider getDependentPropertyValueProvider() {
		return new IDependentPropertyValueProvider() {

			// Grows the height only when it is below the font size in points, e.g. height 8 pt
			// with a 12 pt font gives 12 pt. Otherwise, or when either value is missing, returns
			// null.
			public Object computePropertyValue(Map<String, Object> loadedValues) {
				FontInformation fontInfo = (FontInformation) loadedValues
						.get("FORM_FIELD_FONT_PROPERTY");
				if (fontInfo != null) {
					// Grow the height to the font size if it is smaller
					double fontPtSize = fontInfo.getPointSize();
					UnitValue height = (UnitValue) loadedValues.get("HEIGHT_PROPERTY");
					if (height != null) {
						double ptHeight = height.getValue(UnitValue.POINT);
						if (ptHeight < fontPtSize) {
							return new UnitValue(fontPtSize * mFontSizeMultiplier, UnitValue.POINT);
						}
					}
				}
				return null;
			}
		};
	}

	/**
	 * These ids must match the keys read in computePropertyValue.
	 */
	private String[] getDependentPropertyValueSources() {
		return new String[] { "FORM_FIELD_FONT_PROPERTY", "HEIGHT_PROPERTY" };
	}

	/**
	 * With 1.0 the grown height equals the font point size exactly.
	 */
	private final double mFontSizeMultiplier = 1.0;
}
