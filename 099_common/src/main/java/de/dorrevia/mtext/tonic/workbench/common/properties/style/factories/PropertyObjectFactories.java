/*
 * Builds the editor-side PropertyObject wrapper for a style property by choosing a factory from
 * the runtime class of the property's value. A caller gets a factory with getFactory, passing the
 * value's class, and then calls createPropertyObject with the property, the PropertyValues that
 * hold it and the owning IStyleObject. The factory reads the value with properties.get(property),
 * casts it and constructs the matching wrapper. For compound values such as borders, regions and
 * page layouts, the factory then creates named sub-objects through PropertyValueObjectFactories,
 * passing along the parent's AbstractStyleManager. The registry is one static map, filled when the
 * class initialises and extendable at run time with addFactory.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.factories;

import de.dorrevia.mtext.tonic.charts.style.proptypes.LegendPosition;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.InlineLabelPosition;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.style.HTMLEvent;
import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShape;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPage;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolution;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpanWrap;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleManager;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AlignPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AlignmentInParentPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AlignmentPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.BackgroundThroughSpacingPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.BaseFontSizePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.BooleanPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.BordersPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.BreakTypePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.CharHeightPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ColorPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ColumnWidthPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ColumnsDefinitionPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.CombTypePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.DecimalFormatsPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.DuplexModePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ElementSizePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.FontFamilyPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.FontSizePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.FontStylePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.HTMLEventsPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.HorizontalOverflowPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IndentsPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.InlineLabelPositionPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IntegerArrayPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IntegerPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.LanguagePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.LegendPositionPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.LineSpacingPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.LineStylePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.NextCaseCorrectionPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.NumberingFormatPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.NumberingLevelsPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.NumberingPatternPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PageLayoutsPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PageNumberStartIntegerPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PageSidePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.RadioButtonShapePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.RegionPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ResponsiveLayoutRefPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.RoleTypePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.RotationPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.SeparatorTypePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.SpacingPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.SpanWrapPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.StretchPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.StringPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.TabsPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.TextDirectionPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.UnitValuePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.VerticalOverflowPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.WrapTextPropertyObject;

import java.util.HashMap;

/**
 * Factories to create property objects from style properties.
 */
public class PropertyObjectFactories {

    /**
     * Shared registry keyed by the exact Class object. HashMap lookup relies on Class equality, so
     * a subclass of a registered type finds nothing unless it is registered itself, and
     * Integer.class and Integer[].class are unrelated keys. Because the map is static, every
     * caller and every addFactory call reads and changes the same map for the life of the class.
     */
    static HashMap<Class, PropertyObjectFactory> mPropertyFactories = new HashMap<Class, PropertyObjectFactory>();

    /**
     * Runs once when the class is first initialised, so every entry below is present before any
     * getFactory call can return. Each key must be the class the stored value has at run time, and
     * the factory paired with it casts to exactly that class. A key paired with a factory for a
     * different type would make createPropertyObject throw ClassCastException as soon as the value
     * is non-null.
     */
    static
    {
        // Alignment is served by the factory named AligmentPropertyObjectFactory, and
        // AlignmentInParent further down by ImageAligmentPropertyObjectFactory. They are separate
        // keys that build separate wrapper types, so changing one does not affect the other.
        mPropertyFactories.put(Alignment.class, new AligmentPropertyObjectFactory());
        mPropertyFactories.put(Align.class, new AlignPropertyObjectFactory());
        // Boolean, Integer, String and Integer[] are platform classes. Any property whose value
        // has one of these classes gets the generic wrapper for it, with the one exception of the
        // section page-number start that IntegerPropertyObjectFactory separates out.
        mPropertyFactories.put(Boolean.class, new BooleanPropertyObjectFactory());
        mPropertyFactories.put(Borders.class, new BordersPropertyObjectFactory());
        mPropertyFactories.put(BreakType.class, new BreakTypePropertyObjectFactory());
        mPropertyFactories.put(Color.class, new ColorPropertyObjectFactory());
        mPropertyFactories.put(ColumnsDefinition.class, new ColumnsDefinitionPropertyObjectFactory());
        mPropertyFactories.put(ColumnWidth.class, new ColumnWidthPropertyObjectFactory());
        mPropertyFactories.put(DecimalFormatSymbols.class, new DecimalFormatsPropertyObjectFactory());
        mPropertyFactories.put(DuplexMode.class, new DuplexModePropertyObjectFactory());
        mPropertyFactories.put(ElementSize.class, new ElementSizePropertyObjectFactory());
        mPropertyFactories.put(FontFamily.class, new FontFamilyPropertyObjectFactory());
        mPropertyFactories.put(FontSize.class, new FontSizePropertyObjectFactory());
        // BaseFontSize has its own key and wrapper, apart from FontSize on the line above, even
        // though both describe a size.
        mPropertyFactories.put(BaseFontSize.class, new BaseFontSizePropertyObjectFactory());
        mPropertyFactories.put(FontStyleValue.class, new FontStylePropertyObjectFactory());
        mPropertyFactories.put(HorizontalOverflow.class, new HorizontalOverflowPropertyObjectFactory());
        mPropertyFactories.put(HTMLEvents.class, new HTMLEventsPropertyObjectFactory());
        mPropertyFactories.put(Indents.class, new IndentsPropertyObjectFactory());
        // Every Integer-valued property arrives here. The page-number-start case cannot get a key
        // of its own because its value is also an Integer, so the factory itself decides which
        // wrapper to build.
        mPropertyFactories.put(Integer.class, new IntegerPropertyObjectFactory());
        mPropertyFactories.put(AlignmentInParent.class, new ImageAligmentPropertyObjectFactory());
        mPropertyFactories.put(Language.class, new LanguagePropertyObjectFactory());
        mPropertyFactories.put(LineSpacing.class, new LineSpacingPropertyObjectFactory());
        mPropertyFactories.put(LineStyle.class, new LineStylePropertyObjectFactory());
        mPropertyFactories.put(NextCaseCorrection.class, new NextCaseCorrectionPropertyObjectFactory());
        mPropertyFactories.put(NumberingFormat.class, new NumberingFormatPropertyObjectFactory());
        mPropertyFactories.put(NumberingPattern.class, new NumberingPatternPropertyObjectFactory());
        mPropertyFactories.put(Levels.class, new NumberingLevelsPropertyObjectFactory());
        mPropertyFactories.put(PageLayouts.class, new PageLayoutsPropertyObjectFactory());
        mPropertyFactories.put(PageSide.class, new PageSidePropertyObjectFactory());
        mPropertyFactories.put(RadioButtonShape.class, new RadioButtonShapePropertyObjectFactory());
        mPropertyFactories.put(Region.class, new RegionPropertyObjectFactory());
        mPropertyFactories.put(ResponsiveLayoutRef.class, new ResponsiveLayoutRefPropertyObjectFactory());
        mPropertyFactories.put(RoleType.class, new RolePropertyObjectFactory());
        mPropertyFactories.put(SeparatorType.class, new SeparatorTypePropertyObjectFactory());
        mPropertyFactories.put(Spacing.class, new SpacingPropertyObjectFactory());
        mPropertyFactories.put(Stretch.class, new StretchPropertyObjectFactory());
        mPropertyFactories.put(String.class, new StringPropertyObjectFactory());
        mPropertyFactories.put(Tabs.class, new TabsPropertyObjectFactory());
        mPropertyFactories.put(UnitValue.class, new UnitValuePropertyObjectFactory());
        mPropertyFactories.put(CharHeight.class, new CharHeightPropertyObjectFactory());
        mPropertyFactories.put(VerticalOverflow.class, new VerticalOverflowPropertyObjectFactory());
        // The array class is a key of its own. An Integer[] value never matches the Integer entry
        // above, and a single Integer never matches this one.
        mPropertyFactories.put(Integer[].class, new IntegerArrayPropertyObjectFactory());
        // LegendPosition comes from the chart style types, so chart properties share this registry
        // with the document style properties.
        mPropertyFactories.put(LegendPosition.class, new LegendPositionPropertyObjectFactory());
        mPropertyFactories.put(SpanWrap.class, new SpanWrapPropertyObjectFactory());
        mPropertyFactories.put(CombType.class, new CombTypePropertyObjectFactory());
        mPropertyFactories.put(WrapText.class, new WrapTextPropertyObjectFactory());
        mPropertyFactories.put(BackgroundThroughSpacing.class, new BackgroundThroughSpacingPropertyObjectFactory());
        mPropertyFactories.put(Rotation.class, new RotationPropertyObjectFactory());
        mPropertyFactories.put(TextDirection.class, new TextDirectionPropertyObjectFactory());
        mPropertyFactories.put(InlineLabelPosition.class, new InlineLabelPositionPropertyObjectFactory());
    }

    /**
     * Returns null when nothing is registered for exactly this class, which is how HashMap.get
     * answers for an absent key, so callers must handle a null result. A null type also yields
     * null, unless a null key was stored through addFactory, which HashMap permits.
     */
    public static PropertyObjectFactory getFactory(Class type)
    {
        return mPropertyFactories.get(type);
    }

    /**
     * Add a factory for a specific class
     */
    public static void addFactory(Class type, PropertyObjectFactory factory)
    {
        // Overwrites any factory already stored for the same class, because HashMap.put replaces
        // the old mapping. This call can therefore replace a built-in entry as well as add a new
        // type, and the change is global for every later lookup.
        mPropertyFactories.put(type, factory);
    }

    /**
     * Factory to create a property object.
     */
    public interface PropertyObjectFactory
    {
        /**
         * Implementations read the value through properties.get(property), so the result reflects
         * whatever this PropertyValues holds for the property, including null when it is unset.
         * The parent is passed to the new wrapper as its owner. For compound types it also
         * supplies the AbstractStyleManager that is handed to each sub-object factory.
         */
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent);
    }

    /**
     * Wraps an Alignment value. When the property is unset, null passes through the cast
     * unchanged, because casting null always succeeds in Java, so the wrapper is built with null
     * rather than skipped.
     */
    private static class AligmentPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            return new AlignmentPropertyObject(parent, property, (Alignment) properties.get(property));
        }
    }

    /**
     * Builds the wrapper for AlignmentInParent values. The registry uses it for every property of
     * that class, whatever element the property belongs to.
     */
    private static class ImageAligmentPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            return new AlignmentInParentPropertyObject(parent, property, (AlignmentInParent) properties.get(property));
        }
    }

    /**
     * Align is a different class from Alignment and gets its own wrapper. It follows the same
     * single-cast pattern and has no sub-objects.
     */
    private static class AlignPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            return new AlignPropertyObject(parent, property, (Align) properties.get(property));
        }
    }

    /**
     * An unset Boolean property reaches BooleanPropertyObject as null, not as false, because the
     * cast keeps null.
     */
    private static class BooleanPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            return new BooleanPropertyObject(parent, property, (Boolean) properties.get(property));
        }
    }

    /**
     * Builds a line-style wrapper, then three sub-objects read from the value's getters and named
     * Color, LineType and Width, in that order. This is the only compound factory here that still
     * creates sub-objects when nothing is stored.
     */
    private static class LineStylePropertyObjectFactory implements PropertyObjectFactory {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            LineStyle value = (LineStyle) properties.get(property);
            // The wrapper is constructed with the stored value, which may be null. Only the local
            // variable is replaced by the default afterwards, so the default feeds the sub-objects
            // and is not passed to this constructor.
            LineStylePropertyObject lineStylePropertyObject = new LineStylePropertyObject(parent, property, value);
            // When no line style is stored, the wrapper's getDefaultValue supplies the values read
            // below. The getters that follow therefore need a non-null default. For example, an
            // unset border side still gets Color, LineType and Width sub-objects built from that
            // default.
            if (value == null) {
                value = lineStylePropertyObject.getDefaultValue();
            }
            // The manager is fetched once and passed to every sub-object factory. The factory
            // variable is reused by each braced block, and each block overwrites it before using
            // it.
            AbstractStyleManager manager = parent.getManager();
            PropertyValueObjectFactories.PropertyValueObjectFactory factory;
            {
                Color color = value.getColor();
                // Color.class is passed next to the value, which can itself be null, so the lookup
                // also receives the declared type.
                factory = PropertyValueObjectFactories.getFactory(color, Color.class);
                // A missing sub-factory skips only this part. The remaining parts are still tried,
                // and the wrapper is still returned.
                if (factory != null) {
                    factory.createPropertyValueObject(lineStylePropertyObject, color, "Color", manager);
                }
            }
            {
                // The line type is read with getStyle but is filed under the name LineType, not
                // Style.
                LineType style = value.getStyle();
                factory = PropertyValueObjectFactories.getFactory(style, LineType.class);
                if (factory != null) {
                    factory.createPropertyValueObject(lineStylePropertyObject, style, "LineType", manager);
                }
            }
            {
                // The width is a UnitValue looked up with UnitValue.class and filed under Width.
                UnitValue width = value.getWidth();
                factory = PropertyValueObjectFactories.getFactory(width, UnitValue.class);
                if (factory != null) {
                    factory.createPropertyValueObject(lineStylePropertyObject, width, "Width", manager);
                }
            }
            // The return values of createPropertyValueObject are not kept. The wrapper passed as
            // the first argument is the only link this code gives the sub-objects, and that
            // wrapper is what the method returns.
            return lineStylePropertyObject;
        }
    }

    /**
     * Expands a Borders value into four LineStyle sub-objects named Top, Right, Left and Bottom,
     * created in that order.
     */
    private static class BordersPropertyObjectFactory implements PropertyObjectFactory {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            Borders propertyValue = (Borders) properties.get(property);
            BordersPropertyObject borderPropertyObject = new BordersPropertyObject(parent, property, propertyValue);
            // When no borders are stored, the wrapper is returned with no sub-objects. The
            // line-style factory above behaves differently and falls back to a default instead.
            if (propertyValue != null) {
                LineStyle top = propertyValue.getTop();
                AbstractStyleManager manager = parent.getManager();
                PropertyValueObjectFactories.PropertyValueObjectFactory factory;

                // propertyValueName is reassigned before each side. When adding or reordering a
                // side, set the value and the name together so that neither carries over from the
                // previous side.
                String propertyValueName = "Top";
                // Here, and for the other three sides, null is passed as the declared class,
                // whereas most factories in this file pass the expected type. The LineStyle type
                // is therefore not stated to the lookup.
                factory = PropertyValueObjectFactories.getFactory(top, null);
                if (factory != null)
                    factory.createPropertyValueObject(borderPropertyObject, top, propertyValueName, manager);

                LineStyle right = propertyValue.getRight();
                propertyValueName = "Right";
                factory = PropertyValueObjectFactories.getFactory(right, null);
                if (factory != null)
                    factory.createPropertyValueObject(borderPropertyObject, right, propertyValueName, manager);

                LineStyle left = propertyValue.getLeft();
                propertyValueName = "Left";
                factory = PropertyValueObjectFactories.getFactory(left, null);
                if (factory != null)
                    factory.createPropertyValueObject(borderPropertyObject, left, propertyValueName, manager);

                LineStyle bottom = propertyValue.getBottom();
                propertyValueName = "Bottom";
                factory = PropertyValueObjectFactories.getFactory(bottom, null);
                if (factory != null)
                    factory.createPropertyValueObject(borderPropertyObject, bottom, propertyValueName, manager);
            }
            return borderPropertyObject;
        }
    }

    private static class BreakTypePropertyObjectFactory implements PropertyObjectFactory {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            // Passes the BreakType value, or null when unset, directly to its wrapper.
            return new BreakTypePropertyObject(parent, property, (BreakType) properties.get(property));
        }
    }

    /**
     * Besides the value, the color wrapper receives the manager's predefined colors, read at the
     * moment it is created. The parent must therefore have a manager here, as it must for every
     * factory that calls getManager.
     */
    private static class ColorPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            return new ColorPropertyObject(parent, property, (Color) properties.get(property), parent.getManager().getPredefinedColors());
        }
    }

    /**
     * Creates one ColumnDefinition sub-object per column, in the list's iteration order. All of
     * them share the name ColumnDefinition, so the name alone does not identify a column.
     */
    private static class ColumnsDefinitionPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            ColumnsDefinition propertyValue = (ColumnsDefinition) properties.get(property);
            ColumnsDefinitionPropertyObject columnsDefinitionPropertyObject = new ColumnsDefinitionPropertyObject(parent, property, propertyValue);
            if (propertyValue != null) {
                ItemList<ColumnDefinition> columns = propertyValue.getColumns();
                // An empty column list yields the bare wrapper. getColumns is used without a null
                // check, so a stored ColumnsDefinition is expected to always return a list.
                if (!columns.isEmpty()) {
                    for (ColumnDefinition columnDefinition : columns) {
                        PropertyValueObjectFactories.PropertyValueObjectFactory factory = PropertyValueObjectFactories.getFactory(columnDefinition, ColumnDefinition.class);
                        if (factory != null) {
                            // getManager is called once per column here instead of being cached
                            // before the loop as the other factories do. The result is passed
                            // through unchanged.
                            factory.createPropertyValueObject(columnsDefinitionPropertyObject, columnDefinition, "ColumnDefinition", parent.getManager());
                        }
                    }
                }
            }
            return columnsDefinitionPropertyObject;
        }
    }

    /**
     * Asks the manager for the minimum column width for this particular parent before the wrapper
     * exists. The number is read once and handed to the constructor as an int, so this code does
     * not pass on a later change of that minimum.
     */
    private static class ColumnWidthPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            int columnMinWidth = parent.getManager().getColumnMinWidth(parent);
            return new ColumnWidthPropertyObject(parent, property, (ColumnWidth) properties.get(property), columnMinWidth);
        }
    }

    /**
     * Splits DecimalFormatSymbols into two Character sub-objects, DecimalSeparator first and
     * GroupingSeparator second. Both are looked up with Character.class.
     */
    private static class DecimalFormatsPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            DecimalFormatSymbols propertyValue = (DecimalFormatSymbols) properties.get(property);
            DecimalFormatsPropertyObject decimalFormatsPropertyObject = new DecimalFormatsPropertyObject(parent, property, propertyValue);
            if (propertyValue != null) {
                AbstractStyleManager manager = parent.getManager();
                PropertyValueObjectFactories.PropertyValueObjectFactory factory;

                {
                    // Both blocks name their variable c. The braces scope each one so the name can
                    // be reused without clashing.
                    Character c = propertyValue.getDecimalSeparator();
                    factory = PropertyValueObjectFactories.getFactory(c, Character.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(decimalFormatsPropertyObject, c, "DecimalSeparator", manager);
                    }
                }
                {
                    Character c = propertyValue.getGroupingSeparator();
                    factory = PropertyValueObjectFactories.getFactory(c, Character.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(decimalFormatsPropertyObject, c, "GroupingSeparator", manager);
                    }
                }
            }
            return decimalFormatsPropertyObject;
        }
    }

    private static class DuplexModePropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            // Passes the DuplexMode value, or null when unset, directly to its wrapper.
            return new DuplexModePropertyObject(parent, property, (DuplexMode) properties.get(property));
        }
    }

    private static class ElementSizePropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            // Passes the ElementSize value directly to its wrapper; no manager is needed.
            return new ElementSizePropertyObject(parent, property, (ElementSize) properties.get(property));
        }
    }

    /**
     * Font family, font style and font size each have their own key and wrapper type. None of them
     * reads the manager or creates sub-objects.
     */
    private static class FontFamilyPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            return new FontFamilyPropertyObject(parent, property, (FontFamily)properties.get(property));
        }
    }

    private static class FontStylePropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            // The registry key is FontStyleValue, not a class named FontStyle, so a value must
            // have that class to reach this factory.
            return new FontStylePropertyObject(parent, property, (FontStyleValue)properties.get(property));
        }
    }

    private static class FontSizePropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            return new FontSizePropertyObject(parent, property, (FontSize)properties.get(property));
        }
    }

    /**
     * BaseFontSize is wrapped separately from FontSize. A BaseFontSize value never goes through
     * the FontSize wrapper, even though both describe a size.
     */
    private static class BaseFontSizePropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            return new BaseFontSizePropertyObject(parent, property, (BaseFontSize)properties.get(property));
        }
    }

    /**
     * Horizontal and vertical overflow are registered as separate types, and each is cast to its
     * own class.
     */
    private static class HorizontalOverflowPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            return new HorizontalOverflowPropertyObject(parent, property, (HorizontalOverflow)properties.get(property));
        }
    }

    private static class HTMLEventsPropertyObjectFactory implements PropertyObjectFactory
    {
        /**
         * Process the property HTML events.
         * For each contained HTMLEvent object a sub-PropertyObject is created.
         */
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // With no stored events, the wrapper is returned alone. Otherwise the events from
            // getValues are visited in their iteration order, and every sub-object is given the
            // same name, HTMLEvent.
            HTMLEvents propertyValue = (HTMLEvents)properties.get(property);
            HTMLEventsPropertyObject htmlEventsPropertyObject = new HTMLEventsPropertyObject(parent, property, propertyValue);
            if (propertyValue != null)
            {
                AbstractStyleManager manager = parent.getManager();
                PropertyValueObjectFactories.PropertyValueObjectFactory factory;
                for (HTMLEvent htmlEvent : propertyValue.getValues()) {
                    // The lookup runs once per event because it is given the event value itself.
                    // Each event can therefore resolve to its own factory or to none, and an event
                    // without a factory is skipped while the rest are still processed.
                    factory = PropertyValueObjectFactories.getFactory(htmlEvent, HTMLEvent.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(htmlEventsPropertyObject, htmlEvent, "HTMLEvent", manager);
                    }
                }
            }
            return htmlEventsPropertyObject;
        }
    }

    /**
     * Expands an Indents value into four UnitValue sub-objects named Top, Right, Left and Bottom,
     * in that order, the same order the borders factory uses.
     */
    private static class IndentsPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            Indents propertyValue = (Indents)properties.get(property);
            IndentsPropertyObject indentsPropertyObject = new IndentsPropertyObject(parent, property, propertyValue);
            if (propertyValue != null)
            {
                AbstractStyleManager manager = parent.getManager();
                PropertyValueObjectFactories.PropertyValueObjectFactory factory;
                {
                    UnitValue c = propertyValue.getTop();
                    String propertyValueName = "Top";
                    // As in the borders factory, null is passed as the declared class. The spacing
                    // factory passes UnitValue.class for its own UnitValue.
                    factory = PropertyValueObjectFactories.getFactory(c, null);
                    if (factory != null)
                        factory.createPropertyValueObject(indentsPropertyObject, c, propertyValueName, manager);
                }
                {
                    UnitValue c = propertyValue.getRight();
                    String propertyValueName = "Right";
                    factory = PropertyValueObjectFactories.getFactory(c, null);
                    if (factory != null)
                        factory.createPropertyValueObject(indentsPropertyObject, c, propertyValueName, manager);
                }
                {
                    UnitValue c = propertyValue.getLeft();
                    String propertyValueName = "Left";
                    factory = PropertyValueObjectFactories.getFactory(c, null);
                    if (factory != null)
                        factory.createPropertyValueObject(indentsPropertyObject, c, propertyValueName, manager);
                }
                {
                    UnitValue c = propertyValue.getBottom();
                    String propertyValueName = "Bottom";
                    factory = PropertyValueObjectFactories.getFactory(c, null);
                    if (factory != null)
                        factory.createPropertyValueObject(indentsPropertyObject, c, propertyValueName, manager);
                }
            }
            return indentsPropertyObject;
        }
    }

    /**
     * Chooses the wrapper by which property is being built, not by the value, because every
     * Integer value shares one registry key.
     */
    private static class IntegerPropertyObjectFactory implements PropertyObjectFactory {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            // The property is compared with equals against SectionProperties.PAGE_NUMBER_START.
            // For example, a section whose page number start holds 3 yields
            // PageNumberStartIntegerPropertyObject with 3, while any other Integer property
            // holding 3 falls through to IntegerPropertyObject.
            if (property.equals(SectionProperties.PAGE_NUMBER_START))
            {
                return new PageNumberStartIntegerPropertyObject(parent, property, (Integer) properties.get(property));
            }
            // Every other Integer property, including an unset one whose value is null, gets the
            // generic integer wrapper.
            return new IntegerPropertyObject(parent, property, (Integer) properties.get(property));
        }
    }

    private static class LanguagePropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Language comes from the data package rather than the style property types, but it is
            // wrapped the same way: one cast, no sub-objects.
            LanguagePropertyObject languagePropertyObject = new LanguagePropertyObject(parent, property, (Language) properties.get(property));
            return languagePropertyObject;
        }
    }

    /**
     * Builds a line-spacing wrapper with up to two sub-objects: Type, the LineSpacingType, and
     * then Value, the spacing amount.
     */
    private static class LineSpacingPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            LineSpacing propertyValue = (LineSpacing)properties.get(property);
            LineSpacingPropertyObject lineSpacingPropertyObject = new LineSpacingPropertyObject(parent, property, propertyValue);
            if (propertyValue != null)
            {
                AbstractStyleManager manager = parent.getManager();
                LineSpacingType lineSpacingType = propertyValue.getType();
                PropertyValueObjectFactories.PropertyValueObjectFactory factory = PropertyValueObjectFactories.getFactory(lineSpacingType, LineSpacingType.class);
                // Value is created only inside this branch. If no factory is found for the spacing
                // type, neither sub-object is created, even when a spacing amount is stored.
                if (factory != null)
                {
                    factory.createPropertyValueObject(lineSpacingPropertyObject, lineSpacingType, "Type", manager);

                    UnitValue lineSpacingValue = propertyValue.getValue();
                    // The value's sub-factory is chosen by kind, RELATIVE_UNIT_VALUE, rather than
                    // looked up from the UnitValue. This code does not branch on the spacing type,
                    // so every line-spacing amount is handed to the relative unit-value factory.
                    factory = PropertyValueObjectFactories.getUnitValueFactory(PropertyValueObjectFactories.UnitValueType.RELATIVE_UNIT_VALUE);
                    if (factory != null)
                    {
                        factory.createPropertyValueObject(lineSpacingPropertyObject, lineSpacingValue, "Value", manager);
                    }
                }
            }
            return lineSpacingPropertyObject;
        }
    }

    /**
     * Creates one Level sub-object for each entry of getLevels, in iteration order, all under the
     * name Level. An unset Levels value yields the bare wrapper.
     */
    private static class NumberingLevelsPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            Levels propertyValue = (Levels) properties.get(property);
            NumberingLevelsPropertyObject numberingLevelsPropertyObject = new NumberingLevelsPropertyObject(parent, property, propertyValue);
            if (propertyValue != null) {
                AbstractStyleManager manager = parent.getManager();
                PropertyValueObjectFactories.PropertyValueObjectFactory factory;
                for (Level level : propertyValue.getLevels()) {
                    // As with HTML events, the lookup receives each level value, so it runs inside
                    // the loop.
                    factory = PropertyValueObjectFactories.getFactory(level, Level.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(numberingLevelsPropertyObject, level, "Level", manager);
                    }
                }
            }
            return numberingLevelsPropertyObject;
        }
    }

    private static class NextCaseCorrectionPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Passes the NextCaseCorrection value directly to its wrapper.
            return new NextCaseCorrectionPropertyObject(parent, property, (NextCaseCorrection)properties.get(property));
        }
    }

    private static class NumberingFormatPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            // Passes the NumberingFormat value directly to its wrapper.
            return new NumberingFormatPropertyObject(parent, property, (NumberingFormat)properties.get(property));
        }
    }

    private static class NumberingPatternPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            // Of all the factories here, only this one hands its wrapper the manager's current
            // project. The project is the first constructor argument, ahead of parent, and is read
            // when the wrapper is created.
            return new NumberingPatternPropertyObject(parent.getManager().getCurrentProject(), parent, property, (NumberingPattern)properties.get(property));
        }
    }

    /**
     * Builds a page-layouts wrapper with a parent-reference sub-object first and then, when a
     * value is stored, four local layouts in the order FirstPage, FrontPage, BackPage,
     * DefaultPage.
     */
    private static class PageLayoutsPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            PageLayouts propertyValue = (PageLayouts)properties.get(property);
            PageLayoutsPropertyObject pageLayoutsPropertyObject = new PageLayoutsPropertyObject(parent, property, propertyValue);
            AbstractStyleManager manager = parent.getManager();
            PropertyValueObjectFactories.PropertyValueObjectFactory factory;
            // parentRef stays null when no PageLayouts is stored. Even so, the PageLayoutsParent
            // sub-object below is still created with that null reference, so the wrapper always
            // gets at least that one sub-object whenever the sub-factory exists.
            String parentRef = null;
            if (propertyValue != null)
            {
                parentRef = propertyValue.getParentRef();
            }
            // Fetched through its own accessor rather than getFactory, so the String reference is
            // not matched by its class the way the region name is.
            factory = PropertyValueObjectFactories.getPageLayoutsParentPropertyValueObjectFactory();
            if (factory != null)
            {
                factory.createPropertyValueObject(pageLayoutsPropertyObject, parentRef, "PageLayoutsParent", manager);
            }
            // The layouts are read with the getLocal getters. They are added only when a value is
            // stored, and always after the parent reference.
            if (propertyValue != null) {
                // c and propertyValueName are reassigned for each page kind. Keep them updated
                // together so that a layout is never filed under the previous kind's name.
                PageLayout c = propertyValue.getLocalFirst();
                factory = PropertyValueObjectFactories.getFactory(c, null);
                String propertyValueName = "FirstPage";
                if (factory != null) {
                    factory.createPropertyValueObject(pageLayoutsPropertyObject, c, propertyValueName, manager);
                }
                c = propertyValue.getLocalFront();
                factory = PropertyValueObjectFactories.getFactory(c, null);
                propertyValueName = "FrontPage";
                if (factory != null) {
                    factory.createPropertyValueObject(pageLayoutsPropertyObject, c, propertyValueName, manager);
                }
                c = propertyValue.getLocalBack();
                factory = PropertyValueObjectFactories.getFactory(c, null);
                propertyValueName = "BackPage";
                if (factory != null) {
                    factory.createPropertyValueObject(pageLayoutsPropertyObject, c, propertyValueName, manager);
                }
                c = propertyValue.getLocalDefault();
                factory = PropertyValueObjectFactories.getFactory(c, null);
                propertyValueName = "DefaultPage";
                if (factory != null) {
                    factory.createPropertyValueObject(pageLayoutsPropertyObject, c, propertyValueName, manager);
                }
            }
            return pageLayoutsPropertyObject;
        }
    }

    private static class PageSidePropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Passes the PageSide value directly to its wrapper.
            return new PageSidePropertyObject(parent, property, (PageSide)properties.get(property));
        }
    }

    private static class RadioButtonShapePropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Passes the RadioButtonShape value directly to its wrapper.
            return new RadioButtonShapePropertyObject(parent, property, (RadioButtonShape)properties.get(property));
        }
    }

    private static class RotationPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Used for properties whose value is a Rotation. The region factory below handles its
            // content rotation as a sub-object instead.
            return new RotationPropertyObject(parent, property, (Rotation)properties.get(property));
        }
    }

    /**
     * Expands a Region into eight sub-objects: Name, Role, the four edge anchors, the content
     * rotation, ProduceOnLastPage and LastPageScope, in that order. Each is looked up with its
     * declared class.
     */
    private static class RegionPropertyObjectFactory implements PropertyObjectFactory {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            Region propertyValue = (Region)properties.get(property);
            RegionPropertyObject regionPropertyObject = new RegionPropertyObject(parent, property, propertyValue);
            if (propertyValue != null) {
                AbstractStyleManager manager = parent.getManager();
                PropertyValueObjectFactories.PropertyValueObjectFactory factory;
                {
                    String name = propertyValue.getName();
                    // The name goes to PropertyValueObjectFactories with String.class. That is a
                    // different registry from this class's map, where String.class leads to
                    // StringPropertyObjectFactory.
                    factory = PropertyValueObjectFactories.getFactory(name, String.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(regionPropertyObject, name, "Name", manager);
                    }
                }
                {
                    // The role is built as a sub-object here. A standalone RoleType property goes
                    // through RolePropertyObjectFactory instead.
                    RoleType role = propertyValue.getRole();
                    factory = PropertyValueObjectFactories.getFactory(role, RoleType.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(regionPropertyObject, role, "Role", manager);
                    }
                }
                {
                    // Each edge is a RegionAnchor filed under its edge name. The order here is
                    // left, right, top, bottom, not the top, right, left, bottom order used for
                    // borders and indents.
                    RegionAnchor left = propertyValue.getLeft();
                    factory = PropertyValueObjectFactories.getFactory(left, RegionAnchor.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(regionPropertyObject, left, "Left", manager);
                    }
                }
                {
                    RegionAnchor right = propertyValue.getRight();
                    factory = PropertyValueObjectFactories.getFactory(right, RegionAnchor.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(regionPropertyObject, right, "Right", manager);
                    }
                }
                {
                    RegionAnchor top = propertyValue.getTop();
                    factory = PropertyValueObjectFactories.getFactory(top, RegionAnchor.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(regionPropertyObject, top, "Top", manager);
                    }
                }
                {
                    RegionAnchor bottom = propertyValue.getBottom();
                    factory = PropertyValueObjectFactories.getFactory(bottom, RegionAnchor.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(regionPropertyObject, bottom, "Bottom", manager);
                    }
                }
                {
                    // The content rotation is filed under the name Rotation, not ContentRotation,
                    // so code that finds sub-objects by name must use Rotation.
                    Rotation contentRotation = propertyValue.getContentRotation();
                    factory = PropertyValueObjectFactories.getFactory(contentRotation, Rotation.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(regionPropertyObject, contentRotation, "Rotation", manager);
                    }
                }
                {
                    // ProduceOnLastPage and LastPageScope are read and added independently. This
                    // code does not make the scope depend on the produce-on-last-page setting.
                    RegionProduceOnLastPage produceOnLastPage = propertyValue.getProduceOnLastPage();
                    factory = PropertyValueObjectFactories.getFactory(produceOnLastPage, RegionProduceOnLastPage.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(regionPropertyObject, produceOnLastPage, "ProduceOnLastPage", manager);
                    }
                }
                {
                    PageNumberScope lastPageScope = propertyValue.getLastPageScope();
                    factory = PropertyValueObjectFactories.getFactory(lastPageScope, PageNumberScope.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(regionPropertyObject, lastPageScope, "LastPageScope", manager);
                    }
                }
            }
            return regionPropertyObject;
        }
    }

    private static class RolePropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // The factory and wrapper names differ (Role versus RoleType), but the registry key is
            // RoleType.class.
            return new RoleTypePropertyObject(parent, property, (RoleType)properties.get(property));
        }
    }
    
    private static class ResponsiveLayoutRefPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Passes the ResponsiveLayoutRef value directly to its wrapper.
            return new ResponsiveLayoutRefPropertyObject(parent, property, (ResponsiveLayoutRef)properties.get(property));
        }
    }

    private static class StretchPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            // Passes the Stretch value directly to its wrapper.
            return new StretchPropertyObject(parent, property, (Stretch)properties.get(property));
        }
    }

    private static class StringPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent) {
            // Every String-valued property in the registry ends up here, with null for an unset
            // one.
            return new StringPropertyObject(parent, property, (String) properties.get(property));
        }
    }
    
    private static class SeparatorTypePropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Passes the SeparatorType value directly to its wrapper.
            return new SeparatorTypePropertyObject(parent, property, (SeparatorType)properties.get(property));
        }
    }

    /**
     * Builds a spacing wrapper with two sub-objects, Distance and then Resolution. Unlike indents,
     * the UnitValue lookup here passes UnitValue.class.
     */
    private static class SpacingPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            Spacing propertyValue = (Spacing)properties.get(property);
            SpacingPropertyObject spacingPropertyObject = new SpacingPropertyObject(parent, property, propertyValue);
            if (propertyValue != null)
            {
                AbstractStyleManager manager = parent.getManager();
                PropertyValueObjectFactories.PropertyValueObjectFactory factory;
                {
                    UnitValue c = propertyValue.getDistance();
                    factory = PropertyValueObjectFactories.getFactory(c, UnitValue.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(spacingPropertyObject, c, "Distance", manager);
                    }
                }
                {
                    SpacingResolution c = propertyValue.getResolution();
                    factory = PropertyValueObjectFactories.getFactory(c, SpacingResolution.class);
                    if (factory != null) {
                        factory.createPropertyValueObject(spacingPropertyObject, c, "Resolution", manager);
                    }
                }
            }
            return spacingPropertyObject;
        }
    }

    /**
     * Creates one Tab sub-object per tab, all sharing the name Tab. An unset or empty Tabs value
     * yields the bare wrapper.
     */
    private static class TabsPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            Tabs propertyValue = (Tabs)properties.get(property);
            TabsPropertyObject tabsPropertyObject = new TabsPropertyObject(parent, property, propertyValue);
            if (propertyValue != null)
            {
                AbstractStyleManager manager = parent.getManager();
                PropertyValueObjectFactories.PropertyValueObjectFactory factory;
                // The Tabs value is iterated directly, so its own iteration order decides the
                // order in which sub-objects are created.
                for (Tab tab : propertyValue)
                {
                    factory = PropertyValueObjectFactories.getFactory(tab, Tab.class);
                    if (factory != null)
                        factory.createPropertyValueObject(tabsPropertyObject, tab, "Tab", manager);
                }
            }
            return tabsPropertyObject;
        }
    }

    private static class UnitValuePropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Generic wrapper for UnitValue properties. Line spacing does not use it for its
            // amount; it picks the relative unit-value sub-factory instead.
            return new UnitValuePropertyObject(parent, property, (UnitValue) properties.get(property));
        }
    }

    private static class CharHeightPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Passes the CharHeight value directly to its wrapper.
            return new CharHeightPropertyObject(parent, property, (CharHeight) properties.get(property));
        }
    }

    private static class VerticalOverflowPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Passes the VerticalOverflow value directly to its wrapper.
            return new VerticalOverflowPropertyObject(parent, property, (VerticalOverflow) properties.get(property));
        }
    }

    private static class IntegerArrayPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // The cast hands over the stored array reference rather than a copy. Whatever the
            // wrapper does with the array happens to the one held in PropertyValues.
            return new IntegerArrayPropertyObject(parent, property, (Integer[]) properties.get(property));
        }
    }

    private static class LegendPositionPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Wraps a chart legend position with the same single-cast pattern as the document
            // style types.
            return new LegendPositionPropertyObject(parent, property, (LegendPosition) properties.get(property));
        }
    }

    private static class SpanWrapPropertyObjectFactory implements PropertyObjectFactory {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Passes the SpanWrap value directly to its wrapper.
            return new SpanWrapPropertyObject(parent, property, (SpanWrap) properties.get(property));
        }
    }

    private static class CombTypePropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Passes the CombType value directly to its wrapper.
            return new CombTypePropertyObject(parent, property, (CombType) properties.get(property));
        }
    }

    private static class WrapTextPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Passes the WrapText value directly to its wrapper.
            return new WrapTextPropertyObject(parent, property, (WrapText) properties.get(property));
        }
    }

    private static class BackgroundThroughSpacingPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Passes the BackgroundThroughSpacing value directly to its wrapper.
            return new BackgroundThroughSpacingPropertyObject(parent, property, (BackgroundThroughSpacing) properties.get(property));
        }
    }

    private static class TextDirectionPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // Passes the TextDirection value directly to its wrapper.
            return new TextDirectionPropertyObject(parent, property, (TextDirection) properties.get(property));
        }
    }

    private static class InlineLabelPositionPropertyObjectFactory implements PropertyObjectFactory
    {
        @Override
        public PropertyObject createPropertyObject(Property property, PropertyValues properties, IStyleObject parent)
        {
            // InlineLabelPosition comes from the dom package rather than the style property types,
            // and is wrapped without sub-objects.
            return new InlineLabelPositionPropertyObject(parent, property, (InlineLabelPosition)properties.get(property));
        }
    }
}
