/*
 * Reads a serialized ImageStyle element into an ImageStyle by filling an ImageStyle.Builder, one
 * child element at a time. The base class is given the element name through the constructor and
 * asks createBuilder for a fresh builder tied to the parent object. It also calls
 * initChildElementProcessors, which maps each child element name to a processor. Each processor
 * turns its child into a typed value, either with the default deserializer for the declared class
 * or with a ConverterDeserializer, and passes the value to the matching builder setter through the
 * shared inherited mBuilder field.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.StretchConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapTextConverter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Parent acceptance is fully open: getParentObjectClass returns null and checkParentObject returns
 * true for every parent. Only the registered child element names shape what this deserializer
 * reads.
 */
public class ImageStyleDeserializer
	extends AbstractStyleDeserializer<ImageStyle, ImageStyle.Builder>
{
	/**
	 * Builds deserializers on demand for ImageStyle content.
	 */
	public static class Factory
		implements DeserializerFactory<ImageStyle>
	{
		@Override
		public ImageStyleDeserializer createDeserializer()
		{
			// Each call returns a new instance, so each deserializer has its own mBuilder field
			// and no builder state is shared between them.
			return new ImageStyleDeserializer();
		}
	}


	public ImageStyleDeserializer()
	{
		// "ImageStyle" is the element name handed to the base class.
		super("ImageStyle");
	}


	@Override
	protected ImageStyle.Builder createBuilder(Object parent)
	{
		// A new builder is created for every call, so values from an earlier style cannot carry
		// over into this one.
		ImageStyle.Builder result = ImageStyle.builder();
		// The parent is stored as the builder's context without any check, which matches
		// checkParentObject accepting any parent.
		result.setContext(parent);

		return result;
	}


	@Override
	protected void initChildElementProcessors()
	{
		// Calling the superclass first keeps the processors it registers; leaving this out would
		// drop those element names for image styles.
		super.initChildElementProcessors();

		// "Variants" is only a wrapper element; the processors registered inside its own
		// initChildElementProcessors handle the ImageStyleVariant elements nested in it.
		registerChildElementProcessor(new WrapperChildElementProcessor("Variants")
		{
			@Override
			protected void initChildElementProcessors()
			{
				// Every ImageStyleVariant child inside the wrapper goes through this processor, so
				// a Variants element with three children leads to three addVariant calls.
				registerChildElementProcessor(new ChildElementProcessor<ImageStyleVariant>(
					"ImageStyleVariant", ImageStyleVariant.class)
				{
					@Override
					public void processDeserializedChild(ImageStyleVariant child)
						throws SerializationException
					{
						// The explicit outer reference makes sure the variant is added to the
						// enclosing ImageStyleDeserializer's builder from inside the doubly nested
						// anonymous class.
						ImageStyleDeserializer.this.mBuilder.addVariant(child);
					}
				});
			}
		});

		// No createDeserializer override here, so the text is read with the default deserializer
		// for String.class and passed on as it is.
		registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses",
			String.class)
		{
			@Override
			public void processDeserializedChild(String child) throws SerializationException
			{
				mBuilder.setAdditionalCssClasses(child);
			}
		});

		// The color is parsed by ColorConverter through the createDeserializer override below, not
		// by the default String-style handling.
		registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor",
			Color.class)
		{
			@Override
			public void processDeserializedChild(Color child) throws SerializationException
			{
				mBuilder.setBackgroundColor(child);
			}

			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				// A new ConverterDeserializer and converter are made each time the base class asks
				// for a deserializer for this element.
				return new ConverterDeserializer<Color>(new ColorConverter());
			}
		});

		// Margin, Padding, Border, SpaceBefore and SpaceAfter have no createDeserializer override,
		// so their values come from the default deserializer for their declared classes.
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

		// The element name is the singular "Border", while the builder setter it feeds is
		// setBorder.
		registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
		{
			@Override
			public void processDeserializedChild(Borders child) throws SerializationException
			{
				mBuilder.setBorder(child);
			}
		});

        // SpaceBefore and SpaceAfter both read a Spacing and differ only in the setter they call.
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

		// Converted from text with BackgroundThroughSpacingConverter, in the same way as the other
		// enum-like properties.
		registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
			BackgroundThroughSpacing.class)
		{
			@Override
			public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
			{
				mBuilder.setBackgroundThroughSpacing(child);
			}

			@Override
			public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
			}
		});

		// The three keep flags are read as Boolean through the default deserializer and passed to
		// the builder as the boxed value.
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class)
		{
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException
			{
				mBuilder.setKeepWithNext(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class)
		{
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException
			{
				mBuilder.setKeepWithPrevious(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class)
		{
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException
			{
				mBuilder.setKeepTogether(child);
			}
		});

		// BreakBefore and BreakAfter share BreakTypeConverter; each creates its own converter
		// instance when asked.
		registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class)
		{
			@Override
			public void processDeserializedChild(BreakType child) throws SerializationException
			{
				mBuilder.setBreakBefore(child);
			}

			@Override
			public Deserializer<BreakType> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class)
		{
			@Override
			public void processDeserializedChild(BreakType child) throws SerializationException
			{
				mBuilder.setBreakAfter(child);
			}

			@Override
			public Deserializer<BreakType> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
			}
		});

		// AlignmentInParentConverter is used for four elements: VerticalPosition,
		// VerticalAlignment, HorizontalAlignment and HorizontalPosition. Each maps to its own
		// setter.
		registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition",
			AlignmentInParent.class)
		{
			@Override
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException
			{
				mBuilder.setVerticalPosition(child);
			}

			@Override
			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
			}
		});

		// Width, Height, ShiftX and ShiftY all use UnitValueConverter. For example, a Width
		// element's text goes through that converter into a UnitValue and then into setWidth.
		registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class)
		{
			@Override
			public void processDeserializedChild(UnitValue child) throws SerializationException
			{
				mBuilder.setWidth(child);
			}

			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class)
		{
			@Override
			public void processDeserializedChild(UnitValue child) throws SerializationException
			{
				mBuilder.setHeight(child);
			}

			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
			}
		});

		// FillContainerWidth and FillContainerHeight are plain Boolean children read with the
		// default deserializer.
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth",
			Boolean.class)
		{
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException
			{
				mBuilder.setFillContainerWidth(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight",
			Boolean.class)
		{
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException
			{
				mBuilder.setFillContainerHeight(child);
			}
		});

		// Stretch is converted with StretchConverter before being set on the builder.
		registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class)
		{
			@Override
			public void processDeserializedChild(Stretch child) throws SerializationException
			{
				mBuilder.setStretch(child);
			}

			@Override
			public Deserializer<Stretch> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				return new ConverterDeserializer<Stretch>(new StretchConverter());
			}
		});

		// This shares the AlignmentInParent type and converter with VerticalPosition, but it is
		// stored separately through setVerticalAlignment.
		registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment",
			AlignmentInParent.class)
		{
			@Override
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException
			{
				mBuilder.setVerticalAlignment(child);
			}

			@Override
			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment",
			AlignmentInParent.class)
		{
			@Override
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException
			{
				mBuilder.setHorizontalAlignment(child);
			}

			@Override
			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
			}
		});

		// Role is converted with RoleTypeConverter.
		registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class)
		{
			@Override
			public void processDeserializedChild(RoleType child) throws SerializationException
			{
				mBuilder.setRole(child);
			}

			@Override
			public Deserializer<RoleType> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
			}
		});

		// Hidden is read as a Boolean with the default deserializer.
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hidden", Boolean.class)
		{
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException
			{
				mBuilder.setHidden(child);
			}
		});

		// WrapText is converted with WrapTextConverter.
		registerChildElementProcessor(new ChildElementProcessor<WrapText>("WrapText", WrapText.class)
		{
			@Override
			public void processDeserializedChild(WrapText child) throws SerializationException
			{
				mBuilder.setWrapText(child);
			}

			@Override
			public Deserializer<WrapText> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				return new ConverterDeserializer<WrapText>(new WrapTextConverter());
			}
		});

		// ShiftX and ShiftY use the same UnitValueConverter as Width and Height.
		registerChildElementProcessor(new ChildElementProcessor<UnitValue>("ShiftX", UnitValue.class)
		{
			@Override
			public void processDeserializedChild(UnitValue child) throws SerializationException
			{
				mBuilder.setShiftX(child);
			}

			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<UnitValue>("ShiftY", UnitValue.class)
		{
			@Override
			public void processDeserializedChild(UnitValue child) throws SerializationException
			{
				mBuilder.setShiftY(child);
			}

			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
			}
		});

		// HorizontalPosition is the last of the four elements handled by
		// AlignmentInParentConverter.
		registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>(
			"HorizontalPosition", AlignmentInParent.class)
		{
			@Override
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException
			{
				mBuilder.setHorizontalPosition(child);
			}

			@Override
			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
				throws SerializationException
			{
				return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
			}
		});

		// This is set after all processors are registered, as the final step of initialization,
		// and it turns on the base class's allow-foreign-objects setting for this deserializer.
		setAllowForeignObjects(true);
	}


	/**
	 * Returning null here goes together with checkParentObject returning true: no parent class is
	 * required.
	 */
	@Override
	protected Class<?> getParentObjectClass()
	{
		return null;
	}


	/**
	 * Any parent, including null, passes this check, so createBuilder receives it unfiltered as
	 * the builder context.
	 */
	@Override
	protected boolean checkParentObject(Object parent)
	{
		return true;
	}
}
