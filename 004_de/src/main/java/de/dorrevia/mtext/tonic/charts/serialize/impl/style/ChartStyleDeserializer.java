/*
 * Turns a ChartStyle element into a ChartStyle object by filling a ChartStyle.Builder.
 * createBuilder supplies the builder. initChildElementProcessors registers one processor per child
 * element name, pairing that name and a value type with the builder call that receives the decoded
 * value. Values parsed from text, such as font sizes, font styles, colors, the legend position,
 * the axis and marker types, get a ConverterDeserializer wrapped around a dedicated converter.
 * Strings, booleans, integers and font families use the processor's default deserializer. Two
 * wrapper processors handle the PlotColors and PlotMarkerTypes sections, passing their entries one
 * by one to add methods on the builder.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl.style;

import de.dorrevia.mtext.tonic.charts.serialize.impl.LegendPositionConverter;
import de.dorrevia.mtext.tonic.charts.style.ChartStyle;
import de.dorrevia.mtext.tonic.charts.style.proptypes.Axis;
import de.dorrevia.mtext.tonic.charts.style.proptypes.AxisConverter;
import de.dorrevia.mtext.tonic.charts.style.proptypes.LegendPosition;
import de.dorrevia.mtext.tonic.charts.style.proptypes.PlotMarkerType;
import de.dorrevia.mtext.tonic.charts.style.proptypes.PlotMarkerTypeConverter;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractStyleDeserializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlphaColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSizeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ChartStyleDeserializer
		extends AbstractStyleDeserializer<ChartStyle, ChartStyle.Builder> {
	
    /**
     * Returns a new ChartStyleDeserializer on every call, so separate parses never work on the
     * same deserializer object.
     */
    public static class Factory implements
			AbstractDeserializer.DeserializerFactory<ChartStyle> {
		public ChartStyleDeserializer createDeserializer() {
			return new ChartStyleDeserializer();
		}
	}

	/**
	 * Returns null, so this class names no required parent type; any filtering by parent is left
	 * to checkParentObject.
	 */
	protected Class<?> getParentObjectClass() {
		return null;
	}
	
    /**
     * Accepts every parent object, including null, without inspecting it, so this check never
     * rejects a ChartStyle because of where it appears.
     */
    protected boolean checkParentObject(Object parentObject) {
		return true;
	}

	/**
	 * The element name given to the base class is the same "ChartStyle" that ChartStyleSerializer
	 * passes to its own base class, so a rename has to be made in both classes.
	 */
	public ChartStyleDeserializer() {
		super("ChartStyle");
	}

	/**
	 * The parent object goes in unchanged as the builder's context; since checkParentObject
	 * accepts anything, that context can be null or of any type.
	 */
	protected ChartStyle.Builder createBuilder(Object parentObject)	{
		ChartStyle.Builder result = ChartStyle.builder();
		result.setContext(parentObject);
    	return result;
	}

	/**
	 * Calls the base registration first so the base class's elements are still registered, then
	 * adds the chart-specific ones; dropping the super call would lose those inherited elements.
	 */
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		// The class list is handed over as one unparsed string; this processor does no splitting
		// or validation of it.
		registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
			public void processDeserializedChild(String value) throws SerializationException {
				mBuilder.setAdditionalCssClasses(value);
			}
		});

		// Boolean processors like this one, and also AxisLabelVisible and AxisTickMarksVisible,
		// pass the value straight to the builder; they override no createDeserializer, so reading
		// the text is left to the processor's default.
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("TitleVisible", Boolean.class) {
			public void processDeserializedChild(Boolean value) throws SerializationException {
				mBuilder.setTitleVisible(value);
			}
		});

		// Every FontSize processor here (default, title, legend, axis label and axis ticks)
		// follows this pattern: FontSizeConverter parses the text through a ConverterDeserializer,
		// then the result goes to the matching setter.
		registerChildElementProcessor(new ChildElementProcessor<FontSize>("DefaultFontSize", FontSize.class) {
			public void processDeserializedChild(FontSize value) throws SerializationException {
				mBuilder.setDefaultFontSize(value);
			}
			// A new converter and deserializer pair is built each time this is called; the
			// accepted size formats live in FontSizeConverter, so changing them means changing the
			// converter, not this class.
			public Deserializer<FontSize> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new FontSizeConverter());
			}
		});

		// Unlike sizes and styles, font family processors have no createDeserializer override and
		// depend on the default deserialization for FontFamily.
		registerChildElementProcessor(new ChildElementProcessor<FontFamily>("DefaultFontFamily", FontFamily.class) {
			public void processDeserializedChild(FontFamily value) throws SerializationException {
				mBuilder.setDefaultFontFamily(value);
			}
		});

		// FontStyleValue entries are parsed with FontStyleConverter; the same converter serves the
		// default, title, legend, axis label and axis tick styles.
		registerChildElementProcessor(new ChildElementProcessor<FontStyleValue>("DefaultFontStyle", FontStyleValue.class) {
			public void processDeserializedChild(FontStyleValue value) throws SerializationException {
				mBuilder.setDefaultFontStyle(value);
			}
			public Deserializer<FontStyleValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new FontStyleConverter());
			}
		});

		// Single colors such as this one, and the background, grid, plot border, title, legend and
		// axis colors, all go through ColorConverter; only the PlotColor entries further down use
		// AlphaColorConverter instead.
		registerChildElementProcessor(new ChildElementProcessor<Color>("DefaultTextColor", Color.class) {
			public void processDeserializedChild(Color value) throws SerializationException {
				mBuilder.setDefaultTextColor(value);
			}
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
			public void processDeserializedChild(Color value) throws SerializationException {
				mBuilder.setBackgroundColor(value);
			}
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Color>("GridColor", Color.class) {
			public void processDeserializedChild(Color value) throws SerializationException {
				mBuilder.setGridColor(value);
			}
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Color>("PlotBorderColor", Color.class) {
			public void processDeserializedChild(Color value) throws SerializationException {
				mBuilder.setPlotBorderColor(value);
			}
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		// The title, legend, axis label and axis tick groups below repeat the default font
		// settings with their own setters, so a new text area needs its size, family, style and
		// color processors added in the same way, each with the matching converter.
		registerChildElementProcessor(new ChildElementProcessor<FontSize>("TitleFontSize", FontSize.class) {
			public void processDeserializedChild(FontSize value) throws SerializationException {
				mBuilder.setTitleFontSize(value);
			}
			public Deserializer<FontSize> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new FontSizeConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<FontFamily>("TitleFontFamily", FontFamily.class) {
			public void processDeserializedChild(FontFamily value) throws SerializationException {
				mBuilder.setTitleFontFamily(value);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<FontStyleValue>("TitleFontStyle", FontStyleValue.class) {
			public void processDeserializedChild(FontStyleValue value) throws SerializationException {
				mBuilder.setTitleFontStyle(value);
			}
			public Deserializer<FontStyleValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new FontStyleConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Color>("TitleColor", Color.class) {
			public void processDeserializedChild(Color value) throws SerializationException {
				mBuilder.setTitleColor(value);
			}
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		// LegendPositionConverter is imported from the chart serialize package rather than from
		// the style proptypes package, but it is wrapped in a ConverterDeserializer the same way
		// as the other converters.
		registerChildElementProcessor(new ChildElementProcessor<LegendPosition>("LegendPosition", LegendPosition.class) {
			public void processDeserializedChild(LegendPosition value) throws SerializationException {
				mBuilder.setLegendPosition(value);
			}
			public Deserializer<LegendPosition> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new LegendPositionConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<FontSize>("LegendFontSize", FontSize.class) {
			public void processDeserializedChild(FontSize value) throws SerializationException {
				mBuilder.setLegendFontSize(value);
			}
			public Deserializer<FontSize> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new FontSizeConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<FontFamily>("LegendFontFamily", FontFamily.class) {
			public void processDeserializedChild(FontFamily value) throws SerializationException {
				mBuilder.setLegendFontFamily(value);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<FontStyleValue>("LegendFontStyle", FontStyleValue.class) {
			public void processDeserializedChild(FontStyleValue value) throws SerializationException {
				mBuilder.setLegendFontStyle(value);
			}
			public Deserializer<FontStyleValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new FontStyleConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Color>("LegendTextColor", Color.class) {
			public void processDeserializedChild(Color value) throws SerializationException {
				mBuilder.setLegendTextColor(value);
			}
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Color>("LegendBackgroundColor", Color.class) {
			public void processDeserializedChild(Color value) throws SerializationException {
				mBuilder.setLegendBackgroundColor(value);
			}
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Color>("LegendBorderColor", Color.class) {
			public void processDeserializedChild(Color value) throws SerializationException {
				mBuilder.setLegendBorderColor(value);
			}
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Boolean>("AxisLabelVisible", Boolean.class) {
			public void processDeserializedChild(Boolean value) throws SerializationException {
				mBuilder.setAxisLabelVisible(value);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<FontSize>("AxisLabelFontSize", FontSize.class) {
			public void processDeserializedChild(FontSize value) throws SerializationException {
				mBuilder.setAxisLabelFontSize(value);
			}
			public Deserializer<FontSize> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new FontSizeConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<FontFamily>("AxisLabelFontFamily", FontFamily.class) {
			public void processDeserializedChild(FontFamily value) throws SerializationException {
				mBuilder.setAxisLabelFontFamily(value);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<FontStyleValue>("AxisLabelFontStyle", FontStyleValue.class) {
			public void processDeserializedChild(FontStyleValue value) throws SerializationException {
				mBuilder.setAxisLabelFontStyle(value);
			}
			public Deserializer<FontStyleValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new FontStyleConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Color>("AxisLabelTextColor", Color.class) {
			public void processDeserializedChild(Color value) throws SerializationException {
				mBuilder.setAxisLabelTextColor(value);
			}
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Boolean>("AxisTickMarksVisible", Boolean.class) {
			public void processDeserializedChild(Boolean value) throws SerializationException {
				mBuilder.setAxisTickMarksVisible(value);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<FontSize>("AxisTicksFontSize", FontSize.class) {
			public void processDeserializedChild(FontSize value) throws SerializationException {
				mBuilder.setAxisTicksFontSize(value);
			}
			public Deserializer<FontSize> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new FontSizeConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<FontFamily>("AxisTicksFontFamily", FontFamily.class) {
			public void processDeserializedChild(FontFamily value) throws SerializationException {
				mBuilder.setAxisTicksFontFamily(value);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<FontStyleValue>("AxisTicksFontStyle", FontStyleValue.class) {
			public void processDeserializedChild(FontStyleValue value) throws SerializationException {
				mBuilder.setAxisTicksFontStyle(value);
			}
			public Deserializer<FontStyleValue> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new FontStyleConverter());
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Color>("AxisTicksTextColor", Color.class) {
			public void processDeserializedChild(Color value) throws SerializationException {
				mBuilder.setAxisTicksTextColor(value);
			}
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		// The rotation is a plain Integer read by the default deserializer; no range or unit check
		// is done here, and the value reaches the builder as read.
		registerChildElementProcessor(new ChildElementProcessor<Integer>("AxisXTicksRotation", Integer.class) {
			public void processDeserializedChild(Integer value) throws SerializationException {
				mBuilder.setAxisXTicksRotation(value);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Color>("AxisLineColor", Color.class) {
			public void processDeserializedChild(Color value) throws SerializationException {
				mBuilder.setAxisLineColor(value);
			}
			public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new ColorConverter());
			}
		});

		// This setting takes an Axis value, not a boolean; its text is read by AxisConverter.
		registerChildElementProcessor(new ChildElementProcessor<Axis>("AxisShowAllValues", Axis.class) {
			public void processDeserializedChild(Axis value) throws SerializationException {
				mBuilder.setAxisShowAllValues(value);
			}
			public Deserializer<Axis> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<>(new AxisConverter());
			}
		});

		// Like the rotation, the thickness is an Integer passed to the builder without any check
		// here.
		registerChildElementProcessor(new ChildElementProcessor<Integer>("DonutThickness", Integer.class) {
			public void processDeserializedChild(Integer value) throws SerializationException {
				mBuilder.setDonutThickness(value);
			}
		});

        // PlotColors is a wrapper element: it carries no value of its own and only registers a
        // nested processor for its PlotColor entries. addPlotColor, not a setter, is called for
        // each decoded entry.
        registerChildElementProcessor(new WrapperChildElementProcessor("PlotColors") {
			protected void initChildElementProcessors() {
				// This processor is registered on the wrapper, not at the top level of
				// ChartStyleDeserializer.
				registerChildElementProcessor(new ChildElementProcessor<Color>("PlotColor", Color.class) {
					public void processDeserializedChild(Color value) throws SerializationException {
						mBuilder.addPlotColor(value);
					}
					public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
						// This is the only color in this class read with AlphaColorConverter;
						// every other color uses ColorConverter, so swapping converters here would
						// change which plot color inputs are accepted.
						return new ConverterDeserializer<>(new AlphaColorConverter());
					}
				});
			}
		});

        // Same wrapper pattern as PlotColors: each PlotMarkerType entry inside PlotMarkerTypes is
        // parsed by PlotMarkerTypeConverter and passed to addPlotMarkerType.
        registerChildElementProcessor(new WrapperChildElementProcessor("PlotMarkerTypes") {
			protected void initChildElementProcessors() {
				registerChildElementProcessor(new ChildElementProcessor<PlotMarkerType>("PlotMarkerType", PlotMarkerType.class) {
					public void processDeserializedChild(PlotMarkerType value) throws SerializationException {
						mBuilder.addPlotMarkerType(value);
					}
					public Deserializer<PlotMarkerType> createDeserializer(DeserializerContext context) throws SerializationException {
						return new ConverterDeserializer<>(new PlotMarkerTypeConverter());
					}
				});
			}
		});
    }
}
