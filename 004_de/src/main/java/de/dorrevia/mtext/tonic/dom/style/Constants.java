/*
 * Keeps named style constants in an insertion-ordered map keyed by constant name. Static helpers
 * handle the "const(name)" text form, and VALUE_CLASS_MAP lookups tell which value types accept
 * constants and which value type a constant class belongs to. Converter-based values resolve a
 * reference by looking up its name in a name-to-constant map and deconverting that constant's raw
 * text with their own converter. Context classes build such maps from a list of style collections:
 * the default context fills immediately when created through createContext, and the lazy one reads
 * the root's default styles on first access.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DualUnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.BaseFontSizeConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.CharHeightConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColorConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColumnWidthConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ElementSizeConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontSizeConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontStyleValueConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstant;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Constants implements Nullable {
  /**
   * All instance methods reach the constants through this storage's map, so a map replaced by
   * changeKey is seen by every later call.
   */
  private Constants.ConstantsStorage mConstantsStorage = new Constants.ConstantsStorage();

  /**
   * Maps each value type to its constant class. UnitValueConstant appears under both UnitValue and
   * DualUnitValueConverter, which is why findBaseClass has to skip the converter entry.
   */
  public static final Map<Class, Class> VALUE_CLASS_MAP = new HashMap() {
    {
      this.put(Color.class, ColorConstant.class);
      this.put(UnitValue.class, UnitValueConstant.class);
      this.put(BaseFontSize.class, BaseFontSizeConstant.class);
      this.put(ColumnWidth.class, ColumnWidthConstant.class);
      this.put(ElementSize.class, ElementSizeConstant.class);
      this.put(FontSize.class, FontSizeConstant.class);
      this.put(FontStyleValue.class, FontStyleValueConstant.class);
      this.put(CharHeight.class, CharHeightConstant.class);
      this.put(DualUnitValueConverter.class, UnitValueConstant.class);
    }
  };

  public Constants() {
  }

  /**
   * A constant whose name was already added overwrites the earlier entry, and a null iterable
   * leaves the set empty.
   */
  public Constants(Iterable<AbstractConstant> constants) {
    this.initConstants(constants);
  }

  /**
   * Returns the live values view, in insertion order; it reflects later additions but not a map
   * replaced by changeKey.
   */
  public Iterable<AbstractConstant> getConstants() {
    return this.mConstantsStorage.getMap().values();
  }

  public Map<String, AbstractConstant> getConstantsMap() {
    return this.mConstantsStorage.getMap();
  }

  /**
   * Matches the exact runtime class, so instances of subclasses of cls are not included.
   */
  public List<AbstractConstant> filterByClass(Class cls) {
    List<AbstractConstant> result = new ArrayList();
    this.mConstantsStorage.getMap().forEach((name, constant) -> {
      if (constant.getClass().equals(cls)) {
        result.add(constant);
      }

    });
    return result;
  }

  public Constants.ConstantsStorage getStorage() {
    return this.mConstantsStorage;
  }

  private void initConstants(Iterable<AbstractConstant> constants) {
    if (constants != null) {
      constants.forEach((c) -> {
        this.mConstantsStorage.getMap().put(c.getName(), c);
      });
    }
  }

  public AbstractConstant getConstant(String name) {
    return (AbstractConstant)this.mConstantsStorage.getMap().get(name);
  }

  /**
   * Adding a constant under an existing name replaces its value but keeps the entry's original
   * position in the LinkedHashMap.
   */
  public void addConstant(AbstractConstant constant) {
    this.mConstantsStorage.getMap().put(constant.getName(), constant);
  }

  /**
   * Removes whatever entry has this name, even if it holds a different object.
   */
  public void removeConstant(AbstractConstant constant) {
    this.mConstantsStorage.getMap().remove(constant.getName());
  }

  /**
   * Returns a value only when it parses with a RELATIVE unit. Any other unit, or any exception
   * thrown while parsing or reading the unit, gives null.
   */
  public static UnitValue deconvertRelativeUnitValue(String value) {
    DualUnitValueConverter converter = new DualUnitValueConverter();

    try {
      UnitValue deconvertedValue = (UnitValue)converter.deconvert(value);
      return !deconvertedValue.getUnit().equals(UnitValue.Unit.RELATIVE) ? null : deconvertedValue;
    } catch (Exception e) {
      return null;
    }
  }

  public static SerializationException produceExceptionWhenUnresolvable(String unresolvableConstantName) {
    return new SerializationException("Cannot resolve undefined constant: " + unresolvableConstantName);
  }

  public static final String STYLE_CONSTANT_PREFIX = "const(";

  /**
   * Trims the text inside the parentheses, so "const( a )" gives "a" and "const()" gives an empty
   * string. A value lacking the prefix or the closing parenthesis gives null.
   */
  public static String parseConstantName(String value) {
    if (value != null && value.startsWith("const(") && value.endsWith(")")) {
      String name = value.substring("const(".length(), value.length() - 1);
      name = name.trim();
      return name != null ? name : null;
    } else {
      return null;
    }
  }

  /**
   * Builds the form parseConstantName reads, so "a" becomes "const(a)"; the name is appended
   * without checks.
   */
  public static String constantToString(String name) {
    StringBuilder result = new StringBuilder("const(");
    result.append(name);
    result.append(")");
    return result.toString();
  }

  public interface ConverterBasedSupportsConstants<T> extends Constants.SupportsConstants<T> {
    /**
     * The empty-name check comes before the null-map check, so an empty name yields null even with
     * no map. A non-empty name throws SerializationException when the map is null or has no such
     * entry. getConstantName must not return null.
     */
    default T resolve(Map<String, AbstractConstant> constants) throws SerializationException {
      String constantName = this.getConstantName();
      if (constantName.isEmpty()) {
        return null;
      } else if (constants == null) {
        throw Constants.produceExceptionWhenUnresolvable(constantName);
      } else {
        Converter<T> converter = this.getValueConverter();
        AbstractConstant constant = (AbstractConstant)constants.get(constantName);
        if (constant != null) {
          return converter.deconvert(constant.getRawValue());
        } else {
          throw Constants.produceExceptionWhenUnresolvable(constantName);
        }
      }
    }

    Converter<T> getValueConverter();

    String getConstantName();

    default void setSpecialConverter(Converter<UnitValue> specialConverter) {
    }
  }

  public interface SupportsConstants<T> {
    T resolve(Map<String, AbstractConstant> constants) throws SerializationException;
  }

  public static class ConstantsStorage {
    private Map<String, AbstractConstant> mConstants = new LinkedHashMap();

    public ConstantsStorage() {
    }

    public Map<String, AbstractConstant> getMap() {
      return this.mConstants;
    }

    /**
     * Rebuilds the map so the renamed entry keeps its position, and stores the given constant
     * under newKey. If newKey already names another entry, the two merge into one entry at the
     * earlier position, holding whichever value comes later. Map references obtained earlier go
     * stale.
     */
    public void changeKey(String oldKey, String newKey, AbstractConstant constant) {
      Map<String, AbstractConstant> newConstants = new LinkedHashMap();
      this.mConstants.forEach((k, v) -> {
        String key = k.equals(oldKey) ? newKey : k;
        AbstractConstant value = k.equals(oldKey) ? constant : v;
        newConstants.put(key, value);
      });
      this.mConstants = newConstants;
    }
  }

  public interface StyleConstantsContext extends Context {
    Map<String, AbstractConstant> getConstants();

    boolean isEmpty();
  }

  public static class LazyStyleConstantsContext extends Constants.AbstractStyleConstantsContext implements Constants.StyleConstantsContext {
    private final Root mRoot;

    public LazyStyleConstantsContext(Root root) {
      this.mRoot = root;
    }

    /**
     * The map is created only once some collection supplies constants. If the default styles are
     * not a List, or no collection has constants, this check fails again and the root is read
     * again on every call.
     */
    private void fill() {
      if (!this.isInitialized()) {
        Object defaultStyles = this.mRoot.getRootPart().getDefaultStyles();
        if (defaultStyles instanceof List) {
          this.fillContext((List)defaultStyles);
        }
      }

    }

    public Map<String, AbstractConstant> getConstants() {
      this.fill();
      return super.getConstants();
    }

    public boolean isEmpty() {
      this.fill();
      return super.isEmpty();
    }
  }

  public static class DefaultStyleConstantsContext extends Constants.AbstractStyleConstantsContext implements Constants.StyleConstantsContext {
    public DefaultStyleConstantsContext() {
      this.createMap();
    }

    public void addConstants(Constants constants) {
      super.addConstants(constants);
    }

    public void fillContext(List<StyleCollection> defaultStyles) {
      super.fillContext(defaultStyles);
    }
  }

  abstract static class AbstractStyleConstantsContext implements Constants.StyleConstantsContext {
    private Map<String, AbstractConstant> mConstants;

    protected AbstractStyleConstantsContext() {
    }

    protected void addConstants(Constants constants) {
      if (constants != null) {
        this.createMap();
        constants.getConstants().forEach((c) -> {
          this.mConstants.put(c.getName(), c);
        });
      }

    }

    /**
     * Walks the list backwards so that, when names collide, the earlier collection wins: with [A,
     * B] both defining "x", B's is added first and A's overwrites it.
     */
    protected void fillContext(List<StyleCollection> defaultStyles) {
      if (defaultStyles != null) {
        for(int i = defaultStyles.size() - 1; i >= 0; --i) {
          StyleCollection collection = (StyleCollection)defaultStyles.get(i);
          Constants constants = collection.getConstants();
          if (constants != null) {
            this.addConstants(constants);
          }
        }

      }
    }

    /**
     * Before any constants are added this is an immutable empty map, so writing into it throws
     * UnsupportedOperationException.
     */
    public Map<String, AbstractConstant> getConstants() {
      return this.mConstants == null ? Collections.emptyMap() : this.mConstants;
    }

    /**
     * A HashMap, so iteration order here is unspecified, unlike the insertion-ordered map in
     * ConstantsStorage.
     */
    protected void createMap() {
      if (this.mConstants == null) {
        this.mConstants = new HashMap();
      }

    }

    protected boolean isInitialized() {
      boolean result = false;
      if (this.mConstants != null) {
        result = true;
      }

      return result;
    }

    public boolean isEmpty() {
      boolean isEmpty = true;
      if (this.mConstants != null && !this.mConstants.isEmpty()) {
        isEmpty = false;
      }

      return isEmpty;
    }
  }

  public static DefaultStyleConstantsContext createContext(List<StyleCollection> defaultStyles) {
    Constants.DefaultStyleConstantsContext result = new Constants.DefaultStyleConstantsContext();
    result.fillContext(defaultStyles);
    return result;
  }

  /**
   * Compares against keys only, by exact class, so a subclass of a listed type gives false.
   */
  public static boolean isConstEnabled(Class clazz) {
    Iterator iterator = VALUE_CLASS_MAP.keySet().iterator();

    Class c;
    do {
      if (!iterator.hasNext()) {
        return false;
      }

      c = (Class)iterator.next();
    } while(!c.equals(clazz));

    return true;
  }

  /**
   * An empty constant set counts as null for serialization.
   */
  public boolean isNull() {
    return this.mConstantsStorage.getMap().isEmpty();
  }

  /**
   * Reverse lookup from constant class to value type: the loop continues while the value differs
   * or the key is DualUnitValueConverter. So UnitValueConstant.class gives UnitValue.class, and an
   * unlisted class gives null.
   */
  public static Class findBaseClass(Class clazz) {
    Iterator iterator = VALUE_CLASS_MAP.entrySet().iterator();

    Map.Entry e;
    do {
      if (!iterator.hasNext()) {
        return null;
      }

      e = (Map.Entry)iterator.next();
    } while(!((Class)e.getValue()).equals(clazz) || DualUnitValueConverter.class.equals(e.getKey()));

    return (Class)e.getKey();
  }
}
