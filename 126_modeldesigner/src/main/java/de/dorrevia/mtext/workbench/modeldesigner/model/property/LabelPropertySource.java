/*
 * Exposes a label element's caption, font, color, rotation and focus-control target as editable
 * properties in a property sheet. setupPropertyDescriptors registers one descriptor per property
 * in the basic category, after the inherited ones. getPropertyValue and setPropertyValue then
 * dispatch on the same id strings, reading from and writing to the LabelFieldSyntax held by the
 * model object. Any other id falls through to the superclass. Font, color and rotation changes
 * fire a PropertyChangeEvent on the model object. The focus control is exchanged as an index into
 * the enclosing dialog's used-variable list, not as the variable itself.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.workbench.common.property.AdvancedComboBoxLabelsProvider;
import de.dorrevia.mtext.workbench.common.property.AdvancedComboBoxPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.SystemColorPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.LabelFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.model.LabelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

import java.util.List;

/**
 * Property source for labels.
 */
public class LabelPropertySource extends AbstractModelObjectPropertySource {
	
	/**
	 * Property ids; each must match between the descriptor registration and the dispatch in
	 * getPropertyValue and setPropertyValue.
	 */
	protected static final String PROPERTY_CAPTION = "caption";
	protected static final String PROPERTY_FONT = "font";
	protected static final String PROPERTY_COLOR = "color";
	protected static final String PROPERTY_ROTATION = "rotation";
	protected static final String PROPERTY_FOCUSCONTROL = "focusControl";

	/**
	 * Constructor.
	 */
	public LabelPropertySource(LabelObject item) {
		super(item);
	}

	protected String getHelpContextId() {
		return "ID_LabelProperties";
	}
	
	/**
	 * @see de.dorrevia.mtext.workbench.modeldesigner.model.property.AbstractModelObjectPropertySource
	 * #setupPropertyDescriptors()
	 */
	void setupPropertyDescriptors() {
		// Inherited descriptors are registered first, so the label-specific ones follow them.
		super.setupPropertyDescriptors();
		
		// add caption property
		MTextDocumentSyntax document = mModelObject.getDialogFactoryProvider().getRootSyntax();
		// The caption is edited as a resource-bundle string; the translation key provider reads
		// and writes the default-language caption through the wrapper built by getCaptionTarget.
		ResourceBundleStringPropertyDescriptor captionDescriptor =
			new ResourceBundleStringPropertyDescriptor(
				PROPERTY_CAPTION, 
				mLocalizator.getString("CAPTION"), 
				document.getDocumentName(),
				new ModelTranslationKeyProvider(
					document, 
					getCaptionTarget((LabelFieldSyntax)mModelObject.getElement()),
					mModelObject.getDialogFactoryProvider().getResourceBundle()),
				true
			);
		// Descriptor entries are triples of property id, category and descriptor.
		addPropertyDescriptor(new Object[] {PROPERTY_CAPTION, CATEGORY_BASIC, captionDescriptor});
		
		// add font property
		addPropertyDescriptor(new Object[] {
			PROPERTY_FONT, 
			CATEGORY_BASIC, 
			new FontPropertyDescriptor(
				PROPERTY_FONT,
				mLocalizator.getString("FONT")
			)
		});

		// add color property
		addPropertyDescriptor(new Object[] {
			PROPERTY_COLOR, 
			CATEGORY_BASIC, 
			new SystemColorPropertyDescriptor(
				PROPERTY_COLOR,
				mLocalizator.getString("COLOR")
			)
		});		

		// add rotation property
		addPropertyDescriptor(new Object[] {
			PROPERTY_ROTATION, 
			CATEGORY_BASIC, 
			new IntegerPropertyDescriptor(
				PROPERTY_ROTATION,
				mLocalizator.getString("ROTATION"),
				0,
				360
			)
		});		

		// add focus control property
		addPropertyDescriptor(new Object[] {
			PROPERTY_FOCUSCONTROL, 
			CATEGORY_BASIC,
			new AdvancedComboBoxPropertyDescriptor(
				PROPERTY_FOCUSCONTROL,
				mLocalizator.getString("FOCUSCONTROL"),
				new AdvancedComboBoxLabelsProvider() {
					// Builds the combo labels from the names of the dialog's used variables, in
					// list order, so a combo index equals the list index that getPropertyValue and
					// setPropertyValue use.
					public String[] getLabels() {
						if (mModelObject != null) {
							LabelFieldSyntax label = (LabelFieldSyntax)mModelObject.getElement();
							ModelDialogSyntax dialog = label.getModelDialogSyntax();
							if (dialog != null) {
								List<VariableName> usedVariables = dialog.getUsedVariables();
								String[] result = new String[usedVariables.size()];
								for (int i = 0; i < usedVariables.size(); i++) {
									result[i] = usedVariables.get(i).getName();
								}
								return result;
							}
						}
						// With no model object or no enclosing dialog the combo offers no entries.
						return new String[0];
					}
					
				}
			)
		});
	}
	
	/**
	 * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(Object)
	 */
	public Object getPropertyValue(Object id) {
		// The element is cast before the id check, so it must be a LabelFieldSyntax for every id,
		// including those passed to the superclass.
		LabelFieldSyntax label = (LabelFieldSyntax)mModelObject.getElement();

		if (PROPERTY_CAPTION.equals(id)) {
			return extractTranslatableCaption(label.getCaption());
		} else if (PROPERTY_FONT.equals(id)) {
			return getFontData(label);
		} else if (PROPERTY_COLOR.equals(id)) {
			return getColorData(label);
		} else if (PROPERTY_ROTATION.equals(id)) {
			// Rotation is returned as text to match the Integer.parseInt in setPropertyValue, e.g.
			// 90 becomes "90".
			return Integer.valueOf(label.getRotation()).toString();
		} else if (PROPERTY_FOCUSCONTROL.equals(id)) {
			ModelDialogSyntax dialog = label.getModelDialogSyntax();
			if (dialog != null) {
				// lastIndexOf yields -1 when the focus control is null or not among the used
				// variables (by VariableName.equals); with variables [a, b] and focus b it yields
				// 1.
				int selection = dialog.getUsedVariables().lastIndexOf(label.getFocusControl());
				return Integer.valueOf(selection);
			} else {
				// -1 means no selection when the label is not inside a dialog.
				return Integer.valueOf(-1);
			}
		} else {
			return super.getPropertyValue(id);
		}
	}

	/**
	 * @see org.eclipse.ui.views.properties.IPropertySource#setPropertyValue(Object, Object)
	 */
	public void setPropertyValue(Object id, Object value) {
		LabelFieldSyntax label = (LabelFieldSyntax)mModelObject.getElement();

		if (id.equals(PROPERTY_CAPTION)) {
			storeTranslatableCaption((String)value, getCaptionTarget(label));
		} else if (id.equals(PROPERTY_FONT)) {
			DialogFont dialogFont = (DialogFont) value;
			label.setFont(dialogFont);
			mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
		} else if (PROPERTY_COLOR.equals(id)) {
			Color color = (Color)value;
			label.setColor(color);
			mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
		} else if (PROPERTY_ROTATION.equals(id)) {
			// The value arrives as text; non-numeric input makes parseInt throw
			// NumberFormatException.
			label.setRotation(Integer.parseInt((String)value));			
			mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
		} else if (PROPERTY_FOCUSCONTROL.equals(id)) {
			Integer val = (Integer)value;
			ModelDialogSyntax dialog = label.getModelDialogSyntax();
			if (dialog != null) {
				// -1 maps to no focus control; any other index is looked up in the used-variable
				// list, so an index outside it throws IndexOutOfBoundsException.
				VariableName var = val.intValue() == -1 ? null : dialog.getUsedVariables().get(val.intValue());
				label.setFocusControl(var);
			} else {
				// Without an enclosing dialog the focus control is always cleared, whatever index
				// was passed.
				label.setFocusControl(null);
			}
		} else {
			super.setPropertyValue(id, value);
		}
	}
	
	/**
	 * Adapter that gives the caption-storing code read and write access to this label's caption
	 * without depending on the label type.
	 */
	private IDefaultLanguageCaptionTarget getCaptionTarget(final LabelFieldSyntax label) {
		return new IDefaultLanguageCaptionTarget() {
			public void setCaption(String caption) {
				label.setCaption(caption);
			}
			public String getCaption() {
				return label.getCaption();
			}
		};		
	}
	
	/**
	 * @see de.dorrevia.mtext.workbench.modeldesigner.model.property.AbstractModelObjectPropertySource
	 * #getEditableValue()
	 */
	public Object getEditableValue() {
		// The property source itself serves as the editable value.
		return this;
	}
}
