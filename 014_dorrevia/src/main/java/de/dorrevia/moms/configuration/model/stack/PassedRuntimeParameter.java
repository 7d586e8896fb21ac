/*
 * A runtime parameter description: the inherited base parameter plus an optional flag and a
 * PossibleValues object. isOptional and getOptional read the same field, so bean-style access
 * finds the property under either accessor form. optional defaults to false and possibleValues to
 * null.
 */
package de.dorrevia.moms.configuration.model.stack;

import de.dorrevia.moms.configuration.model.BaseParameter;
import de.dorrevia.moms.configuration.model.stack.runtimeparameters.PossibleValues;

/**
 * Object model of PassedRuntimeParameter element.
 */
public class PassedRuntimeParameter extends BaseParameter
{
	private static final long serialVersionUID = 1L;
	
	// is the parameter optional or not?
	private boolean optional;
	
	private PossibleValues possibleValues;
	
	public PassedRuntimeParameter()
	{
	}

	// --------------------------------------------------------------------------------------------
	// the getters and setters needed by beanutils
	// --------------------------------------------------------------------------------------------
	public boolean isOptional()
	{
		return optional;
	}

	public boolean getOptional()
	{
		return optional;
	}

	public void setOptional(boolean optional)
	{
		this.optional = optional;
	}

	public PossibleValues getPossibleValues()
	{
		return possibleValues;
	}

	public void setPossibleValues(PossibleValues possibleValues)
	{
		this.possibleValues = possibleValues;
	}
}
