/*
 * Configuration node naming one parameter for a custom header, together with its
 * HeaderParameterType.
 */
package de.dorrevia.moms.configuration.extension.stack.email;

import de.dorrevia.moms.configuration.model.Node;

public class CustomMultiHeaderInfo extends Node {
	
	String parameterName;
	
	/**
	 * Defaults to RUNTIME. With no setter, it changes only through direct package-level access to
	 * this field.
	 */
	HeaderParameterType parameterType = HeaderParameterType.RUNTIME;;

	public String getParameterName() {
		return parameterName;
	}
	
	public CustomMultiHeaderInfo()
	{
		
	}

	public CustomMultiHeaderInfo(String parameterName) {
		super();
		this.parameterName = parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public HeaderParameterType getParameterType() {
		return parameterType;
	}

	@Override
	public String toString() {
		
		return "CustomMultiHeaderInfo[" + this.parameterName + "," + this.parameterType + "]"; 
	}

}
