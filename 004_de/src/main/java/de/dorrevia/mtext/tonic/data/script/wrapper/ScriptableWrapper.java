/*
 * Adapts the application's own scriptable objects to Rhino so that scripts can read them. Values
 * that cross between Java and JavaScript go through wrap and unwrap. Application scriptables
 * become registered wrappers, FunctionProp and Rhino functions are turned into each other, Java
 * dates become JavaScript dates, and other values go through Context.javaToJS. Property reads
 * first ask the wrapped object's dynamic properties and then fall back to normal Rhino properties.
 * Parent scope and prototype are static and are stored by finishInit, which Rhino's defineClass
 * calls, so wrappers get them only if they are constructed after that call.
 */
package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.expression.FunctionProp;
import de.dorrevia.mtext.tonic.data.expression.JsDateUtil;

import java.util.Date;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptableWrapper extends ScriptableObject {

	@Override
	public String getClassName() {
		return "ScriptableWrapper";
	}
	
	/**
	 * The application object whose properties are exposed. It is null until setWrappedScriptable
	 * runs; while it is null, get skips the dynamic lookup.
	 */
	protected de.dorrevia.mtext.tonic.data.expression.Scriptable mWrapped;
	
	/**
	 * Static, so one value is shared by every instance and every subclass. It is replaced on each
	 * finishInit call.
	 */
	protected static Scriptable mParentScope;
	
	protected static Scriptable mPrototype;
	
	public ScriptableWrapper() {
		// Reads the static scope and prototype; before finishInit has run, both are still null.
		setPrototype();
	}

	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
		mParentScope = scope;
		mPrototype = prototype;
	}

	protected void setPrototype() {
		setParentScope(mParentScope);
		setPrototype(mPrototype);
	}

	protected <T extends ScriptableWrapper> T setWrappedScriptable(de.dorrevia.mtext.tonic.data.expression.Scriptable wrapped) {
		mWrapped = wrapped;
		// The unchecked cast lets callers receive the subclass type. Asking for a type this
		// instance does not have fails with ClassCastException at the caller's assignment.
		return (T)this;
	}
	
	protected static FunctionProp toFunctionProp(Function compareFunc) {
		return new FunctionProp() {
			@Override
			public Object execute(Object[] args) {
				// The function serves as both scope and this object. Java arguments are wrapped in
				// that scope before the call.
				return compareFunc.call(Context.getCurrentContext(), compareFunc, compareFunc, wrapArray(args, compareFunc));
			}
		};
	}
	
	private static Function fromFunctionProp(FunctionProp prop) {
		return new BaseFunction() {
			@Override
			public Object call(Context cx, org.mozilla.javascript.Scriptable scope, org.mozilla.javascript.Scriptable thisObj, Object[] args) {
				// JavaScript arguments are unwrapped for Java, and the Java result is wrapped back
				// in the scope given to this call.
				return ScriptableWrapper.wrap(prop.execute(ScriptableWrapper.unwrapArray(args)), scope);
			}
		};
	}
	
	public Object wrap(Object value) {
		return wrap(value, this);
	}
	
	/**
	 * Checks run in order: application scriptables first, then FunctionProp, then general
	 * conversion. For example, a java.util.Date reaches javaToJs and becomes a JavaScript Date.
	 */
	public static Object wrap(Object value, Scriptable scope) {
		if(value instanceof de.dorrevia.mtext.tonic.data.expression.Scriptable) {
			return WrapperRegistrar.wrap((de.dorrevia.mtext.tonic.data.expression.Scriptable)value);
		}
		if(value instanceof FunctionProp) {
			return fromFunctionProp((FunctionProp) value);
		}
		return javaToJs(value, scope);
	}
	
	public static Object unwrap(Object value) {
		// Reverses wrap: a wrapper yields its wrapped object and a Rhino function yields a
		// FunctionProp. Strings, numbers and other values pass through unchanged.
		if(value instanceof ScriptableWrapper) {
			return ((ScriptableWrapper)value).mWrapped;
		}
		if(value instanceof Function) {
			return toFunctionProp((Function)value);
		}
		return value;
	}
	
	public static Object[] unwrapArray(Object[] args) {
		// A null array stays null instead of becoming an empty array.
		if(args == null) return null;
		Object[] result = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			result[i] = unwrap(args[i]);
		}
		return result;
	}

	private static Object[] wrapArray(Object[] args, Scriptable scope) {
		if(args == null) return null;
		Object[] result = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			result[i] = wrap(args[i], scope);
		}
		return result;
	}
	
	protected Object javaToJs(Object result) {
		return javaToJs(result, this);
	}
	
	protected static Object javaToJs(Object result, Scriptable scope) {
		if(result instanceof Date) {
			// Java dates become JavaScript Date objects
			return JsDateUtil.javaDateToJs(result, scope);
		}
		return Context.javaToJS(result, scope);
	}
	
	@Override
	public Object get(String name, Scriptable start) {
		if(mWrapped != null) {
			de.dorrevia.mtext.tonic.data.expression.Scriptable.Properties dynamicProperties = mWrapped.getDynamicProperties();
			if(dynamicProperties != null) {
				Object result = dynamicProperties.get(mWrapped, name);
				// A null result counts as "not present", so a dynamic property whose value is null
				// falls through to super.get.
				if(result != null) {
					return wrap(result);
				}
			}
		}
		return super.get(name, start);
	}
	
	protected Object getByIndex(int index) {
		// Returns null here, so indexed reads fall through to Rhino's own indexed properties
		// unless a subclass overrides this.
		return null;
	}
	
	@Override
	public Object get(int index, Scriptable start) {
		Object byIndex = getByIndex(index);
		if(byIndex != null) {
			return wrap(byIndex);
		}
		return super.get(index, start);
	}
	
	@Override
	protected Object equivalentValues(Object value) {
		if(value instanceof ScriptableWrapper) {
			// Compares by reference identity of the wrapped objects. Two separate wrappers around
			// one object are therefore equivalent.
			if(mWrapped == ((ScriptableWrapper)value).mWrapped) {
				return true;
			}
			return false;
		}
		return super.equivalentValues(value);
	}
	
}
