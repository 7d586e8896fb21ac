package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.util.MultiProperties;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds resource metadata as multi-valued properties keyed by dot-joined node paths. It also
 * records which keys were set or removed through this object.
 */
public class ResourceMetadataImpl implements ResourceMetadata
{
	private final MultiProperties mProperties;
	/**
	 * Holds each key as normalized by mProperties. Nothing here clears it, and it is left out of
	 * equals and hashCode.
	 */
	private final transient HashSet<String> mModifiedKeys = new HashSet<String>();

	/**
	 * Initialisierendes Konstruieren, übernimmt alle Werte des übergebenen Metadatenbaums.
	 *
	 * @param metadataRoot Root von dessen Subbaum die Metadaten des Ressourcen-Metadateninhalts übernommen werden sollen
	 * @param includeEmpty true wenn auch leere Metadatenknoten übernommen werden sollen
	 */
	public ResourceMetadataImpl( MetadataNodeInstance metadataRoot, boolean includeEmpty )
	{
		mProperties = new MultiProperties();
		// An empty parent name lets the root node's own name start every key.
		readMetadata( "", metadataRoot, mProperties, includeEmpty );
	}

	/**
	 * Initialisierendes Konstruieren, übernimmt eine Kopie der übergebenen Properties.
	 *
	 * @param properties die zu übernehmenden Metadaten
	 */
	public ResourceMetadataImpl( MultiProperties properties )
	{
		// Modified keys start empty, so keys already present in the given properties are not
		// reported as modified.
		mProperties = (MultiProperties) properties.clone();
	}

	/**
	 * Flattens the subtree into properties. A key is the parent key plus the node name, so root
	 * "Meta" with child "Owner" gives "Meta.Owner". Null values are never stored. Children that
	 * are not MetadataNodeInstance are skipped along with their whole subtree.
	 */
	static public void readMetadata( String parentName, MetadataNodeInstance node, MultiProperties metadata, boolean includeEmpty )
	{
		String value = node.getValue();
		String propertyKey = parentName + node.getName();
		if (value != null)
		{
			// Non-empty values are always stored. An empty value is kept only for a leaf, and only
			// with includeEmpty. Inner nodes with empty values never get an entry.
			if (value.length() > 0 || (includeEmpty && node.count() == 0))
				metadata.add( propertyKey, value );
		}
		for (int i = 0; i < node.count(); i++)
		{
			DataProvider child = node.get( i );
			if (child instanceof MetadataNodeInstance)
				readMetadata( propertyKey + ".", (MetadataNodeInstance) child, metadata, includeEmpty );
		}
	}

	public Iterator<String> getKeyNames()
	{
		return new It( mProperties.propertyNames() );
	}

	/**
	 * Adapts the property-name Enumeration to Iterator. The unchecked cast assumes every name is a
	 * String. Removal is not supported.
	 */
	private static class It implements Iterator<String>
	{
		private final Enumeration<String> mKeys;

		public It( Enumeration<?> keys )
		{
			this.mKeys = (Enumeration<String>) keys;
		}

		public boolean hasNext()
		{
			return mKeys.hasMoreElements();
		}

		public String next()
		{
			return mKeys.nextElement();
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Liefert die Werte eines Schlüssels als Iterator.
	 * 
	 * @param key der Schlüssel für den der Wert ermittelt werden soll,
	 * kein Unterschied zwischen Groß- und Kleinschreibung; darf nicht null sein
	 * @return der Iterator auf die Werte (oder ein leerer Iterator,
	 * wenn es keine Werte gibt)
	 */
	public Iterator<String> getValues( String key )
	{
		if (key == null)
			throw new NullPointerException( "getValues() on ResourceMetadata called with a null key." );
		return mProperties.getPropertyValues( key );
	}

	/**
	 * Liefert die Anzahl von Werten für einen Schlüssel.
	 * 
	 * @param key der Schlüssel für den diese Operation ausgeführt werden soll,
	 * kein Unterschied zwischen Groß- und Kleinschreibung; darf nicht null sein
	 * @return die Anzahl der Werte
	 */
	public int getValueCount( String key )
	{
		if (key == null)
			throw new NullPointerException( "getValueCount() on ResourceMetadata called with a null key." );
		return mProperties.getPropertyValueCount( key );
	}

	/**
	 * Liefert den an der übergebenen Stelle liegenden Wert eines Schlüssels.
	 * 
	 * @param index die Stelle des zu liefernden Wertes, beginnend bei 0
	 * @param key der Schlüssel für den diese Operation ausgeführt werden soll,
	 * kein Unterschied zwischen Groß- und Kleinschreibung; darf nicht null sein
	 * @return der Wert der übergebenen Stelle
	 */
	public String getValue( int index, String key )
	{
		if (key == null)
			throw new NullPointerException( "getValue() on ResourceMetadata called with a null key." );
		return mProperties.getPropertyValue( key, index );
	}

	/**
	 * Liefert den einzelnen (ersten) Wert, für den übergebenen Schlüssel,
	 * oder null, wenn der Schlüssel nicht vorhanden ist.
	 *
	 * @param key der Schlüssel, für den der Wert gesucht werden soll
	 *
	 * @return den Wert oder null
	 */
	public String getSingleValue( String key )
	{
		if (key == null)
			throw new NullPointerException( "getSingleValue() on ResourceMetadata called with a null key." );
		return mProperties.getProperty( key );
	}

	/**
	 * Setzt den Wert, für den übergebenen Schlüssel, bzw. entfernt den Schlüssel,
	 * wenn null als Wert übergeben wird.
	 *
	 * @param key der Schlüssel, für den der Wert gesetzt werden soll
	 * @param value der zu setzende Wert oder null, wenn der Schlüssel entfernt werden soll
	 */
	public void setValue( String key, String value )
	{
		if (key == null)
			throw new NullPointerException( "setValue() on ResourceMetadata called with a null key." );
		if (value == null)
			setValues( key, new String[ 0 ] );
		else
		{
			mProperties.setProperty( key, value, true );
			// Recording the normalized key means different spellings of one key are listed once.
			mModifiedKeys.add( mProperties.normalizeKey( key ) );
		}
	}

	/**
	 * Setzt den Wert, für den übergebenen Schlüssel.
	 *
	 * @param key der Schlüssel, für den der Wert gesetzt werden soll
	 * @param values die zu setzenden Werte
	 */
	public void setValues( String key, String [] values )
	{
		if (key == null)
			throw new NullPointerException( "setValues() on ResourceMetadata called with a null key." );
		if (values == null)
			throw new NullPointerException( "setValues() on ResourceMetadata called with a null values parameter." );
		try
		{
			mProperties.setProperty( key, values );
			mModifiedKeys.add( mProperties.normalizeKey( key ) );
		}
		catch (NullPointerException e)
		{
			// The caught exception's message is inserted as the position in the new message.
			String msg = e.getMessage();
			throw new NullPointerException( MessageFormat.format( "setValues() on ResourceMetadata called with a null"+
				"value at position {0} of the values array.", msg ) );
		}
	}

	/**
	 * Setzt den Wert, für den übergebenen Schlüssel.
	 *
	 * @param key der Schlüssel, für den der Wert gesetzt werden soll
	 * @param values ein Iterator mit den zu setzenden Werten
	 */
	public void setValues( String key, Iterator<String> values )
	{
		if (key == null)
			throw new NullPointerException( "setValue() on ResourceMetadata called with a null key." );
		if (values == null)
			throw new NullPointerException( "setValues() on ResourceMetadata called with a null values parameter." );
		try
		{
			mProperties.setProperty( key, values );
			mModifiedKeys.add( mProperties.normalizeKey( key ) );
		}
		catch (NullPointerException e)
		{
			throw new NullPointerException( "setValues() on ResourceMetadata called with a null"+
				" entry in the values iterator." );
		}
	}

	@Override
	public String toString()
	{
		return mProperties.toString();
	}

	/**
	 * Löscht den gesamten Eintrag, für den übergebenen Schlüssel.
	 *
	 * @param key der Schlüssel, für den der Eintrag gelöscht werden soll
	 */
	public void remove( String key )
	{
		// A removal goes through setValues, so it also lands in the modified keys.
		setValues( key, new String[ 0 ] );
	}

	/**
	 * Liefert die geänderten Schlüssel der Metadaten.
	 *
	 * @return Liste mit den geänderten Schlüsseln
	 */
	public Set<String> getModifiedKeys()
	{
		// Returns the live set: callers see later changes and can alter it.
		return this.mModifiedKeys;
	}

	@Override
	public int hashCode()
	{
		return mProperties.hashCode();
	}

	@Override
	public boolean equals( Object object )
	{
		// Only the properties are compared; two objects with different modified keys can be equal.
		if (object instanceof ResourceMetadataImpl)
			return mProperties.equals( (( ResourceMetadataImpl ) object).mProperties);
		return false;
	}

}
