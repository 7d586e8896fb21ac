/*
 * Wraps a MarkerRef element so the content designer's property view can show and edit it. Values
 * are read straight from the element. Writes go only through Operations that the element builds
 * against the current span, which are then passed to changePropertyValue. Enum-valued properties
 * travel to and from the view as ordinals, with -1 standing for an unset value. The data type,
 * input format and output format are shown and edited together as one ValueFormatInfo. Property
 * ids not handled here fall through to the superclass.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperation;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.ValueFormatPropertyDescriptorFactory.ValueFormatInfo;

public class MarkerRefObject extends AbstractMarkerObject<MarkerRef> {
	public MarkerRefObject(MarkerRef element, AbstractObject parent, ContentDesigner editor) {
		super(element, parent, editor);
	}

	public String getPlaceholder() {
		return mElement.getPlaceholder();
	}

	/**
	 * Like every modify helper below, this leaves the element unchanged by itself: it returns an
	 * Operation built for the current span, and only applyPropertyValue hands that Operation to
	 * changePropertyValue.
	 */
	private Operation modifyPlaceholder(String text) {
		Span span = getSpan();
		return mElement.setPlaceholder(span, text);
	}

	public String getScript() {
		return mElement.getScript();
	}

	private Operation modifyScript(String script) {
		Span span = getSpan();
		return mElement.setScript(span, script);
	}

	public MarkerOperation getOperation() {
		return mElement.getOperation();
	}

	private Operation modifyOperation(MarkerOperation operation) {
		Span span = getSpan();
		return mElement.setOperation(span, operation);
	}
	
	public MarkerOccurrence getOccurrence() {
		return mElement.getOccurrence();
	}

	private Operation modifyOccurrence(MarkerOccurrence occurrence) {
		Span span = getSpan();
		return mElement.setOccurrence(span, occurrence);
	}

	public DataType getDataType() {
		return mElement.getDataType();
	}

	public MarkerScope getScope() {
		return mElement.getScope();
	}
	
	private Operation modifyDataType(DataType type) {
		Span span = getSpan();
		return mElement.setDataType(span, type);
	}

	public AbstractValueFormat getInputFormat() {
		return mElement.getInputFormat();
	}

	private Operation modifyInputFormat(AbstractValueFormat format) {
		Span span = getSpan();
		return mElement.setInputFormat(span, format);
	}

	public AbstractValueFormat getOutputFormat() {
		return mElement.getOutputFormat();
	}

	private Operation modifyOutputFormat(AbstractValueFormat format) {
		Span span = getSpan();
		return mElement.setOutputFormat(span, format);
	}
	
	private Operation modifyScope(MarkerScope scope) {
		Span span = getSpan();
		return mElement.setScope(span, scope);
	}
	
	@Override
	protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
		// The descriptor set is fixed and taken from a shared singleton, so every marker reference
		// offers the same properties.
		return PropertyDescriptors.MarkerRefPropertyDescriptors.INSTANCE.getPropertyDescriptors();
	}

	@Override
	public Object getPropertyValue(Object propertyId) {
		// Each branch maps one property id to a display value. Strings fall back to "" and enum
		// constants become their ordinal, so the third MarkerOperation constant is reported as 2.
		// A null enum becomes -1, which applyPropertyValue treats as "leave unchanged".
		if (PropertyDescriptors.PLACEHOLDER_PROPERTY.equals(propertyId)) {
			String text = getPlaceholder();
			return text != null ? text : "";
		} else if (PropertyDescriptors.SCRIPT_PROPERTY.equals(propertyId)) {
			String script = getScript();
			return script != null ? script : "";
		} else if (PropertyDescriptors.MARKER_OPERATION_PROPERTY.equals(propertyId)) {
			MarkerOperation operation = getOperation();
			return operation != null ? operation.ordinal() : -1;
		} else if (PropertyDescriptors.MARKER_OCCURRENCE_PROPERTY.equals(propertyId)) {
			MarkerOccurrence position = getOccurrence();
			return position != null ? position.ordinal() : -1;
		} else if (PropertyDescriptors.VALUE_FORMAT_PROPERTY.equals(propertyId)) {
			// The three format attributes are reported as one object rather than as separate
			// properties.
			return getValueFormatInfo();
		} else if (PropertyDescriptors.MARKER_SCOPE_PROPERTY.equals(propertyId)) {
			MarkerScope scope = getScope();
			return scope != null ? scope.ordinal() : -1;
		} else if (PropertyDescriptors.PRODUCE_HYPERLINK_PROPERTY.equals(propertyId)) {
			// Returned as-is; applyPropertyValue casts the incoming value back to Boolean.
			return mElement.getProduceHyperlink();
		}
		return super.getPropertyValue(propertyId);
	}

	@Override
	public void applyPropertyValue(Object propertyId, Object value) {
		if (PropertyDescriptors.PLACEHOLDER_PROPERTY.equals(propertyId)) {
			changePropertyValue(modifyPlaceholder((String) value));
		} else if (PropertyDescriptors.SCRIPT_PROPERTY.equals(propertyId)) {
			changePropertyValue(modifyScript((String) value));
		} else if (PropertyDescriptors.MARKER_OPERATION_PROPERTY.equals(propertyId)) {
			// The value is expected to be the Integer ordinal produced by getPropertyValue. It is
			// mapped back through values()[index], so an ordinal of 2 selects the third constant.
			// An index of -1 leaves the element untouched.
			int index = (Integer) value;
			if (index != -1) {
				MarkerOperation operation = MarkerOperation.values()[index];
				changePropertyValue(modifyOperation(operation));
			}
		} else if (PropertyDescriptors.MARKER_OCCURRENCE_PROPERTY.equals(propertyId)) {
			int index = (Integer) value;
			if (index != -1) {
				MarkerOccurrence occurrence = MarkerOccurrence.values()[index];
				changePropertyValue(modifyOccurrence(occurrence));
			}
		} else if (PropertyDescriptors.VALUE_FORMAT_PROPERTY.equals(propertyId)) {
			// Values of any other type are silently ignored. A null value clears the data type and
			// both formats in changeValueFormat.
			if (value instanceof ValueFormatInfo || value == null) {
				changeValueFormat((ValueFormatInfo) value);
			}
		} else if (PropertyDescriptors.MARKER_SCOPE_PROPERTY.equals(propertyId)) {
			int index = (Integer) value;
			if (index != -1) {
				MarkerScope scope = MarkerScope.values()[index];
				changePropertyValue(modifyScope(scope));
			}
		} else if (PropertyDescriptors.PRODUCE_HYPERLINK_PROPERTY.equals(propertyId)) {
			// No modify helper exists for this flag, so the operation is built inline from the
			// current span.
			Span span = getSpan();
			changePropertyValue(mElement.setProduceHyperlink(span, (Boolean) value));
		} else {
			super.applyPropertyValue(propertyId, value);
		}
	}

	private void changeValueFormat(ValueFormatInfo value) {
		// All three attribute changes are collected into one ComplexOperation so they go through a
		// single changePropertyValue call instead of three.
		ComplexOperation operation = new ComplexOperation(false);
		// Null resets data type, input format and output format together. This keeps the three
		// attributes from being left partly set.
		if (value == null) {
			operation.addOperation(modifyDataType(null));
			operation.addOperation(modifyInputFormat(null));
			operation.addOperation(modifyOutputFormat(null));
		} else {
			operation.addOperation(modifyDataType(value.getDataType()));
			operation.addOperation(modifyInputFormat(value.getInputFormat()));
			operation.addOperation(modifyOutputFormat(value.getOutputFormat()));
		}
		changePropertyValue(operation);
	}
	
	public ValueFormatInfo getValueFormatInfo() {
		// A new info object is built on each call and carries the editor's current language
		// alongside the three element attributes.
		return new ValueFormatInfo(getDataType(), getInputFormat(), getOutputFormat(), mEditor.getLanguage()); 
	}
}
