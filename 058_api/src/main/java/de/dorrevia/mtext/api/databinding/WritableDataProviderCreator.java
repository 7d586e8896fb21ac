package de.dorrevia.mtext.api.databinding;

/**
 * A interface implemented by DataMappings which 
 * provide mappings which depend on the specific writable
 * data provider factories.<br>
 * A writable data provider factory needs to be set 
 * before invoking {@link DataMapping#execute(DataSource)} 
 * method to get expected results.
 */
public interface WritableDataProviderCreator 
{
	/**
	 * Sets the factory to be used when creating data provider
	 * nodes during data mapping operations.
	 * 
	 * @param factory The factory to be set.
	 */
	public void setFactory(WritableDataProviderFactory factory);
}
