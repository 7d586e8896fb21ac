/*
 * Holds named style constants and resolves references to them. Constants are stored by name in an
 * insertion-ordered map inside ConstantsStorage. A style value refers to a constant as
 * "const(name)": parseConstantName extracts the name and constantToString builds the reference.
 * ConverterBasedSupportsConstants.resolve looks the name up in a map and converts the constant's
 * raw value with the value type's converter. The context classes build that map from a list of
 * default StyleCollections, and the lazy variant does so from the Root only when it is first
 * queried.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Constants implements Nullable {
	
	/**
	 * A reference is this prefix, the name and a closing ")", as in "const(width)".
	 */
	public static final String STYLE_CONSTANT_PREFIX = "const(";
	private ConstantsStorage mConstantsStorage;

	public Constants() {
		super();
		mConstantsStorage = new ConstantsStorage();
	}

	/**
	 * Constants are keyed by name, so a later entry replaces an earlier one with the same name,
	 * and a null iterable leaves the storage empty.
	 */
	public Constants(Iterable<AbstractConstant> constants) {
		super();
		mConstantsStorage = new ConstantsStorage();
		initConstants(constants);
	}
	
	/**
	 * Returns a live view of the current map's values in insertion order; after changeKey replaces
	 * the map, a view taken earlier no longer reflects the storage.
	 */
	public Iterable<AbstractConstant> getConstants() {
		return mConstantsStorage.getMap().values();
	}
	
	public Map<String, AbstractConstant> getConstantsMap() {
		return mConstantsStorage.getMap();
	}
	
	/**
	 * Matches the exact runtime class, so instances of subclasses of cls are left out; the result
	 * keeps insertion order.
	 */
	public List<AbstractConstant> filterByClass(Class cls) {
		List<AbstractConstant> result = new ArrayList<AbstractConstant>();
		mConstantsStorage.getMap().forEach((name, constant) -> {
			if(constant.getClass().equals(cls)) {
				result.add(constant);
			}
		});
		return result;
	}
	
	public ConstantsStorage getStorage() {
		return mConstantsStorage;
	}
	
	private void initConstants(Iterable<AbstractConstant> constants) {
		if(constants == null) {
			return;
		}
		constants.forEach(c -> mConstantsStorage.getMap().put(c.getName(), c));
	}
	
	public AbstractConstant getConstant(String name) {
		return mConstantsStorage.getMap().get(name);
	}
	
	/**
	 * An existing constant with the same name is replaced but keeps its original position in the
	 * LinkedHashMap.
	 */
	public void addConstant(AbstractConstant constant) {
		mConstantsStorage.getMap().put(constant.getName(), constant);
	}
	
	/**
	 * Removes by name, so it drops whatever constant currently holds that name, even if it is a
	 * different object.
	 */
	public void removeConstant(AbstractConstant constant) {
		mConstantsStorage.getMap().remove(constant.getName());
	}
	
	/**
	 * Returns the parsed value only when its unit is RELATIVE; any other unit, and any exception
	 * thrown while parsing or reading the unit, yields null instead.
	 */
	public static UnitValue deconvertRelativeUnitValue(String value) {
		DualUnitValueConverter converter = new DualUnitValueConverter();
		try {
			UnitValue deconvertedValue = converter.deconvert(value);
			if(!deconvertedValue.getUnit().equals(UnitValue.Unit.RELATIVE)) {
				return null;
			}
			return deconvertedValue;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static interface StyleConstantsContext extends Context {		
		Map<String, AbstractConstant> getConstants();
		boolean isEmpty();
	}
	
	/**
	 * mConstants stays null until createMap runs, and null means "not yet filled"; until then
	 * getConstants reports an immutable empty map.
	 */
	abstract static class AbstractStyleConstantsContext implements StyleConstantsContext {
		private Map<String, AbstractConstant> mConstants;

		/**
		 * A null argument does nothing and leaves the map uninitialized; names added later
		 * overwrite earlier ones.
		 */
		protected void addConstants(Constants constants) {
			if(constants != null) {
				createMap();
				constants.getConstants().forEach(c -> mConstants.put(c.getName(), c));
			}			
		}
				
		/**
		 * Walks from last to first so that the collection at index 0 wins on name clashes: with
		 * [A, B] both defining "c", B's value is put first and then A's overwrites it.
		 */
		protected void fillContext(List<StyleCollection> defaultStyles) {
			if(defaultStyles == null) return;
			for(int i = defaultStyles.size() -1; i >= 0; i--) {
				StyleCollection collection = defaultStyles.get(i);
				Constants constants = collection.getConstants();
				if(constants != null) {
					addConstants(constants);
				}
			}
		}
		
		@Override
		public Map<String, AbstractConstant> getConstants() {
			return mConstants == null ? Collections.emptyMap() : mConstants;
		}
		
		protected void createMap() {
			if(mConstants == null) {
				mConstants = new HashMap<String, AbstractConstant>();
			}
		}
				
		protected boolean isInitialized() {
			return mConstants != null;
		}
		
		@Override
		public boolean isEmpty() {
			return mConstants == null || mConstants.isEmpty();
		}
	}
	
	/**
	 * The context fills itself on the first call to getConstants or isEmpty. If the default styles
	 * are not a List, or none of them contributes constants, the map stays null and fill is
	 * retried on every later call.
	 */
	public static class LazyStyleConstantsContext extends AbstractStyleConstantsContext implements StyleConstantsContext {
		private final Root mRoot;
		
		public LazyStyleConstantsContext(Root root) {
			mRoot = root;
		}
		
		private void fill() {
			if(!isInitialized()) {	
				Iterable<StyleCollection> defaultStyles = mRoot.getRootPart().getDefaultStyles();
				if(defaultStyles instanceof List) {
					fillContext((List<StyleCollection>) defaultStyles); 
				}
			}
		}
		
		@Override
		public Map<String, AbstractConstant> getConstants() {
			fill();
			return super.getConstants();
		}
		
		@Override
		public boolean isEmpty() {
			fill();
			return super.isEmpty();
		}
	}
	
	/**
	 * Creates its map in the constructor, so getConstants returns that mutable map even when it is
	 * empty. The overrides only widen the inherited methods to public.
	 */
	public static class DefaultStyleConstantsContext extends AbstractStyleConstantsContext implements StyleConstantsContext {
				
		public DefaultStyleConstantsContext() {
			createMap();
		}		
		
		@Override
		public void addConstants(Constants constants) {
			super.addConstants(constants);
		}		
		
		@Override
		public void fillContext(List<StyleCollection> defaultStyles) {
			super.fillContext(defaultStyles);
		}	
	}
	
	public static interface SupportsConstants<T> {
		T resolve(Map<String, AbstractConstant> constants) throws SerializationException;
	}
	
	/**
	 * resolve returns null for an empty name, throws if the map is null or lacks the name, and
	 * otherwise deconverts the constant's raw value. getConstantName must not return null, because
	 * isEmpty is called on its result.
	 */
	public static interface ConverterBasedSupportsConstants<T> extends SupportsConstants<T> {
		@Override
		default T resolve(Map<String, AbstractConstant> constants) throws SerializationException {
			String constantName = getConstantName();
			if(constantName.isEmpty()) {
				return null;
			}
			if(constants == null) {
				throw produceExceptionWhenUnresolvable(constantName);
			}
			Converter<T> converter = getValueConverter();
			AbstractConstant constant = constants.get(constantName);
			if(constant != null) {
				// TODO: check constant class type compatibility
				return converter.deconvert(constant.getRawValue());
			} else {
				throw produceExceptionWhenUnresolvable(constantName);
			}
		}
		Converter<T> getValueConverter();
		String getConstantName();
		/**
		 * Implementations that need no special converter can keep this no-op default.
		 */
		default void setSpecialConverter(Converter<UnitValue> specialConverter) { }
	}
		
	public static SerializationException produceExceptionWhenUnresolvable(String unresolvableConstantName) {
		return new SerializationException("Cannot resolve undefined constant: " + unresolvableConstantName);
	}
	
	/**
	 * "const( width )" gives "width", and "const()" gives an empty name, which resolve treats as
	 * no reference. Values without both the prefix and a trailing ")" give null.
	 */
	public static String parseConstantName(String value) {
		if(value != null && value.startsWith(STYLE_CONSTANT_PREFIX) && value.endsWith(")")) {
			String name = value.substring(STYLE_CONSTANT_PREFIX.length(), value.length() -1);
			name = name.trim();
			if(name != null) {
				return name;
			}
		}
		return null;		
	}
	
	/**
	 * Inverse of parseConstantName for names without surrounding blanks: "w" becomes "const(w)".
	 */
	public static String constantToString(String name) {
		StringBuilder result = new StringBuilder(STYLE_CONSTANT_PREFIX);
		result.append(name);
		result.append(")");
		return result.toString();
	}
	
	public static DefaultStyleConstantsContext createContext(List<StyleCollection> defaultStyles) {
		DefaultStyleConstantsContext result = new DefaultStyleConstantsContext();
		result.fillContext(defaultStyles);
		return result;
	}
	
	/**
	 * Maps a value type to its constant class. Two keys map to UnitValueConstant; findBaseClass
	 * for it returns the first inserted, UnitValue.
	 */
	public static final Map<Class, Class> VALUE_CLASS_MAP = new LinkedHashMap<Class, Class>() {
		{
			put(Color.class, ColorConstant.class);
			put(UnitValue.class, UnitValueConstant.class);
			put(BaseFontSize.class, BaseFontSizeConstant.class);
			put(ColumnWidth.class, ColumnWidthConstant.class);
			put(ElementSize.class, ElementSizeConstant.class);
			put(FontSize.class, FontSizeConstant.class);
			put(FontStyleValue.class, FontStyleValueConstant.class);
			put(CharHeight.class, CharHeightConstant.class);
			put(DualUnitValueConverter.class, UnitValueConstant.class);
		};
	};

	/**
	 * Compares keys by exact class, so subclasses of a listed type are not enabled.
	 */
	public static boolean isConstEnabled(Class clazz) {
		for(Class c : VALUE_CLASS_MAP.keySet()) {
			if(c.equals(clazz)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isNull() {
		return mConstantsStorage.getMap().isEmpty();
	}
	
	/**
	 * Reverse lookup from a constant class to its value type; returns null when clazz is not a
	 * value in the map.
	 */
	public static Class findBaseClass(Class clazz) {
		for(Map.Entry<Class, Class> e : VALUE_CLASS_MAP.entrySet()) {
			if(e.getValue().equals(clazz)) {
				return e.getKey();
			}
		}
		return null;
	}
	
	public static class ConstantsStorage {
		private Map<String, AbstractConstant> mConstants;
		
		public ConstantsStorage() {
			mConstants = new LinkedHashMap<String, AbstractConstant>();
		}
		
		public Map<String, AbstractConstant> getMap() {
			return mConstants;
		}
		
		/**
		 * Rebuilds the map so the renamed entry keeps its position and takes the given constant.
		 * If newKey already names another entry, whichever comes later in iteration wins, at the
		 * position of the first. Even when nothing matches, the map is replaced by a copy.
		 */
		public void changeKey(String oldKey, String newKey, AbstractConstant constant) {
			Map<String, AbstractConstant> newConstants = new LinkedHashMap<String, AbstractConstant>();
			mConstants.forEach((k, v) -> {
				String key = k.equals(oldKey) ? newKey : k;
				AbstractConstant value = k.equals(oldKey) ? constant : v;
				newConstants.put(key, value);
			});
			mConstants = newConstants;
		}
	}
}
