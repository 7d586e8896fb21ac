/*
 * Exposes a RegressionTestScriptable to Rhino scripts under that class name, reusing one wrapper
 * per wrapped object. wrap caches the wrapper on the wrapped object. finishInit records the
 * prototype that setPrototype later links beneath AbstractScriptableWrapper's prototype.
 */
package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.script.RegressionTestScriptable;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

/**
 * Wrapping class for RegressionTestScriptable
 */
public class RegressionTestScriptableWrapper extends AbstractScriptableWrapper {
	protected static Scriptable mPrototype;

	/**
	 * Wraps given RegressionTestScriptable, returns wrapper instance. 
	 * @param wrapped scriptable to wrap.
	 * @return wrapping Rhino scriptable.
	 */
	public static RegressionTestScriptableWrapper wrap(RegressionTestScriptable wrapped) {
		if (wrapped == null)
			return null;
		
		RegressionTestScriptableWrapper wrapper = (RegressionTestScriptableWrapper) wrapped.getWrapper();
		if (wrapper == null) {
			// Building the wrapper before storing it ensures the cached wrapper already refers
			// back to its wrapped object.
			wrapper = new RegressionTestScriptableWrapper().setWrappedScriptable(wrapped);
			wrapped.setWrapper(wrapper);
		}
		return wrapper;
	}
	
	@Override
	public String getClassName() {
		return "RegressionTestScriptable";
	}
	

	@Override
	protected void setPrototype() {
		// When mPrototype is still null because finishInit has not run, the instance keeps the
		// prototype chosen by the parent chain.
		super.setPrototype();

		if (mPrototype != null) {
			mPrototype.setPrototype(AbstractScriptableWrapper.mPrototype);
	    	setPrototype(mPrototype);
		}
	}

	/**
	 * Rhino calls this static hook after defining the class, before any instance needs its
	 * prototype.
	 */
	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
		mPrototype = prototype;
	}

}
