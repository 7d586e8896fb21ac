package de.dorrevia.mtext.workbench.datamapping.property;

import de.dorrevia.mtext.workbench.common.property.ResourceProperties;

import org.eclipse.core.resources.IFile;

/**
 * {@code DataMappingProperties} offers access to the properties of a data mapping file.
 */
public class DataMappingProperties extends ResourceProperties
{
	/** The property name for the source model filename. */
	private static final String PROPERTY_SOURCE_MODEL_FILENAME = "sourceModelFilename"; 

	/** The property name for the source model XSD root element. */
	private static final String PROPERTY_SOURCE_MODEL_XSD_ROOT_ELEMENT = "sourceModelXSDRootElement"; 
	
	/**
	 * Create a new {@code DataMappingProperties} instance for the metadata properties of the
	 * given metadata resource
	 * @param modelFile The metadata resource to access.
	 */
	public DataMappingProperties(IFile modelFile)
	{
		super(modelFile);
	}
	
	/**
	 * Get the source model definition for the selected metadata file. 
	 * @return A source model definition; its filename and root element are {@code null} if they have not been set.
	 */
	public SourceModelDefinition getSourceModelDefinition()
	{
		// Each property is assumed to be stored as a String; the result is null when it was never
		// set.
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
		// The definition must not be null. Filename and root element are stored under separate
		// keys, and the source type is not stored at all.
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
		// The prefix keeps test parameters apart from the other property keys. For example,
		// parameter "name" is read from key "TEST_PARAMETERS.name".
		return (String) getProperty(TEST_PARAMETERS_PREFIX + parameterName);
	}

	/**
	 * Set a test parameter property value in the properties data.
	 * @param parameterName The name of the parameter to set.
	 * @param value The value of the parameter.
	 */
	public void setTestParameter(String parameterName, String value)
	{
		// This uses the same prefixed key as getTestParameter, so a value set here is read back
		// there.
		setProperty(TEST_PARAMETERS_PREFIX + parameterName, null, value);
	}
}
