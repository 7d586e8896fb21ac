/*
 * Exposes a PublishedDataScriptable to Rhino scripts, keeping one wrapper per wrapped object by
 * storing it on that object. The prototype received in finishInit is placed under
 * AbstractScriptableWrapper's prototype. That prototype is installed on the instance each time
 * setPrototype runs after the parent chain.
 */
package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.published.PublishedDataScriptable;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

/**
 * Wrapping class for PublishedDataScriptable
 */
public class PublishedDataScriptableWrapper extends AbstractScriptableWrapper {
	protected static Scriptable mPrototype;

	/**
	 * Wraps given PublishedDataScriptable, returns wrapper instance. 
	 * @param wrapped scriptable to wrap.
	 * @return wrapping Rhino scriptable.
	 */
	public static PublishedDataScriptableWrapper wrap(PublishedDataScriptable wrapped) {
		// Null in gives null out, with no wrapper created or cached.
		if (wrapped == null)
			return null;
		
		PublishedDataScriptableWrapper wrapper = (PublishedDataScriptableWrapper) wrapped.getWrapper();
		if (wrapper == null) {
			wrapper = new PublishedDataScriptableWrapper().setWrappedScriptable(wrapped);
			wrapped.setWrapper(wrapper);
		}
		return wrapper;
	}
	
	@Override
	public String getClassName() {
		return "PublishedDataScriptable";
	}
	

	@Override
	protected void setPrototype() {
		// The parent call comes first so the assignment below overrides the prototype the parent
		// set.
		super.setPrototype();

		if (mPrototype != null) {
			mPrototype.setPrototype(AbstractScriptableWrapper.mPrototype);
	    	setPrototype(mPrototype);
		}
	}

	/**
	 * Only records the prototype. The scope and constructor arguments are accepted for Rhino's
	 * calling convention but not used here.
	 */
	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
		mPrototype = prototype;
	}

}
