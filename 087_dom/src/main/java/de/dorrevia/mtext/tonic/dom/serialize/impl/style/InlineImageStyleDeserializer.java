/*
 * Reads an inline image style from its child elements into an InlineImageStyle builder. After the
 * superclass processors, a wrapper processor for Variants collects nested InlineImageStyleVariant
 * elements, and one processor per property sends each decoded value to the shared mBuilder.
 * Besides the layout properties also read for inline field variants, it handles CSS classes, role,
 * hidden, text wrapping and X/Y shift. Properties with a dedicated converter decode through
 * ConverterDeserializer, and the others use the base processor's deserializer. Unlike the variant
 * deserializer, it demands no parent type: any parent is accepted and stored on the builder as its
 * context.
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

public class InlineImageStyleDeserializer extends AbstractStyleDeserializer<InlineImageStyle, InlineImageStyle.Builder> {

	/**
	 * Returns a new deserializer on every call instead of a shared instance.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineImageStyle> {
		@Override
		public InlineImageStyleDeserializer createDeserializer() {
			return new InlineImageStyleDeserializer();
		}
	}


	public InlineImageStyleDeserializer() {
		// The name passed to the superclass is the element name string this deserializer is built
		// for.
		super("InlineImageStyle");
	}

	@Override
	protected void initChildElementProcessors() {
		// The superclass processors are registered before the ones below.
		super.initChildElementProcessors();
		// Variants is a wrapper element. Its own initChildElementProcessors registers the
		// InlineImageStyleVariant processor on the wrapper rather than on this deserializer, so
		// variant elements are matched inside Variants and not as direct children here.
		this.registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
			@Override
			protected void initChildElementProcessors() {
				registerChildElementProcessor(new ChildElementProcessor<InlineImageStyleVariant>("InlineImageStyleVariant", InlineImageStyleVariant.class) {
					@Override
					public void processDeserializedChild(InlineImageStyleVariant child) throws SerializationException {
						// mBuilder is the enclosing deserializer's builder, reached through two
						// levels of anonymous classes, so each variant read inside the wrapper
						// goes to addVariant on the style being built.
						mBuilder.addVariant(child);
					}
				});
			}
		});
		// AdditionalCssClasses is taken as a plain String with no converter override and stored as
		// given.
		this.registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setAdditionalCssClasses(child);
			}
		});
		// BackgroundColor is decoded through ColorConverter wrapped in ConverterDeserializer.
		this.registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
			@Override
			@SuppressWarnings("unchecked")
			public void processDeserializedChild(Color child) throws SerializationException {
				mBuilder.setBackgroundColor(child);
			}

			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Color>(new ColorConverter());
			}
		});
		// Margin and Padding both produce Indents, and only the element name decides which setter
		// receives the value.
		this.registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class) {
			@Override
			public void processDeserializedChild(Indents child) throws SerializationException {
				mBuilder.setMargin(child);
			}
		});
		this.registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class) {
			@Override
			public void processDeserializedChild(Indents child) throws SerializationException {
				mBuilder.setPadding(child);
			}
		});
		// Border relies on the base processor's deserializer for its Borders value.
		this.registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
			@Override
			public void processDeserializedChild(Borders child) throws SerializationException {
				mBuilder.setBorder(child);
			}
		});
		// SpaceBefore and SpaceAfter share the Spacing type and differ only in name and setter.
		this.registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
			@Override
			public void processDeserializedChild(Spacing child) throws SerializationException {
				mBuilder.setSpaceBefore(child);
			}
		});
		this.registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
			@Override
			public void processDeserializedChild(Spacing child) throws SerializationException {
				mBuilder.setSpaceAfter(child);
			}
		});
		// Decoded with BackgroundThroughSpacingConverter.
		this.registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
			@Override
			public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
				mBuilder.setBackgroundThroughSpacing(child);
			}

			@Override
			public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
			}
		});
		// Width and Height each create a fresh UnitValueConverter per createDeserializer call and
		// feed separate setters.
		this.registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
			@Override
			@SuppressWarnings("unchecked")
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setWidth(child);
			}

			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
			}
		});
		this.registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class) {
			@Override
			@SuppressWarnings("unchecked")
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setHeight(child);
			}

			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
			}
		});
		// The fill flags are Boolean values with no converter override.
		this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setFillContainerWidth(child);
			}
		});
		this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setFillContainerHeight(child);
			}
		});
		// Stretch is decoded by StretchConverter.
		this.registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
			@Override
			public void processDeserializedChild(Stretch child) throws SerializationException {
				mBuilder.setStretch(child);
			}

			@Override
			public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Stretch>(new StretchConverter());
			}
		});
		// Vertical and horizontal alignment both use AlignmentInParentConverter and differ only in
		// setter.
		this.registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) {
			@Override
			@SuppressWarnings("unchecked")
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
				mBuilder.setVerticalAlignment(child);
			}

			@Override
			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
			}
		});
		this.registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class) {
			@Override
			@SuppressWarnings("unchecked")
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
				mBuilder.setHorizontalAlignment(child);
			}

			@Override
			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
			}
		});
		// Role, Hidden, WrapText, ShiftX and ShiftY are registered here but not in
		// InlineFieldStyleVariantDeserializer. Role is decoded by RoleTypeConverter.
		this.registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
			@Override
			@SuppressWarnings("unchecked")
			public void processDeserializedChild(RoleType child) throws SerializationException {
				mBuilder.setRole(child);
			}

			@Override
			public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
			}
		});
		// Hidden is a Boolean with no converter override, like the fill flags.
		this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hidden", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setHidden(child);
			}
		});
		// WrapText is decoded by WrapTextConverter.
		this.registerChildElementProcessor(new ChildElementProcessor<WrapText>("WrapText", WrapText.class) {
			@Override
			@SuppressWarnings("unchecked")
			public void processDeserializedChild(WrapText child) throws SerializationException {
				mBuilder.setWrapText(child);
			}

			@Override
			public Deserializer<WrapText> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<WrapText>(new WrapTextConverter());
			}
		});
		// ShiftX and ShiftY reuse UnitValueConverter, the same converter as Width and Height, each
		// through its own instance.
		this.registerChildElementProcessor(new ChildElementProcessor<UnitValue>("ShiftX", UnitValue.class) {
			@Override
			@SuppressWarnings("unchecked")
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setShiftX(child);
			}

			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
			}
		});
		this.registerChildElementProcessor(new ChildElementProcessor<UnitValue>("ShiftY", UnitValue.class) {
			@Override
			@SuppressWarnings("unchecked")
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setShiftY(child);
			}

			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
			}
		});
	}

  @Override
  protected InlineImageStyle.Builder createBuilder(Object parent) {
    // The builder is created without a parent argument; the parent is attached afterwards through
    // setContext, with no cast or type test, so a parent of any type, or null, is kept as given.
    final InlineImageStyle.Builder result = InlineImageStyle.builder();
    result.setContext(parent);
    return result;
  }

  @Override
  protected Class<?> getParentObjectClass() {
    // Null here means no parent class is named, in contrast to the variant deserializer, which
    // names InlineFieldStyle.
    return null;
  }

  @Override
  protected boolean checkParentObject(Object parent) {
    // Every parent passes this check, including null, which matches createBuilder storing the
    // parent without a cast.
    return true;
  }
}
