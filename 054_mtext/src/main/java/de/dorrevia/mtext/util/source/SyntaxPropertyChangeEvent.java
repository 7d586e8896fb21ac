package de.dorrevia.mtext.util.source;

import java.util.EventObject;

/**
 * This event is fired when a property in a SyntaxElement has changed
 */
public class SyntaxPropertyChangeEvent extends EventObject
{
	private final String mPropertyName;
	private final ISyntaxElement mPropertySource;

	/**
	 * source is the firing object; propertySource is the element whose property named propertyName
	 * changed.
	 */
	public SyntaxPropertyChangeEvent( Object source, ISyntaxElement propertySource,
										String propertyName)
	{
		super(source);
		mPropertySource = propertySource;
		mPropertyName = propertyName;
	}

    public String getPropertyName()
	{
        return mPropertyName;
    }

	public ISyntaxElement getPropertySource()
	{
		return mPropertySource;
	}
}
