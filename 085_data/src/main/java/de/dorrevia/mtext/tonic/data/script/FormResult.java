package de.dorrevia.mtext.tonic.data.script;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Data that is provided by result of createForm().
 * 
 */
public class FormResult extends JavaScriptObject {
	
	/**
	 * Overlay type: instances come from JavaScript, and getSubmitted is true only for a strict
	 * boolean true.
	 */
	protected FormResult() {
	}
	
	/**
	 * Determines whether the form has been submitted.
	 */
	public final native boolean getSubmitted() /*-{
		return this.submitted === true;
	}-*/;
	
	/**
	 * Returns the state of the form.
	 */
	public final native String getState() /*-{
		return this.state;
	}-*/;
	
	/**
	 * Returns the data that has been submitted by the form.
	 */
	public final native JavaScriptObject getSubmitionData() /*-{
		return this.data;
	}-*/;
}
