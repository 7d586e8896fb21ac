/*
 * Exposes an AbstractScriptable to Rhino scripts through a wrapper object, keeping at most one
 * wrapper per wrapped instance by storing it on the wrapped object itself. Rhino passes this
 * class's prototype to finishInit. Each later setPrototype call then links that prototype beneath
 * ScriptableWrapper's and installs it on the instance.
 */
package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

/**
 * Wrapping class for AbstractScriptable
 */
public class AbstractScriptableWrapper extends ScriptableWrapper {
	/**
	 * Prototype of this script class. It hides the same-named field of ScriptableWrapper, so the
	 * parent's prototype has to be named with its class.
	 */
	protected static Scriptable mPrototype;

	/**
	 * Wraps given AbstractScriptable, returns wrapper instance. 
	 * @param wrapped scriptable to wrap.
	 * @return wrapping Rhino scriptable.
	 */
	public static AbstractScriptableWrapper wrap(AbstractScriptable wrapped) {
		if (wrapped == null)
			return null;
		
		// Reusing the stored wrapper means wrapping the same object twice yields the same Rhino
		// object, so scripts see a stable identity.
		AbstractScriptableWrapper wrapper = (AbstractScriptableWrapper) wrapped.getWrapper();
		if (wrapper == null) {
			wrapper = new AbstractScriptableWrapper().setWrappedScriptable(wrapped);
			wrapped.setWrapper(wrapper);
		}
		return wrapper;
	}
	
	@Override
	public String getClassName() {
		return "AbstractScriptable";
	}
	

	@Override
	protected void setPrototype() {
		super.setPrototype();

		if (mPrototype != null) {
			mPrototype.setPrototype(ScriptableWrapper.mPrototype);
	    	setPrototype(mPrototype);
		}
	}

	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
		mPrototype = prototype;
	}

}
