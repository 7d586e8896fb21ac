package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.AbstractUserDataHolder;
import de.dorrevia.mtext.api.databinding.DataProvider;

import java.util.Iterator;

/**
 * Base for leaf providers: no children, count 0, get throws, and both getSubProvider variants
 * return null. Subclasses supply getValue.
 */
public abstract class SimpleDataProvider extends AbstractUserDataHolder implements DataProvider
{
	private final String mName;

	public SimpleDataProvider(String name)
	{
		mName = name;
	}

	public DataProvider getSubProvider(String name)
	{
		return null;
	}

	/**
	 * Returns null for any index, while get(int) throws.
	 */
	public DataProvider getSubProvider(int index)
	{
		return null;
	}

	public Iterator<DataProvider> iterator()
	{
		return DataProvider.EMPTY_ITERATOR;
	}

	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.api.databinding.DataProvider#getName()
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * Returns the name of the node in the source data model.
	 * <p>
	 * The returned name may be different from the name of the data provider, on top-level data providers the node name may contain
	 * also a prefix and the namespace <code>URI</code> of the underlying node (seperated by ":"). On top-level data providers the
	 * returned node name should always begin with a "/" character.
	 */
	public String getNodeName()
	{
		return getName();
	}

	/**
	 * Returns <code>true</code> if the data provider is valid at the given position, <code>false</code> if not.
	 * <p>
	 * This method may be used for data providers that are only located at a given position to check the validity of that data
	 * provider at the passed document position. If a data provider should be valid at the passed position, then the method returns
	 * <code>true</code> otherwise <code>false</code>.
	 * 
	 * @param position The document position.
	 * @param header <code>true</code> if the position is located in header/footer.
	 * @return <code>true</code> if the data provider is valid, <code>false</code> if not. The default implementation always returns
	 *         <code>true</code>.
	 */
	public boolean isValidAt(int position, boolean header)
	{
		return true;
	}

	/**
	 * Returns <code>true</code> if the data provider is only valid starting from the returned position.
	 * <p>
	 * The default implementation always returns -1 to indicate that the data provider is always valid. Data providers can overwrite
	 * this method, if the provider is only valid from a given position.
	 * 
	 * @return {@link #isValidAt(int, boolean)}, if the method returns -1, the data provider is always valid. The default
	 *         implementation always returns -1.
	 */
	public int getValidFrom()
	{
		return -1;
	}

	public int count()
	{
		return 0;
	}

	public DataProvider get(int index) throws IndexOutOfBoundsException
	{
		throw new IndexOutOfBoundsException();
	}

	public DataProvider get(String name, int index) throws IndexOutOfBoundsException
	{
		throw new IndexOutOfBoundsException();
	}

	/**
	 * Shows name and value, for example name "City" with value "Berlin" gives "City=Berlin". A
	 * null name prints as "null".
	 */
	public String toString()
	{
		return getName() + "=" + getValue();
	}

	public int count(String name)
	{
		return 0;
	}
}
