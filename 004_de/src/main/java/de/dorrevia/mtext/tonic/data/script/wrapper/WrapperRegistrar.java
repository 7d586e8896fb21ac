/*
 * Sets up the Java–JavaScript bridge for a scope and creates wrappers on demand. defineWrapppers
 * defines each wrapper class in the scope, maps each application scriptable class to a factory,
 * and then installs global functions that call into a shared GlobalFunctionsProvider. wrap later
 * picks a factory by the object's exact runtime class, falls back to the generic Scriptable entry,
 * and stores the new wrapper on AbstractScriptable instances so that one object keeps one wrapper.
 * Both the registry and the provider are static and shared by all scopes. Calling wrap before
 * defineWrapppers has run throws IllegalStateException.
 */
package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScopeScriptable;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScriptable;
import de.dorrevia.mtext.tonic.data.script.CurrentUserScriptableDecorator;
import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.data.script.DataNodeList;
import de.dorrevia.mtext.tonic.data.script.DocumentScriptable;
import de.dorrevia.mtext.tonic.data.script.GlobalFunctionsProvider;
import de.dorrevia.mtext.tonic.data.script.MutableDataNode;
import de.dorrevia.mtext.tonic.data.script.RegressionTestScriptable;
import de.dorrevia.mtext.tonic.data.script.SystemEnvironmentScriptable;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.data.script.Untyped;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ScriptableObject;

public class WrapperRegistrar {

	/**
	 * Keyed by exact class. An unlisted subclass of a registered class does not match its parent's
	 * entry and gets the generic ScriptableWrapper instead.
	 */
	private static final Map<Class<? extends Scriptable>, WrapperFactory<? extends ScriptableWrapper>> mWrapperRegistry;
	
	/**
	 * One provider instance backs the global functions of every scope.
	 */
	private static final GlobalFunctionsProvider mGlobals;
	
	static {
		mWrapperRegistry = new HashMap<>();
		mGlobals = new GlobalFunctionsProvider();
	}
	
	/**
	 * Body of a global function. It receives arguments that are already unwrapped and returns a
	 * Java value that the caller wraps.
	 */
	private static interface GlobalFunc {
		Object execute(Context cx, Object[] args);
	}
	
	private WrapperRegistrar() {
		// prevent instantiation
	}

	private static <T> T convertArg(Context cx, org.mozilla.javascript.Scriptable scope, Object[] args, int index,
			Class<T> argClass) {
		// A missing trailing argument becomes null instead of throwing, so print() with no
		// arguments passes null.
		if(index >= args.length) return null;
		Object arg = args[index];
		// Rhino converts the value to the requested Java type using the type tag derived from
		// argClass.
		return (T)FunctionObject.convertArg(cx, scope, arg, FunctionObject.getTypeTag(argClass));
	}

	// register a set of global functions, which call provider builtin Java functions
	private static void registerGlobals(org.mozilla.javascript.Scriptable scope) {
		// The print result is wrapped back for the script. load and addDocumentAttachment return
		// null to the script.
		registerGlobal(scope, "print", (cx, args)-> {
			return mGlobals.print(convertArg(cx, scope, args, 0, String.class));
		});
		registerGlobal(scope, "load", (cx, args)-> {
			mGlobals.load(
					convertArg(cx, scope, args, 0, String.class),
					convertArg(cx, scope, args, 1, Boolean.class));
			return null;
		});
		registerGlobal(scope, "validationError", (cx, args)-> {
			return mGlobals.validationError(
					convertArg(cx, scope, args, 0, Object.class),
					convertArg(cx, scope, args, 1, String.class));
		});
		registerGlobal(scope, "addDocumentAttachment", (cx, args)-> {
			mGlobals.addDocumentAttachment(
					convertArg(cx, scope, args, 0, String.class), 
					convertArg(cx, scope, args, 1, String.class));
			return null;
		});
	}

	private static void registerGlobal(org.mozilla.javascript.Scriptable scope, String name, GlobalFunc func) {
		BaseFunction funcProp = new BaseFunction() {
			@Override
			public Object call(Context cx, org.mozilla.javascript.Scriptable s, org.mozilla.javascript.Scriptable thisObj, Object[] args) {
				// The scope passed at call time is ignored. Results are wrapped in the scope given
				// at registration.
				args = ScriptableWrapper.unwrapArray(args);
				return ScriptableWrapper.wrap(func.execute(cx, args), scope);
			}
		};
		// Attribute 0 adds no flags, so the property is writable, enumerable and deletable.
		ScriptableObject.defineProperty(scope, name, funcProp, 0);
	}
	
	/**
	 * The Scriptable.class entry is the fallback for every unregistered class. Global functions
	 * are installed after all wrapper classes are defined.
	 */
	public static void defineWrapppers(org.mozilla.javascript.Scriptable scope) throws IOException {
		registerWrapper(scope, ScriptableWrapper.class, Scriptable.class, ()-> new ScriptableWrapper());
		registerWrapper(scope, AbstractScriptableWrapper.class, AbstractScriptable.class, ()-> new AbstractScriptableWrapper());
		registerWrapper(scope, PublishedDataScopeScriptableWrapper.class, PublishedDataScopeScriptable.class, ()-> new PublishedDataScopeScriptableWrapper());
		registerWrapper(scope, PublishedDataScriptableWrapper.class, PublishedDataScriptable.class, ()-> new PublishedDataScriptableWrapper());
		registerWrapper(scope, CurrentUserScriptableDecoratorWrapper.class, CurrentUserScriptableDecorator.class, ()-> new CurrentUserScriptableDecoratorWrapper());
		registerWrapper(scope, DataNodeWrapper.class, DataNode.class, ()-> new DataNodeWrapper());
		registerWrapper(scope, DataNodeListWrapper.class, DataNodeList.class, ()-> new DataNodeListWrapper());
		registerWrapper(scope, DocumentScriptableWrapper.class, DocumentScriptable.class, ()-> new DocumentScriptableWrapper());
		registerWrapper(scope, MutableDataNodeWrapper.class, MutableDataNode.class, ()-> new MutableDataNodeWrapper());
		registerWrapper(scope, RegressionTestScriptableWrapper.class, RegressionTestScriptable.class, ()-> new RegressionTestScriptableWrapper());
		registerWrapper(scope, SystemEnvironmentScriptableWrapper.class, SystemEnvironmentScriptable.class, ()-> new SystemEnvironmentScriptableWrapper());
		registerWrapper(scope, SystemScriptableWrapper.class, SystemScriptable.class, ()-> new SystemScriptableWrapper());
		registerWrapper(scope, UntypedWrapper.class, Untyped.class, ()-> new UntypedWrapper());
		registerGlobals(scope);
	}
	
	private static <T extends ScriptableWrapper> void registerWrapper(org.mozilla.javascript.Scriptable scope, 
			Class<T> wrapperClass, Class<? extends Scriptable> scriptableClass, WrapperFactory<T> wrapperFactory)
	throws IOException 
	{
		try {
			// Creates the JavaScript constructor and prototype in the scope. Reflection failures
			// are rethrown as IOException, so callers deal with one checked type.
			ScriptableObject.defineClass(scope, wrapperClass);
		} catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
			throw new IOException(e);
		}
		// Runs only after defineClass succeeds, so a class that fails to define never gets a
		// factory entry.
		mWrapperRegistry.put(scriptableClass, wrapperFactory);
	}
	
	/**
	 * Wraps the given data scriptable.
	 * 
	 * @param wrapped
	 *            data scriptable to wrap
	 * @return wrapper for data scriptable
	 */
	public static ScriptableWrapper wrap(Scriptable wrapped) {
		if(wrapped instanceof AbstractScriptable) {
			// look if scriptable was already wrapped once
			Object wrapper = ((AbstractScriptable)wrapped).getWrapper();
			if(wrapper instanceof ScriptableWrapper) {
				return (ScriptableWrapper)wrapper;
			}
		}
		// Uses the exact runtime class; a null argument fails here with NullPointerException.
		WrapperFactory<?> factory = mWrapperRegistry.get(wrapped.getClass());
		if(factory == null) {
			// check for instance of data scriptable
			factory = mWrapperRegistry.get(Scriptable.class);
		}
		if(factory != null) {
			ScriptableWrapper wrapper = factory.create();
			// The cast result is not needed because the factory already produced the right
			// subclass.
			wrapper.setWrappedScriptable(wrapped);
			if(wrapped instanceof AbstractScriptable) {
				// save wrapper to wrapped scriptable, to be able to return the same wrapper instance later.
				((AbstractScriptable)wrapped).setWrapper(wrapper);
			}
			return wrapper;
		}
		// Reached only when not even the generic Scriptable entry exists, which means
		// defineWrapppers has not run.
		throw new IllegalStateException("No wrapper factory registered for scriptable class: " + wrapped.getClass());
	}
}
