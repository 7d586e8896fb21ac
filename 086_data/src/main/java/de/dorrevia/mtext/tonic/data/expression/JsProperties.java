package de.dorrevia.mtext.tonic.data.expression;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.client.JsArrayString;
import com.google.gwt.core.shared.GWT;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Wrapping of dynamic properties for access from JavaScript. Property values are converted between Java and
 * JavaScript, function properties are exposed as JavaScript functions. For getting the list of all property names
 * a JsArrayString is needed.
 */
@SuppressWarnings("Duplicates")
public class JsProperties {
    /**
     * May be null. getProperties then substitutes EMPTY_PROPERTIES, which has no names and returns
     * null for every key.
     */
    private final Scriptable.Properties mProperties;

    private static final Scriptable.Properties EMPTY_PROPERTIES = new Scriptable.Properties() {
        @Override
        public String[] getNames() {    // dummy implementation
            return new String[0];
        }
        @Override
        public Object get(Scriptable scriptable, String key) {
            return null;
        }
    };

    JsProperties(Scriptable.Properties properties) {
        mProperties = properties;
    }

    private Scriptable.Properties getProperties() {
        return mProperties==null?EMPTY_PROPERTIES:mProperties;
    }

    /** Get names of all (dynamic) properties. */
    private JsArrayString getPropertiesNames() {
        Scriptable.Properties dynamicProperties = getProperties();
        return JsArrayStringUtil.toJsArray(dynamicProperties.getNames());
    }

    private Object getProperty(Scriptable scriptable, String name) {
        Object result = getProperties().get(scriptable, name);
        if (result instanceof FunctionProp) {
            return getJsFunction((FunctionProp)result);
        } else {
            return convertJavaToJs(result);
        }
    }

    public static Object convertJavaToJs(Object result) {
        // Only in compiled script mode. Otherwise numbers, booleans and dates are returned
        // unchanged, and only Scriptable values are wrapped.
        if (GWT.isScript()){    // convert some java objects directly into native js values
            if (result instanceof Number) {
                // Float and Double keep fractions. Any other Number goes through longValue: a
                // BigDecimal 2.5 becomes 2, and an Integer 7 stays 7.
                if (result instanceof Double || result instanceof Float) {
                    return asDouble(((Number) result).doubleValue());
                }
                else {
                    return asLong(((Number) result).longValue());
                }
            }
            else if (result instanceof Boolean) {
                return asBoolean((Boolean) result);
            }
            else if (result instanceof Date) {
                return asDate(((Date)result).getTime());
            }
        }

        if (result instanceof Scriptable) {
            return (new JsScriptable((Scriptable)result)).create();
        }
        else {
            return result;
        }
    }

    private static native JavaScriptObject asBoolean(boolean value) /*-{
        return new Boolean(value).valueOf();
    }-*/;
    private static native JavaScriptObject asLong(long value) /*-{
        return new Number(value).valueOf();
    }-*/;
    private static native JavaScriptObject asDouble(double value) /*-{
        return new Number(value).valueOf();
    }-*/;
    /**
     * Creates a JS Date from the time in milliseconds. Example: 1000 ms after the epoch becomes a
     * Date one second after the epoch.
     */
    private static native JavaScriptObject asDate(double time) /*-{
        return new Date(time);
    }-*/;

    /**
     * Requires a JsValueWrapper constructor on the global window object.
     */
    private static native JsValueWrapper getWrapperAt(JsArray<JavaScriptObject> jsArray, int index) /*-{
        return new $wnd.JsValueWrapper(jsArray[index]);
    }-*/;

    /** Convert list of JsObjects to array of Java objects applying argument types from type info. */
    public static Object[] toJavaObjectArray(JsArray<JavaScriptObject> jsArray, TypedFunctionProp.TypeInfo typeInfo) {
        List<Object> result = toJavaObjectList(jsArray, typeInfo);
        if (typeInfo!=null) {
            // Pads missing trailing arguments. Example: five declared types and two passed
            // arguments give three trailing nulls.
            while (typeInfo.getArgumentTypes().length>result.size()) {
                result.add(null);
            }
        }
        return result.toArray(new Object[result.size()]);
    }

    /** Convert list of JsObjects to List of Java objects applying argument types from type info. */
    public static List toJavaObjectList(JsArray<JavaScriptObject> jsArray, TypedFunctionProp.TypeInfo typeInfo) {
        List<Object> result = new ArrayList<Object>();
        for (int i=0;i<jsArray.length();i++) {
            JsValueWrapper wrapper = getWrapperAt(jsArray, i);
            final Object argument;
            // A null type entry leaves the argument as the wrapper's raw value.
            if (typeInfo!=null&&i<typeInfo.getArgumentTypes().length&&typeInfo.getArgumentTypes()[i]!=null) {
                argument = wrapper.getValueAs(typeInfo.getArgumentTypes()[i]);
            }
            else {
                argument = wrapper.getValue();
            }
            result.add(argument);
        }
        return result;
    }

    /** Helper to invoke callback with javascript function arguments - will automatically convert arguments to java either
     * as specified by type info or as object and convert back result from java to js object.
     */
    private static Object executeFunc(FunctionProp func, JsArray<JavaScriptObject> arguments) {
        final Object[] args;
        // Native JS functions get raw JS arguments, and their result is returned without
        // conversion.
        final boolean isNativeJs = func instanceof NativeJsFunctionProp;
        if (!isNativeJs) {
            // arguments as java objects
            args = toJavaObjectArray(arguments, getTypeInfo(func));
        }
        else {
            // leave arguments native js objects
            args = toNativeJsObjectArray(arguments);
        }

        // invoke callback
        Object result = func.execute(args);

        // convert result back to js unless this is a native js function
        return isNativeJs?result:convertJavaToJs(result);
    }

    private static Object[] toNativeJsObjectArray(JsArray<JavaScriptObject> arguments) {
        List<Object> result = new ArrayList<Object>(arguments.length());
        for (int i=0;i<arguments.length();i++){
            result.add(arguments.get(i));
        }
        return result.toArray(new Object[result.size()]);
    }

    public static TypedFunctionProp.TypeInfo getTypeInfo(FunctionProp func) {
        TypedFunctionProp.TypeInfo typeInfo;
        if (func instanceof TypedFunctionProp) {
            typeInfo = ((TypedFunctionProp) func).getTypeInfo();
        } else {
            typeInfo = null;
        }
        return typeInfo;
    }

    /**
     * Copies arguments into a real array before handing them to executeFunc as a JsArray.
     */
    public static native JavaScriptObject getJsFunction(FunctionProp func) /*-{
        return function() {
            var args = [];
            for (var i = 0; i < arguments.length; i++) args[i] = arguments[i];
            return @de.dorrevia.mtext.tonic.data.expression.JsProperties::executeFunc(*)(func, args);
        };
    }-*/;

    /**
     * Property names are read once here, so names added later get no accessor. Needs the global
     * __defineDynamicJsObject and JsProperties objects.
     */
    public native JavaScriptObject defineOn(JavaScriptObject object) /*-{
        $wnd.__defineDynamicJsObject(object, $wnd.JsProperties.$getPropertiesNames(this), {
            get: $wnd.JsProperties.$getProperty.bind(null, this),
        });
        return object;
     }-*/;

    /**
     * Throws a JS Error when the argument is not a function.
     */
    public static native JavaScriptObject executeJSFunction(JavaScriptObject jsFunction, Object... args) /*-{
        if (typeof jsFunction === 'function') {
            return jsFunction.apply(this, args);
        }
        throw new Error('Invalid function object');
    }-*/;
}
