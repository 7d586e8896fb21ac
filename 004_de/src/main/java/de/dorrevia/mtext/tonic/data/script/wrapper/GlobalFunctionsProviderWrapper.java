/*
 * Exposes a GlobalFunctionsProvider to Rhino scripts as the functions print, load, validationError
 * and addDocumentAttachment. Each of these forwards to the same-named method of the wrapped
 * provider. Wrappers are created once per provider and cached on it. The prototype from finishInit
 * is chained under AbstractScriptableWrapper's prototype.
 */
package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.script.GlobalFunctionsProvider;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

/**
 * Wrapping class for GlobalFunctionsProvider
 */
public class GlobalFunctionsProviderWrapper extends AbstractScriptableWrapper {
	protected static Scriptable mPrototype;

	/**
	 * Wraps given GlobalFunctionsProvider, returns wrapper instance. 
	 * @param wrapped scriptable to wrap.
	 * @return wrapping Rhino scriptable.
	 */
	public static GlobalFunctionsProviderWrapper wrap(GlobalFunctionsProvider wrapped) {
		if (wrapped == null)
			return null;
		
		GlobalFunctionsProviderWrapper wrapper = (GlobalFunctionsProviderWrapper) wrapped.getWrapper();
		if (wrapper == null) {
			wrapper = new GlobalFunctionsProviderWrapper().setWrappedScriptable(wrapped);
			wrapped.setWrapper(wrapper);
		}
		return wrapper;
	}
	
	@Override
	public String getClassName() {
		return "GlobalFunctionsProvider";
	}
	

	@Override
	protected void setPrototype() {
		super.setPrototype();

		if (mPrototype != null) {
			mPrototype.setPrototype(AbstractScriptableWrapper.mPrototype);
	    	setPrototype(mPrototype);
		}
	}

	/**
	 * Rhino calls a static finishInit with this signature after defining the class, and it hands
	 * over the prototype used by setPrototype.
	 */
	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
		mPrototype = prototype;
	}

	
	/**
	 * The jsFunction_ prefix makes Rhino publish this as the script function print. It returns the
	 * provider's own result string unchanged.
	 */
	public String jsFunction_print(String message) {
		return ((GlobalFunctionsProvider) mWrapped).print(message);
	}
	
	/**
	 * The isLink flag is a Boolean object, so it is passed on exactly as the script supplied it.
	 */
	public void jsFunction_load(String url, Boolean isLink) {
		((GlobalFunctionsProvider) mWrapped).load(url, isLink);
	}

	
	public Object jsFunction_validationError(Object target, String messageId) {
		// The target goes through unwrap before reaching the provider, and the provider's result
		// goes through javaToJs before it returns to the script.
		return javaToJs(((GlobalFunctionsProvider) mWrapped).validationError(unwrap(target), messageId));
	}
	
	public void jsFunction_addDocumentAttachment(String identifier, String url) {
		((GlobalFunctionsProvider) mWrapped).addDocumentAttachment(identifier, url);
	}
}
