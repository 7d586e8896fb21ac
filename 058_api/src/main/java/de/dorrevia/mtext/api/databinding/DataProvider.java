package de.dorrevia.mtext.api.databinding;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base interface for XML data structured data.
 */
public interface DataProvider extends Iterable<DataProvider> {
	/**
	 * Has no state, so this one instance can serve every provider without children.
	 */
	Iterator<DataProvider> EMPTY_ITERATOR = new Iterator<DataProvider>() {
		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public DataProvider next() {
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * DataProviderUtil matches children on getName, ignoring case, while DataProviderSaxReader
	 * takes element names from getNodeName. The two can differ: the CSV root has the data source
	 * name here and "csv" as node name.
	 */
	String getName();

	/**
	 * The name of the node represented by this data provider. This is <code>null</code> if the name of provider does not
	 * indicate a node but a node container.
	 * 
	 * @return The node name or <code>null</code> if the name of provider does not indicate a node but a node container.
	 */
	String getNodeName();

	/**
	 * A string value for this data provider. If this returns a non-<code>null</code> value, then <code>count()</code>
	 * and <code>iterator()</code> do not return any children.
	 * 
	 * @return String value for the data provider or <code>null</code> if element does not have a value.
	 */
	String getValue();

	/**
	 * Returns the named sub provider or <code>null</code>. For multiple items, the first one is returned, if it exists.
	 * Is the named item not available, either <code>null</code> or an empty data provider is returned.
	 * 
	 * @param name
	 *            The name of the sub data item.
	 * @return The data provider for the given name or <code>null</code>.
	 */
	DataProvider getSubProvider(String name);

	/**
	 * Gets the count of elements in this data provider. A data provider is an element container or an element which has
	 * a non-<code>null</code> value.
	 * 
	 * @return The count of child data providers.
	 */
	int count();

	/**
	 * For a given (multiple) index, get the data provider for this index. All names are possible values.
	 * 
	 * @param index
	 *            Index of data provider.
	 * @return The data provider at the given index.
	 * @throws IndexOutOfBoundsException
	 *             If index is not available.
	 */
	DataProvider get(int index) throws IndexOutOfBoundsException;

	/**
	 * For a given name and index, get the data provider for this name and index.
	 * 
	 * @param name
	 *            Name of single data provider.
	 * @param index
	 *            Index of data provider.
	 * @return The data provider for the given index.
	 * @throws IndexOutOfBoundsException
	 *             If index is not available.
	 */
	DataProvider get(String name, int index) throws IndexOutOfBoundsException;

	/**
	 * Gets the count of items with the given name.
	 * 
	 * @param name
	 *            The name of the data item.
	 * @return The count of items with the given name, or zero, if no such item exists.
	 */
	int count(String name);
}
