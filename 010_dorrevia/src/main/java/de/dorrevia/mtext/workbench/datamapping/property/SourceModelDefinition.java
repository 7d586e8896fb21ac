package de.dorrevia.mtext.workbench.datamapping.property;

/**
 * {@code SourceModelDefinition} represents the definition of a source model entity.
 */
public class SourceModelDefinition
{
	/** The source type of the source model. */
	private SourceModelSourceType mSourceType;
	
	/** The filename of the source model. */
	private String mSourceFilename;
	
	/** The root element portion of an XSD source file. */
	private String mXSDRootElement;

	/**
	 * Create a new {@code SourceModelDefinition}.
	 * @param sourceType The source type.
	 * @param sourceFilename The source model filename.
	 * @param rootElement The root element name for an XSD file.
	 */
	public SourceModelDefinition(SourceModelSourceType sourceType, String sourceFilename, String rootElement)
	{
		// Any argument may be null; the properties readers always pass null for the source type.
		mSourceType = sourceType;
		mSourceFilename = sourceFilename; 
		// Stored as given; nothing here checks that it fits the source type.
		mXSDRootElement = rootElement;
	}
	
	/**
	 * Get the source model type for this source model. 
	 * @return A value from the {@link SourceModelSourceType} enum indicating the source type of
	 * the source model.
	 */
	public SourceModelSourceType getSourceType()
	{
		return mSourceType;
	}
	
	/**
	 * Get the filename of the source model.
	 * @return The filename of the source model.
	 */
	public String getSourceFilename()
	{
		return mSourceFilename;
	}
	
	/**
	 * Get the root element name of the root element in an XSD file.
	 * @return The root element name of the root element in an XSD file.
	 */
	public String getXSDRootElement()
	{
		return mXSDRootElement;
	}
}
