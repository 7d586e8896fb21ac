/*
 * Reads a StaticContainerStyleVariant by mapping each named child element to one setter on the
 * builder. initChildElementProcessors keeps the base class registrations, then ties each element
 * name to a processor that hands the deserialized value to mBuilder. Processors that override
 * createDeserializer parse their value through a property converter wrapped in
 * ConverterDeserializer. The others use whatever deserializer the base processor supplies for the
 * declared type. The builder is created from the parent style, which must be a
 * StaticContainerStyle, and the nested Factory hands out a new deserializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyleVariant;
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
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RotationConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflowConverter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for {@link StaticContainerStyleVariant}.
 */
public class StaticContainerStyleVariantDeserializer
		extends AbstractStyleVariantDeserializer<StaticContainerStyleVariant, StaticContainerStyleVariant.Builder> {


	/**
	 * Gives the base class the element name this deserializer reads, which is the same as the
	 * simple name of the type it builds.
	 */
	public StaticContainerStyleVariantDeserializer() {
		super("StaticContainerStyleVariant");
	}


	@Override
	protected void initChildElementProcessors() {
		// Calling the base method first keeps the processors the parent class registers; without
		// this call its elements would no longer be handled.
		super.initChildElementProcessors();
		// A BackgroundColor value is parsed by ColorConverter inside a ConverterDeserializer, and
		// the resulting Color goes directly to setBackgroundColor.
		registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
			@Override
			public void processDeserializedChild(Color child) throws SerializationException {
				mBuilder.setBackgroundColor(child);
			}

			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				// A new converter-backed deserializer is built each time the processor asks for
				// one.
				return new ConverterDeserializer<Color>(new ColorConverter());
			}
		});
		// Margin and Padding both carry Indents and do not override createDeserializer, so both
		// are read by the base processor's deserializer for Indents; only the element name decides
		// which setter receives the value.
		registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class) {
			@Override
			public void processDeserializedChild(Indents child) throws SerializationException {
				mBuilder.setMargin(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class) {
			@Override
			public void processDeserializedChild(Indents child) throws SerializationException {
				mBuilder.setPadding(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
			@Override
			public void processDeserializedChild(Borders child) throws SerializationException {
				mBuilder.setBorder(child);
			}
		});
		// SpaceBefore and SpaceAfter share the Spacing type and the default deserializer; the
		// element name alone chooses between setSpaceBefore and setSpaceAfter.
		registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
			@Override
			public void processDeserializedChild(Spacing child) throws SerializationException {
				mBuilder.setSpaceBefore(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
			@Override
			public void processDeserializedChild(Spacing child) throws SerializationException {
				mBuilder.setSpaceAfter(child);
			}
		});
		// BackgroundThroughSpacing is parsed by its own converter rather than by the default
		// deserializer for the type.
		registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
				BackgroundThroughSpacing.class) {
			@Override
			public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
				mBuilder.setBackgroundThroughSpacing(child);
			}

			@Override
			public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws
					SerializationException {
				return new ConverterDeserializer<BackgroundThroughSpacing>(
						new BackgroundThroughSpacingConverter());
			}
		});
		// The three keep flags are read as Boolean objects and passed to their setters unchanged.
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setKeepWithNext(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setKeepWithPrevious(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setKeepTogether(child);
			}
		});
		// BreakBefore and BreakAfter each create their own BreakTypeConverter, so both elements
		// accept the same value form and differ only in the setter they call.
		registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {
			@Override
			public void processDeserializedChild(BreakType child) throws SerializationException {
				mBuilder.setBreakBefore(child);
			}

			@Override
			public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws
					SerializationException {
				return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {
			@Override
			public void processDeserializedChild(BreakType child) throws SerializationException {
				mBuilder.setBreakAfter(child);
			}

			@Override
			public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
			}
		});
		// VerticalPosition uses AlignmentInParent and its converter, unlike VerticalAlignment
		// further down, which uses the separate Alignment type.
		registerChildElementProcessor(
				new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {
					@Override
					public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
						mBuilder.setVerticalPosition(child);
					}

					@Override
					public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws
							SerializationException {
						return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
					}
				});
		// ColumnsDefinition has no createDeserializer override, so the base processor's
		// deserializer for that type reads it.
		registerChildElementProcessor(
				new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class) {
					@Override
					public void processDeserializedChild(ColumnsDefinition child) throws SerializationException {
						mBuilder.setColumnsDefinition(child);
					}
				});
		// A Role value is parsed by RoleTypeConverter before it reaches setRole.
		registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
			@Override
			public void processDeserializedChild(RoleType child) throws SerializationException {
				mBuilder.setRole(child);
			}

			@Override
			public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
			}
		});
		// Height is parsed by ElementSizeConverter into an ElementSize.
		registerChildElementProcessor(new ChildElementProcessor<ElementSize>("Height", ElementSize.class) {
			@Override
			public void processDeserializedChild(ElementSize child) throws SerializationException {
				mBuilder.setHeight(child);
			}

			@Override
			public Deserializer<ElementSize> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<ElementSize>(new ElementSizeConverter());
			}
		});
		// The two overflow elements each have their own type and converter, so a vertical value
		// cannot be read through the horizontal converter by mistake.
		registerChildElementProcessor(
				new ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class) {
					@Override
					public void processDeserializedChild(VerticalOverflow child) throws SerializationException {
						mBuilder.setVerticalOverflow(child);
					}

					@Override
					public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context) throws
							SerializationException {
						return new ConverterDeserializer<VerticalOverflow>(new VerticalOverflowConverter());
					}
				});
		registerChildElementProcessor(
				new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class) {
					@Override
					public void processDeserializedChild(HorizontalOverflow child) throws SerializationException {
						mBuilder.setHorizontalOverflow(child);
					}

					@Override
					public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context) throws
							SerializationException {
						return new ConverterDeserializer<HorizontalOverflow>(new HorizontalOverflowConverter());
					}
				});
		// ContentRotation is parsed by RotationConverter and stored with setContentRotation.
		registerChildElementProcessor(new ChildElementProcessor<Rotation>("ContentRotation", Rotation.class) {
			@Override
			public void processDeserializedChild(Rotation child) throws SerializationException {
				mBuilder.setContentRotation(child);
			}

			@Override
			public Deserializer<Rotation> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Rotation>(new RotationConverter());
			}
		});
		// VerticalAlignment is read as an Alignment through AlignmentConverter, not as the
		// AlignmentInParent used by the two position elements.
		registerChildElementProcessor(
				new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class) {
					@Override
					public void processDeserializedChild(Alignment child) throws SerializationException {
						mBuilder.setVerticalAlignment(child);
					}

					@Override
					public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws
							SerializationException {
						return new ConverterDeserializer<Alignment>(new AlignmentConverter());
					}
				});
		// HorizontalPosition uses the same converter as VerticalPosition, and only the element
		// name separates the two.
		registerChildElementProcessor(
				new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class) {
					@Override
					public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
						mBuilder.setHorizontalPosition(child);
					}

					@Override
					public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws
							SerializationException {
						return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
					}
				});
	}


	/**
	 * A parent that is not a StaticContainerStyle makes this cast throw ClassCastException. A null
	 * parent passes the cast and reaches builder as null.
	 */
	@Override
	protected StaticContainerStyleVariant.Builder createBuilder(Object parent) {
		return StaticContainerStyleVariant.builder((StaticContainerStyle) parent);
	}


	/**
	 * Reports the same type that checkParentObject tests and createBuilder casts to, so these
	 * three must change together.
	 */
	@Override
	protected Class<?> getParentObjectClass() {
		return StaticContainerStyle.class;
	}


	/**
	 * instanceof is false for null, so a null parent is rejected here even though the cast in
	 * createBuilder would let it through.
	 */
	@Override
	protected boolean checkParentObject(Object parent) {
		return parent instanceof StaticContainerStyle;
	}


	/**
	 * Each call returns a new, separately created deserializer instance.
	 */
	public static class Factory implements DeserializerFactory<StaticContainerStyleVariant> {
		@Override
		public StaticContainerStyleVariantDeserializer createDeserializer() {
			return new StaticContainerStyleVariantDeserializer();
		}
	}
}
