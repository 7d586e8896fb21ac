package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperation;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPosition;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.ValueFormatPropertyDescriptorFactory;

/**
 * Model object for a marker page reference in the model tree.
 */
public class MarkerPageRefObject extends AbstractMarkerObject<MarkerPageRef>
{
	/**
	 * Creates an instance wrapping a marker page reference.
	 *
	 * @param element local element this object is wrapping
	 * @param parent parent of model object in model tree
	 * @param editor content designer
	 */
	public MarkerPageRefObject(MarkerPageRef element, AbstractObject parent, ContentDesigner editor)
	{
		// The element, parent and editor are held by the superclass. This class reads and modifies
		// the wrapped reference only through mElement.
		super(element, parent, editor);
	}

	/**
	 * @return name to use as a placeholder for markers not having other (localized) text.
	 */
	public String getPlaceholder()
	{
		return mElement.getPlaceholder();
	}

	/**
	 * Change placeholder of this field.
	 *
	 * @param text new placeholder
	 * @return operation to execute now and undo later, <code>null</code> if placeholder does not need to be modified
	 */
	private Operation modifyPlaceholder(String text)
	{
		// Each modify helper builds an Operation for the span instead of changing the element
		// directly. A null result means nothing changed.
		final Span span = getSpan();
		return mElement.setPlaceholder(span, text);
	}

	/**
	 * @return reference to anchor
	 */
	public String getScript()
	{
		return mElement.getScript();
	}

	/**
	 * Change reference to anchor.
	 *
	 * @param script new reference
	 * @return operation to execute now and undo later, <code>null</code> if anchor does not need to be modified
	 */
	private Operation modifyScript(String script)
	{
		final Span span = getSpan();
		return mElement.setScript(span, script);
	}

	/**
	 * @return operation type of this marker
	 */
	public MarkerOperation getOperation()
	{
		return mElement.getOperation();
	}

	/**
	 * Change operation type of this marker field.
	 *
	 * @param operation new operation type
	 * @return operation to execute now and undo later or <code>null</code>
	 */
	private Operation modifyOperation(MarkerOperation operation)
	{
		final Span span = getSpan();
		return mElement.setOperation(span, operation);
	}

	/**
	 * @return occurrence of the referenced marker
	 */
	public MarkerOccurrence getOccurrence()
	{
		return mElement.getOccurrence();
	}

	/**
	 * Change occurrence of this field.
	 *
	 * @param occurrence new occurrence
	 * @return operation to execute now and undo later, <code>null</code> if occurrence does not need to be modified
	 */
	private Operation modifyPosition(MarkerOccurrence occurrence)
	{
		final Span span = getSpan();
		return mElement.setOccurrence(span, occurrence);
	}

	/**
	 * @return format for displaying the expression result of this field, <code>null</code> if there is no output format
	 *         specified
	 */
	public AbstractValueFormat getOutputFormat()
	{
		return mElement.getOutputFormat();
	}

	/**
	 * @return scope of this field
	 */
	public MarkerScope getScope()
	{
		return mElement.getScope();
	}

	/**
	 * Change scope of this field.
	 *
	 * @param scope new position scope
	 * @return operation to execute now and undo later, <code>null</code> if scope does not need to be modified
	 */
	private Operation modifyScope(MarkerScope scope)
	{
		final Span span = getSpan();
		return mElement.setScope(span, scope);
	}

	/**
	 * Change the output format of this field.
	 *
	 * @param format new output format
	 * @return operation to execute now and undo later, <code>null</code> if format does not need to be modified
	 */
	private Operation modifyOutputFormat(AbstractValueFormat format)
	{
		final Span span = getSpan();
		return mElement.setOutputFormat(span, format);
	}

	@Override
	protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
	{
		return PropertyDescriptors.MarkerPageRefPropertyDescriptors.INSTANCE.getPropertyDescriptors();
	}

	@Override
	public Object getPropertyValue(Object propertyId)
	{
		if (PropertyDescriptors.PLACEHOLDER_PROPERTY.equals(propertyId))
		{
			final String text = getPlaceholder();
			// A missing placeholder is reported as "" so text editors always receive a String.
			return text != null ? text : "";
		}
		else if (PropertyDescriptors.SCRIPT_PROPERTY.equals(propertyId))
		{
			final String script = getScript();
			return script != null ? script : "";
		}
		else if (PropertyDescriptors.MARKER_OPERATION_PROPERTY.equals(propertyId))
		{
			final MarkerOperation operation = getOperation();
			// Enum properties travel as their ordinal, with -1 for unset. The editor's index must
			// match the enum declaration order.
			return operation != null ? operation.ordinal() : -1;
		}
		else if (PropertyDescriptors.MARKER_OCCURRENCE_PROPERTY.equals(propertyId))
		{
			final MarkerOccurrence position = getOccurrence();
			return position != null ? position.ordinal() : -1;
		}
		else if (PropertyDescriptors.OUTPUT_FORMAT_PROPERTY.equals(propertyId))
		{
			// Builds a new ValueFormatInfo on every call, taken from the current output format.
			return getValueFormatInfo();
		}
		else if (PropertyDescriptors.MARKER_SCOPE_PROPERTY.equals(propertyId))
		{
			final MarkerScope scope = getScope();
			return scope != null ? scope.ordinal() : -1;
		}
		else if (PropertyDescriptors.PAGE_NUMBER_POSITION_PROPERTY.equals(propertyId))
		{
			final PageNumberPosition position = mElement.getPagePosition();
			// Page position and page scope follow the same ordinal convention, with -1 for unset.
			return (position == null) ? -1 : position.ordinal();
		}
		else if (PropertyDescriptors.PAGE_NUMBER_SCOPE_PROPERTY.equals(propertyId))
		{
			final PageNumberScope scope = mElement.getPageScope();
			return (scope == null) ? -1 : scope.ordinal();
		}
		else if (PropertyDescriptors.PRODUCE_HYPERLINK_PROPERTY.equals(propertyId))
		{
			return mElement.getProduceHyperlink();
		}

		return super.getPropertyValue(propertyId);
	}

	@Override
	public void applyPropertyValue(Object propertyId, Object value)
	{
		if (PropertyDescriptors.PLACEHOLDER_PROPERTY.equals(propertyId))
		{
			changePropertyValue(modifyPlaceholder((String) value));
		}
		else if (PropertyDescriptors.SCRIPT_PROPERTY.equals(propertyId))
		{
			changePropertyValue(modifyScript((String) value));
		}
		else if (PropertyDescriptors.MARKER_OPERATION_PROPERTY.equals(propertyId))
		{
			final int index = ((Integer) value).intValue();
			// An index of -1 is ignored, so the operation cannot be cleared here. Any other
			// out-of-range index throws ArrayIndexOutOfBoundsException.
			if (index != -1)
			{
				final MarkerOperation operation = MarkerOperation.values()[index];
				changePropertyValue(modifyOperation(operation));
			}
		}
		else if (PropertyDescriptors.MARKER_OCCURRENCE_PROPERTY.equals(propertyId))
		{
			final int index = ((Integer) value).intValue();
			if (index != -1)
			{
				final MarkerOccurrence position = MarkerOccurrence.values()[index];
				changePropertyValue(modifyPosition(position));
			}
		}
		else if (PropertyDescriptors.OUTPUT_FORMAT_PROPERTY.equals(propertyId))
		{
			// Values of any other type are silently ignored.
			if (value instanceof ValueFormatPropertyDescriptorFactory.ValueFormatInfo)
				changePropertyValue(modifyOutputFormat(((ValueFormatPropertyDescriptorFactory.ValueFormatInfo) value)
						.getOutputFormat()));
		}
		else if (PropertyDescriptors.MARKER_SCOPE_PROPERTY.equals(propertyId))
		{
			final int index = ((Integer) value).intValue();
			if (index != -1)
			{
				final MarkerScope scope = MarkerScope.values()[index];
				changePropertyValue(modifyScope(scope));
			}
		}
		else if (PropertyDescriptors.PAGE_NUMBER_POSITION_PROPERTY.equals(propertyId))
		{
			final int index = ((Integer) value).intValue();
			// An index of -1 leaves the page position unchanged. Reordering PageNumberPosition
			// constants changes which value an index selects.
			if (index != -1)
			{
				final PageNumberPosition position = PageNumberPosition.values()[index];
				changePropertyValue(mElement.setPagePosition(getSpan(), position));
			}
		}
		else if (PropertyDescriptors.PAGE_NUMBER_SCOPE_PROPERTY.equals(propertyId))
		{
			final int index = ((Integer) value).intValue();
			// An index of -1 leaves the page scope unchanged. Reordering PageNumberScope constants
			// changes which value an index selects.
			if (index != -1)
			{
				final PageNumberScope scope = PageNumberScope.values()[index];
				changePropertyValue(mElement.setPageScope(getSpan(), scope));
			}
		}
		else if (PropertyDescriptors.PRODUCE_HYPERLINK_PROPERTY.equals(propertyId))
		{
			final Span span = getSpan();
			// The value must be a Boolean; other types fail the cast.
			changePropertyValue(mElement.setProduceHyperlink(span, (Boolean) value));
		}
		else
			super.applyPropertyValue(propertyId, value);
	}

	/**
	 * @return instance to query and modify value format
	 */
	public ValueFormatPropertyDescriptorFactory.ValueFormatInfo getValueFormatInfo()
	{
		// A page reference always yields a number. The data type is therefore fixed to NUMBER with
		// no input format, and only the output format can be edited.
		return new ValueFormatPropertyDescriptorFactory.ValueFormatInfo(DataType.NUMBER, null, getOutputFormat(),
				mEditor.getLanguage())
		{
			@Override
			public boolean canChangeDataType()
			{
				return false;
			}

			@Override
			public boolean canChangeInputFormat()
			{
				return false;
			}
		};
	}
}
