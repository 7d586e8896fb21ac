/*
 * Adds a single invert flag, false by default, to the configurable-position group command
 * configuration for the end-of-group command.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import java.io.Serializable;

/**
 * Configuration of the end-of-group marking command.
 */
public class EndOfGroupConfiguration extends ConfigurablePositionGroupCommandConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean invert;

	public boolean isInvert()
	{
		return invert;
	}

	public void setInvert( boolean invert )
	{
		this.invert = invert;
	}
}
