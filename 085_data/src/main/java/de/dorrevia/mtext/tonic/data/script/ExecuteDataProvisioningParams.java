package de.dorrevia.mtext.tonic.data.script;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Parameters that are passed to a data provisioning execution.
 * 
 *
 */
public class ExecuteDataProvisioningParams extends JavaScriptObject {
	
	protected ExecuteDataProvisioningParams() {
	}
	
	/**
	 * Returns the object's own enumerable property names.
	 */
	public final native String[] keys() /*-{
		return Object.keys(this);
	}-*/;
	
	/**
	 * A missing key yields undefined in JavaScript, which reaches Java as null.
	 */
	public final native String get(String key) /*-{
		return this[key];
	}-*/;

}
