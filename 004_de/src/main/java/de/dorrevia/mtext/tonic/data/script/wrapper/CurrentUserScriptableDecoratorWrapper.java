/*
 * Exposes a CurrentUserScriptableDecorator to Rhino scripts as a kind of DataNode, with one cached
 * wrapper per decorator. The wrap method creates the wrapper once and stores it on the decorator.
 * finishInit records this class's prototype, which setPrototype then chains under
 * DataNodeWrapper's prototype.
 */
package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.script.CurrentUserScriptableDecorator;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

/**
 * Wrapping class for CurrentUserScriptableDecorator
 */
public class CurrentUserScriptableDecoratorWrapper extends DataNodeWrapper {
	protected static Scriptable mPrototype;

	/**
	 * Wraps given CurrentUserScriptableDecorator, returns wrapper instance. 
	 * @param wrapped scriptable to wrap.
	 * @return wrapping Rhino scriptable.
	 */
	public static CurrentUserScriptableDecoratorWrapper wrap(CurrentUserScriptableDecorator wrapped) {
		// A null decorator maps to null, so script code sees no object rather than an empty
		// wrapper.
		if (wrapped == null)
			return null;
		
		CurrentUserScriptableDecoratorWrapper wrapper = (CurrentUserScriptableDecoratorWrapper) wrapped.getWrapper();
		if (wrapper == null) {
			wrapper = new CurrentUserScriptableDecoratorWrapper().setWrappedScriptable(wrapped);
			wrapped.setWrapper(wrapper);
		}
		return wrapper;
	}
	
	@Override
	public String getClassName() {
		return "CurrentUserScriptableDecorator";
	}
	

	@Override
	protected void setPrototype() {
		// Runs the parent chain first, so the prototype set afterwards is the one the instance
		// keeps. Until finishInit has run, mPrototype is null and only the parent's setup applies.
		super.setPrototype();

		if (mPrototype != null) {
			mPrototype.setPrototype(DataNodeWrapper.mPrototype);
	    	setPrototype(mPrototype);
		}
	}

	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
		mPrototype = prototype;
	}

}
