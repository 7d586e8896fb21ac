/*
 * Holds one constant value for a marking command at the inherited document position.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import java.io.Serializable;

public class ConstantValueConfiguration extends ConfigurablePositionCommandConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Starts as an empty string, and getValue returns it typed as Object.
     */
    private Serializable value="";

	public Object getValue() {
		return value;
	}

	public void setValue(Serializable value) {
		this.value = value;
	}

    
}
