/*
 * Builds a FormFieldGroup from SAX events of iform-prefixed form markup. A formFieldGroup element
 * starts a new group. An event element starts collecting script text for the current component. A
 * radiogroup element adds a RadioGroup to the group. Every other element is treated as a form
 * component: its position and id are read, a type-specific parse method fills its own attributes,
 * the shared attributes are applied, and the component is appended to the group. characters
 * gathers the event text, and endElement stores the event. When a formFieldGroup element closes,
 * the group is published through getObject, and the listener is notified after every end tag.
 */
package de.dorrevia.mtext.format.extensions.iforms;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.FormFieldGroup;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.extensions.iforms.components.Button;
import de.dorrevia.mtext.format.extensions.iforms.components.Checkbox;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;
import de.dorrevia.mtext.format.extensions.iforms.components.EEventType;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.FormSignature;
import de.dorrevia.mtext.format.extensions.iforms.components.JsEvent;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioGroup;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ContentHandler implementation for handling the PDF forms related parts
 * with iForms namespace.
 * 
 */
public class FormsContentHandler extends DefaultHandler implements ContentHandlerFactory.ObjectSource {

	/**
	 * Local attribute names. getAttribute always prepends the literal PREFIX, so an attribute is
	 * only found when it was written as "iform:" plus this name.
	 */
	private static final String EVENT_TYPE = "eventType";
	private static final String GROUP = "group";
	private static final String ALTERNATE_NAME = "alternateName";
	private static final String COLOR = "color";
	private static final String BACKGROUND_COLOR = "backgroundColor";
	private static final String BORDER_COLOR = "borderColor";
	private static final String PRINTABLE = "printable";
	private static final String HIDDEN = "hidden";
	private static final String READONLY = "readonly";
	private static final String VALUE = "value";
	private static final String ACTIVE_COLOR = "activeColor";
	private static final String ACTIVE_BACKGROUND_COLOR = "activeBackgroundColor";
	private static final String ACTIVE_BORDER_COLOR = "activeBorderColor";
	private static final String FORM_FIELD_GROUP = "formFieldGroup";
	private static final String EVENT = "event";
	private static final String COMB = "comb";
	private static final String ALIGNMENT = "alignment";
	private static final String MAX_LENGTH = "maxLength";
	private static final String MULTILINE = "multiline";
	private static final String PASSWORD = "password";
	private static final String FONT = "font";
	private static final String EDITABLE = "editable";
	private static final String VALUES = "values";
	private static final String DEFAULT_VALUE = "defaultValue";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String TRANSPARENT = "transparent";
	private static final String SIZE = "size";
	private static final String CHECKED = "checked";
	private static final String PREFIX = "iform";
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String INTERACTIVE_IN_OUTPUT_FORMAT = "interactiveInOutputFormat";
	private static final String PRINT_REPRESENTATION = "printRepresentation";
	private static final String INTERACTIVE_REPRESENTATION = "interactiveRepresentation";
	private static final String DO_NOT_SCROLL = "doNotScroll";
	private static final String PTR = "ptr";
	private static final String REQUIRED = "required";
	private static final String ROTATION = "rotation";
	private static final String DESCRIPTIONS = "descriptions";

	/**
	 * Set through setObjectBuiltListener. It is called with null at the end of every element, not
	 * only when a group is finished.
	 */
	private ContentHandlerFactory.ObjectBuiltListener mListener;

	/**
	 * Holds the finished group only right after the formFieldGroup end tag; the next end tag of
	 * any kind resets it to null, so getObject has to be read in between.
	 */
	private Object mCurrentObject = null;
	/**
	 * The group that components and radio groups are added to. Each formFieldGroup start tag
	 * replaces it and nothing clears it, so later elements attach to the most recently started
	 * group.
	 */
	private FormFieldGroup mCurrentFormFieldGroup;
	/**
	 * The component that event children attach to; it is set back to null at the start of every
	 * component element before the new one is built.
	 */
	private FormComponent mCurrentComponent;
	/**
	 * Raw event type text from the last event start tag; endElement converts it with
	 * EEventType.valueOf, so it must spell a constant name exactly, including case.
	 */
	private String eventType;
	/**
	 * Created fresh for each event start tag; until the first one it is null, and characters then
	 * ignores text.
	 */
	private StringBuffer eventBuffer;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// interactiveInOutputFormat defaults to true when absent; the other constructor arguments
		// of the group are fixed values.
		if (localName.equals(FORM_FIELD_GROUP)) {
			boolean interactiveInOutputFormat = getBooleanAttribute(attributes, INTERACTIVE_IN_OUTPUT_FORMAT, true);

			mCurrentFormFieldGroup = new FormFieldGroup(0, 0, false, Anchor.Vertical.ABSOLUTE, interactiveInOutputFormat);
			return;
		}
		// The check only ensures some component element has started before; the event is attached
		// to whichever component was created last.
		if (localName.equals(EVENT)) {
			// event is always the child of a component -> mCurrentComponent != null
			if (mCurrentComponent == null) {
				throw new IllegalStateException("Event element outside Component element.");
			}
			this.eventType = getAttribute(attributes, EVENT_TYPE);
			eventBuffer = new StringBuffer();
			return;
		}
		// A radio group needs an enclosing group. Each representation is null when its attribute
		// is missing, see getPrintRepresentationAttribute.
		if ("radiogroup".equals(localName)) {
			if (mCurrentFormFieldGroup == null) {
				throw new IllegalStateException("Radiogroup element outside of a form");
			}
			FormFieldProperty.PrintRepresentation printRepresentation = getPrintRepresentationAttribute(attributes,
					PRINT_REPRESENTATION);
			FormFieldProperty.PrintRepresentation interactiveRepresentation = getPrintRepresentationAttribute(attributes,
					INTERACTIVE_REPRESENTATION);
			RadioGroup grp = new RadioGroup(getAttribute(attributes, NAME), getAttribute(attributes, ALTERNATE_NAME),
					printRepresentation, interactiveRepresentation);
			this.mCurrentFormFieldGroup.addRadioGroup(grp);
			return;
		}

		// reset currentComponent
		mCurrentComponent = null;
		// extract x and y values
		double x = getAttribute(attributes, "x") == null ? 0 : Double.parseDouble(getAttribute(attributes, "x"));
		// x and y default to 0 when absent; non-numeric text makes Double.parseDouble throw
		// NumberFormatException.
		double y = getAttribute(attributes, "y") == null ? 0 : Double.parseDouble(getAttribute(attributes, "y"));
		String id = getAttribute(attributes, ID);

		// Dispatch on the local name. An unrecognised name leaves mCurrentComponent null, because
		// it was reset just above, so the check below throws instead of reusing the previous
		// component.
		if (localName.equals("checkbox")) {
			mCurrentComponent = new Checkbox(x, y, id);
			parseCheckbox((Checkbox) mCurrentComponent, attributes);
		} else if (localName.equals("textfield")) {
			mCurrentComponent = new Textfield(x, y, id);
			parseTextfield((Textfield) mCurrentComponent, attributes);
		} else if (localName.equals("radiobutton")) {
			mCurrentComponent = new RadioButton(x, y, id, getAttribute(attributes, GROUP));
			parseRadiobutton((RadioButton) mCurrentComponent, attributes);
		} else if (localName.equals("combobox")) {
			mCurrentComponent = new Combobox(x, y, id);
			parseCombobox((Combobox) mCurrentComponent, attributes);
		} else if (localName.equals("button")) {
			mCurrentComponent = new Button(x, y, id);
			parseButton((Button) mCurrentComponent, attributes);
		} else if (localName.equals("signature")) {
			mCurrentComponent = new FormSignature(x, y, id);
			parseSignature((FormSignature) mCurrentComponent, attributes);
		}
		if (mCurrentComponent == null) {
			throw new IllegalStateException("Component element expected.");
		}
		// alternateName is assigned even when absent, in which case null is passed.
		mCurrentComponent.setAlternateName(getAttribute(attributes, ALTERNATE_NAME));
		// Each colour is only parsed and set when its attribute exists, so absent colours keep the
		// component's own value.
		if (getAttribute(attributes, COLOR) != null) {
			mCurrentComponent.setColor(Color.parse(getAttribute(attributes, COLOR)));
		}
		if (getAttribute(attributes, BACKGROUND_COLOR) != null) {
			mCurrentComponent.setBackgroundColor(Color.parse(getAttribute(attributes, BACKGROUND_COLOR)));
		}
		if (getAttribute(attributes, BORDER_COLOR) != null) {
			mCurrentComponent.setBorderColor(Color.parse(getAttribute(attributes, BORDER_COLOR)));
		}
		if (getAttribute(attributes, ROTATION) != null) {
			mCurrentComponent.setRotation(Integer.parseInt(getAttribute(attributes, ROTATION)));
		}
		// Each flag falls back to the component's current value, so an absent attribute keeps what
		// the constructor or parse method set.
		mCurrentComponent.setPrintable(getBooleanAttribute(attributes, PRINTABLE, mCurrentComponent.isPrintable()));
		mCurrentComponent.setHidden(getBooleanAttribute(attributes, HIDDEN, mCurrentComponent.isHidden()));
		mCurrentComponent.setReadOnly(getBooleanAttribute(attributes, READONLY, mCurrentComponent.isReadOnly()));
		mCurrentComponent.setRequired(getBooleanAttribute(attributes, REQUIRED, mCurrentComponent.isRequired()));
		mCurrentComponent.setPtr(getAttribute(attributes, PTR));
		// Appends to the group started earlier; components therefore rely on an enclosing
		// formFieldGroup start tag having been seen.
		this.mCurrentFormFieldGroup.getFormFieldComponents().add(mCurrentComponent);

	}

	/**
	 * Maps the attribute text to the enum constant of the same name after upper-casing it; an
	 * absent attribute gives null, and text matching no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private FormFieldProperty.PrintRepresentation getPrintRepresentationAttribute(Attributes attributes,
			String attributeName) {
		final String prValue = getAttribute(attributes, attributeName);
		return prValue == null ? null : FormFieldProperty.PrintRepresentation.valueOf(prValue.toUpperCase());
	}

	/**
	 * Parse the attributes for a button.
	 * 
	 * @param button
	 *            the button to write the attribute values to.
	 * @param attributes
	 *            the attributes to extract the values from.
	 */
	private void parseButton(Button button, Attributes attributes) {
		// Sizes are parsed as double and cast to int, which truncates toward zero, e.g. "12.7"
		// becomes 12.
		if (getAttribute(attributes, WIDTH) != null) {
			button.setWidth((int) Double.parseDouble(getAttribute(attributes, WIDTH)));
		}
		if (getAttribute(attributes, HEIGHT) != null) {
			button.setHeight((int) Double.parseDouble(getAttribute(attributes, HEIGHT)));
		}
		if (getAttribute(attributes, VALUE) != null) {
			button.setValue(getAttribute(attributes, VALUE));
		}
		if (getAttribute(attributes, ACTIVE_COLOR) != null) {
			button.setActiveColor(Color.parse(getAttribute(attributes, ACTIVE_COLOR)));
		}
		if (getAttribute(attributes, ACTIVE_BACKGROUND_COLOR) != null) {
			button.setActiveBackgroundColor(Color.parse(getAttribute(attributes, ACTIVE_BACKGROUND_COLOR)));
		}
		if (getAttribute(attributes, ACTIVE_BORDER_COLOR) != null) {
			button.setActiveBorderColor(Color.parse(getAttribute(attributes, ACTIVE_BORDER_COLOR)));
		}
		button.setTransparent(getBooleanAttribute(attributes, TRANSPARENT, button.isTransparent()));
		if (getAttribute(attributes, FONT) != null) {
			button.setFont(FontInformationSerializer.deserialize(getAttribute(attributes, FONT)));
		}
	}

	/**
	 * Parse the attributes for a signature.
	 * 
	 * @param signature
	 *            the signature to write the attribute values to.
	 * @param attributes
	 *            the attributes to extract the values from.
	 */
	private void parseSignature(FormSignature signature, Attributes attributes) {

		if (getAttribute(attributes, WIDTH) != null) {
			signature.setWidth((int) Double.parseDouble(getAttribute(attributes, WIDTH)));
		}
		if (getAttribute(attributes, HEIGHT) != null) {
			signature.setHeight((int) Double.parseDouble(getAttribute(attributes, HEIGHT)));
		}
		signature.setTransparent(getBooleanAttribute(attributes, TRANSPARENT, signature.isTransparent()));
		if (getAttribute(attributes, FONT) != null) {
			signature.setFont(FontInformationSerializer.deserialize(getAttribute(attributes, FONT)));
		}
		// reasonOptional keeps the signature's current value when absent.
		signature.setReasonOptional(getBooleanAttribute(attributes, FormFieldProperty.REASONOPTIONAL.toString(),
				signature.isReasonOptional()));
		// The REASONS attribute holds a count, and each reason is read from an attribute whose
		// name is the REASONS name followed by its index; for a count of 2 the suffixes 0 and 1
		// are read. An indexed attribute that is missing leaves a null entry, and a negative count
		// makes the array allocation throw.
		String reasonsStr = getAttribute(attributes, FormFieldProperty.REASONS.toString());
		if (reasonsStr != null) {
			int reasonsCount = Integer.parseInt(reasonsStr);
			String[] reasons = new String[reasonsCount];
			for (int i = 0; i < reasonsCount; i++) {
				reasons[i] = getAttribute(attributes, FormFieldProperty.REASONS.toString() + i);
			}
			signature.setReasons(reasons);
		}
	}

	/**
	 * Parse the attributes for a radiobutton.
	 * 
	 * @param radiobutton
	 *            the radiobutton to write the attribute values to.
	 * @param attributes
	 *            the attributes to extract the values from.
	 */
	private void parseRadiobutton(RadioButton radiobutton, Attributes attributes) {
		// Size is truncated to int the same way as widths, e.g. "9.9" becomes 9.
		if (getAttribute(attributes, SIZE) != null) {
			radiobutton.setSize((int) Double.parseDouble(getAttribute(attributes, SIZE)));
		}
		radiobutton.setChecked(getBooleanAttribute(attributes, CHECKED, radiobutton.isChecked()));
	}

	/**
	 * Parse the attributes for a combobox.
	 * 
	 * @param combobox
	 *            the combobox to write the attribute values to.
	 * @param attributes
	 *            the attributes to extract the values from.
	 */
	private void parseCombobox(Combobox combobox, Attributes attributes) {
		if (getAttribute(attributes, WIDTH) != null) {
			combobox.setWidth((int) Double.parseDouble(getAttribute(attributes, WIDTH)));
		}
		if (getAttribute(attributes, HEIGHT) != null) {
			combobox.setHeight((int) Double.parseDouble(getAttribute(attributes, HEIGHT)));
		}
		if (getAttribute(attributes, DEFAULT_VALUE) != null) {
			combobox.setDefaultValue(getAttribute(attributes, DEFAULT_VALUE));
		}
		if (getAttribute(attributes, VALUES) != null) {
			// Values are split on semicolons, and String.split drops trailing empty parts, so
			// "a;b;" yields two entries. Descriptions below are split separately, so the two
			// arrays can differ in length.
			combobox.setValues(getAttribute(attributes, VALUES).split(";"));
		}
		combobox.setEditable(getBooleanAttribute(attributes, EDITABLE, combobox.isEditable()));
		if (getAttribute(attributes, FONT) != null) {
			combobox.setFont(FontInformationSerializer.deserialize(getAttribute(attributes, FONT)));
		}
		if (getAttribute(attributes, DESCRIPTIONS) != null) {
			combobox.setDescriptions(getAttribute(attributes, DESCRIPTIONS).split(";"));
		}
	}

	/**
	 * Parse the attributes for a checkbox.
	 * 
	 * @param checkbox
	 *            the checkbox to write the attribute values to.
	 * @param attributes
	 *            the attributes to extract the values from.
	 */
	private void parseCheckbox(Checkbox checkbox, Attributes attributes) {
		if (getAttribute(attributes, SIZE) != null) {
			checkbox.setSize((int) Double.parseDouble(getAttribute(attributes, SIZE)));
		}
		checkbox.setChecked(getBooleanAttribute(attributes, CHECKED, checkbox.isChecked()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text only reaches the buffer of the latest event element.
		if (eventBuffer != null) {
			eventBuffer.append(ch, start, length);
		}
	}

	/**
	 * Parse the attributes for a textfield.
	 * 
	 * @param textfield
	 *            the textfield to write the attribute values to.
	 * @param attributes
	 *            the attributes to extract the values from.
	 */
	private void parseTextfield(Textfield textfield, Attributes attributes) {
		// The text is assigned even when absent, so a textfield without it gets null.
		textfield.setText(getAttribute(attributes, "text"));
		if (getAttribute(attributes, WIDTH) != null) {
			textfield.setWidth((int) Double.parseDouble(getAttribute(attributes, WIDTH)));
		}
		if (getAttribute(attributes, HEIGHT) != null) {
			textfield.setHeight((int) Double.parseDouble(getAttribute(attributes, HEIGHT)));
		}
		textfield.setPassword(getBooleanAttribute(attributes, PASSWORD, textfield.isPassword()));
		textfield.setMultiline(getBooleanAttribute(attributes, MULTILINE, textfield.isMultiline()));
		textfield.setDoNotScroll(getBooleanAttribute(attributes, DO_NOT_SCROLL, textfield.isDoNotScroll()));
		if (getAttribute(attributes, MAX_LENGTH) != null) {
			// maxLength accepts a decimal and truncates it, while alignment below goes through
			// Integer.parseInt and rejects text such as "1.0".
			textfield.setMaxLength((int) Double.parseDouble(getAttribute(attributes, MAX_LENGTH)));
		}
		if (getAttribute(attributes, ALIGNMENT) != null) {
			textfield.setAlignment(Integer.parseInt(getAttribute(attributes, ALIGNMENT)));
		}
		if (getAttribute(attributes, FONT) != null) {
			textfield.setFont(FontInformationSerializer.deserialize(getAttribute(attributes, FONT)));
		}
		textfield.setTransparent(getBooleanAttribute(attributes, TRANSPARENT, textfield.isTransparent()));
		textfield.setComb(getBooleanAttribute(attributes, COMB, textfield.isComb()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Stores the collected script under its type; put replaces any earlier event of the same
		// type on this component. A missing eventType attribute leaves null, which
		// EEventType.valueOf rejects.
		if (localName.equals(EVENT)) {
			mCurrentComponent.getEvents().put(EEventType.valueOf(eventType),
					new JsEvent(null, eventBuffer.toString()));
		}
		// Only the group's end tag publishes it; any other end tag clears the published object.
		if (localName.equals(FORM_FIELD_GROUP)) {
			mCurrentObject = mCurrentFormFieldGroup;
		} else {
			mCurrentObject = null;
		}
		// Notification carries null; listeners fetch the result through getObject.
		if (mListener != null) {
			mListener.notifyObjectBuilt(null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getObject() {
		return mCurrentObject;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener) {
		mListener = listener;
	}

	/**
	 * Convenience method to retrieve an attribute from the attribute set.
	 * Automatically adds the namespace prefix.
	 * 
	 * @param attr
	 *            the attributes containing the element's attributes
	 * @param name
	 *            the name of the attribute
	 * @return the attribute value
	 */
	private static String getAttribute(Attributes attr, String name) {
		// Attributes.getValue(String) matches by qualified name, so the parser has to report
		// qualified attribute names for this lookup to find anything.
		return attr.getValue(PREFIX + ":" + name);
	}

	/**
	 * Convenience method to retrieve a boolean attribute value from the
	 * attribute set. Automatically adds the namespace prefix.
	 * 
	 * @param attr
	 *            the attributes containing the element's attributes
	 * @param name
	 *            the name of the attribute
	 * @param defaultValue
	 *            the default value to use if the attribute wasn't found.
	 * @return the attribute value
	 */
	private boolean getBooleanAttribute(Attributes attr, String name, boolean defaultValue) {
		// Boolean.valueOf is true only for "true" in any case; any other text, such as "yes" or
		// "1", yields false rather than the default.
		String result = getAttribute(attr, name);
		return result == null ? defaultValue : Boolean.valueOf(result).booleanValue();
	}
}
