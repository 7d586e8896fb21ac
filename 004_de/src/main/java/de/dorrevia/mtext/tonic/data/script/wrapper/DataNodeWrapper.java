package de.dorrevia.mtext.tonic.data.script.wrapper;

import de.dorrevia.mtext.tonic.data.script.DataNode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 * Wrapping class for DataNode.
 */
public class DataNodeWrapper extends AbstractScriptableWrapper implements Wrapper {
	protected static Scriptable mPrototype;
	/**
	 * Copy of value for unwrap(). If old value is identical to new one copy is returned; if not, new copy is created.
	 * Note that unwrap(), if called on different wrappers for the same value, might nevertheless return a different
	 * object instance, where = operator would return false.
	 */
	private Object mValue;

	/**
	 * Creates a new DataNodeWrapper instance
	 * @param cx The current context.
	 * @param args Arguments to the constructor.
	 * @param ctorObj The function that was invoked.
	 * @param inNewExpr Is true if this was created as part of a new expression.
	 * @return The new scriptable.
	 */
	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		// Rhino calls this for new DataNode(...) in a script; args are passed on unconverted.
		return new DataNodeWrapper().setWrappedScriptable(new DataNode(args));
	}	
	
	/**
	 * Wraps given DataNode, returns wrapper instance. 
	 * @param wrapped scriptable to wrap.
	 * @return wrapping Rhino scriptable.
	 */
	public static DataNodeWrapper wrap(DataNode wrapped) {
		if (wrapped == null)
			return null;
		
		DataNodeWrapper wrapper = (DataNodeWrapper) wrapped.getWrapper();
		if (wrapper == null) {
			wrapper = new DataNodeWrapper().setWrappedScriptable(wrapped);
			wrapped.setWrapper(wrapper);
		}
		return wrapper;
	}
	
	@Override
	public String getClassName() {
		return "DataNode";
	}
	

	@Override
	protected void setPrototype() {
		super.setPrototype();

		if (mPrototype != null) {
			// DataNode's prototype sits above AbstractScriptable's, which in turn sits above the
			// base prototype.
			mPrototype.setPrototype(AbstractScriptableWrapper.mPrototype);
	    	setPrototype(mPrototype);
		}
	}

	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
		mPrototype = prototype;
	}

	
	@Override
	protected Object getByIndex(int index) {
		// A null result makes get(int) fall back to the object's own indexed slots.
		if (mWrapped == null)
			return null;
		return ((DataNode) mWrapped).getByIndex(index);
	}
	
	
	public String jsFunction__name() {
		return ((DataNode) mWrapped)._name();
	}
	
	public int jsFunction__instanceCount() {
		return ((DataNode) mWrapped)._instanceCount();
	}
	public boolean jsFunction__hasInstanceNoValidation() {
		return ((DataNode) mWrapped)._hasInstanceNoValidation();
	}
	public int jsFunction__instanceIndex() {
		return ((DataNode) mWrapped)._instanceIndex();
	}
	/**
	 * Node results go through wrap(), so null stays null and each node keeps its one cached
	 * wrapper.
	 */
	public DataNodeWrapper jsFunction__instance(int instanceIndex) {
		return DataNodeWrapper.wrap(((DataNode) mWrapped)._instance(instanceIndex));
	}
	public boolean jsFunction__isMultiple() {
		return ((DataNode) mWrapped)._isMultiple();
	}
	public int jsFunction__count() {
		return ((DataNode) mWrapped)._count();
	}
	public DataNodeWrapper jsFunction__get(int index) {
		return DataNodeWrapper.wrap(((DataNode) mWrapped)._get(index));
	}
	public DataNodeWrapper jsFunction__parent() {
		return DataNodeWrapper.wrap(((DataNode) mWrapped)._parent());
	}
	public int jsFunction__occurrenceCount() {
		return ((DataNode) mWrapped)._occurrenceCount();
	}
	public DataNodeWrapper jsFunction__occurrence(int index) {
		return DataNodeWrapper.wrap(((DataNode) mWrapped)._occurrence(index));
	}
	public String jsFunction__valueDescription() {
		return ((DataNode) mWrapped)._valueDescription();
	}
	public Object jsFunction_valueOf() {
		// javaToJs turns a Date into a script Date; other values go through Context.javaToJS.
		return javaToJs(((DataNode) mWrapped).valueOf());
	}
	public String jsFunction_toString() {
		return ((DataNode) mWrapped)._toString();
	}
	public String jsFunction__toStringNoValidation() {
		return ((DataNode) mWrapped)._toStringNoValidation();
	}

	public Object jsFunction__valueOfNoValidation() {
		return javaToJs(((DataNode) mWrapped)._valueOfNoValidation());
	}

	public DataNodeListWrapper jsFunction__createList() {
		return DataNodeListWrapper.wrap(((DataNode) mWrapped)._createList());
	}
	
	public boolean jsFunction__isChangedByUser() {
		return ((DataNode) mWrapped)._isChangedByUser();
	}

	
	/**
	 * Always makes a new instance for String, Long, Double and Date (a Date is cloned), so callers
	 * never hold the node's own value object; other types are returned as is.
	 */
	@SuppressFBWarnings({"DM_NUMBER_CTOR", "DM_STRING_CTOR"})
	Object copyOf(Object value) {
		if (value instanceof String) {
			return new String((String) value);
		} else if (value instanceof Long) {
			return new Long(((Long) value).longValue());
		} else if (value instanceof Double) {
			return new Double(((Double) value).doubleValue());
		} else if (value instanceof Date) {
			return ((Date) value).clone();
		}
		return value;
	}
	
	/**
	 * Rhino's Wrapper hook: conversions to Java see the node's value rather than this wrapper.
	 */
	@Override
	public Object unwrap() {
		if (mValue == null) {
			mValue = copyOf(((DataNode) mWrapped).valueOf());
		} else {
			// Compared by reference with the node's current value; when they differ, a fresh copy
			// replaces the stored one.
			if (mValue != ((DataNode) mWrapped).valueOf())
				mValue = copyOf(((DataNode) mWrapped).valueOf());
		}
		return mValue;
	}

}
