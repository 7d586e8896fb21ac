package de.dorrevia.mtext.tonic.data.script;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Data provisioning result object that tells the runtime the results of a data provisioning execution.
 * 
 *
 */
public class DataProvisioningResult extends JavaScriptObject {
	
	/**
	 * Overlay types cannot be created with new, so a plain JavaScript object is cast instead.
	 */
	public static DataProvisioningResult create() {
		return (DataProvisioningResult) JavaScriptObject.createObject();
	}

	protected DataProvisioningResult() {
	}
	
	public final native void setName(String name) /*-{
		this.name = name;
	}-*/;
	
	public final native void setValue(String value) /*-{
		this.value = value;
	}-*/;
	
	/**
	 * The children array is created on the first addChild, so a result without children has no
	 * children property.
	 */
	public final native void addChild(DataProvisioningResult result) /*-{
		var children = this.children;
		if (children == null) {
			children = this.children = [];
		}
		children.push(result);
	}-*/;
}
