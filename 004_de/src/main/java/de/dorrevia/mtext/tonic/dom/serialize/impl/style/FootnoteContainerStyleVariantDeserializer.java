/*
 * Reads a FootnoteContainerStyleVariant by mapping each named child element to one setter on a
 * FootnoteContainerStyleVariant.Builder. The base class drives the parse. This subclass supplies
 * the builder, which is created from the enclosing FootnoteContainerStyle, and registers one
 * processor per child name. Each processor either keeps the base processor's deserializer for its
 * value class or overrides createDeserializer to wrap a converter in a ConverterDeserializer, then
 * hands the decoded value to mBuilder. The processors here are added after the ones the base class
 * registers, so the inherited child names are still handled.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyleVariant;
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
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The type parameters bind the base class's result to FootnoteContainerStyleVariant and its
 * Builder. That builder, held in mBuilder, is the state every registered processor writes into.
 */
public class FootnoteContainerStyleVariantDeserializer extends AbstractStyleVariantDeserializer<FootnoteContainerStyleVariant, FootnoteContainerStyleVariant.Builder> {

	/**
	 * Returns a new deserializer on every call, so instances made by this factory do not share an
	 * mBuilder.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<FootnoteContainerStyleVariant> {
		@Override
		public FootnoteContainerStyleVariantDeserializer createDeserializer() {
			return new FootnoteContainerStyleVariantDeserializer();
		}
	}

	public FootnoteContainerStyleVariantDeserializer() {
		super("FootnoteContainerStyleVariant");
	}

	@Override
	protected void initChildElementProcessors() {
		// Calling super first keeps the child processors that AbstractStyleVariantDeserializer
		// registers, so their child names stay handled.
		super.initChildElementProcessors();

		// Overriding createDeserializer replaces the base processor's choice with one that decodes
		// the element through ColorConverter. Processors below that omit this override use
		// whatever the base processor picks for their value class.
		registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
			@Override
			public void processDeserializedChild(Color child) throws SerializationException {
				// Each occurrence of the child calls the setter again with its own decoded value.
				mBuilder.setBackgroundColor(child);
			}
			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Color>(new ColorConverter());
			}
		});
		// Margin and Padding share the Indents type and the default deserializer for it, so only
		// the element name decides which setter receives the value.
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
		// Border keeps the default deserializer for Borders, as do the Spacing, Boolean and
		// ColumnsDefinition children further down.
		registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
			@Override
			public void processDeserializedChild(Borders child) throws SerializationException {
				mBuilder.setBorder(child);
			}
		});
		// SpaceBefore and SpaceAfter differ only in element name and setter; both read a Spacing
		// value.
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
		// BackgroundThroughSpacing is decoded by its own converter, not by the default
		// deserializer for its class.
		registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
			@Override
			public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
				mBuilder.setBackgroundThroughSpacing(child);
			}
			@Override
			public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
			}
		});
		// The three keep flags use the default deserializer for Boolean and pass the boxed value
		// straight to the builder.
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
		// BreakBefore and BreakAfter each create a separate BreakTypeConverter; the same converter
		// type serves both, and only the setter differs.
		registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {
			@Override
			public void processDeserializedChild(BreakType child) throws SerializationException {
				mBuilder.setBreakBefore(child);
			}
			@Override
			public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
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
		// VerticalPosition, and HorizontalPosition at the end of this method, both decode through
		// AlignmentInParentConverter. VerticalAlignment instead uses the separate Alignment type
		// with AlignmentConverter.
		registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {
			@Override
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
				mBuilder.setVerticalPosition(child);
			}
			@Override
			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
			}
		});
		// ColumnsDefinition uses the default deserializer for its class, with no converter.
		registerChildElementProcessor(new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class) {
			@Override
			public void processDeserializedChild(ColumnsDefinition child) throws SerializationException {
				mBuilder.setColumnsDefinition(child);
			}
		});
		// The element is named Role while its value type is RoleType, which RoleTypeConverter
		// produces.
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
		// Height is decoded by ElementSizeConverter into an ElementSize before it reaches
		// setHeight.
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
		// VerticalOverflow and HorizontalOverflow each have their own type and converter,
		// following the same pattern.
		registerChildElementProcessor(new ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class) {
			@Override
			public void processDeserializedChild(VerticalOverflow child) throws SerializationException {
				mBuilder.setVerticalOverflow(child);
			}
			@Override
			public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<VerticalOverflow>(new VerticalOverflowConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class) {
			@Override
			public void processDeserializedChild(HorizontalOverflow child) throws SerializationException {
				mBuilder.setHorizontalOverflow(child);
			}
			@Override
			public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<HorizontalOverflow>(new HorizontalOverflowConverter());
			}
		});
		// The element and setter are named ContentRotation, but the value type is Rotation,
		// decoded by RotationConverter.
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
		// VerticalAlignment maps to the Alignment type, which is distinct from the
		// AlignmentInParent type used by the two position children.
		registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class) {
			@Override
			public void processDeserializedChild(Alignment child) throws SerializationException {
				mBuilder.setVerticalAlignment(child);
			}
			@Override
			public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Alignment>(new AlignmentConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class) {
			@Override
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
				mBuilder.setHorizontalPosition(child);
			}
			@Override
			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
			}
		});
	}

	/**
	 * The parent is cast without a check, so a parent of any other type throws ClassCastException
	 * here. checkParentObject is the matching type test, and the new builder is bound to that
	 * style.
	 */
	@Override
	protected FootnoteContainerStyleVariant.Builder createBuilder(Object parent) {
		return FootnoteContainerStyleVariant.builder((FootnoteContainerStyle) parent);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return FootnoteContainerStyle.class;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		// instanceof is false for null, so a missing parent is rejected along with a parent of any
		// other type.
		return parent instanceof FootnoteContainerStyle;
	}
}
