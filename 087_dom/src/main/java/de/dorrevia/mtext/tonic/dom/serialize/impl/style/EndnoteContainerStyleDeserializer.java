/*
 * Reads an EndnoteContainerStyle element back into an EndnoteContainerStyle by registering one
 * child-element processor per known child name. Each processor hands its decoded value to the
 * shared mBuilder, so the order of children in the input decides the order of setter calls.
 * Enum-like and measured properties override createDeserializer to parse their text through a
 * converter, while the rest use the deserializer the context supplies for their type. A nested
 * Factory gives the serialization framework a fresh instance, and createBuilder starts each object
 * with its parent as context.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSizeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflowConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RotationConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflowConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializes an object of type {@link EndnoteContainerStyle}.
 */
public class EndnoteContainerStyleDeserializer
	extends AbstractStyleDeserializer<EndnoteContainerStyle, EndnoteContainerStyle.Builder>
{
	/** Factory class */
	public static class Factory
		implements AbstractDeserializer.DeserializerFactory<EndnoteContainerStyle>
	{
		/**
		 * Returns a new deserializer on each call, so no builder state is shared between two
		 * parsed styles.
		 */
		@Override
		public EndnoteContainerStyleDeserializer createDeserializer()
		{
			return new EndnoteContainerStyleDeserializer();
		}
	}

	//----------------------------------------------------------------------------------------------------------------
	// CONSTRUCTORS
	//----------------------------------------------------------------------------------------------------------------

	/** Creates a new object. */
	public EndnoteContainerStyleDeserializer()
	{
		// Passes the element name this deserializer handles; it matches the name the serializer
		// writes.
		super("EndnoteContainerStyle");
	}

	//----------------------------------------------------------------------------------------------------------------
	// MEMBER FUNCTIONS
	//----------------------------------------------------------------------------------------------------------------

	@Override
	protected void initChildElementProcessors()
	{
		// Keeps the processors registered by the base style deserializer, then adds the ones
		// specific to endnote container styles.
		super.initChildElementProcessors();

		// "Variants" is only a wrapper element: it carries no value of its own, and the processors
		// registered inside it handle its nested elements.
		registerChildElementProcessor(new WrapperChildElementProcessor("Variants")
		{
			protected void initChildElementProcessors()
			{
				// Matches each EndnoteContainerStyleVariant nested inside "Variants", decoded as
				// that type.
				registerChildElementProcessor(new ChildElementProcessor<EndnoteContainerStyleVariant>("EndnoteContainerStyleVariant", EndnoteContainerStyleVariant.class)
				{
					@Override
					public void processDeserializedChild(EndnoteContainerStyleVariant child) throws SerializationException
					{
						// Makes one addVariant call per nested variant element, in the order the
						// elements are read.
						mBuilder.addVariant(child);
					}
				});
			}
		});
		// The decoded string goes to the builder unchanged; any splitting into separate class
		// names is not done here.
		registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class)
		{
			@Override
			public void processDeserializedChild(String child) throws SerializationException
			{
				mBuilder.setAdditionalCssClasses(child);
			}
		});
		// Color values are text that the converter below parses, rather than a nested structure.
		registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class)
		{
			@Override
			public void processDeserializedChild(Color child) throws SerializationException
			{
				mBuilder.setBackgroundColor(child);
			}

			// Builds a new ColorConverter for each child deserializer it creates, so no converter
			// state is shared.
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});
		// Margin and Padding both decode as Indents; only the element name decides which builder
		// setter receives the value.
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
		// Borders decode with the type's own deserializer, because this processor does not
		// override createDeserializer.
		registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
		{
			@Override
			public void processDeserializedChild(Borders child) throws SerializationException
			{
				mBuilder.setBorder(child);
			}
		});
		// SpaceBefore and SpaceAfter share the Spacing type and differ only in which setter they
		// call.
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
		// An enum-like flag that is parsed from text through its converter.
		registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class)
		{
			@Override
			public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
			{
				mBuilder.setBackgroundThroughSpacing(child);
			}

			// Builds a new BackgroundThroughSpacingConverter for this child element.
			public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
			}
		});
		// TopBorderAtPageBreak and BottomBorderAtPageBreak both carry a single LineStyle, unlike
		// Border, which carries a full Borders value.
		registerChildElementProcessor(new ChildElementProcessor<LineStyle>("TopBorderAtPageBreak", LineStyle.class)
		{
			@Override
			public void processDeserializedChild(LineStyle child) throws SerializationException
			{
				mBuilder.setTopBorderAtPageBreak(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<LineStyle>("BottomBorderAtPageBreak", LineStyle.class)
		{
			@Override
			public void processDeserializedChild(LineStyle child) throws SerializationException
			{
				mBuilder.setBottomBorderAtPageBreak(child);
			}
		});
		// KeepWithNext, KeepWithPrevious and KeepTogether decode as Boolean objects and are passed
		// straight to the builder.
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
		// BreakBefore and BreakAfter each build their own BreakTypeConverter, so the same text
		// maps to the same BreakType for either side.
		registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class)
		{
			@Override
			public void processDeserializedChild(BreakType child) throws SerializationException
			{
				mBuilder.setBreakBefore(child);
			}

			// Parses the break type from the element text; failures surface as
			// SerializationException.
			public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return new ConverterDeserializer<>(new BreakTypeConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class)
		{
			@Override
			public void processDeserializedChild(BreakType child) throws SerializationException
			{
				mBuilder.setBreakAfter(child);
			}

			public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return new ConverterDeserializer<>(new BreakTypeConverter());
			}
		});
		// VerticalPosition and HorizontalPosition both parse through AlignmentInParentConverter,
		// and each sets its own axis on the builder.
		registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class)
		{
			@Override
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException
			{
				mBuilder.setVerticalPosition(child);
			}

			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return new ConverterDeserializer<>(new AlignmentInParentConverter());
			}
		});
		// RegionRef and Region are separate children with separate setters; this class does not
		// reconcile them if both appear.
		registerChildElementProcessor(new ChildElementProcessor<String>("RegionRef", String.class)
		{
			@Override
			public void processDeserializedChild(String child) throws SerializationException
			{
				mBuilder.setRegionRef(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Region>("Region", Region.class)
		{
			@Override
			public void processDeserializedChild(Region child) throws SerializationException
			{
				mBuilder.setRegion(child);
			}
		});
		// ColumnsDefinition decodes with the type's own deserializer, because no converter is set.
		registerChildElementProcessor(new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class)
		{
			@Override
			public void processDeserializedChild(ColumnsDefinition child) throws SerializationException
			{
				mBuilder.setColumnsDefinition(child);
			}
		});
		// The role is parsed from text through RoleTypeConverter.
		registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class)
		{
			@Override
			public void processDeserializedChild(RoleType child) throws SerializationException
			{
				mBuilder.setRole(child);
			}

			public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return new ConverterDeserializer<>(new RoleTypeConverter());
			}
		});
		// Height is parsed from text through ElementSizeConverter, not read as a nested element.
		registerChildElementProcessor(new ChildElementProcessor<ElementSize>("Height", ElementSize.class)
		{
			@Override
			public void processDeserializedChild(ElementSize child) throws SerializationException
			{
				mBuilder.setHeight(child);
			}

			public Deserializer<ElementSize> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return new ConverterDeserializer<>(new ElementSizeConverter());
			}
		});
		// VerticalOverflow and HorizontalOverflow each have their own converter type.
		registerChildElementProcessor(new ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class)
		{
			@Override
			public void processDeserializedChild(VerticalOverflow child) throws SerializationException
			{
				mBuilder.setVerticalOverflow(child);
			}

			public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return new ConverterDeserializer<>(new VerticalOverflowConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class)
		{
			@Override
			public void processDeserializedChild(HorizontalOverflow child) throws SerializationException
			{
				mBuilder.setHorizontalOverflow(child);
			}

			public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return new ConverterDeserializer<>(new HorizontalOverflowConverter());
			}
		});
		// ContentRotation is parsed from text through RotationConverter.
		registerChildElementProcessor(new ChildElementProcessor<Rotation>("ContentRotation", Rotation.class)
		{
			@Override
			public void processDeserializedChild(Rotation child) throws SerializationException
			{
				mBuilder.setContentRotation(child);
			}

			public Deserializer<Rotation> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return new ConverterDeserializer<>(new RotationConverter());
			}
		});
		// VerticalAlignment uses Alignment, which is a different type from the AlignmentInParent
		// used for VerticalPosition.
		registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class)
		{
			@Override
			public void processDeserializedChild(Alignment child) throws SerializationException
			{
				mBuilder.setVerticalAlignment(child);
			}

			public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return new ConverterDeserializer<>(new AlignmentConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class)
		{
			@Override
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException
			{
				mBuilder.setHorizontalPosition(child);
			}

			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException
			{
				return new ConverterDeserializer<>(new AlignmentInParentConverter());
			}
		});
		// These six style types are accepted as children, but no processDeserializedChild is
		// overridden here, so they rely on the processor's inherited handling.
		registerChildElementProcessor(new ChildElementProcessor<ContainerStyle>("ContainerStyle", ContainerStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<ImageStyle>("ImageStyle", ImageStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<NoteStyle>("NoteStyle", NoteStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<NumberingStyle>("NumberingStyle", NumberingStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<ParStyle>("ParStyle", ParStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<TableStyle>("TableStyle", TableStyle.class));
	}

	/**
	 * Creates a fresh builder for each deserialized object and records the parent as its context
	 * before any child processor runs.
	 */
	@Override
	protected EndnoteContainerStyle.Builder createBuilder(Object parent)
	{
		EndnoteContainerStyle.Builder result = EndnoteContainerStyle.builder();
		result.setContext(parent);
		return result;
	}

	/**
	 * Returns null, so this deserializer declares no specific parent object class.
	 */
	protected Class<?> getParentObjectClass()
	{
		return null;
	}

	/**
	 * Accepts any parent object, including null, so an endnote container style can appear under
	 * any parent.
	 */
	protected boolean checkParentObject(Object parent)
	{
		return true;
	}
}
