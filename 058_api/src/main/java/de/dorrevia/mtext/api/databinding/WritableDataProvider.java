package de.dorrevia.mtext.api.databinding;

/**
 * Extension of DataProvider which can be used to modify nodes and build up the data model. 
 */
public interface WritableDataProvider extends DataProvider 
{
	/**
	 * Sets the given value. 
	 * 
	 * @param value The value which in best case was already normalized by a call 
	 * 			to normalizeValue() (or set by calling one of the other setValue() 
	 * 			methods which implicitly call normalizeValue()).
	 */
	public void setValue(String value);
	
	/**
	 * Sets the given value. 
	 * 
	 * @param value The value which in best case was already normalized by a call 
	 * 			to normalizeValue() (or set by calling one of the other setValue() 
	 * 			methods which implicitly call normalizeValue()).
	 * @param preserveRecurringBlanks true if recurring blanks (including newline 
	 * 			and carriage return) should be kept as they are.
	 */
	public void setValue(String value, boolean preserveRecurringBlanks);
	
	/**
	 * Adds the given child provider. The child provider must be a 
	 * writable data provider itself.
	 * 
	 * @param provider The provider to be added.
	 * 
	 * @throws UnsupportedOperationException If the implementing class does not 
	 * 			support add operations.
	 * @throws ClassCastException If the given child provider is not a 
	 * 			WritableDataProvider.
	 */
	public void add(DataProvider provider);
	
	/**
	 * Normalizes the current value by removing leading and trailing blanks and 
	 * replacing recurring blanks (including newline and carriage return) by 
	 * a single blank.<br>
	 * 
	 * It must be called after the last modification of the node was done, i.e. 
	 * usually after {@link #add(DataProvider)} or {@link #setValue(String)}.
	 * 
	 * @throws UnsupportedOperationException If the implementing class does not 
	 * 			support normalization operations.
	 */
	public void normalizeValue();
	
	/**
	 * Normalizes the current value by removing leading and trailing blanks and 
	 * replacing recurring blanks (including newline and carriage return) by 
	 * a single blank.<br>
	 * 
	 * @param preserveRecurringBlanks true if recurring blanks (including newline 
	 * 			and carriage return) should be kept as they are.
	 */
	default public void normalizeValue(boolean preserveRecurringBlanks) {
		// This default ignores the flag and always applies the normal normalization, which
		// collapses recurring blanks. Implementations that can keep recurring blanks must override
		// it, or xml:space="preserve" content passed through this method loses its line breaks and
		// repeated spaces.
		normalizeValue();
	}
	
	/**
	 * Removes the given child provider. 
	 * 
	 * @param provider The child provider to be removed.
	 * 
	 * @throws UnsupportedOperationException If the given provider is not a child
	 * 			or the implementing class does not support removal of children.
	 * @throws ClassCastException If the given child provider is not a 
	 * 			WritableDataProvider.
	 */
	public void remove(DataProvider provider);
	
	/**
	 * Creates a new data provider node, adds it as a child of this node and returns
	 * the created provider.
	 * 
	 * @param name The name of the provider.
	 * @return The created provider.
	 */
	public WritableDataProvider add(String name);
	
	/**
	 * Creates a new data provider node, adds it as a child of this node and returns
	 * the created provider.
	 * 
	 * @param name The name of the provider.
	 * @param preserveRecurringBlanks true if recurring blanks (including newline 
	 * 			and carriage return) should be kept as they are when adding the value
	 * 			and setting the flag in the created node.
	 * @return The created provider.
	 */
	public WritableDataProvider add(String name, boolean preserveRecurringBlanks);
}
