/*
 * Reads an inline field style variant from its child elements into an InlineFieldStyleVariant
 * builder. The constructor fixes the element name, and initChildElementProcessors adds one
 * processor per property on top of those the superclass registers. Each processor hands its
 * decoded value to the shared mBuilder through the matching setter. Properties with a dedicated
 * converter (colour, background-through-spacing, width, height, stretch and both alignments) are
 * decoded by a ConverterDeserializer wrapped around that converter, while the rest use whatever
 * deserializer the base processor supplies. The builder is created bound to its parent
 * InlineFieldStyle, and only a parent of that type passes the parent check.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyleVariant;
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

public class InlineFieldStyleVariantDeserializer extends AbstractStyleVariantDeserializer<InlineFieldStyleVariant, InlineFieldStyleVariant.Builder> {

	/**
	 * Returns a newly constructed deserializer on every call rather than handing out a shared one.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineFieldStyleVariant> {
		@Override
		public InlineFieldStyleVariantDeserializer createDeserializer() {
			return new InlineFieldStyleVariantDeserializer();
		}
	}


	public InlineFieldStyleVariantDeserializer() {
		// This name string is identical to the one InlineFieldStyleVariantSerializer passes to its
		// superclass; keep the two equal when changing either.
		super("InlineFieldStyleVariant");
	}

	@Override
	protected void initChildElementProcessors() {
		// The superclass processors are registered first, so the processors added below come after
		// them.
		super.initChildElementProcessors();
		// Each registration pairs an element name with the Java type expected for it. This one
		// overrides createDeserializer so the value is decoded by ColorConverter inside a
		// ConverterDeserializer instead of the base processor's default.
		this.registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
			@Override
			@SuppressWarnings("unchecked")
			public void processDeserializedChild(Color child) throws SerializationException {
				mBuilder.setBackgroundColor(child);
			}

			@Override
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		// Margin and Padding both yield Indents and differ only in element name and setter, so
		// swapping the names would silently swap the two properties.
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

		// Border has no createDeserializer override, so its Borders value comes from the base
		// processor's deserializer.
		this.registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
			@Override
			public void processDeserializedChild(Borders child) throws SerializationException {
				mBuilder.setBorder(child);
			}
		});

		// SpaceBefore and SpaceAfter share the Spacing type; as with Margin and Padding, only the
		// element name selects the setter.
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

		// Decoded with BackgroundThroughSpacingConverter rather than the default deserializer.
		this.registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
			@Override
			public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
				mBuilder.setBackgroundThroughSpacing(child);
			}

			@Override
			public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
			}
		});

		// Width and Height each create a new UnitValueConverter whenever createDeserializer is
		// called; the converter is the same, and only the setter differs.
		this.registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
			@Override
			@SuppressWarnings("unchecked")
			public void processDeserializedChild(UnitValue child) throws SerializationException {
				mBuilder.setWidth(child);
			}

			@Override
			public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new UnitValueConverter());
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
				return new ConverterDeserializer<>(new UnitValueConverter());
			}
		});

		// The fill flags arrive as Boolean with no converter override, so turning the element into
		// a Boolean is left to the base processor.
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
				return new ConverterDeserializer<>(new StretchConverter());
			}
		});

		// Both alignment elements use AlignmentInParentConverter, so one AlignmentInParent type
		// serves the vertical and horizontal setters.
		this.registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) {
			@Override
			@SuppressWarnings("unchecked")
			public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
				mBuilder.setVerticalAlignment(child);
			}

			@Override
			public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new AlignmentInParentConverter());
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
				return new ConverterDeserializer<>(new AlignmentInParentConverter());
			}
		});

		// HTMLEvents has no override either, so like Margin and Border it is decoded by the base
		// processor's deserializer.
		this.registerChildElementProcessor(new ChildElementProcessor<HTMLEvents>("HTMLEvents", HTMLEvents.class) {
			@Override
			public void processDeserializedChild(HTMLEvents child) throws SerializationException {
				mBuilder.setHTMLEvents(child);
			}
		});

	}

  /**
   * The parent is cast to InlineFieldStyle without a check. A parent of any other type throws
   * ClassCastException here, while null passes the cast and goes on to
   * InlineFieldStyleVariant.builder.
   */
  @Override
  protected InlineFieldStyleVariant.Builder createBuilder(Object parent) {
    return InlineFieldStyleVariant.builder((InlineFieldStyle)parent);
  }

  /**
   * Names InlineFieldStyle as the parent type this variant belongs to.
   */
  @Override
  protected Class<?> getParentObjectClass() {
    return InlineFieldStyle.class;
  }

  @Override
  protected boolean checkParentObject(Object parent) {
    // instanceof is false for null, so a missing parent fails this check as well as a parent of
    // the wrong type.
    return parent instanceof InlineFieldStyle;
  }
}
