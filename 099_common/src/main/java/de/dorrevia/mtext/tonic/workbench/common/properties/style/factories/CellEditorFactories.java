/*
 * Builds JFace cell editors for style property cells, choosing the factory by the exact class of
 * the property value. A static map, filled once when the class loads, links each value class to a
 * factory. createCellEditor looks the class up and, when Constants.isConstEnabled reports the
 * class as constant-capable, hands the found factory to a StyleConstantCellEditor instead of using
 * it directly. createBaseCellEditor does the same lookup without that step. Most factories
 * subclass a text, combo or dialog editor and convert between the model type and what the widget
 * holds in doSetValue and doGetValue.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.factories;

import de.dorrevia.mtext.swtcomponents.colorpicker.ColorPickerColor;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.LocalizableTranslationPropertyDialog;
import de.dorrevia.mtext.tonic.workbench.common.properties.BaseFontSizeCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.CharHeightCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.ColorCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.ColumnWidthEditableComboBoxCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.ElementSizeEditableComboBoxCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.FontSizeCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.LanguageComboboxCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.LocalizablePropertyCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.MinMediaWidthEditableComboBoxCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.MultiSelectionComboCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.StyleConstantCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.UnitValueTonicCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.FontStyleCellEditor;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.property.IntegerTextCellSpinnerEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CellEditorFactories {
	/**
	 * Keys are Class objects matched by equality, so only an exactly registered class finds a
	 * factory; a subclass of a registered type, or any class not put here, makes both lookups
	 * return null.
	 */
	private static Map<Class,CellEditorFactory> mCellEditorFactories = new HashMap<Class,CellEditorFactory>();
	static {
		mCellEditorFactories.put(Color.class, new ColorCellEditorFactory());

		mCellEditorFactories.put(ColumnWidth.class, new ColumnWidthCellEditorFactory());
		mCellEditorFactories.put(ElementSize.class, new ElementSizeCellEditorFactory());
		mCellEditorFactories.put(FontSize.class, new FontSizeCellEditorFactory());
		mCellEditorFactories.put(CharHeight.class, new CharHeightCellEditorFactory());
		mCellEditorFactories.put(BaseFontSize.class, new BaseFontSizeCellEditorFactory());
		
		mCellEditorFactories.put(Character.class, new CharacterCellEditorFactory());
		mCellEditorFactories.put(Integer.class, new IntegerCellEditorFactory());
		mCellEditorFactories.put(Integer[].class, new IntegerArrayCellEditorFactory());
		mCellEditorFactories.put(Language.class, new LanguageCellEditorFactory());
		mCellEditorFactories.put(NumberingPattern.class, new NumberingPatternCellEditorFactory());
		mCellEditorFactories.put(String.class, new StringCellEditorFactory());
		mCellEditorFactories.put(UnitValue.class, new UnitValueCellEditorFactory());
		mCellEditorFactories.put(PixelValue.class, new PixelValueCellEditorFactory());

		// support field types defined with an enum
		mCellEditorFactories.put(InlineFieldType[].class, new FieldTypesCellEditorFactory());
		
		// Constant names are edited as plain strings, but with a validator that rejects blank
		// names.
		mCellEditorFactories.put(AbstractConstant.class, new ConstantNameCellEditorFactory());
		
		// font style editor
		mCellEditorFactories.put(FontStyleValue.class, new FontStyleCellEditorFactory());
	}
	
	/**
	 * Passes null settings, so this overload only suits classes whose factory tolerates null
	 * settings; NumberingPattern's factory calls settings.getProject() and needs a non-null
	 * instance.
	 */
	public static CellEditor createCellEditor(Class clazz, Composite parent, Object defaultValue) {
		return CellEditorFactories.createCellEditor(clazz, parent, null, defaultValue);
	}
	
	/**
	 * Returns null when the class has no factory; the constant check is only made for registered
	 * classes.
	 */
	public static CellEditor createCellEditor(Class clazz, Composite parent, CellEditorFactorySettings settings, Object defaultValue) {
		CellEditorFactory cellEditorFactory = mCellEditorFactories.get(clazz);
		if (cellEditorFactory != null) {
			// In this branch defaultValue is not passed on: StyleConstantCellEditor gets only the
			// parent, the base factory and the settings.
			if (Constants.isConstEnabled(clazz)) {
				return new StyleConstantCellEditorFactory(cellEditorFactory).createCellEditor(parent, settings, defaultValue);
			}
			else
				return cellEditorFactory.createCellEditor(parent, settings, defaultValue);
		}
		return null;
	}

	/**
	 * Same lookup as createCellEditor, but always uses the registered factory directly, even for
	 * classes that are constant-enabled.
	 */
	public static CellEditor createBaseCellEditor(Class clazz, Composite parent, CellEditorFactorySettings settings, Object defaultValue) {
		CellEditorFactory cellEditorFactory = mCellEditorFactories.get(clazz);
		return cellEditorFactory != null ? cellEditorFactory.createCellEditor(parent, settings, defaultValue) : null;
	}
	
	/**
	 * Each factory gets a parent composite, settings that may be null and a default value whose
	 * meaning depends on the factory; several factories ignore one or both of the last two.
	 */
	public static abstract class CellEditorFactory {
		public abstract CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue);
	}
	
	private static class FontStyleCellEditorFactory extends CellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			return new FontStyleCellEditor(parent);
		}
	}
	
	/**
	 * Wraps another factory instead of building the editor itself, so the resulting
	 * StyleConstantCellEditor can create the base editor from it.
	 */
	private static class StyleConstantCellEditorFactory extends CellEditorFactory {
		private CellEditorFactory mBaseEditorFactory;
		
		public StyleConstantCellEditorFactory(CellEditorFactory cellEditorFactory) {
			mBaseEditorFactory = cellEditorFactory;
		}
		
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			return new StyleConstantCellEditor(parent, mBaseEditorFactory, settings);
		}
	}
	
	private static class UnitValueCellEditorFactory extends CellEditorFactory {
		public UnitValueCellEditorFactory() {
		}
		
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			// Null settings turn off both relative values and empty values.
			boolean allowRelative = settings != null && settings.isAllowRelative();
			boolean allowEmptyValue = settings != null && settings.isAllowEmptyValue();
			UnitValueTonicCellEditor editor = new UnitValueTonicCellEditor(allowRelative, allowEmptyValue);
			// This editor takes no parent in its constructor, so its control is built by this
			// separate create call, which must come before it is returned.
			editor.create(parent);
			return editor;
		}
	}
	
	private static class ColorCellEditorFactory extends CellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			// Only a ColorPickerColor array is passed on to the editor; any other default,
			// including null, selects the parent-only constructor.
			if (defaultValue instanceof ColorPickerColor[])
				return new ColorCellEditor(parent, (ColorPickerColor[])defaultValue);
			else
				return new ColorCellEditor(parent);
		}
	}
	
	public static class ColumnWidthCellEditorFactory extends CellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			return new ColumnWidthEditableComboBoxCellEditor(parent);
		}
	}
	
	public static class ElementSizeCellEditorFactory extends CellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			return new ElementSizeEditableComboBoxCellEditor(parent);
		}
	}
	
	private static class FontSizeCellEditorFactory extends CellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			return new FontSizeCellEditor(parent);
		}
	}
	
	private static class CharHeightCellEditorFactory extends CellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			return new CharHeightCellEditor(parent);
		}
	}
	
	private static class BaseFontSizeCellEditorFactory extends CellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			return new BaseFontSizeCellEditor(parent);
		}
	}
	
	private static class CharacterCellEditorFactory extends CellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			// Shows a Character as text: null becomes the empty string and a character becomes a
			// one-letter string. Reading back returns null for empty text, otherwise the first
			// character, so "ab" would yield 'a'.
			CellEditor editor = new TextCellEditor(parent) {
				@Override
				protected void doSetValue(Object value) {
					Character charValue = (Character) value;
					super.doSetValue(charValue == null ? "" : String.valueOf(charValue)); //$NON-NLS-1$
				}

				@Override
				protected Object doGetValue() {
					String stringValue = (String) super.doGetValue();
					return stringValue.isEmpty() ? null : stringValue.toCharArray()[0];
				}				
			};
			
			ICellEditorValidator validator = createValidator();
			if (validator != null)
				editor.setValidator(validator);

			return editor;
		}
		
		ICellEditorValidator createValidator() {
			return new ICellEditorValidator() {
				
				@Override
				public String isValid(Object value) {
					// Text longer than one character is reported with a formatted message that
					// includes the text; null and single characters pass.
					if (value != null) {
						String string = value.toString();
						if (string.length() > 1)
							return Messages.format(Messages.getString("StyleView.CharCellEditor.VALUE_INCORRECT"), string); //$NON-NLS-1$
					}
					return null;
				}
			};
		}
	}
	
	private static class IntegerCellEditorFactory extends CellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			IntegerTextCellSpinnerEditor spinnerEditor = new IntegerTextCellSpinnerEditor(parent);
			// A default that is not an Integer, null included, leaves the spinner without a
			// default.
			if (defaultValue instanceof Integer)
				spinnerEditor.setDefault((Integer) defaultValue);
			return spinnerEditor;
		}
	}
	
	private static class IntegerArrayCellEditorFactory extends CellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			// Edits an Integer array as text such as "[1, 2, 3]", the form Arrays.deepToString
			// produces; a null array is shown as the text null.
			TextCellEditor editor = new TextCellEditor(parent) {
				// True once the text has changed since the last activate; until then the original
				// array object is returned unparsed.
				private boolean mEdited;
				private Integer[] mOriginalValue;
				
				@Override
				protected void doSetValue(Object value) {
					mOriginalValue = (Integer[]) value;
					super.doSetValue(Arrays.deepToString(mOriginalValue));
				}

				@Override
				protected Object doGetValue() {
					if (!mEdited)
						return mOriginalValue;
					
					String newValue = (String) super.doGetValue();
					// Outer brackets are optional: "[4, 5]" and "4, 5" both give [4, 5]. Empty
					// text, including "[]", returns the factory's defaultValue.
					if (newValue.startsWith("[") && newValue.endsWith("]")) //$NON-NLS-1$ //$NON-NLS-2$
						newValue = newValue.substring(1, newValue.length()-1);				
					if (newValue.isEmpty())
						return defaultValue;
					try {
						String[] values = newValue.split(","); //$NON-NLS-1$
						Integer[] result = new Integer[values.length];
						for (int i = 0; i < values.length; i++)
							result[i] = Integer.parseInt(values[i].trim());
						return result;
					} catch (Exception e) {
						return mOriginalValue;
					}
				}

				@Override
				protected void editOccured(ModifyEvent e) {
					mEdited = true;
					super.editOccured(e);
				}

				@Override
				public void activate() {
					// Reset on every activation so each edit session starts as unedited.
					mEdited = false;
					super.activate();
				}
			};
			return editor;
		}
	}
	
	private static class LanguageCellEditorFactory extends CellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			return new LanguageComboboxCellEditor(parent);
		}
	}
	
	private static class NumberingPatternCellEditorFactory extends CellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			// Needs non-null settings for the project. Internally the editor holds a Localizable;
			// this subclass unwraps a NumberingPattern on set and wraps it again on get.
			return new LocalizablePropertyCellEditor(parent, settings.getProject()) {
				@Override
				protected IResultDialog getCellEditorDialog(Control parentControl) throws Exception {
					// Calls this subclass's doGetValue, so an empty pattern arrives as null and is
					// replaced by an empty Localizable with no translations before the dialog
					// opens.
					final NumberingPattern pattern = (NumberingPattern) doGetValue();
					final Localizable dialogValue = pattern == null ? new Localizable("", new Translation[0]) : pattern.getLocalized();
					return new LocalizableTranslationPropertyDialog(parentControl.getShell(), mCurrentProject, dialogValue, false, null);
				}

				@Override
				protected void doSetValue(Object value) {
					if (value instanceof NumberingPattern)
						value = ((NumberingPattern) value).getLocalized();
					super.doSetValue(value);
				}

				@Override
				protected Object doGetValue() {
					Localizable pattern = (Localizable) super.doGetValue();
					// An empty localizable is stored as no pattern at all (null) rather than as an
					// empty NumberingPattern.
					if (pattern.isEmpty())
						return null;
					return new NumberingPattern(pattern);
				}
			
				
			};
		}
	}
	
	private static class PixelValueCellEditorFactory extends CellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			return new MinMediaWidthEditableComboBoxCellEditor(parent, 0);
		}
	}
			
	/**
	 * Inherits the string editor, so empty text still reads back as defaultValue; the validator
	 * added here fails for null, non-string or blank values.
	 */
	private static class ConstantNameCellEditorFactory extends StringCellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			CellEditor editor = super.createCellEditor(parent, settings, defaultValue);
			ICellEditorValidator validator = new ICellEditorValidator() {
				@Override
				public String isValid(final Object value) {
					return value != null && value instanceof String && ! ((String)value).isBlank() ? 
							null : Messages.getString("StyleConstantCellEditor.InvalidNewConstantNameErrMsg"); //$NON-NLS-1$
				} 
			};
			editor.setValidator(validator);
			return editor;
		}
	}
	
	private static class StringCellEditorFactory extends CellEditorFactory {
		@Override
		public CellEditor createCellEditor(final Composite parent, final CellEditorFactorySettings settings, final Object defaultValue) {
			return new TextCellEditor(parent) {
				@Override
				protected void doSetValue(Object value) {
					// Null is shown as empty text.
					if (value == null)
						value = new String("");
					super.doSetValue(value);
				}

				@Override
				protected Object doGetValue() {
					String value = (String) super.doGetValue();
					// Empty text returns defaultValue cast to String, so the default must be a
					// String or null; a non-string default throws ClassCastException here.
					if (value.equals("")) //$NON-NLS-1$
						value = (String) defaultValue;
					return value;
				}
			};
		}
	}
	
	private static class FieldTypesCellEditorFactory extends CellEditorFactory  {
		
		@Override
		public CellEditor createCellEditor(Composite parent, CellEditorFactorySettings settings, Object defaultValue) {
			// Read all values from the enum type and generate the data that:
			// - are shown in the list
			// - correspond with values in enum type
			final ArrayList<String> values = new ArrayList<>();
			final ArrayList<String> labels = new ArrayList<>();
			// Builds two parallel lists in the same order: the enum constant names that the combo
			// stores, and labels taken from the message key "InlineFieldType." plus the
			// lower-cased name.
			for (InlineFieldType t : InlineFieldType.allFieldTypeMatcherValues()) {
				values.add(t.name());
				labels.add(Messages.getString("InlineFieldType." + t.name().toLowerCase()));
			}
			
			// Hook in support for enum type
			MultiSelectionComboCellEditor result = new MultiSelectionComboCellEditor(parent, values.toArray(new String[values.size()]), labels.toArray(new String[values.size()])) {
				@Override
				protected void doSetValue(Object value) {
					// Converts the enum array to names before the combo sees it; null is passed
					// through unchanged.
					if (value != null) {
						final InlineFieldType[] fts = (InlineFieldType[]) value;
						final String[] names = new String[fts.length];
						for (int i = 0; i < fts.length; i++)
							names[i] = fts[i].name();
						super.doSetValue(names);
					} else {
						super.doSetValue(value);
					}
				}

				@Override
				protected Object doGetValue() {
					// Turns selected names back into enum constants with valueOf, which throws for
					// a name that is not a constant; the superclass must return a non-null array
					// here.
					final String[] names = (String[]) super.doGetValue();
					final InlineFieldType[] fts = new InlineFieldType[names.length];
					for (int i = 0; i < names.length; i++)
						fts[i] = InlineFieldType.valueOf(names[i]);
					return fts;
				}
			};
			
			return result;
		}		
	}
}
