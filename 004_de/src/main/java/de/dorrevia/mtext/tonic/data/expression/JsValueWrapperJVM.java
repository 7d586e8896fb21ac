/*
 * Converts a value produced by a Rhino script into a requested Java type, returning null instead
 * of throwing when the value does not fit. getValueAs returns null for null or undefined and hands
 * back the unwrapped value when Object is requested. For any other type it first tries a direct
 * type-specific conversion. If that yields nothing, it calls the value's script valueOf() through
 * an InvokeMethodSupport and converts that result once more. The one-argument constructor binds
 * method calls to the Rhino context current on the calling thread.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.script.wrapper.ScriptableWrapper;

import java.math.BigDecimal;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Undefined;

/**
 * Wrapper that allows unwrapping and extracting a {@link Date}, {@link Number},
 * {@link Integer}, {@link Double}, {@link String} values from a wrapped JavaScript value in a
 * JVM implementation.
 */
public class JsValueWrapperJVM {
    /**
     * A missing method is reported by NoSuchMethodException, which invokeMethod below turns into
     * the default value rather than an error.
     */
    interface InvokeMethodSupport {
        Object invokeMethod(Object obj, String func, Object... args)
                throws NoSuchMethodException, InvokeMethodException;
    }

    /**
     * Unchecked, and never caught in this class, so a script error raised during valueOf()
     * propagates out of getValueAs.
     */
    static class InvokeMethodException extends RuntimeException {
        public InvokeMethodException(Throwable cause) {
            super(cause);
        }

        public InvokeMethodException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private Object mValue;
    private InvokeMethodSupport mInvokeMethodSupport;

    public JsValueWrapperJVM(Object value, InvokeMethodSupport invokeMethodSupport) {
        mValue = value;
        mInvokeMethodSupport = invokeMethodSupport;
    }

    public JsValueWrapperJVM(Object value) {
        // Reads the context and its top call scope on the constructing thread, so later valueOf()
        // calls run against that context.
        this(value, new RhinoInvokeMethodSupport(Context.getCurrentContext(), ScriptRuntime.getTopCallScope(Context.getCurrentContext())));
    }

    /**
     * Accepts a result only if it is non-null and assignable to resultClass. The only caller
     * passes Object.class, so any non-null result is kept. A missing method yields defaultValue.
     */
    private <T> Object invokeMethod(Object obj, Object defaultValue, String method, Class<T> resultClass) {
        try {
            Object result = mInvokeMethodSupport.invokeMethod(obj, method);
            if (result != null && resultClass.isAssignableFrom(result.getClass()))
                return result;
            return defaultValue;
        } catch (NoSuchMethodException e) {
            return defaultValue;
        }
    }

    /**
     * Example: the string "42" requested as Integer is parsed directly to 42. A script object
     * requested as Double has no direct conversion, so its valueOf() result is converted instead,
     * e.g. 3.0.
     */
    public final <T> Object getValueAs(Class<T> valueClass) {
        if (mValue == null || Undefined.instance.equals(mValue))
            return null;

        if (valueClass == Object.class) {
            // Matched by exact class name, so only that class is routed to the date conversion.
            if (mValue.getClass().getName().equals("org.mozilla.javascript.NativeDate"))
                return getValueAsDate();

            // In all other cases return the unwrapped value without any further conversion
            return ScriptableWrapper.unwrap(mValue);
        }

        // Try direct conversion
        Object result = getValueAs(null, valueClass);

        // For a type with no converter, e.g. Long.class, both passes return null.
        if (result == null) {
            // Try for objects supporting valueOf()
            result = invokeMethod(mValue, null, "valueOf", Object.class);
            if (result != null)
                result = new JsValueWrapperJVM(result, mInvokeMethodSupport).getValueAs(null, valueClass);
        }

        return result;
    }

    /**
     * Dispatches on exact class identity. Primitive and boxed int, double and boolean share
     * converters. Every other class, including long.class, falls through to defaultValue.
     */
    private <T> Object getValueAs(Object defaultValue, Class<T> valueClass) {
        Object result = null;

        if (valueClass.isPrimitive()) {
            if (valueClass == int.class)
                result = getValueAsInteger();
            else if (valueClass == double.class)
                result = getValueAsDouble();
            else if (valueClass == boolean.class)
                result = getValueAsBoolean();
        } else {
            if (valueClass == Date.class)
                result = getValueAsDate();
            else if (valueClass == Number.class)
                result = getValueAsNumber();
            else if (valueClass == String.class)
                result = getValueAsString();
            else if (valueClass == Integer.class)
                result = getValueAsInteger();
            else if (valueClass == Double.class)
                result = getValueAsDouble();
            else if (valueClass == Boolean.class)
                result = getValueAsBoolean();
        }

        if (result == null)
            return defaultValue;
        return result;
    }

    /**
     * A Java Date is returned as is; anything else, such as a script date, goes through
     * JsDateUtil.
     */
    private Object getValueAsDate() {
        if (mValue instanceof Date)
            return (Date)mValue;
        return JsDateUtil.jsDateToJava(mValue);
    }

    /**
     * Prefers a whole Long and falls back to Double: 5.0 gives 5L, 2.5 gives 2.5, "7" gives 7L and
     * "7.5" gives 7.5.
     */
    private Object getValueAsNumber() {
        Object result = getValueAsLong();
        if (result instanceof Long)
            return result;

        result = getValueAsDouble();
        if (result instanceof Double)
            return result;

        return null;
    }

    private Object getValueAsString() {
        if (mValue instanceof String) {
            return (String)mValue;
        }
        if (mValue instanceof Double) {
            double value = (double)(Double)mValue;
            // Whole doubles print without fraction or exponent, e.g. 3.0 becomes "3" and 1e21
            // becomes "1000000000000000000000". NaN and infinities fail this test because x % 1.0
            // is NaN, so BigDecimal never sees them and they print as "NaN" or "Infinity".
            if (value % 1.0 == 0.0) {
                return new BigDecimal(value).toPlainString();
            }
        }
        if (mValue instanceof Number) {
            return mValue.toString();
        }
        if (mValue instanceof Boolean) {
            return mValue.toString();
        }
        if (mValue instanceof Date) {
            return mValue.toString();
        }
        if (mValue instanceof NativeJavaObject)
            return Context.jsToJava(mValue, String.class);

        // Script objects land here, letting getValueAs retry with valueOf().
        return null;
    }

    private Object getValueAsInteger() {
        if (mValue instanceof Integer)
            return (Integer)mValue;
        // A Long outside int range keeps only its low 32 bits.
        if (mValue instanceof Long)
            return ((Long)mValue).intValue();
        if (mValue instanceof Double) {
            double value = (double)(Double)mValue;
            if (value % 1.0 == 0.0)
                return (int)value;
            return null;
        }
        if (mValue instanceof String) {
            try {
                // Only plain integer text parses; "3.0" gives null.
                return Integer.valueOf(mValue.toString());
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private Object getValueAsLong() {
        if (mValue instanceof Integer)
            return ((Integer)mValue).longValue();
        if (mValue instanceof Long)
            return (Long)mValue;
        if (mValue instanceof Double) {
            double value = (double)(Double)mValue;
            if (value % 1.0 == 0.0)
                return (long)value;
            return null;
        }
        if (mValue instanceof String) {
            try {
                return Long.valueOf(mValue.toString());
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private Object getValueAsBoolean() {
        if (mValue instanceof Boolean)
            return (Boolean)mValue;
        if (mValue instanceof String) {
            // Never null for a string: only "true", in any case, is true, and any other text such
            // as "yes" is false.
            return Boolean.valueOf(mValue.toString());
        }
        return null;
    }

    private Object getValueAsDouble() {
        if (mValue instanceof Double)
            return (Double)mValue;
        // Any other Number is widened; a long above 2^53 loses precision.
        if (mValue instanceof Number)
            return ((Number)mValue).doubleValue();
        if (mValue instanceof String) {
            try {
                // Accepts forms such as "1e3", giving 1000.0.
                return Double.valueOf(mValue.toString());
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
