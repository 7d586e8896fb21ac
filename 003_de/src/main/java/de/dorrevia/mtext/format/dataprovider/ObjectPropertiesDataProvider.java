/*
 * Exposes the public no-argument methods of a class as named child data providers, found by
 * reflection. The constructor scans the class and registers one factory per qualifying method.
 * Each factory lazily builds a single simple provider whose value calls that method on the held
 * instance every time it is read. The provider's own value is the instance's toString().
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.util.debug.Debug;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class ObjectPropertiesDataProvider<T> extends ComplexDataProvider
{
    protected final T mInstance;

    private final Class<?> mClass;

    /**
     * The instance must not be null, because its runtime class is read here to choose which
     * methods to scan.
     */
    ObjectPropertiesDataProvider(String name, T instance)
    {
        this(name, instance, instance.getClass());
    }

    /**
     * clazz alone decides which methods become properties; they are later invoked on instance, so
     * instance should be of that class.
     */
    ObjectPropertiesDataProvider(String name, T instance, Class<?> clazz)
    {
        super(name, false);

        mInstance = instance;
        mClass = clazz;

        registerSubProviderFactories();
    }

    @Override
    protected void registerSubProviderFactories()
    {
        Class<?> instanceClass = mClass;

        // getMethods includes inherited public methods, yet getClass() is still skipped below
        // because it returns Class rather than String.
        for(Method m: instanceClass.getMethods())
        {
            if (m.getParameterTypes().length != 0)
            {
                continue;
                //This is not a Property.
            }

            if (!Modifier.isPublic(m.getModifiers()))
            {
                continue;
                //This is not a Property.
            }

            // supported: "get" methods returning a String, and any
            // method returning a Date or a boolean
            Class<?> returnType = m.getReturnType();
            boolean isStringGetter = m.getName().startsWith("get") && String.class.equals(returnType);

            // For example, boolean isActive() and Date created() are kept, String toString() is
            // dropped for lacking the "get" prefix, and int getCount() is dropped by its return
            // type.
            if (!isStringGetter && !Date.class.equals(returnType) && !boolean.class.equals(returnType))
            {
                continue;
            }
            registerFactory(new ObjectPropertyDataProviderFactory(m));
        }
    }

    protected T getInstance()
    {
        return mInstance;
    }

    @Override
    public String getValue()
    {
        return mInstance.toString();
    }

    public class ObjectPropertyDataProviderFactory implements DataProviderFactory
    {
        private final Method mMethod;
        private DataProvider mProvider;

        ObjectPropertyDataProviderFactory(Method method)
        {
            mMethod = method;
        }

        @Override
        public DataProvider createDataProvider()
        {
            // The provider is cached per factory, so repeated calls return the same object, but
            // its value is still recomputed on each read.
            if (mProvider == null)
            {
                mProvider = new SimpleDataProvider(getName())
                {
                    @Override
                    public String getValue()
                    {
                        try
                        {
                            // The method runs on the outer provider's instance; anything it throws
                            // is caught below.
                            Object result = mMethod.invoke(mInstance);

                            // on null return an empty string
                            if (result == null)
                            {
                                return "";
                            }
                            else if (mMethod.getReturnType().equals(String.class))
                            {
                                return (String)result;
                            }
                            else if (result instanceof Date)
                            {
                                // A fixed US medium style keeps the output independent of the
                                // default locale.
                                DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
                                return df.format(result);
                            }
                            else
                            {
                                // just use the toString() value of other objects
                                return result.toString();
                            }
                        }
                        catch (Exception e)
                        {
                            // Any failure is logged and yields an empty string, the same result as
                            // a null return, so callers cannot tell the two apart.
                            Debug.warnException(
                                    "Error obtaining object property, calling " +
                                            mMethod.getName() + " failed.", e);
                            return "";
                        }
                    }
                };
            }
            return mProvider;
        }

        @Override
        public String getName()
        {
            // Drops a leading "get" or "is" and lowercases the next character, e.g. "getFirstName"
            // becomes "firstName". A method named just "get" gives "". Other names are kept whole.
            String methodName = mMethod.getName();
            String result = methodName.startsWith("get") ? methodName.substring(3)
                    : methodName.startsWith("is") ? methodName.substring(2) : methodName;
            if (result.length() > 0)
            {
                // For example, "isActive" becomes "active", while "created" stays "created".
                result = result.substring(0,1).toLowerCase()+result.substring(1);
            }
            return result;
        }

        @Override
        public String toString()
        {
            return getName() + "=" + getValue();
        }
    }

    @Override
    public String toString()
    {
        return getName() + "=" + getValue();
    }
}
