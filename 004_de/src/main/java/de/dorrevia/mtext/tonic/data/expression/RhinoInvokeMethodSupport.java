/*
 * Calls a named JavaScript method on a value through Rhino, using a context and scope fixed at
 * construction. A receiver that is not a script object is first converted to one. The named
 * property is then looked up and, if it is a function, called with that receiver as this and the
 * Java arguments converted to script values. The result comes back as plain Java, with undefined
 * mapped to null, and Rhino errors are rethrown as InvokeMethodException.
 */
package de.dorrevia.mtext.tonic.data.expression;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Provides invoking a method of objects that is visible by our JavaScript runtime. This allows
 * calling methods like <code>valueOf()</code> on objects.
 */
class RhinoInvokeMethodSupport implements JsValueWrapperJVM.InvokeMethodSupport {
    private final Context mContext;
    /**
     * Used to convert receivers and arguments, as the lookup target for a null receiver, and as
     * call scope when a function has no parent scope.
     */
    private final org.mozilla.javascript.Scriptable mScope;

    RhinoInvokeMethodSupport(Context context, org.mozilla.javascript.Scriptable scope) {
        mContext = context;
        mScope = scope;
    }

    @Override
    public Object invokeMethod(Object thiz, String name, Object... args) throws NoSuchMethodException, JsValueWrapperJVM.InvokeMethodException {
        try {
            if (name == null) {
                throw new NullPointerException("method name is null");
            }
            // An undefined receiver yields null rather than NoSuchMethodException.
            if (thiz instanceof Undefined) {
                return null;
            }
            if (thiz != null && !(thiz instanceof org.mozilla.javascript.Scriptable)) {
                // E.g. a Java Double 5.0 becomes a script Number object, so valueOf resolves
                // through its prototype.
                thiz = Context.toObject(thiz, mScope);
            }

            // A null receiver means the method is looked up in mScope and called with mScope as
            // this.
            org.mozilla.javascript.Scriptable localScope = (thiz != null) ? (org.mozilla.javascript.Scriptable) thiz : mScope;
            Object obj = ScriptableObject.getProperty(localScope, name);
            // Also covers an absent property, for which Rhino returns its NOT_FOUND marker.
            if (!(obj instanceof org.mozilla.javascript.Function)) {
                throw new NoSuchMethodException("no such method: " + name);
            }

            org.mozilla.javascript.Function func = (org.mozilla.javascript.Function) obj;
            org.mozilla.javascript.Scriptable scope = func.getParentScope();
            if (scope == null) {
                scope = mScope;
            }
            Object result = func.call(mContext, scope, localScope, wrapArguments(args));
            return unwrapReturnValue(result);
        } catch (JavaScriptException jse) {
            jse.printStackTrace();
            Object value = jse.getValue();
            String message;
            if (value != null && value.getClass().getName().equals("org.mozilla.javascript.NativeError"))
                message = value.toString();
            else
                message = jse.toString();
            throw new JsValueWrapperJVM.InvokeMethodException(message, jse);
        } catch (RhinoException re) {
            throw new JsValueWrapperJVM.InvokeMethodException(re.toString(), re);
        }
    }

    /**
     * The varargs call from JsValueWrapperJVM passes an empty array, giving a new zero-length
     * array; only an explicit null maps to Context.emptyArgs.
     */
    Object[] wrapArguments(Object[] args) {
        if (args == null) {
            return Context.emptyArgs;
        }
        Object[] res = new Object[args.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = Context.javaToJS(args[i], mScope);
        }
        return res;
    }

    /**
     * Java objects wrapped for scripts are unwrapped to the underlying object.
     */
    Object unwrapReturnValue(Object result) {
        if (result instanceof Wrapper) {
            result = ((Wrapper) result).unwrap();
        }
        return result instanceof Undefined ? null : result;
    }
}
