package de.dorrevia.mtext.api.editor;

/**
 * Contains a key-value pair plus the scope for this pair.
 */
public class KeyValuePair implements Cloneable
{
	public static final String MODELREF_KEY_NAME = "MT-MODELREF";
			
	/**
	 * Possible scopes for a KeyValuePair object
	 */
	public enum KeyScope
	{
		/**
		 * Each scope's toString gives its lowercase name, for example PAGE gives "page".
		 */
		JOB 
		{
			public String toString()
			{
				return "job";
			}
		},
		DOCUMENT 
		{
			public String toString()
			{
				return "document";
			}
		},
		PAGE 
		{
			public String toString()
			{
				return "page";
			}
		},
		GROUP 
		{
			public String toString()
			{
				return "group";
			}
		};
	}

	private final String	mKey;
	private final String	mValue;
	private final KeyScope	mScope;

	/**
	 * Constructor using document scope.
	 * @param key The key value.
	 * @param value The raw value of created KeyValuePair object.
	 */
	public KeyValuePair(String key, String value)
	{
		// The default scope is DOCUMENT.
		this(key ,value, KeyScope.DOCUMENT);
	}
	
	/**
	 * Constructor for a Key/Value pair plus the scope this pair applied to.
	 * @param key The key value.
	 * @param value The raw value for this pair.
	 * @param scope The scope.
	 */
	public KeyValuePair(String key, String value, KeyScope scope)
	{
		mKey = key;
		mValue = value;
		mScope = scope;
	}

	public String getKey()
	{
		return mKey;
	}

	public String getValue()
	{
		return mValue;
	}

	public KeyScope getScope()
	{
		return mScope;
	}

	@Override
	public String toString()
	{
		return "key=" + mKey + ", value=" + mValue + ", scope=" + mScope;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Key, scope and value all take part in the hash, with null counted as 0. This matches
		// equals, which compares the same three fields and allows nulls.
		result = prime * result + ((mKey == null) ? 0 : mKey.hashCode());
		result = prime * result + ((mScope == null) ? 0 : mScope.hashCode());
		result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		KeyValuePair other = (KeyValuePair) obj;
		if (mKey == null)
		{
			if (other.mKey != null)
				return false;
		}
		else if (!mKey.equals(other.mKey))
			return false;
		if (mScope != other.mScope)
			return false;
		if (mValue == null)
		{
			if (other.mValue != null)
				return false;
		}
		else if (!mValue.equals(other.mValue))
			return false;
		return true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Builds a new instance from the immutable fields instead of calling super.clone, so
		// CloneNotSupportedException is never thrown.
		return new KeyValuePair(mKey, mValue, mScope);
	}
}
