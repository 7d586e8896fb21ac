/*
 * Holds a list of Parameter objects, created empty and returned live from getParameters so callers
 * fill it in place; toString reports only the count.
 */
package de.dorrevia.moms.controljob.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Metadata implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private List<Parameter> parameters = null;
	
	public Metadata()
	{
		parameters = new ArrayList<Parameter>();
	}
	
	public List<Parameter> getParameters()
	{
		return parameters;
	}
	
	@Override
	public String toString()
	{
		return "Metadata parameters=" + parameters.size();
	}
}
