/*
 * Converts raw property values, usually strings, into the typed objects each property class needs.
 * Each nested factory handles one target class: a String is parsed, an object already of that
 * class is returned unchanged, and most other inputs raise PropertyConversionException. The static
 * block registers one factory per class in a map keyed by the Class object. convertPropertyValue
 * looks the factory up, runs it, and then hands the result to an optional compatibility converter.
 * The map is written only during class initialisation, so later lookups only read it.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.IPropertyValueFactory.PropertyConversionException;

import java.util.HashMap;
import java.util.Locale;

class PropertyValueFactory {

  /**
   * Passes the string unchanged to SpaceResolution.valueOf, so matching follows that method's
   * rules; an existing SpaceResolution is returned as is.
   */
  private static class SpaceResolutionValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        return SpaceResolution.valueOf((String) value);
      } else if (value instanceof SpaceResolution) {
        return value;
      }

      // An input that is neither a String nor a SpaceResolution, such as an Integer, ends here;
      // the factories below share this string, instance or throw shape unless a comment says
      // otherwise.
      throw new PropertyConversionException(value, SpaceResolution.class);
    }
  }

  /**
   * Turns text into line spacing in one of three ways, checked in order: the word DEFAULT in any
   * case, a percentage, or otherwise a length.
   */
  private static class LineSpacingValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        String stringValue = (String) value;
        if ("DEFAULT".equalsIgnoreCase(stringValue)) {
          return LineSpacing.DEFAULT;
        }
        // Only the digits before the first % are parsed: "150%" gives 150 as a PERCENT spacing,
        // and anything after the % is ignored; a prefix that is not an integer makes parseInt
        // throw NumberFormatException, which no catch in this class handles.
        if (stringValue.contains("%")) {
          return new LineSpacing(
              Integer.parseInt(stringValue.substring(0, stringValue.indexOf("%"))),
              LineSpacing.LineSpacingType.PERCENT);
        }
        // Any other string is read as a length in the MGRAF unit, converted to twips and truncated
        // to int to give a FIX spacing.
        return new LineSpacing((int) Constants.unitToTwips(stringValue, Constants.MTextUnit.MGRAF),
            LineSpacing.LineSpacingType.FIX);
      } else if (value instanceof LineSpacing) {
        return value;
      }

      throw new PropertyConversionException(value, LineSpacing.class);
    }
  }

  private static class CaseCorrectionValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        // Upper-casing first makes the match ignore case, so lower- and mixed-case names reach the
        // same constant; SpaceResolution gets no such treatment.
        return CaseCorrectionType.valueOf(value.toString().toUpperCase());
      } else if (value instanceof CaseCorrectionType) {
        return value;
      }

      throw new PropertyConversionException(value, CaseCorrectionType.class);
    }
  }

  private static class ColorValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        return Color.parse((String) value);
      } else if (value instanceof Color) {
        return value;
      }

      throw new PropertyConversionException(value, Color.class);
    }
  }

  private static class IntegerValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        // parseInt accepts only an optional sign and digits, so text like "12pt" or " 12" throws
        // NumberFormatException rather than a PropertyConversionException.
        return Integer.parseInt((String) value);
      } else if (value instanceof Integer) {
        return value;
      }

      throw new PropertyConversionException(value, Integer.class);
    }
  }

  private static class BooleanValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        // Boolean.valueOf yields TRUE only for "true" in any case and FALSE for every other
        // string, so a string input never fails here.
        return Boolean.valueOf((String) value);
      } else if (value instanceof Boolean) {
        return value;
      }
 
      throw new PropertyConversionException(value, Boolean.class);
    }
  }

  /**
   * Splits at underscores into language, country and variant: "en" gives a language-only locale,
   * "en_US" adds the country, and in "en_US_POSIX_X" everything after the second underscore,
   * "POSIX_X", becomes the variant.
   */
  private static class LocaleValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        String val = (String) value;
        int pos = val.indexOf('_');
        if (pos < 0) {
          return new Locale(val);
        }
        final String language = val.substring(0, pos);
        val = val.substring(pos + 1);
        pos = val.indexOf('_');
        if (pos < 0) {
          return new Locale(language, val);
        }
        return new Locale(language, val.substring(0, pos), val.substring(pos + 1));
      } else if (value instanceof Locale) {
        return value;
      }
 
      throw new PropertyConversionException(value, Locale.class);
    }
  }

  private static class CharacterValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        String text = (String) value;
        // Only the first character counts, so "abc" gives 'a'; an empty string gives the NUL
        // character instead of failing on charAt(0).
        return text.length() > 0 ? Character.valueOf(text.charAt(0)) : Character.valueOf('\0');
      } else if (value instanceof Character) {
        return value;
      }
 
      throw new PropertyConversionException(value, Character.class);
    }
  }

  private static class BulletTypeValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        return BulletType.fromString((String) value);
      } else if (value instanceof BulletType) {
        return value;
      }
 
      throw new PropertyConversionException(value, BulletType.class);
    }
  }

  private static class PointValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        return Point.parsePoint((String) value);
      } else if (value instanceof Point) {
        return value;
      }
 
      throw new PropertyConversionException(value, Point.class);
    }
  }

  private static class GraphicsBulletDataValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        return GraphicsBulletData.parse((String) value);
      } else if (value instanceof GraphicsBulletData) {
        return value;
      }
 
      throw new PropertyConversionException(value, GraphicsBulletData.class);
    }
  }

  private static class ParagraphAlignValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        return ParagraphAlign.fromString((String) value);
      } else if (value instanceof ParagraphAlign) {
        return value;
      }
 
      throw new PropertyConversionException(value, ParagraphAlign.class);
    }
  }

  private static class OnOffTypeValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        return OnOffType.fromString((String) value);
      } else if (value instanceof OnOffType) {
        return value;
      }
 
      throw new PropertyConversionException(value, OnOffType.class);
    }
  }

  private static class StringValueFactory implements IPropertyValueFactory {
    /**
     * For any non-null input the result is a String: anything that is not already one is turned
     * into one with toString, so Integer 5 becomes "5" and nothing is thrown.
     */
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        return value;
      }

      return value.toString();
    }
  }

  private static class CommandBoxValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        // Any string converts to null rather than failing, so only an existing CommandBox comes
        // through as a value.
        return null;
      } else if (value instanceof CommandBox) {
        return value;
      }

      throw new PropertyConversionException(value, CommandBox.class);
    }
  }

  private static class BreakTypeValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        return BreakType.fromString((String) value);
      } else if (value instanceof BreakType) {
        return value;
      }

      throw new PropertyConversionException(value, BreakType.class);
    }
  }

  private static class SizeUnitValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        // An IllegalArgumentException from valueOf is rewrapped with its message, so that failure
        // surfaces as a PropertyConversionException; WrapValueFactory below does the same for
        // ImageProperty.Wrap.
        try {
          return ImageProperty.SizeUnit.valueOf((String) value);
        } catch (IllegalArgumentException e) {
          throw new PropertyConversionException(e.getMessage(), value, ImageProperty.SizeUnit.class);
        }
      } else if (value instanceof ImageProperty.SizeUnit) {
        return value;
      }

      throw new PropertyConversionException(value, ImageProperty.SizeUnit.class);
    }
  }

  private static class WrapValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        try {
          return ImageProperty.Wrap.valueOf((String) value);
        } catch (IllegalArgumentException e) {
          throw new PropertyConversionException(e.getMessage(), value, ImageProperty.Wrap.class);
        }
      } else if (value instanceof ImageProperty.Wrap) {
        return value;
      }

      throw new PropertyConversionException(value, ImageProperty.Wrap.class);
    }
  }

  private static class HashMapValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      // Only an existing HashMap is kept; any other input, a string included, is discarded and
      // replaced by a new empty map, so this factory never throws.
      if (value instanceof HashMap) {
        return value;
      }

      return new HashMap();
    }
  }

  private static class ElementRoleTypeValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        return ElementRoleType.fromString((String) value);
      } else if (value instanceof ElementRoleType) {
        return value;
      }

      throw new PropertyConversionException(value, ElementRoleType.class);
    }
  }

  private static class BorderValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        return Border.parse((String) value);
      } else if (value instanceof Border) {
        return value;
      }

      throw new PropertyConversionException(value, Border.class);
    }
  }

  private static class LinkStyleValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        return LinkStyle.parse((String) value);
      } else if (value instanceof LinkStyle) {
        return value;
      }

      throw new PropertyConversionException(value, LinkStyle.class);
    }
  }

  private static class VerticalAnchorValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        return Anchor.Vertical.valueOf((String) value);
      } else if (value instanceof Anchor.Vertical) {
        return value;
      }

      throw new PropertyConversionException(value, Anchor.Vertical.class);
    }
  }

  private static class ImageLayerValueFactory implements IPropertyValueFactory {
    public Object valueFromString(Object value) throws PropertyConversionException {
      if (value instanceof String) {
        return ImageLayer.fromString((String) value);
      } else if (value instanceof ImageLayer) {
        return value;
      }

      throw new PropertyConversionException(value, ImageLayer.class);
    }
  }

  /**
   * Raw map from a target Class object to its IPropertyValueFactory; written only by the static
   * block below, and only read after class initialisation.
   */
  private final static HashMap PROPERTY_VALUE_FACTORIES = new HashMap();

  static {
    // Registers 24 factories, one per class; lookups use the exact Class as key, so a subclass of
    // a registered class finds no factory.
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
   * Returns null for any class that was not registered.
   */
  static IPropertyValueFactory getPropertyValueFactory(Class propertyClass) {
    return (IPropertyValueFactory) PROPERTY_VALUE_FACTORIES.get(propertyClass);
  }

  /**
   * Converts one property value: null is returned at once, otherwise the factory for propertyClass
   * parses it and the optional compatibility converter post-processes the result; property is used
   * only when building exceptions.
   */
  public static Object convertPropertyValue(Class propertyClass, String property,
      Object value, ICompatibilityConverter compatibilityConverter) throws PropertyConversionException {
    // Checked before the lookup, so null passes even for a class with no factory.
    if (value == null) {
      return null;
    }
    
    IPropertyValueFactory factory = getPropertyValueFactory(propertyClass);
    // A missing factory is reported with the class name and the value in the message, before any
    // conversion is tried.
    if (factory == null) {
      throw new PropertyConversionException("No conversion class registered for " +
          propertyClass.getName() + " (value " + value + ")", property, value, propertyClass);
    }

    try {
      Object result = factory.valueFromString(value);
      // The converter sees only successfully converted values and may replace them; a null
      // converter leaves the factory's result as it is.
      if (compatibilityConverter != null) {
        result = compatibilityConverter.convert(result);
      }
      return result;
    } catch (PropertyConversionException e) {
      throw new PropertyConversionException(property, value, propertyClass);
    }
  }
}
