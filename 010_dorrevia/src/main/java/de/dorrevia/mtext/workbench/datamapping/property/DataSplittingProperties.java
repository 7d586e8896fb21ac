package de.dorrevia.mtext.workbench.datamapping.property;

import de.dorrevia.mtext.workbench.common.property.ResourceProperties;

import org.eclipse.core.resources.IFile;

/**
 * {@code DataSplittingProperties} offers access to the properties of a data splitting file.
 */
public class DataSplittingProperties extends ResourceProperties
{
	/** The property name for the source model filename. */
	private static final String PROPERTY_SOURCE_MODEL_FILENAME = "sourceModelFilename"; 

	/** The property name for the source model XSD root element. */
	private static final String PROPERTY_SOURCE_MODEL_XSD_ROOT_ELEMENT = "sourceModelXSDRootElement"; 
	
	/**
	 * Create a new {@code DataSplittingProperties} instance for the metadata properties of the
	 * given metadata resource
	 * @param modelFile The metadata resource to access.
	 */
	public DataSplittingProperties(IFile modelFile)
	{
		super(modelFile);
	}
	
	/**
	 * Get the source model definition for the selected metadata file. 
	 * @return A source model definition; its filename and root element are {@code null} if they have not been set.
	 */
	public SourceModelDefinition getSourceModelDefinition()
	{
		// Each property is assumed to be stored as a String; a property that was never set yields
		// null.
		String filename = (String) getProperty(PROPERTY_SOURCE_MODEL_FILENAME);
		String root = (String) getProperty(PROPERTY_SOURCE_MODEL_XSD_ROOT_ELEMENT);
		// The source type is not persisted, so the returned definition always has a null source
		// type.
		return new SourceModelDefinition(null, filename, root);
	}
	
	/**
	 * Set the source model definition.
	 * @param sourceModelDefinition The source model definition to store.
	 */
	public void setSourceModelDefinition(SourceModelDefinition sourceModelDefinition)
	{
		// The definition must not be null. Only the filename and root element are stored, each
		// under its own key, and the source type is dropped.
		setProperty(PROPERTY_SOURCE_MODEL_FILENAME, sourceModelDefinition, sourceModelDefinition.getSourceFilename());
		setProperty(PROPERTY_SOURCE_MODEL_XSD_ROOT_ELEMENT, sourceModelDefinition, sourceModelDefinition.getXSDRootElement());
	}
	
	/** Prefix used for test parameter properties that are prepended. */
	private static final String TEST_PARAMETERS_PREFIX = "TEST_PARAMETERS.";

	/**
	 * Get a property value for a test parameter from the properties data.
	 * @param parameterName The name of the parameter to get.
	 * @return The value of the parameter or {@code null} if it is not set.
	 */
	public String getTestParameter(String parameterName)
	{
		// The prefix separates test parameters from other keys. For example, parameter "id" is
		// looked up as "TEST_PARAMETERS.id".
		return (String) getProperty(TEST_PARAMETERS_PREFIX + parameterName);
	}

	/**
	 * Set a test parameter property value in the properties data.
	 * @param parameterName The name of the parameter to set.
	 * @param value The value of the parameter.
	 */
	public void setTestParameter(String parameterName, String value)
	{
		// This writes the same prefixed key that getTestParameter reads.
		setProperty(TEST_PARAMETERS_PREFIX + parameterName, null, value);
	}
}
