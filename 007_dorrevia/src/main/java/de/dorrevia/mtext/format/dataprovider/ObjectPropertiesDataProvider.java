package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.util.debug.Debug;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Provides the properties of an object as data provider.<br> 
 * Public parameterless getter methods returning a String as well as public
 * parameterless methods returning a Date or a boolean provide value retrievers.<br> 
 * The attribute name is the method name without its first three characters,
 * starting lower case, e.g. getUserName() : String provides userName.
 *
 * @param <T> The class to analyze
 */
public class ObjectPropertiesDataProvider<T> extends ComplexDataProvider {

	protected final T mInstance;
	
	private final Class<?> mClass;

	ObjectPropertiesDataProvider(String name, T instance) {
		// The class is taken from the runtime instance, so instance must not be null here.
		this(name, instance, instance.getClass());
	}
	
	ObjectPropertiesDataProvider(String name, T instance, Class<?> clazz) {
		super(name, false);
		mInstance = instance;
		// mClass must be set before registration, because registerSubProviderFactories reads it.
		mClass = clazz;
		registerSubProviderFactories();
	}

	@Override
	protected void registerSubProviderFactories() {
		Class<?> clazz = mClass;
		// getMethods includes inherited public methods. Since && binds tighter than ||, only
		// String methods need the "get" prefix; Date and boolean methods register under any name.
		for (Method m : clazz.getMethods()) {
			if (m.getParameterTypes().length == 0 && Modifier.isPublic(m.getModifiers())) {
				if (m.getName().startsWith("get") && String.class.equals(m.getReturnType()) ||
						Date.class.equals(m.getReturnType()) ||
						boolean.class.equals(m.getReturnType())) {
					registerFactory(new ObjectPropertyDataProviderFactory(m));
				}
			}
		}
	}

	protected T getInstance() {
		return mInstance;
	}

	@Override
	public String getValue() {
		return mInstance.toString();
	}

	public class ObjectPropertyDataProviderFactory implements DataProviderFactory {
		private final Method mMethod;
		private DataProvider mProvider;

		ObjectPropertyDataProviderFactory(Method method) {
			mMethod = method;
		}
		
		@Override
		public DataProvider createDataProvider() {
			// The provider is created once and reused. The method is invoked on every getValue, so
			// the value reflects the object's current state.
			if (mProvider == null) {
				mProvider = new SimpleDataProvider(getName()) {
					@Override
					public String getValue() {
						try {
							Object result = mMethod.invoke(mInstance);
							// A null result and a failed invocation both yield an empty string.
							if (result == null) return "";
							if (mMethod.getReturnType().equals(String.class)) {
								return (String) result;
							} else if (result instanceof Date) {
								DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
								// TODO what about locale ? 
								return df.format(result);
							} else {
								return result.toString();
							}
						} catch (Exception e) {
							Debug.warnException(
								"Error obtaining object property, calling " + mMethod.getName() + " failed.", e);
							return "";
						}
					}
				};
			}
	   return mProvider;
		}
		
		@Override
		public String getName() {
			// Strips a leading "get" or "is" and lowercases the first remaining one, e.g. "getUserName"
			// gives "UserName" and then "userName". "get" alone gives "". Other names are kept whole.
			String methodName = mMethod.getName();
			String result = methodName.startsWith("get") ? methodName.substring(3)
					: methodName.startsWith("is") ? methodName.substring(2) : methodName;
			if (result.length() > 0) {
				return result.substring(0, 1).toLowerCase() + result.substring(1);
			} else {
				return result;
			}
		}
		
		@Override
		public String toString() {
			return getName() + "=" + ObjectPropertiesDataProvider.this.getValue();
		}
	}
	
	@Override
	public String toString() {
		return getName() + "=" + getValue();
	}
}
