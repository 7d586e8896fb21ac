package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.expression.Scriptable;

/**
 * Decorates a user information provider in order to notify a listener when the user info data is
 * accessed.
 *
 */
public class CurrentUserScriptableDecorator extends DataNode {
	private CurrentUserAccessListener mListener;
	private Scriptable.Properties mDynamicProperties;

	public interface CurrentUserAccessListener {
		/**
		 * Called when the current user info data is accessed.
		 * @param loginId the login Id of the user being accessed.
		 */
		public void currentUserAccessed(String loginId);
	}
	   
    public CurrentUserScriptableDecorator(Scriptable node, CurrentUserAccessListener listener) {
        // The cast requires node to be a DataNode of this package; any other Scriptable throws
        // ClassCastException.
        super(((DataNode) node).getNode());
        mListener = listener;
    }
    
    private void notifyListener() {
    	if (mListener != null) {
    		// Runs only when a listener is set. The node must then have a loginId child with a
    		// non-null raw value, or this throws.
    		String userAccessedLoginId = getNode().getChildByPath("loginId").getRawValue().toString();
    		mListener.currentUserAccessed(userAccessedLoginId);
    	}
    }
    
    @Override
    public Object valueOf() {
    	// Every read path notifies before delegating, so the listener is called on each access,
    	// not once per user.
    	notifyListener();
    	return super.valueOf();
    }

    @Override
    public DataNode _instance(int index) {
    	notifyListener();
    	return super._instance(index);
    }
    
    @Override
    public DataNode _get(int index) {
    	notifyListener();
    	return super._get(index);
    }

    @Override
    public DataNode _occurrence(int index) {
    	notifyListener();
    	return super._occurrence(index);
    }
    
    @Override
    public Object _valueOfNoValidation() {
    	notifyListener();
    	return super._valueOfNoValidation();
    }

    @Override
    public String _toString() {
    	notifyListener();
    	return super._toString();
    }

    @Override
    public String _toStringNoValidation() {
    	notifyListener();
    	return super._toStringNoValidation();
    }

	@Override
	public Properties getDynamicProperties() {
		if (mDynamicProperties == null) {
			// Created once and reused, so every property read goes through CurrentUserProperties.
			mDynamicProperties = new CurrentUserProperties(mNode);
		}
		
		return mDynamicProperties;
	}
	
	private class CurrentUserProperties extends DataNodeProperties {
		CurrentUserProperties(de.dorrevia.mtext.tonic.data.DataNode dataNode) {
			super(dataNode);
		}

		@Override
		public Object get(Scriptable scriptable, String name) {
			// we do not need the look-up in the substructure, but just the access event
			valueOf();
			// The valueOf call above has already notified the listener, so each property read
			// notifies exactly once before delegating.
			return super.get(scriptable, name);
		}
	}
}
