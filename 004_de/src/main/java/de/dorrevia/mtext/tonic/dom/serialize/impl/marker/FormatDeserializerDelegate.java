/*
 * Lets a builder-based deserializer accept InputFormat and OutputFormat children whose concrete
 * format class depends on a data type. deserialize builds no object. Instead it takes the
 * delegating deserializer from the context, and if that deserializer's builder is a
 * FormatAwareBuilder, it registers two processors on it that pass each parsed format to the
 * builder's setters. The data type comes from the element's dataType attribute, or else from the
 * builder's predefined type. FormatElementProcessor turns that type into the key used to pick the
 * format deserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.BooleanValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.format.TextValueFormat;
import de.dorrevia.mtext.tonic.data.serialize.impl.DataTypeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.builder.Builder;

public class FormatDeserializerDelegate implements Deserializer
{
	//------------ public static interface

	public static interface FormatAwareBuilder
	{
		Builder setInputFormat(AbstractValueFormat format);

		Builder setOutputFormat(AbstractValueFormat format);

		DataType getPredefinedDataType();
	}

	//------------ private static helper classes

	private static class FormatElementProcessor extends AbstractDeserializer.ChildElementProcessor<AbstractValueFormat>
	{
		/**
		 * Data type fixed when the processor is created. A null value makes getDeserializerKey
		 * fall back to the inherited key.
		 */
		private final DataType mDataType;

		public FormatElementProcessor(String elementName, DataType dataType)
		{
			super(elementName, AbstractValueFormat.class);
			mDataType = dataType;
		}

		protected Class getDeserializerKey()
		{
			// Example: NUMBER selects NumberValueFormat.class, so a format child is read as a
			// number format. A null type, or one with no case below, uses the key from
			// super.getDeserializerKey.
			if (mDataType != null)
			{
				switch (mDataType)
				{
					case TEXT:
						return TextValueFormat.class;
					case NUMBER:
						return NumberValueFormat.class;
					case DATETIME:
						return DateValueFormat.class;
					case BOOLEAN:
						return BooleanValueFormat.class;
					default:
						break;
				}
			}

			return super.getDeserializerKey();
		}
	}

	//------------ public methods

	@Override
	public Object deserialize(Input input, DeserializerContext context) throws SerializationException
	{
		// The cast requires the context's delegating deserializer to be an
		// AbstractBuilderDeserializer; any other type throws ClassCastException.
		AbstractBuilderDeserializer delegatingDeserializer = (AbstractBuilderDeserializer)context.getDelegatingDeserializer();
		Builder generalBuilder = delegatingDeserializer.getBuilder();
		if (generalBuilder instanceof FormatAwareBuilder)
		{
			FormatAwareBuilder formatBuilder = (FormatAwareBuilder)generalBuilder;
			DataType dataType = new DataTypeConverter().deconvert(input.getAttributeValue("dataType"));
			// When the converter yields null, the builder's predefined type is used instead. If
			// that is also null, both processors use the inherited key.
			if (dataType == null)
				dataType = formatBuilder.getPredefinedDataType();

			// Both processors capture the same formatBuilder and dataType. An InputFormat child
			// goes to setInputFormat and an OutputFormat child to setOutputFormat.
			delegatingDeserializer.registerChildElementProcessor(new FormatElementProcessor("InputFormat", dataType) {
				public void processDeserializedChild(AbstractValueFormat child)
				{
					formatBuilder.setInputFormat(child);
				}
			});
			delegatingDeserializer.registerChildElementProcessor(new FormatElementProcessor("OutputFormat", dataType) {
				public void processDeserializedChild(AbstractValueFormat child)
				{
					formatBuilder.setOutputFormat(child);
				}
			});
		}

		// The delegate produces no object; its only effect is the registration above. Nothing is
		// registered when the builder is not format-aware.
		return null;
	}
}
