/*
 * Reads a TableFooterStyle after the base style processors, registering one processor per child
 * element name that passes the deserialized value to a setter on mBuilder. A Variants wrapper
 * holds a nested processor, and each TableFooterStyleVariant element found inside it is handed to
 * addVariant. Color and BackgroundThroughSpacing values are parsed through converters, while the
 * others use the deserializer the base processor chooses for their type. Any parent object is
 * accepted, and it is only recorded on the builder as context.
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
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for {@link TableFooterStyle}.
 */
public class TableFooterStyleDeserializer
		extends AbstractStyleDeserializer<TableFooterStyle, TableFooterStyle.Builder> {


	/**
	 * Gives the base class the element name this deserializer reads.
	 */
	public TableFooterStyleDeserializer() {
		super("TableFooterStyle");
	}


	@Override
	protected void initChildElementProcessors() {
		// The base registrations must run first, or the elements the parent class handles would no
		// longer be processed.
		super.initChildElementProcessors();
		// Variants is only a container. The TableFooterStyleVariant element name is registered
		// inside its own processor list, and each variant read there is passed to addVariant.
		registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
			@Override
			protected void initChildElementProcessors() {
				registerChildElementProcessor(
						new ChildElementProcessor<TableFooterStyleVariant>("TableFooterStyleVariant",
								TableFooterStyleVariant.class) {
							@Override
							public void processDeserializedChild(TableFooterStyleVariant child) throws
									SerializationException {
								mBuilder.addVariant(child);
							}
						});
			}
		});
		// AdditionalCssClasses is read as a String and passed to the setter unchanged.
		registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setAdditionalCssClasses(child);
			}
		});
		// BackgroundColor is parsed by ColorConverter through a new ConverterDeserializer, the
		// same way the variant styles read it.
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
		// Margin and Padding share the Indents type and the default deserializer; the element name
		// alone picks the setter.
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
		// SpaceBefore and SpaceAfter share Spacing, so only the element name tells them apart.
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
		// BackgroundThroughSpacing needs its converter, because its value is parsed rather than
		// read by the default deserializer for the type.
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
		// RowStyle is registered with only its name and type. With no processDeserializedChild
		// override here, the handling of its value is left to the base ChildElementProcessor.
		registerChildElementProcessor(new ChildElementProcessor<>("RowStyle", RowStyle.class));
	}


	@Override
	protected TableFooterStyle.Builder createBuilder(Object parent) {
		// The builder is not bound to a typed parent. Instead, the parent is passed as is,
		// including null, to setContext.
		TableFooterStyle.Builder result = TableFooterStyle.builder();
		result.setContext(parent);
		return result;
	}


	@Override
	protected Class<?> getParentObjectClass() {
		// No parent type is declared, which matches checkParentObject accepting every parent.
		return null;
	}


	@Override
	protected boolean checkParentObject(Object parent) {
		return true;
	}


	public static class Factory implements DeserializerFactory<TableFooterStyle> {
		@Override
		public TableFooterStyleDeserializer createDeserializer() {
			return new TableFooterStyleDeserializer();
		}
	}
}
