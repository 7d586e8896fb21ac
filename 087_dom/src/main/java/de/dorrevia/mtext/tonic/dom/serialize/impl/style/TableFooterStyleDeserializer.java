/*
 * Reads a TableFooterStyle element into a TableFooterStyle.Builder, using one registered processor
 * per child element name, and every processor writes to the inherited mBuilder. A Variants wrapper
 * element holds TableFooterStyleVariant entries, and each entry is added to the builder. Each of
 * the remaining elements calls one builder setter. BackgroundColor and BackgroundThroughSpacing
 * are parsed through converter-based deserializers instead of the default one.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.style.TableFooterStyle;
import de.dorrevia.mtext.tonic.dom.style.TableFooterStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TableFooterStyleDeserializer extends AbstractStyleDeserializer<TableFooterStyle, TableFooterStyle.Builder>
{
	public static class Factory implements AbstractDeserializer.DeserializerFactory<TableFooterStyle>
	{
		@Override
		public TableFooterStyleDeserializer createDeserializer()
		{
			return new TableFooterStyleDeserializer();
		}
	}

	public TableFooterStyleDeserializer()
	{
		super("TableFooterStyle");
	}

	@Override
	protected void initChildElementProcessors()
	{
		// Keeps the processors AbstractStyleDeserializer registers, and adds the footer-specific
		// ones after them.
		super.initChildElementProcessors();
		// Variants is a wrapper: only the TableFooterStyleVariant elements nested inside it are
		// processed, and each is appended with addVariant. This matches serializeIterable with the
		// name Variants in TableFooterStyleSerializer.
		registerChildElementProcessor(new WrapperChildElementProcessor("Variants")
		{
			protected void initChildElementProcessors()
			{
				registerChildElementProcessor(new ChildElementProcessor<TableFooterStyleVariant>("TableFooterStyleVariant", TableFooterStyleVariant.class)
				{
					@Override
					public void processDeserializedChild(TableFooterStyleVariant child) throws SerializationException
					{
						mBuilder.addVariant(child);
					}
				});
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class)
		{
			@Override
			public void processDeserializedChild(String child) throws SerializationException
			{
				mBuilder.setAdditionalCssClasses(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class)
		{
			@Override
			public void processDeserializedChild(Color child) throws SerializationException
			{
				mBuilder.setBackgroundColor(child);
			}

			// Replaces the default deserializer for this element so that ColorConverter converts
			// the value. The raw cast is needed because ConverterDeserializer is created here
			// without a type argument.
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return (Deserializer) new ConverterDeserializer(new ColorConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class)
		{
			@Override
			public void processDeserializedChild(Indents child) throws SerializationException
			{
				mBuilder.setMargin(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class)
		{
			@Override
			public void processDeserializedChild(Indents child) throws SerializationException
			{
				mBuilder.setPadding(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
		{
			@Override
			public void processDeserializedChild(Borders child) throws SerializationException
			{
				mBuilder.setBorder(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class)
		{
			@Override
			public void processDeserializedChild(Spacing child) throws SerializationException
			{
				mBuilder.setSpaceBefore(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class)
		{
			@Override
			public void processDeserializedChild(Spacing child) throws SerializationException
			{
				mBuilder.setSpaceAfter(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class)
		{
			@Override
			public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
			{
				mBuilder.setBackgroundThroughSpacing(child);
			}

			// Uses the same converter approach as BackgroundColor, here with
			// BackgroundThroughSpacingConverter.
			public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return (Deserializer) new ConverterDeserializer(new BackgroundThroughSpacingConverter());
			}
		});
		// Registers RowStyle as a recognized child name without overriding
		// processDeserializedChild, so this class adds nothing to the builder for it.
		registerChildElementProcessor(new ChildElementProcessor("RowStyle", RowStyle.class));
	}

	@Override
	protected TableFooterStyle.Builder createBuilder(Object parent)
	{
		TableFooterStyle.Builder result = TableFooterStyle.builder();
		// The parent object passed to createBuilder becomes the builder's context.
		result.setContext(parent);
		return result;
	}

	protected Class<?> getParentObjectClass()
	{
		return null;
	}

	/**
	 * Accepts any parent object, in line with getParentObjectClass above, which names no required
	 * parent class.
	 */
	protected boolean checkParentObject(Object parent)
	{
		return true;
	}
}
