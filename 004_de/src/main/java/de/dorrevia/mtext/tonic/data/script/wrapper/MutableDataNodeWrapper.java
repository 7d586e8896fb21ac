package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.data.script.MutableDataNode;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

/**
 * Wrapping class for MutableDataNode
 */
public class MutableDataNodeWrapper extends DataNodeWrapper {
	protected static Scriptable mPrototype;

	/**
	 * Creates a new MutableDataNodeWrapper instance
	 * @param cx The current context.
	 * @param args Arguments to the constructor.
	 * @param ctorObj The function that was invoked.
	 * @param inNewExpr Is true if this was created as part of a new expression.
	 * @return The new scriptable.
	 */
	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		// Rhino calls this for new MutableDataNode(...) in a script; args are passed on
		// unconverted.
		return new MutableDataNodeWrapper().setWrappedScriptable(new MutableDataNode(args));
	}	
	
	/**
	 * Wraps given MutableDataNode, returns wrapper instance. 
	 * @param wrapped scriptable to wrap.
	 * @return wrapping Rhino scriptable.
	 */
	public static MutableDataNodeWrapper wrap(MutableDataNode wrapped) {
		if (wrapped == null)
			return null;
		
		// A MutableDataNode must be cached with a MutableDataNodeWrapper; otherwise this cast
		// throws ClassCastException.
		MutableDataNodeWrapper wrapper = (MutableDataNodeWrapper) wrapped.getWrapper();
		if (wrapper == null) {
			wrapper = new MutableDataNodeWrapper().setWrappedScriptable(wrapped);
			wrapped.setWrapper(wrapper);
		}
		return wrapper;
	}
	
	@Override
	public String getClassName() {
		return "MutableDataNode";
	}
	

	@Override
	protected void setPrototype() {
		super.setPrototype();

		if (mPrototype != null) {
			// Chains under DataNode's prototype.
			mPrototype.setPrototype(DataNodeWrapper.mPrototype);
	    	setPrototype(mPrototype);
		}
	}

	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
		mPrototype = prototype;
	}


	public MutableDataNodeWrapper jsFunction__add(DataNodeWrapper dataNodeWrapper, Object object) {
		// The first argument must wrap a DataNode. The value is unwrapped, so wrappers reach Java
		// as their wrapped objects and functions as FunctionProp; a null result returns null.
		return wrap(((MutableDataNode) mWrapped)._add((DataNode) unwrap(dataNodeWrapper), unwrap(object)));
	}
	
	public MutableDataNodeWrapper jsFunction__addInstance(Object object) {
		return wrap(((MutableDataNode) mWrapped)._addInstance(unwrap(object)));
	}
}
