/*
 * Rebuilds an InlineImageStyleVariant from the child elements of an element named
 * InlineImageStyleVariant. createBuilder starts a builder from the enclosing InlineImageStyle.
 * initChildElementProcessors maps each child element name to a processor that deserializes the
 * child and passes the value to one setter of the inherited mBuilder. Colors, unit values,
 * alignments, roles, stretch, wrap and background-through-spacing settings are parsed through a
 * ConverterDeserializer wrapped around their converter. Indents, Borders, Spacing and Boolean
 * children use the createDeserializer that ChildElementProcessor itself provides for their
 * declared class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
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
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The second type parameter ties the base class's mBuilder to InlineImageStyleVariant.Builder, so
 * the processors below can call its setters without casts.
 */
public class InlineImageStyleVariantDeserializer
		extends AbstractStyleVariantDeserializer<InlineImageStyleVariant, InlineImageStyleVariant.Builder> {

	/**
	 * Each createDeserializer call returns a new instance, so the builder held by one deserializer
	 * is not shared with another.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineImageStyleVariant> {

		@Override
		public InlineImageStyleVariantDeserializer createDeserializer() {
			return new InlineImageStyleVariantDeserializer();
		}

	}

	public InlineImageStyleVariantDeserializer() {
		// InlineImageStyleVariant is handed to the base constructor as this deserializer's name,
		// the same string the matching serializer passes up.
		super("InlineImageStyleVariant");
	}

	@Override
	protected InlineImageStyleVariant.Builder createBuilder(Object parent) {
		// The parent is cast without a check: any object other than an InlineImageStyle throws
		// ClassCastException here, while checkParentObject performs the matching instanceof test
		// and returns false instead.
		return InlineImageStyleVariant.builder((InlineImageStyle) parent);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		// Must name the same type that checkParentObject tests and createBuilder casts to; the
		// three have to change together.
		return InlineImageStyle.class;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		// A null parent returns false, since instanceof is false for null.
		return parent instanceof InlineImageStyle;
	}
	
	@Override
	protected void initChildElementProcessors() {
		// super runs first so that the processors registered by the base variant deserializer stay
		// in place and the ones below are added to them.
		super.initChildElementProcessors();
		// format properties
		registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {

			// Overriding createDeserializer sends the child's content through ColorConverter in a
			// ConverterDeserializer instead of the default deserializer for Color.class; a new
			// converter is built on each call.
			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<Color>(new ColorConverter());
			}

			@Override
			public void processDeserializedChild(Color child) throws SerializationException {
				mBuilder.setBackgroundColor(child);
			}

		});
		// There is no createDeserializer override, so the Indents value comes from the default
		// that ChildElementProcessor provides for Indents.class; Margin and Padding share that
		// type but write to different builder setters.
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
		// Border follows the same default path, with the resulting Borders object stored as
		// returned.
		registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
			@Override
			public void processDeserializedChild(Borders child) throws SerializationException {
				mBuilder.setBorder(child);				
			}
		});
		// SpaceBefore and SpaceAfter both read a Spacing by the default path; only the element
		// name decides which setter receives it.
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
		// BackgroundThroughSpacing is parsed by BackgroundThroughSpacingConverter, like
		// BackgroundColor.
		registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
			@Override
			public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
			}

			@Override
			public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
				mBuilder.setBackgroundThroughSpacing(child);
			}
		});
		// Width and Height each build their own UnitValueConverter; the parsed UnitValue goes
		// unchanged to setWidth or setHeight.
		registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new UnitValueConverter());
			}

			@Override
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setWidth(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class) {
			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new UnitValueConverter());
			}

			@Override
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setHeight(child);
			}
		});
		// Boolean flags use the default deserializer for Boolean.class, and the boxed value is
		// passed to the builder as returned.
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setFillContainerWidth(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setFillContainerHeight(child);
			}
		});
		// Stretch is parsed through StretchConverter.
		registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
			@Override
			public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new StretchConverter());
			}

			@Override
			public void processDeserializedChild(Stretch child) throws SerializationException {
				mBuilder.setStretch(child);				
			}
		});
		// Both alignment elements use AlignmentInParentConverter; VerticalAlignment and
		// HorizontalAlignment differ only in the setter they call.
		registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) {
			@Override
			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<>(new AlignmentInParentConverter());
			}

			@Override
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
				mBuilder.setVerticalAlignment(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class) {
			@Override
			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<>(new AlignmentInParentConverter());
			}

			@Override
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
				mBuilder.setHorizontalAlignment(child);
			}
		});
		// Role text is mapped to a RoleType by RoleTypeConverter.
		registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
			@Override
			public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new RoleTypeConverter());
			}

			@Override
			public void processDeserializedChild(RoleType child) throws SerializationException {
				mBuilder.setRole(child);
			}
		});
		// Hidden reads a Boolean by the default path, like the FillContainer flags.
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hidden", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setHidden(child);
			}
		});
		// image style specific properties
		registerChildElementProcessor(new ChildElementProcessor<WrapText>("WrapText", WrapText.class) {
			// The remaining processors cover properties specific to inline images; WrapText is
			// parsed by WrapTextConverter.
			@Override
			public Deserializer<WrapText> createDeserializer(DeserializerContext context)
					throws SerializationException {
				return new ConverterDeserializer<>(new WrapTextConverter());
			}

			@Override
			public void processDeserializedChild(WrapText child) throws SerializationException {
				mBuilder.setWrapText(child);
			}
		});
		// ShiftX and ShiftY are unit values parsed like Width and Height, each with a fresh
		// UnitValueConverter.
		registerChildElementProcessor(new ChildElementProcessor<UnitValue>("ShiftX", UnitValue.class) {
			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new UnitValueConverter());
			}

			@Override
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setShiftX(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<UnitValue>("ShiftY", UnitValue.class) {
			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new UnitValueConverter());
			}

			@Override
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setShiftY(child);
			}
		});
	}

}
