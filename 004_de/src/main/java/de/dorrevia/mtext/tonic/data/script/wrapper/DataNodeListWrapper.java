package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.expression.FunctionProp;
import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.data.script.DataNodeList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

/**
 * Wrapping class for DataNodeList
 */
public class DataNodeListWrapper extends DataNodeWrapper {
	protected static Scriptable mPrototype;

	/**
	 * Creates a new DataNodeListWrapper instance
	 * @param cx The current context.
	 * @param args Arguments to the constructor.
	 * @param ctorObj The function that was invoked.
	 * @param inNewExpr Is true if this was created as part of a new expression.
	 * @return The new scriptable.
	 */
	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		// Rhino calls this for new DataNodeList(...) in a script; the raw script arguments go to
		// DataNodeList unconverted.
		return new DataNodeListWrapper().setWrappedScriptable(new DataNodeList(args));
	}	
	
	/**
	 * Wraps given DataNodeList, returns wrapper instance. 
	 * @param wrapped scriptable to wrap.
	 * @return wrapping Rhino scriptable.
	 */
	public static DataNodeListWrapper wrap(DataNodeList wrapped) {
		if (wrapped == null)
			return null;
		
		DataNodeListWrapper wrapper = (DataNodeListWrapper) wrapped.getWrapper();
		if (wrapper == null) {
			wrapper = new DataNodeListWrapper().setWrappedScriptable(wrapped);
			wrapped.setWrapper(wrapper);
		}
		return wrapper;
	}
	
	@Override
	public String getClassName() {
		return "DataNodeList";
	}
	

	@Override
	protected void setPrototype() {
		super.setPrototype();

		if (mPrototype != null) {
			// Chains to DataNode's prototype, so DataNode's script methods also work on lists.
			mPrototype.setPrototype(DataNodeWrapper.mPrototype);
	    	setPrototype(mPrototype);
		}
	}

	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
		mPrototype = prototype;
	}

	/**
	 * Exposed to scripts as _add; the argument's wrapped object must be a DataNode, or the cast
	 * throws.
	 */
	public void jsFunction__add(DataNodeWrapper dataNodeWrapper) {
		((DataNodeList) mWrapped)._add((DataNode) unwrap(dataNodeWrapper));
	}

	public void jsFunction__remove(DataNodeWrapper dataNodeWrapper) {
		((DataNodeList) mWrapped)._remove((DataNode) unwrap(dataNodeWrapper));
	}

	public DataNodeListWrapper jsFunction__sort(Function compareFunc) {
		// unwrap turns the script function into a FunctionProp, and a null compareFunc stays null;
		// the sorted result is wrapped again.
		return wrap(((DataNodeList) mWrapped)._sort((FunctionProp) unwrap(compareFunc)));
	}
}
