package de.dorrevia.mtext.util.options;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base class of a class containing options.
 */
public abstract class AbstractOptionList
{
	private final HashMap<String,Option> mOptions;
	private final ArrayList mListeners;

	/**
	 * Default constructor.
	 */
	public AbstractOptionList()
	{
		mOptions = new HashMap<>();
		mListeners = new ArrayList();
	}

	/**
	 * copy constructor.
	 * 
	 * @param copyFrom
	 *            the options list to copy from
	 */
	public AbstractOptionList(AbstractOptionList copyFrom)
	{
		// Options are cloned one by one so the copy can change values without touching the source.
		mOptions = new HashMap<>();
		Iterator<String> keys = copyFrom.mOptions.keySet().iterator();
		String key;
		Option value;
		while (keys.hasNext())
		{
			key = keys.next();
			value = copyFrom.mOptions.get(key);
			value = (Option) value.clone();
			mOptions.put(key, value);
		}

		// Only the list is copied; the listener objects are shared, so both option lists notify
		// the same listeners.
		mListeners = (ArrayList) copyFrom.mListeners.clone();
	}

	/**
	 * Add an option to this list.
	 * 
	 * @param opt
	 *            the option to add.
	 */
	protected void add(Option opt)
	{
		// An option whose name is already present replaces the earlier one.
		mOptions.put(opt.getName(), opt);
	}

	/**
	 * Retrieve an option with the given name. Note that this should only be used to get a copy of an option. Use the getXXXOption() methods from within the sub class wherever possible.
	 * 
	 * @param name
	 *            the name of the option to retrieve
	 * @return the option that has the name. Null is returned if there is no option with the specified name.
	 */
	public Option getOption(String name)
	{
		// This is the stored instance, not a copy; changing it changes this list.
		return mOptions.get(name);
	}

	/**
	 * Store this option list into an OptionStorage.
	 * 
	 * @param storage
	 *            the OptionStorage to store the options into.
	 */
	public void store(OptionStorage storage)
	{
		// Listeners run before any option is saved, so values they put into options are part of
		// what gets stored.
		fireBeforeOptionsStore();
		Iterator it = mOptions.values().iterator();
		Option opt;

		while (it.hasNext())
		{
			opt = (Option) it.next();
			storage.saveOption(opt);
		}
	}

	/**
	 * Load the options into this OptionList.
	 * 
	 * @param storage
	 *            the OptionStorage to get the options from.
	 */
	public void load(OptionStorage storage)
	{
		// Listeners run only after all values are loaded, so they see the new values. Subclasses
		// override internalLoad, not load, to keep this order.
		internalLoad(storage);
		fireAfterOptionsLoad();
	}

	/**
	 * Helper method for load: This method should set all the option values.
	 * @param storage
	 *            see load()
	 */
	protected void internalLoad(OptionStorage storage)
	{
		// Every registered option is handed to the storage, in unspecified HashMap order.
		Iterator it = mOptions.values().iterator();
		while (it.hasNext())
			storage.loadOption((Option) it.next());
	}

	/**
	 * Internal helper method: fire method OptionsListener.afterLoad() to all the registered listeners.
	 */
	private void fireAfterOptionsLoad()
	{
		// The count is read once, so a listener added during notification is not called in this
		// round.
		int count = mListeners.size();
		OptionsListener l;
		for (int i = 0; i < count; i++)
		{
			l = (OptionsListener) mListeners.get(i);
			l.afterLoad(this);
		}
	}

	/**
	 * Internal helper method: fire method OptionsListener.beforeStore() to all the registered listeners.
	 */
	private void fireBeforeOptionsStore()
	{
		int count = mListeners.size();
		OptionsListener l;
		for (int i = 0; i < count; i++)
		{
			l = (OptionsListener) mListeners.get(i);
			l.beforeStore(this);
		}
	}

	/**
	 * Add a listener that is notified of changes to the options.
	 * 
	 * @param listener
	 *            the listener to add.
	 */
	public void addOptionsListener(OptionsListener listener)
	{
		mListeners.add(listener);
	}

	/**
	 * Remove a listener that is notified of changes to the options.
	 * 
	 * @param listener
	 *            the listener to remove.
	 */
	public void removeOptionsListener(OptionsListener listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * Get all the names of the options in this list. Note that the order of the keys is NOT guaranteed.
	 * 
	 * @return all the keys of the options.
	 */
	protected String[] getKeyNames()
	{
		Set<String> keys = mOptions.keySet();
		// The order is that of the HashMap and is not specified.
		return keys.toArray(new String[keys.size()]);
	}

	/**
	 * Get the value of the boolean option identified by a name.
	 * 
	 * @param name
	 *            the name of the option to get.
	 * @return the value of the option.
	 */
	public boolean getBooleanOption(String name)
	{
		// The typed accessors require an option of that name and type; a missing name gives a
		// NullPointerException and another type a ClassCastException.
		BooleanOption option = (BooleanOption) getOption(name);
		return option.getValue();
	}

	/**
	 * Set the value of the boolean option identified by a name.
	 * 
	 * @param name
	 *            the name of the option to set.
	 * @param value
	 *            the value to set to.
	 */
	protected void setBooleanOption(String name, boolean value)
	{
		BooleanOption option = (BooleanOption) getOption(name);
		option.setValue(value);
	}

	/**
	 * Get the value of the index'th element in the array of booleans represented by the boolean array option identified by a name.
	 * 
	 * @param name
	 *            the name of the option to get.
	 * @param index
	 *            the index of the array element to get.
	 * @return the value of the array element.
	 */
	protected boolean getBooleanArrayOption(String name, int index)
	{
		BooleanArrayOption option = (BooleanArrayOption) getOption(name);
		return option.isValue(index);
	}

	/**
	 * Get the value of the string list option identified by a name.
	 * 
	 * @param name
	 *            the name of the option to get.
	 * @return the value of the option.
	 */
	public List<String> getStringListOption(String name)
	{
		StringListOption option = (StringListOption) getOption(name);
		// The cast is unchecked; it relies on StringListOption handing out a List of strings.
		return (List<String>)option.getValueAsObject();
	}

	/**
	 * Set the value of the StringListOption option identified by a name.
	 * 
	 * @param name
	 *            the name of the option to set.
	 * @param value
	 *            the value to set.
	 */
	public void setStringListOption(String name, List<String> value)
	{
		StringListOption option = (StringListOption) getOption(name);
		option.setValue(value);
	}

	/**
	 * Set the value of the integer option identified by a name.
	 * 
	 * @param name
	 *            the name of the option to set.
	 * @param value
	 *            the value to set.
	 */
	protected void setIntegerOption(String name, int value)
	{
		IntegerOption option = (IntegerOption) getOption(name);
		option.setValue(value);
	}

	/**
	 * Get the value of the integer option identified by a name.
	 * 
	 * @param name
	 *            the name of the option to get the value of.
	 * @return the value of the option.
	 */
	protected int getIntegerOption(String name)
	{
		IntegerOption option = (IntegerOption) getOption(name);
		return option.getValue();
	}

	/**
	 * Set the value of the time option identified by a name.
	 * 
	 * @param name
	 *            the name of the option to set.
	 * @param value
	 *            the value to set.
	 */
	protected void setTimeOption(String name, long value)
	{
		TimeOption option = (TimeOption) getOption(name);
		option.setValue(value);
	}

	/**
	 * Get the value of the time option identified by a name.
	 * 
	 * @param name
	 *            the name of the option to get the value of.
	 * @return the value of the option.
	 */
	protected long getTimeOption(String name)
	{
		TimeOption option = (TimeOption) getOption(name);
		return option.getValue();
	}

	/**
	 * Get the value of the DefaultLogin option identified by a name.
	 * 
	 * @param name
	 *            the name of the option to get the value of.
	 * @return the value of the option. If the option does not exist the return value is <code>null</code>
	 */
	protected DefaultLogin getDefaultLoginOption(String name)
	{
		// Unlike most accessors this getter accepts a missing option and returns null; the
		// matching setter does not.
		DefaultLoginOption option = (DefaultLoginOption) getOption(name);
		return option == null ? null : option.getValue();
	}

	/**
	 * Set the value of the DefaultLogin option identified by a name.
	 * 
	 * @param name
	 *            the name of the option to set.
	 * @param value
	 *            the value to set.
	 */
	protected void setDefaultLoginOption(String name, DefaultLogin value)
	{
		DefaultLoginOption option = (DefaultLoginOption) getOption(name);
		option.setValue(value);
	}

	/**
	 * Get the value of the rectangle option identified by a name.
	 * 
	 * @param name
	 *            the name of the option to get the value of.
	 * @return the value of the option. If the option does not exist the return value is <code>null</code>.
	 */
	protected Rectangle getRectangleOption(String name)
	{
		// A missing option yields null here, as in getDefaultLoginOption.
		RectangleOption option = (RectangleOption) getOption(name);
		return option == null ? null : option.getValue();
	}

	/**
	 * Set the value of the Rectangle option identified by a name.
	 * 
	 * @param name
	 *            the name of the option to set.
	 * @param value
	 *            the value to set.
	 */
	protected void setRectangleOption(String name, Rectangle value)
	{
		RectangleOption option = (RectangleOption) getOption(name);
		option.setValue(value);
	}

	/**
	 * Format a the options as a string.
	 * 
	 * @return the string with the options.
	 */
	public String toString()
	{
		// Falls back to CRLF when the property is absent.
		String crlf = System.getProperty("line.separator");
		if (crlf == null)
			crlf = "\r\n";

		StringBuilder result = new StringBuilder();
		// One entry per option in HashMap order: the description line, then name=value. A null
		// description prints as the text null.
		for (Option o : mOptions.values())
			result.append(o.getDescription()).append(crlf).append(o.getName()).append("=").append(o.getValueAsObject())
					.append(crlf);

		return result.toString();
	}
}
