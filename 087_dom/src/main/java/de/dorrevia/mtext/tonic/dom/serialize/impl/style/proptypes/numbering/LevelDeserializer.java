/*
 * Rebuilds a Level from a "Level" element in two stages that share one property store. First, the
 * attributes supply the level number and both indents. Then each registered child element
 * processor turns a child element into a value and files it under a property name. When reading
 * ends, createDeserializedObject pulls ten properties out by name and passes them to the Level
 * constructor, so the names used by the processors and by that method must agree. Children with a
 * plain text form are read through a ConverterDeserializer; Tab, FontFamily and the three
 * definition kinds keep the processor's inherited createDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSizeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class LevelDeserializer extends AbstractPropDeserializer<Level> {

	/**
	 * Each call returns a new deserializer, so properties set while reading one Level element are
	 * not shared with the next element.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<Level> {
		public LevelDeserializer createDeserializer() {
			return new LevelDeserializer();
		}
	}

	public LevelDeserializer() {
		super("Level");
	}

	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		// The attribute strings become typed values here. For example, number="2" becomes the
		// Integer 2 under Number, which createDeserializedObject later casts back to Integer. Both
		// indents become UnitValue objects.
		setProp("Number", new IntegerConverter().deconvert(input.getAttributeValue("number")));
		setProp("FirstLineIndent", new UnitValueConverter().deconvert(input.getAttributeValue("firstLineIndent")));
		setProp("Indent", new UnitValueConverter().deconvert(input.getAttributeValue("indent")));
	}

	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		
		// Image, Symbol and Text all write the single Definition property. They are alternative
		// forms of the one LevelDefinition that createDeserializedObject reads.
		registerChildElementProcessor(new ChildElementProcessor<ImageDefinition>("Image", ImageDefinition.class) {

			public void processDeserializedChild(ImageDefinition child) throws SerializationException {
				LevelDeserializer.this.setProp("Definition", child);
			}
		});
		
		registerChildElementProcessor(new ChildElementProcessor<SymbolDefinition>("Symbol", SymbolDefinition.class) {

			public void processDeserializedChild(SymbolDefinition child) throws SerializationException {
				LevelDeserializer.this.setProp("Definition", child);
			}
		});
		
		registerChildElementProcessor(new ChildElementProcessor<TextDefinition>("Text", TextDefinition.class) {

			public void processDeserializedChild(TextDefinition child) throws SerializationException {
				LevelDeserializer.this.setProp("Definition", child);
			}
		});
		
		// A Separator's content is parsed by SeparatorTypeConverter through the overridden
		// createDeserializer, not by a nested element deserializer. This matches LevelSerializer,
		// which writes it with the same converter.
		registerChildElementProcessor(new ChildElementProcessor<SeparatorType>("Separator", SeparatorType.class) {

			public void processDeserializedChild(SeparatorType child) throws SerializationException {
				LevelDeserializer.this.setProp("Separator", child);
			}
			
			public Deserializer<SeparatorType> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<SeparatorType>(new SeparatorTypeConverter());
			}
		});
		
		// Tab, like FontFamily below, does not override createDeserializer and is read by the
		// processor's inherited way of creating a deserializer for Tab.class.
		registerChildElementProcessor(new ChildElementProcessor<Tab>("Tab", Tab.class) {

			public void processDeserializedChild(Tab child) throws SerializationException {
				LevelDeserializer.this.setProp("Tab", child);
			}

		});
		
		// FontSize, FontStyle and TextColor each pair the processor with the converter that
		// LevelSerializer uses for the same element, so the text written on output is parsed by
		// the matching deconvert.
		registerChildElementProcessor(new ChildElementProcessor<FontSize>("FontSize", FontSize.class) {
			public void processDeserializedChild(FontSize child) throws SerializationException {
				LevelDeserializer.this.setProp("FontSize", child);
			}

			public Deserializer<FontSize> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<FontSize>(new FontSizeConverter());
			}
		});
		
		registerChildElementProcessor(new ChildElementProcessor<FontStyleValue>("FontStyle", FontStyleValue.class) {
			public void processDeserializedChild(FontStyleValue child) throws SerializationException {
				LevelDeserializer.this.setProp("FontStyle", child);
			}
			
			public Deserializer<FontStyleValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<FontStyleValue>(new FontStyleConverter());
			}
		});
		
		registerChildElementProcessor(new ChildElementProcessor<FontFamily>("FontFamily", FontFamily.class) {

			public void processDeserializedChild(FontFamily child) throws SerializationException {
				LevelDeserializer.this.setProp("FontFamily", child);
			}

		});
		
		// The element and property are named TextColor, while the value type is Color. The name
		// must stay in step with LevelSerializer's "TextColor" element.
		registerChildElementProcessor(new ChildElementProcessor<Color>("TextColor", Color.class) {
			public void processDeserializedChild(Color child) throws SerializationException {
				LevelDeserializer.this.setProp("TextColor", child);
			}
			
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Color>(new ColorConverter());
			}
		});
	}
	
	/**
	 * The arguments must follow the Level constructor's parameter order. Each cast matches what
	 * was stored: Number holds the IntegerConverter result, both indents hold UnitValueConverter
	 * results, and Definition holds whichever definition child was read.
	 */
	protected Level createDeserializedObject() {
		return new Level(
				(Integer) getProp("Number"), 
				(LevelDefinition) getProp("Definition"), 
				(SeparatorType) getProp("Separator"), 
				(Tab) getProp("Tab"),
				(UnitValue) getProp("FirstLineIndent"), 
				(UnitValue) getProp("Indent"), 
				(FontFamily) getProp("FontFamily"),
				(FontSize) getProp("FontSize"), 
				(FontStyleValue) getProp("FontStyle"), 
				(Color) getProp("TextColor")
		);
	}
}
