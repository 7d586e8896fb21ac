/*
 * Wraps the data node behind a current-user scriptable so that every read reports the user's
 * loginId to a listener before delegating to DataNode. Reads include the value, instance, get and
 * occurrence lookups, and the string forms. Dynamic properties are created lazily, once, and route
 * through valueOf, so property reads notify too.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.expression.Scriptable;

/**
 * Scriptable decorator for current user property to add listener to be notified with current
 * access to current user properties used in this scriptable tree.
 */
public class CurrentUserScriptableDecorator extends DataNode
{
	private CurrentUserAccessListener mListener;
	private Properties mDynamicProperties;
	
	public interface CurrentUserAccessListener
	{
		void currentUserAccessed(String loginId);
	}
	
	/**
	 * The cast throws ClassCastException unless the scriptable is a DataNode; only its underlying
	 * node is reused.
	 */
	public CurrentUserScriptableDecorator(Scriptable scriptable, CurrentUserAccessListener listener)
	{
		super( ((DataNode)scriptable).getNode() );
		mListener = listener;	
	}

	/**
	 * The loginId child and its raw value are dereferenced without checks, so a null raw value
	 * throws NullPointerException.
	 */
	private void notifyListener()
	{
		if (mListener != null) {
			String loginId = getNode().getChildByPath( "loginId" ).getRawValue().toString();
			mListener.currentUserAccessed( loginId );
		}
	}
	
	@Override
	public Object valueOf()
	{
		notifyListener();
		return super.valueOf();
	}
	
	public DataNode _instance(int index) {
		notifyListener();
		return super._instance( index );
	}
	
	public DataNode _get(int index) {
		notifyListener();
		return super._get( index );
	}
	
	public DataNode _occurrence(int index) {
		notifyListener();
		return super._occurrence( index );
	}
	
	public Object _valueOfNoValidation() {
		notifyListener();
		return super._valueOfNoValidation();
	}
	
	public String _toString() {
		notifyListener();
		return super._toString();
	}
	
	public String _toStringNoValidation() {
		notifyListener();
		return super._toStringNoValidation();
	}
	
	@Override
	public Properties getDynamicProperties()
	{
		if (mDynamicProperties == null) {
			mDynamicProperties = new CurrentUserProperties( mNode );
		}
		return mDynamicProperties;
	}
	
	private class CurrentUserProperties extends DataNodeProperties
	{
		CurrentUserProperties(de.dorrevia.mtext.tonic.data.DataNode node) {
			super( node );
		}
		
		/**
		 * valueOf is called only for its notification; its result is discarded.
		 */
		public Object get(Scriptable obj, String name) {
			CurrentUserScriptableDecorator.this.valueOf();
			return super.get( obj, name );
		}
		
	}
}
