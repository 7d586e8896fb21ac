/*
 * Holds the HTML form events collected through its Builder and finds an event by its name.
 */
package de.dorrevia.mtext.tonic.dom.style;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold a list of registered events of an html-form.
 *
 */
public class HTMLEvents
{
	private List<HTMLEvent> mValues;
	
	public Iterable<HTMLEvent> getValues()
	{
		return mValues;
	}
	
	/**
	 * Scans the list in order and returns the first entry whose name equals name, so with
	 * duplicates the earlier one wins; returns null when there is no list or nothing matches.
	 */
	public HTMLEvent get(String name)
	{
		if (mValues == null)
			return null;
		for (HTMLEvent entry : mValues)
		{
			if (name.equals(entry.getName()))
				return entry;
		}
		return null;
	}
	
	public static Builder builder()
	{
		return new Builder();
	}
	
	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<HTMLEvents>
	{
		@Override
		protected HTMLEvents createInstance()
		{
			return new HTMLEvents();
		}
		
		public Builder setValues(List<HTMLEvent> values)
		{
			getBuiltInstance().mValues = values;
			return this;
		}
		
		/**
		 * Creates the list on first use; after setValues it appends to the list that was passed
		 * in.
		 */
		public Builder addValue(HTMLEvent value)
		{
			if (getBuiltInstance().mValues == null)
				getBuiltInstance().mValues = new ArrayList<>();
			getBuiltInstance().mValues.add(value);
			return this;
		}
	}
}
