/*
 * Exposes a PublishedDataScopeScriptable to Rhino scripts under that class name, caching one
 * wrapper on each wrapped scope. wrap returns null for null and otherwise reuses or creates the
 * wrapper. Once finishInit has stored the prototype, setPrototype chains it under
 * AbstractScriptableWrapper's prototype.
 */
package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.published.PublishedDataScopeScriptable;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

/**
 * Wrapping class for PublishedDataScopeScriptable
 */
public class PublishedDataScopeScriptableWrapper extends AbstractScriptableWrapper {
	protected static Scriptable mPrototype;

	/**
	 * Wraps given PublishedDataScopeScriptable, returns wrapper instance. 
	 * @param wrapped scriptable to wrap.
	 * @return wrapping Rhino scriptable.
	 */
	public static PublishedDataScopeScriptableWrapper wrap(PublishedDataScopeScriptable wrapped) {
		if (wrapped == null)
			return null;
		
		// The cast assumes whatever was stored earlier on this object is a wrapper of this exact
		// class.
		PublishedDataScopeScriptableWrapper wrapper = (PublishedDataScopeScriptableWrapper) wrapped.getWrapper();
		if (wrapper == null) {
			wrapper = new PublishedDataScopeScriptableWrapper().setWrappedScriptable(wrapped);
			wrapped.setWrapper(wrapper);
		}
		return wrapper;
	}
	
	@Override
	public String getClassName() {
		// Rhino uses this name as the script-side class name for instances of this wrapper.
		return "PublishedDataScopeScriptable";
	}
	

	@Override
	protected void setPrototype() {
		super.setPrototype();

		if (mPrototype != null) {
			// The parent prototype is named with its class because this class's own mPrototype
			// field hides it.
			mPrototype.setPrototype(AbstractScriptableWrapper.mPrototype);
	    	setPrototype(mPrototype);
		}
	}

	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
		mPrototype = prototype;
	}

}
