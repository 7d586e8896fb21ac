/*
 * Converts raw property values, usually strings, into the typed objects that the property controls
 * expect. A static registry maps each target class to one IPropertyValueFactory, and the static
 * initializer fills it once. convertPropertyValue looks up the factory for the requested class,
 * lets it convert the value, and can then pass the result through an ICompatibilityConverter. Most
 * nested factories follow one pattern: a String is parsed, a value already of the target type is
 * returned unchanged, and anything else raises PropertyConversionException. The exceptions to this
 * pattern are noted where they occur.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Point;

import java.util.HashMap;
import java.util.Locale;

/**
 * Property value fabrics to convert extracted property values to the correct type required
 * by the property controls.
 *
 */
class PropertyValueFactory {
    /**
     * Raw map keyed by the exact target Class object, so a lookup for a subclass or other
     * implementation (for example LinkedHashMap instead of HashMap) finds no factory. It is
     * written only through the private addPropertyValueFactory, which only the static initializer
     * calls.
     */
    private static final HashMap PROPERTY_VALUE_FACTORIES = new HashMap();

    private static class CaseCorrectionValueFactory implements IPropertyValueFactory {
        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                // The string is upper-cased before the enum lookup, so "lower" and "LOWER" resolve
                // to the same constant; an unknown name makes valueOf throw
                // IllegalArgumentException, which is not a PropertyConversionException and passes
                // through convertPropertyValue unwrapped.
                return CaseCorrectionType.valueOf(value.toString().toUpperCase());
            } else if (value instanceof CaseCorrectionType) {
                return value;
            } else {
                throw new PropertyConversionException(value, CaseCorrectionType.class);
            }
        }
    }

    private static class SpaceResolutionValueFactory implements IPropertyValueFactory {
        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                // Unlike the case correction factory, the name must match the enum constant
                // exactly, including case.
                return SpaceResolution.valueOf((String) value);
            } else if (value instanceof SpaceResolution) {
                return value;
            } else {
                throw new PropertyConversionException(value, SpaceResolution.class);
            }
        }
    }

    private static class LineSpacingValueFactory implements IPropertyValueFactory {
        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                String stringValue = (String) value;
                // The keyword DEFAULT is matched ignoring case and yields the shared
                // LineSpacing.DEFAULT instead of a new object.
                if ("DEFAULT".equalsIgnoreCase(stringValue)) {
                    return LineSpacing.DEFAULT;
                } else if (stringValue.contains("%")) {
                    // Everything before the first percent sign is read as an integer, e.g. "150%"
                    // gives 150 with type PERCENT; text after the sign is ignored, and a
                    // non-numeric prefix throws NumberFormatException.
                    return new LineSpacing(Integer.parseInt(stringValue.substring(0, stringValue.indexOf("%"))), LineSpacing.LineSpacingType.PERCENT);
                } else {
                    // Any other string is taken as a fixed spacing measured in MGRAF units,
                    // converted to twips and truncated to int.
                    return new LineSpacing((int) Constants.unitToTwips(stringValue, Constants.MTextUnit.MGRAF), LineSpacing.LineSpacingType.FIX);
                }
            } else if (value instanceof LineSpacing) {
                return value;
            } else {
                throw new PropertyConversionException(value, LineSpacing.class);
            }
        }
    }

    private static class ColorValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                return Color.parse((String) value);
            } else if (value instanceof Color) {
                return value;
            } else {
                throw new PropertyConversionException(value, Color.class);
            }
        }
    }

    private static class IntegerValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                // A non-numeric string makes parseInt throw NumberFormatException, which
                // convertPropertyValue does not catch.
                return Integer.parseInt((String) value);
            } else if (value instanceof Integer) {
                return value;
            } else {
                throw new PropertyConversionException(value, Integer.class);
            }
        }
    }

    private static class BooleanValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                // Boolean.valueOf yields true only for "true" in any case; every other string,
                // including an empty one, yields false without an error.
                return Boolean.valueOf((String) value);
            } else if (value instanceof Boolean) {
                return value;
            } else {
                throw new PropertyConversionException(value, Boolean.class);
            }
        }
    }

    private static class LocaleValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                String stringValue = (String) value;
                // Splits on underscores into language, country and variant: "de" gives
                // Locale("de"), "de_DE" gives Locale("de", "DE"), and "de_DE_x" gives Locale("de",
                // "DE", "x").
                int pos = stringValue.indexOf('_');
                if (pos < 0) {
                    return new Locale((String) value);
                } else {
                    String language = stringValue.substring(0, pos);
                    // Only the first two underscores separate fields; in "a_b_c_d" the variant
                    // becomes "c_d".
                    stringValue = stringValue.substring(pos + 1);
                    pos = stringValue.indexOf('_');
                    if (pos < 0) {
                        return new Locale(language, stringValue);
                    } else {
                        return new Locale(language, stringValue.substring(0, pos), stringValue.substring(pos + 1));
                    }
                }
            } else if (value instanceof Locale) {
                return value;
            } else {
                throw new PropertyConversionException(value, Locale.class);
            }
        }
    }

    private static class CharacterValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                String stringValue = (String) value;
                // Only the first character is kept, e.g. "abc" becomes 'a'; an empty string maps
                // to the NUL character instead of failing.
                return stringValue.length() > 0 ? stringValue.charAt(0) : Character.valueOf('\0');
            } else if (value instanceof Character) {
                return value;
            } else {
                throw new PropertyConversionException(value, Character.class);
            }
        }
    }

    private static class BulletTypeValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                return BulletType.fromString((String) value);
            } else if (value instanceof BulletType) {
                return value;
            } else {
                throw new PropertyConversionException(value, BulletType.class);
            }
        }
    }

    private static class PointValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                return Point.parsePoint((String) value);
            } else if (value instanceof Point) {
                return value;
            } else {
                throw new PropertyConversionException(value, Point.class);
            }
        }
    }

    private static class GraphicsBulletDataValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                return GraphicsBulletData.parse((String) value);
            } else if (value instanceof GraphicsBulletData) {
                return value;
            } else {
                throw new PropertyConversionException(value, GraphicsBulletData.class);
            }
        }
    }

    private static class ParagraphAlignValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                return ParagraphAlign.fromString((String) value);
            } else if (value instanceof ParagraphAlign) {
                return value;
            } else {
                throw new PropertyConversionException(value, ParagraphAlign.class);
            }
        }
    }

    private static class OnOffTypeValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                return OnOffType.fromString((String) value);
            } else if (value instanceof OnOffType) {
                return value;
            } else {
                throw new PropertyConversionException(value, OnOffType.class);
            }
        }
    }

    /**
     * Never throws: any non-String value is turned into its toString() form. Null cannot reach it
     * through convertPropertyValue, which returns early on null.
     */
    private static class StringValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                return value;
            } else {
                return value.toString();
            }
        }
    }

    /**
     * Converter which basically ignores command box values, since a property panel
     * should never have a command box as value.
     */
    private static class CommandBoxValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                // Any string is dropped and replaced by null, so a command box property never gets
                // a value from text.
                return null;
            } else if (value instanceof CommandBox) {
                return value;
            } else {
                throw new PropertyConversionException(value, CommandBox.class);
            }
        }
    }

    private static class BreakTypeValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                return BreakType.fromString((String) value);
            } else if (value instanceof BreakType) {
                return value;
            } else {
                throw new PropertyConversionException(value, BreakType.class);
            }
        }
    }

    private static class SizeUnitValueFactory implements IPropertyValueFactory {
        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                // Unlike the other enum factories, an unknown name is caught here and reported as
                // PropertyConversionException carrying the enum's message.
                try {
                    return ImageProperty.SizeUnit.valueOf((String) value);
                } catch (IllegalArgumentException e) {
                    throw new PropertyConversionException(e.getMessage(), value, ImageProperty.SizeUnit.class);
                }
            } else if (value instanceof ImageProperty.SizeUnit) {
                return value;
            } else {
                throw new PropertyConversionException(value, ImageProperty.SizeUnit.class);
            }
        }

    }

    private static class WrapValueFactory implements IPropertyValueFactory {
        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                // Same as the size unit factory: a failed enum lookup becomes a
                // PropertyConversionException.
                try {
                    return ImageProperty.Wrap.valueOf((String) value);
                } catch (IllegalArgumentException e) {
                    throw new PropertyConversionException(e.getMessage(), value, ImageProperty.Wrap.class);
                }
            } else if (value instanceof ImageProperty.Wrap) {
                return value;
            } else {
                throw new PropertyConversionException(value, ImageProperty.Wrap.class);
            }
        }

    }

    /**
     * Accepts only HashMap instances as they are; strings and all other values are replaced by a
     * new empty map, so this factory never throws.
     */
    private static class HashMapValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof HashMap<?, ?>) {
                return value;
            } else {
                // no values allowed so far, ignore value
                return new HashMap<Object, Object>();
            }
        }
    }

    private static class ElementRoleTypeValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                return ElementRoleType.fromString((String) value);
            } else if (value instanceof ElementRoleType) {
                return value;
            } else {
                throw new PropertyConversionException(value, ElementRoleType.class);
            }
        }
    }

    private static class BorderValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                return Border.parse((String) value);
            } else if (value instanceof Border) {
                return value;
            } else {
                throw new PropertyConversionException(value, Border.class);
            }
        }
    }

    private static class LinkStyleValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                return LinkStyle.parse((String) value);
            } else if (value instanceof LinkStyle) {
                return value;
            } else {
                throw new PropertyConversionException(value, LinkStyle.class);
            }
        }
    }

    private static class VerticalAnchorValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                // Exact enum constant name required; an unknown name throws
                // IllegalArgumentException rather than PropertyConversionException.
                return Anchor.Vertical.valueOf((String) value);
            } else if (value instanceof Anchor.Vertical) {
                return value;
            } else {
                throw new PropertyConversionException(value, Anchor.Vertical.class);
            }
        }
    }

    private static class ImageLayerValueFactory implements IPropertyValueFactory {

        @Override
        public Object valueFromString(Object value) throws PropertyConversionException {
            if (value instanceof String) {
                return ImageLayer.fromString((String) value);
            } else if (value instanceof ImageLayer) {
                return value;
            } else {
                throw new PropertyConversionException(value, ImageLayer.class);
            }
        }
    }    
    

    
    static {
    	// Registers one factory per target class; because the map is a HashMap, a second
    	// registration for the same class would replace the first.
    	addPropertyValueFactory(Boolean.class, new BooleanValueFactory());
    	addPropertyValueFactory(BulletType.class, new BulletTypeValueFactory());
    	addPropertyValueFactory(BreakType.class, new BreakTypeValueFactory());
    	addPropertyValueFactory(CommandBox.class, new CommandBoxValueFactory());
    	addPropertyValueFactory(GraphicsBulletData.class, new GraphicsBulletDataValueFactory());
    	addPropertyValueFactory(Character.class, new CharacterValueFactory());
    	addPropertyValueFactory(Integer.class, new IntegerValueFactory());
    	addPropertyValueFactory(Locale.class, new LocaleValueFactory());
    	addPropertyValueFactory(ParagraphAlign.class, new ParagraphAlignValueFactory());
    	addPropertyValueFactory(Point.class, new PointValueFactory());
    	addPropertyValueFactory(String.class, new StringValueFactory());
    	addPropertyValueFactory(HashMap.class, new HashMapValueFactory());
    	addPropertyValueFactory(Color.class, new ColorValueFactory());
    	addPropertyValueFactory(SpaceResolution.class, new SpaceResolutionValueFactory());
    	addPropertyValueFactory(CaseCorrectionType.class, new CaseCorrectionValueFactory());
    	addPropertyValueFactory(LineSpacing.class, new LineSpacingValueFactory());
    	addPropertyValueFactory(OnOffType.class, new OnOffTypeValueFactory());
    	addPropertyValueFactory(ImageProperty.SizeUnit.class, new SizeUnitValueFactory());
    	addPropertyValueFactory(ImageProperty.Wrap.class, new WrapValueFactory());
    	addPropertyValueFactory(ElementRoleType.class, new ElementRoleTypeValueFactory());
    	addPropertyValueFactory(Border.class, new BorderValueFactory());
    	addPropertyValueFactory(LinkStyle.class, new LinkStyleValueFactory());
    	addPropertyValueFactory(Anchor.Vertical.class, new VerticalAnchorValueFactory());
    	addPropertyValueFactory(ImageLayer.class, new ImageLayerValueFactory());
    }

    private static void addPropertyValueFactory(Class propertyClass, IPropertyValueFactory factory) {
        PROPERTY_VALUE_FACTORIES.put(propertyClass, factory);
    }

    /**
     * Returns null when no factory is registered for exactly this class.
     */
    static IPropertyValueFactory getPropertyValueFactory(Class propertyClass) {
        return (IPropertyValueFactory) PROPERTY_VALUE_FACTORIES.get(propertyClass);
    }

    public static Object convertPropertyValue(Class propertyClass, String property,
            Object value, ICompatibilityConverter compatibilityConverter) throws IPropertyValueFactory.PropertyConversionException {
        // Null short-circuits before the lookup, so factories never receive null, and a null value
        // converts to null even for unregistered classes.
        if (value == null) {
            return null;
        }
        IPropertyValueFactory factory = getPropertyValueFactory(propertyClass);
        if (factory == null) {
            // A missing registration is reported with the class name and value in the message,
            // e.g. "No conversion class registered for java.lang.Double (value 1.5)".
            throw new IPropertyValueFactory.PropertyConversionException("No conversion class registered for " + propertyClass.getName() + " (value " + value + ")", property, value, propertyClass);
        }
        try {
            // Exceptions thrown by the factory that are not PropertyConversionException, such as
            // NumberFormatException, propagate to the caller unchanged.
            Object result = factory.valueFromString(value);
            if (compatibilityConverter != null) {
                // The compatibility converter runs only after a successful conversion and sees the
                // typed result, not the raw input.
                result = compatibilityConverter.convert(result);
            }
            return result;
        } catch (IPropertyValueFactory.PropertyConversionException e) {
            // Rewraps the factory's failure so the exception also names the property; the inner
            // exception's message and cause are not passed on.
            throw new IPropertyValueFactory.PropertyConversionException(property, value, propertyClass);
        }
    }
}
