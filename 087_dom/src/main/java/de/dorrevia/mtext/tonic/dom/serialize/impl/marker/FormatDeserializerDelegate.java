/*
 * Lets a format-aware builder receive InputFormat and OutputFormat children parsed for the right
 * data type. When called, it fetches the deserializer that delegated to it. If that deserializer's
 * builder is a FormatAwareBuilder, it works out the data type and registers two processors on the
 * delegating deserializer. Those processors choose the concrete format class from the type.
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
	@Override
	public Object deserialize(Input input, DeserializerContext context) throws SerializationException
	{
		// The cast requires the delegating deserializer to be an AbstractBuilderDeserializer,
		// because getBuilder and registerChildElementProcessor are called on it; any other type
		// throws ClassCastException.
		final AbstractBuilderDeserializer delegatingDeserializer = (AbstractBuilderDeserializer) context.getDelegatingDeserializer();
		final Builder generalBuilder = delegatingDeserializer.getBuilder();
		if (generalBuilder instanceof FormatAwareBuilder)
		{
			final FormatAwareBuilder formatBuilder = (FormatAwareBuilder) generalBuilder;

			DataType dataType = new DataTypeConverter().deconvert(input.getAttributeValue("dataType"));
			// An explicit dataType attribute takes priority; if it decodes to null, the builder's
			// predefined type is used instead.
			if (dataType == null)
			{
				dataType = formatBuilder.getPredefinedDataType();
			}

			// Both processors capture the same dataType and formatBuilder, so the input and output
			// formats are decoded for one type and stored on this one builder.
			delegatingDeserializer.registerChildElementProcessor(new FormatElementProcessor("InputFormat", dataType)
			{
				@Override
				public void processDeserializedChild(AbstractValueFormat child)
				{
					formatBuilder.setInputFormat(child);
				}
			});
			delegatingDeserializer.registerChildElementProcessor(new FormatElementProcessor("OutputFormat", dataType)
			{
				@Override
				public void processDeserializedChild(AbstractValueFormat child)
				{
					formatBuilder.setOutputFormat(child);
				}
			});

			// Null is returned on both paths; the delegate's effect is the registration above, not
			// a value.
			return null;
		}
		return null;
	}

	private static class FormatElementProcessor extends AbstractDeserializer.ChildElementProcessor<AbstractValueFormat>
	{
		private final DataType mDataType;

		public FormatElementProcessor(String elementName, DataType dataType)
		{
			super(elementName, AbstractValueFormat.class);
			mDataType = dataType;
		}

		@Override
		protected Class getDeserializerKey()
		{
			// Example: NUMBER selects NumberValueFormat.class, so the child is read by that
			// class's deserializer; a null or unlisted type falls through to the base class key.
			if (mDataType != null)
			{
				switch (mDataType)
				{
					case BOOLEAN:
						return BooleanValueFormat.class;
					case NUMBER:
						return NumberValueFormat.class;
					case DATETIME:
						return DateValueFormat.class;
					case TEXT:
						return TextValueFormat.class;
				}
			}
			return super.getDeserializerKey();
		}
	}

	/**
	 * Implemented by builders that accept formats; getPredefinedDataType supplies the type used
	 * when no dataType attribute is given.
	 */
	public interface FormatAwareBuilder
	{
		Builder setInputFormat(AbstractValueFormat format);

		Builder setOutputFormat(AbstractValueFormat format);

		DataType getPredefinedDataType();
	}
}
