/*
 * Holds an ordered list of string parameters split from one text on a delimiter supplied by the
 * subclass. The constructor parses immediately. Afterwards the list can be read by index or
 * iterator, extended, reduced or replaced as a whole. Equality and hash code depend only on the
 * concrete class and the list content.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractParamsContainer
{

	/**
	 * parseParameters and setParameters each replace this list as a whole.
	 */
	protected List<String> mParameters;

	protected abstract char getDelimiter();

	protected void parseParameters(String parameters)
	{
		// A new list is made even for null or empty input, so size is then 0.
		mParameters = new ArrayList<String>();

		if (parameters == null || (parameters.length() == 0))
		{
			return;
		}

		String s = "";
		// Each delimiter closes a token, so empty tokens are kept before and between delimiters,
		// while a trailing empty token is dropped. Example with ';': "a;;b;" gives [a, "", b].
		for (int i = 0; i < parameters.length(); i++)
		{
			char charAt = parameters.charAt(i);
			if (charAt == getDelimiter())
			{
				addValue(s);
				s = "";
			}
			else
			{
				s += charAt;
			}
		}
		if (s.length() > 0)
		{
			addValue(s);
		}
	}

	public void addValue(String s)
	{
		mParameters.add(s);
	}

	public AbstractParamsContainer(String parameters)
	{
		super();
		// getDelimiter is called here, before subclass field initializers run, so it must not
		// depend on subclass instance fields.
		parseParameters(parameters);
	}

	public int size()
	{
		return mParameters.size();
	}

	public String get(int index)
	{
		return mParameters.get(index);
	}

	public void setParameters(String[] parameters)
	{
		// Arrays.asList yields a fixed-size list backed by the given array, so a later addValue
		// throws UnsupportedOperationException.
		mParameters = Arrays.asList(parameters);
	}

	public boolean isEmpty()
	{
		if (size() == 0)
		{
			return true;
		}
		return false;
	}

	protected String format(String parameter)
	{
		// Null becomes the empty string.
		return parameter == null ? "" : parameter.toString();
	}

	public Iterator<String> getIterator()
	{
		return mParameters.iterator();
	}

	public void removeValue(String s)
	{
		// Only the first equal entry is removed.
		mParameters.remove(s);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result =
				prime * result + ((mParameters == null) ? 0 : mParameters.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Exact class comparison: instances of two different subclasses are never equal, even with
		// the same parameters.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		AbstractParamsContainer other = (AbstractParamsContainer)obj;
		if (mParameters == null)
		{
			if (other.mParameters != null)
			{
				return false;
			}
		}
		else if (!mParameters.equals(other.mParameters))
		{
			return false;
		}
		return true;
	}
}
