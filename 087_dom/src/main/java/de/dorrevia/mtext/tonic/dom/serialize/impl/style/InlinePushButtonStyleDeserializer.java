/*
 * Reads an InlinePushButtonStyle element back into a style object by way of its builder.
 * createBuilder makes the builder, and initChildElementProcessors maps each child element name to
 * a processor. Each processor receives the element's content already deserialized to the declared
 * type and passes it to one builder setter; variants go to addVariant instead. Colors, units,
 * stretch, alignment and background-through-spacing values are read by processors that override
 * createDeserializer to return a ConverterDeserializer wrapping the matching converter. The
 * Factory hands out new instances, and the constructor fixes the element name that the matching
 * serializer also writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.StretchConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class InlinePushButtonStyleDeserializer extends AbstractStyleDeserializer<InlinePushButtonStyle, InlinePushButtonStyle.Builder> {

	@Override
	protected InlinePushButtonStyle.Builder createBuilder(Object context) {
		InlinePushButtonStyle.Builder result = InlinePushButtonStyle.builder();
		result.setContext(context);
		return result;
	}
	
	@Override
	protected Class<?> getParentObjectClass() {
		return null;
	}

	@Override
	protected boolean checkParentObject(Object parentObject) {
		return true;
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		// Variant elements are not direct children: they sit inside a Variants wrapper element,
		// and only the nested processor registered inside the wrapper handles them, matching the
		// Variants wrapper the serializer writes.
		registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
			@Override
			protected void initChildElementProcessors() {
				// Each InlinePushButtonStyleVariant inside the wrapper is deserialized in turn and
				// added, so a wrapper holding three variant elements leads to three addVariant
				// calls in document order.
				registerChildElementProcessor(new ChildElementProcessor<InlinePushButtonStyleVariant>("InlinePushButtonStyleVariant", InlinePushButtonStyleVariant.class) {
					@Override
					public void processDeserializedChild(InlinePushButtonStyleVariant child) throws SerializationException {
						// The qualified this reaches the outer deserializer's builder from two
						// anonymous classes deep, so every variant lands on the style being built.
						InlinePushButtonStyleDeserializer.this.mBuilder.addVariant(child);
					}
				});
			}
		});

		// The element text is read as a String and passed to the builder unchanged; no splitting
		// into separate class names is done here.
		registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setAdditionalCssClasses(child);
			}
		});
		// Color values use ColorConverter through a ConverterDeserializer instead of a plain Color
		// deserializer; the other color properties below follow the same pattern.
		registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
			@Override
			public void processDeserializedChild(Color child) throws SerializationException {
				mBuilder.setBackgroundColor(child);
			}
			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Color>(new ColorConverter());
			}
		});
		// Margin and Padding are both read as Indents with no converter override, and each goes to
		// its own setter.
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
		// The border is read as one Borders value with no converter override and handed to the
		// builder whole.
		registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
			@Override
			public void processDeserializedChild(Borders child) throws SerializationException {
				mBuilder.setBorder(child);
			}
		});
		// SpaceBefore and SpaceAfter share the Spacing type but are separate elements, each
		// feeding its own setter.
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
		// Read through BackgroundThroughSpacingConverter wrapped in a ConverterDeserializer, like
		// the color properties.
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
		// Width and Height are UnitValue elements, each read through its own new
		// UnitValueConverter.
		registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
			@Override
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setWidth(child);
			}
			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class) {
			@Override
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setHeight(child);
			}
			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
			}
		});
		// FillContainerWidth and FillContainerHeight are read as Boolean objects and passed
		// straight to the builder.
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
		// Stretch is read through StretchConverter wrapped in a ConverterDeserializer.
		registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
			@Override
			public void processDeserializedChild(Stretch child) throws SerializationException {
				mBuilder.setStretch(child);
			}
			@Override
			public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Stretch>(new StretchConverter());
			}
		});
		// VerticalAlignment and HorizontalAlignment both use AlignmentInParent and
		// AlignmentInParentConverter but go to different setters, so the element names must stay
		// distinct.
		registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) {
			@Override
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
				mBuilder.setVerticalAlignment(child);
			}
			@Override
			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class) {
			@Override
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
				mBuilder.setHorizontalAlignment(child);
			}
			@Override
			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
			}
		});
		// The eight Pdf event elements from here on each carry their content as a String, and each
		// goes to the builder setter of the same name.
		registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnBlur", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setPdfOnBlur(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnFocus", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setPdfOnFocus(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnValidate", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setPdfOnValidate(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnMousePressed", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setPdfOnMousePressed(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnMouseReleased", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setPdfOnMouseReleased(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnModify", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setPdfOnModify(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnClick", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setPdfOnClick(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnFormat", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setPdfOnFormat(child);
			}
		});
		// FieldBorderColor and FieldBackgroundColor are read through ColorConverter, the same way
		// BackgroundColor is.
		registerChildElementProcessor(new ChildElementProcessor<Color>("FieldBorderColor", Color.class) {
			@Override
			public void processDeserializedChild(Color child) throws SerializationException {
				mBuilder.setFieldBorderColor(child);
			}
			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Color>(new ColorConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Color>("FieldBackgroundColor", Color.class) {
			@Override
			public void processDeserializedChild(Color child) throws SerializationException {
				mBuilder.setFieldBackgroundColor(child);
			}
			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Color>(new ColorConverter());
			}
		});
		// Hidden, ReadOnly, Printable, Transparent and Required are five Boolean flags, each
		// element mapped to the setter of the same name.
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hidden", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setHidden(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("ReadOnly", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setReadOnly(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("Printable", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setPrintable(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("Transparent", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setTransparent(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("Required", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setRequired(child);
			}
		});
		// The three Active colors are read through ColorConverter like the other colors.
		registerChildElementProcessor(new ChildElementProcessor<Color>("ActiveColor", Color.class) {
			@Override
			public void processDeserializedChild(Color child) throws SerializationException {
				mBuilder.setActiveColor(child);
			}
			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Color>(new ColorConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Color>("ActiveBorderColor", Color.class) {
			@Override
			public void processDeserializedChild(Color child) throws SerializationException {
				mBuilder.setActiveBorderColor(child);
			}
			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Color>(new ColorConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Color>("ActiveBackgroundColor", Color.class) {
			@Override
			public void processDeserializedChild(Color child) throws SerializationException {
				mBuilder.setActiveBackgroundColor(child);
			}
			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Color>(new ColorConverter());
			}
		});
		// HTMLEvents is read as one whole object with no converter override and set on the
		// builder.
		registerChildElementProcessor(new ChildElementProcessor<HTMLEvents>("HTMLEvents", HTMLEvents.class) {
			@Override
			public void processDeserializedChild(HTMLEvents child) throws SerializationException {
				mBuilder.setHTMLEvents(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor("InlineLabelContainerStyle", InlineLabelContainerStyle.class));
	}

	/**
	 * Returns a new deserializer on each call, each with its own processors and builder.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<InlinePushButtonStyle> {
		@Override
		public InlinePushButtonStyleDeserializer createDeserializer() {
			return new InlinePushButtonStyleDeserializer();
		}
	}

	/**
	 * Passes the root element name to the base class; it is the same name the serializer's
	 * constructor passes.
	 */
	public InlinePushButtonStyleDeserializer() {
		super("InlinePushButtonStyle");
	}
}
