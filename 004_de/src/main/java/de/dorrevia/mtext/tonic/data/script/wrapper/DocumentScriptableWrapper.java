/*
 * Exposes a DocumentScriptable to Rhino scripts, caching one wrapper on each wrapped document. Its
 * prototype comes from finishInit and sits directly under AbstractScriptableWrapper's prototype.
 * That prototype is applied to each instance whenever setPrototype runs.
 */
package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.script.DocumentScriptable;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

/**
 * Wrapping class for DocumentScriptable
 */
public class DocumentScriptableWrapper extends AbstractScriptableWrapper {
	/**
	 * Set only by finishInit and shared by all instances. It shadows the parent's field of the
	 * same name.
	 */
	protected static Scriptable mPrototype;

	/**
	 * Wraps given DocumentScriptable, returns wrapper instance. 
	 * @param wrapped scriptable to wrap.
	 * @return wrapping Rhino scriptable.
	 */
	public static DocumentScriptableWrapper wrap(DocumentScriptable wrapped) {
		if (wrapped == null)
			return null;
		
		DocumentScriptableWrapper wrapper = (DocumentScriptableWrapper) wrapped.getWrapper();
		if (wrapper == null) {
			wrapper = new DocumentScriptableWrapper().setWrappedScriptable(wrapped);
			// Storing the new wrapper on the document lets later wrap calls return this same
			// instance.
			wrapped.setWrapper(wrapper);
		}
		return wrapper;
	}
	
	@Override
	public String getClassName() {
		return "DocumentScriptable";
	}
	

	@Override
	protected void setPrototype() {
		super.setPrototype();

		if (mPrototype != null) {
			// Re-links the shared prototype on every call. Doing so is repeatable because the
			// parent prototype is the same static object each time.
			mPrototype.setPrototype(AbstractScriptableWrapper.mPrototype);
	    	setPrototype(mPrototype);
		}
	}

	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
		mPrototype = prototype;
	}

}
