package de.dorrevia.moms.configuration.validator.stack.database;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicArchiveConfiguration;
import de.dorrevia.moms.configuration.extension.stack.database.model.DbInsertConfiguration;
import de.dorrevia.moms.configuration.extension.stack.database.model.DbInsertParameterConst;
import de.dorrevia.moms.configuration.extension.stack.database.model.DbInsertParameterMoms;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.URIResolver;

import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validator for the DbInsertConfiguration of a stack extension. It unmarshals the element with
 * Castor and appends errors and warnings to the given collection. Afterwards it answers the
 * post-validation queries from the unmarshalled configuration and from the parameter names it
 * collected. The name lists are only ever appended to, so reusing one instance for several
 * validations accumulates names from all of them.
 */
public class DbInsertExtensionValidator implements StackExtensionConfigurationValidator 
{

	/**
	 * Name of attribute in XML file to make reference to the attribute in the XML
	 * dbInsertConfiguration element 
	 */
	private static String ATTR_NAME_OF_JNDI 	= "jndiNameOfDataSource";
	private static String ATTR_NAME_OF_TABLE	= "nameOfTable";
	/**
	 * Attribute names passed to resolveNode, so that each message points at the offending
	 * attribute.
	 */
	private static String ATTR_NAME_OF_COLUMN	= "column-name";
	private static String ATTR_VALUE			= "value";
	private static String ATTR_DATA_TYPE = "data-type";
	private static String ATTR_PARAMETER_NAME = "parameter-name";
	private static String ATTR_PARAMETER_TYPE = "parameter-type";
	private static String ATTR_FORMAT_VALUE = "format-value";
	private static String ATTR_LOCALE_INPUT = "locale-input";
	private static String ATTR_DATA_FORMAT_INPUT = "data-format-input";
	private static String ATTR_LOCALE_OUTPUT = "locale-output";
	private static String ATTR_DATA_FORMAT_OUTPUT = "data-format-output";
	private static String ATTR_USE_DEFAULT = "use-default";
	private static String ATTR_DEFAULT_VALUE = "default-value";
	
	
	/** Information about the parent of which elements will refer to in the raised exception */
	private String parentInfo;
	
	/**
	 * Null until a validation has unmarshalled the element. The getters at the end of the class
	 * read it without a null check.
	 */
	private DbInsertConfiguration dbInsertConfiguration;
	
	/** Resolves the nodes within this class */
	private NodeResolver nodeResolver;
	
	/** Collection of informations about not valid configuration objects */
	private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
	
	/**
	 * Used to look up M/OMS parameters by name; replaced on every validateConfiguration call.
	 */
	private ParameterValidator parameterValidator;

	
	/** List in which the name of the needed M/OMS parameters will be stored */
	private List<String> listOfRequestedMomsParameterNames = new ArrayList<String>();
	
	/** List in which the name of the needed Runtime parameters will be stored */
	private List<String> listOfRequestedParameterNamesFromExtensionContext = new ArrayList<String>();
	
	/** List of names of parameters which will be stored in this extension */
	private List<String> listOfStoredParameterNamesInExtensionContext = Arrays.asList(new String[] {"RuntimeDate"});
	
	/** List in which the keys of all defined const elements are stored */
	private List<String> listOfDefinedConstParameterNames = new ArrayList<String>();
	
	
	/**
     * Castor unmarshaller for the CASTOR generates classes
     */
    private Unmarshaller unmarshaller			= null;
    

	/**
	 * Builds the parent info from the simple class name of the extension. Validation then runs
	 * against a fresh list with a null extension configuration, so validateConfiguration keeps
	 * this parent info. Only ERROR entries raise the exception; warnings stay in the list and are
	 * not reported.
	 */
	public void configure(Element _element, ParameterValidator _parameterValidator
						, Stack _stack, String _extensionClassName) 
		throws ConfigurationException 
	{
		//building parent information of this extension within the stack configuration
		parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName")
		, ExtensionConfiguration.getExtensionSimpleClassName(_extensionClassName)
		, _stack.getName());
		
		// validateConfiguration stores this new list in invalidConfigurationInfos, and the error
		// check below reads that field.
		this.validateConfiguration(_element, new NodeResolver(), null
		, _parameterValidator, null, new ArrayList<InvalidConfigurationInfo>()
		, _stack, null);
		//due warnings no exception is raised
		
		if(InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(this.invalidConfigurationInfos))
		{
			//there are errors, exception is raised
			throw new ConfigurationException(MessageFormat.format(Messages.getString("DbInsertExtensionValidator.throwConfigurationException") 
																  , this.parentInfo
																  , InvalidConfigurationInfo.getErrors(this.invalidConfigurationInfos)
																  ));
		}
	}	
		
	/**
	 * Validates the configuration of this extension and adds all discovered errors and
	 * warnings to the given collection.
	 * 
	 * @param _element: Contains the configuration for this extension
	 * 
	 * @param _nodeResolver Instance of the node-resolver of this validator
	 * 
	 * @param _extensionConfiguration Configuration of the extension, used for the parent information
	 * of the messages if it is not null
	 * 
	 * @param _parameterValidator Parameter validator of the configuration which contains the
	 * defined parameters of this configuration 
	 * 
	 * @param _invalidConfigurationInfos List in which all discovered errors and warnings
	 * will be added
	 * 
	 * @param _stack Stack which contains the extension
	 */
	@Override
	public void validateConfiguration(Element _element, NodeResolver _nodeResolver
							, ExtensionConfiguration _extensionConfiguration
							, ParameterValidator _parameterValidator
							, PrintingParameterValidator printingParameterValidator
							, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos
							, Stack _stack
							, Configuration configuration) 
		{
			
	    // The helpers append to these fields, not to parameters, so the fields must be set before
	    // any helper runs. The caller's collection receives every entry.
	    this.invalidConfigurationInfos = _invalidConfigurationInfos;
		this.nodeResolver = _nodeResolver;
		this.parameterValidator = _parameterValidator;
		
		//building parent information of this extension within the stack configuration
		if(_extensionConfiguration != null)
		{
			// Overwritten only when an extension configuration is given. With null, the value
			// built in configure, or left over from an earlier call, stays in place.
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName")
					, _extensionConfiguration.getName()
					, _stack.getName());
		}
		
		/*******************************************************
		 * Null check of element 
		 ######################################################*/
		if(_element == null)
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("StackValidator.stackExtNoConfiguration")
																, this.getClass().getName())
										  , nodeResolver.resolveNode(_extensionConfiguration, null)
										  ));
			// Nothing else is checked, and dbInsertConfiguration keeps whatever value it had
			// before.
			return;
		}
		

		
		/*******************************************************
		 * Instantiate DbInsertConfiguration with help of Castor mapping files 
		 * and check the needed attributes
		 ######################################################*/
		try
		{
			// The current field value is passed only to fix the generic type;
			// getObjectFromDomElement never reads it.
			dbInsertConfiguration = this.getObjectFromDomElement(dbInsertConfiguration 
																		, _element
																		, "DbInsertConfiguration");
		}
		catch (ConfigurationException e) 
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.notPossibleToGetConfigObjectViaCastor") 
																, e.toString())
										  , nodeResolver.resolveElement(_element, "DbInsertConfiguration")
										  ));
			// Without an unmarshalled object, none of the attribute checks below can run.
			return;
		}
		
		// Any runtime exception from the checks below becomes one ERROR entry and ends validation
		// for this element; a null parameter list is one example. The stack trace also goes to
		// standard error.
		try
		{
			/*******************************************************
			 * Check if the attribute jndiNameOfDataSource is set 
			 * and not a empty string
			 ######################################################*/
			String str = dbInsertConfiguration.getJndiNameOfDataSource();
			if( (str == null) || (str.equals("")) )
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
												this.parentInfo
											  , InvalidConfigurationInfo.Severity.ERROR
											  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.notSetJndiNameOfDataSource") 
																	, str)
											  , nodeResolver.resolveNode(dbInsertConfiguration, ATTR_NAME_OF_JNDI)
											  ));
			}
			
			
			/*******************************************************
			 * Check if the attribute nameOfTable is set 
			 * and not a empty string
			 ######################################################*/
			str = dbInsertConfiguration.getNameOfTable();
			if( (str == null) || (str.equals("")) )
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
												this.parentInfo
											  , InvalidConfigurationInfo.Severity.ERROR
											  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.notSetNameOfTable") 
																	, str)
											  , nodeResolver.resolveNode(dbInsertConfiguration, ATTR_NAME_OF_TABLE)
											  ));
			}
			
			
			
			/*******************************************************
			 * Check if the attribute <dbInsertParameter .../> are defined for the DbInsertConfiguration 
			 * 
			 ######################################################*/
			this.validateDbInsertParameters(_element, _parameterValidator);
			
			
			return; 

			
			
		}
		catch (Exception e)
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.notPossibleToExecuteTheValidation")
																, e.toString())
										  , nodeResolver.resolveNode(dbInsertConfiguration, "DbInsertConfiguration")
										  ));
			e.printStackTrace();
		}
		
		return;
	}


	private void validateDbInsertParameters(Element _element, ParameterValidator _parameterValidator) 
	{
		// This is an error only when both lists are empty. One entry in either list is enough, and
		// the per-entry and uniqueness checks then run.
		if( (dbInsertConfiguration.getListOfDbInsertParameterMoms().size() <= 0)
			&& (dbInsertConfiguration.getListOfDbInsertParameterConst().size() <= 0) )
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , Messages.getString("DbInsertExtensionValidator.errorNoDbInsertParametersDefined")
										  , this.nodeResolver.resolveNode(this.dbInsertConfiguration, null)
										  ));
		}
		else
		{
			/*******************************************************
			 * Get Object of "dbInsertParameterMoms"
			 ######################################################*/
			this.validateDbInsertParameterMomsArray(dbInsertConfiguration.getListOfDbInsertParameterMoms(), _element);
			
			/*******************************************************
			 * Get Object of "dbInsertParameterConst"
			 ######################################################*/
			this.validateDbInsertParameterConstArray(dbInsertConfiguration.getListOfDbInsertParameterConst(), _element);
			
			
			/*******************************************************
			 * Check the uniqueness of the column names
			 ######################################################*/
			this.validateUniquenessOfDbInsertParameterColumnNames(this.dbInsertConfiguration.getListOfDbInsertParameterMoms()
																 ,this.dbInsertConfiguration.getListOfDbInsertParameterConst()
																 ,_element
																 );
		}
	}


	private void validateDbInsertParameterConstArray(List<DbInsertParameterConst> _listOfDbInsertParameterConst, Element _element) 
	{
		for(int i = 0; i < _listOfDbInsertParameterConst.size(); i++)
		{
			this.validateDbInsertParameterConst(_listOfDbInsertParameterConst.get(i), _element);
		}
	}



	/**
	 * A const entry needs a column name and a non-null value; an empty value is accepted. Each
	 * column name is collected once in listOfDefinedConstParameterNames.
	 */
	private void validateDbInsertParameterConst(DbInsertParameterConst _dbInsertParameterConst, Element _element) 
	{
		String str = null;
		
		
		str = _dbInsertParameterConst.getNameOfColumn();
		
		/*******************************************************
		 * Name of column must be set for the "dbInsertParameterConst"
		 ######################################################*/
		if( (str == null) || (str.equals("")))
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , Messages.getString("DbInsertExtensionValidator.dbInsertParameterConst.notSetNameOfColumn") 
										  , this.nodeResolver.resolveNode(_dbInsertParameterConst, ATTR_NAME_OF_COLUMN)
										  ));
		}
		else
		{
			/*******************************************************
			 * Adding the names of all const and parameter value to a list 
			 ######################################################*/
			if(!this.listOfDefinedConstParameterNames.contains(str))
			{
				this.listOfDefinedConstParameterNames.add(str);
			}
		}

		
		str = _dbInsertParameterConst.getValue();
		if(str == null)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterConst.notSetValue") 
										  						, _dbInsertParameterConst.getNameOfColumn() )
										  , this.nodeResolver.resolveNode(_dbInsertParameterConst, ATTR_VALUE)
										  ));
		}
	}



	private void validateDbInsertParameterMomsArray(List<DbInsertParameterMoms> _listOfDbInsertParameterMoms, Element _element) 
	{		
		for(int i = 0; i < _listOfDbInsertParameterMoms.size(); i++)
		{
			this.validateDbInsertParameterMoms(_listOfDbInsertParameterMoms.get(i), _element);
		}
	}



	/**
	 * Checks one dbInsertParameter entry. The checks run and report independently, so one entry
	 * can produce several errors. The parameter type decides where the data type comes from: for
	 * M/OMS parameters it is the type of the defined parameter, for runtime parameters the entry's
	 * own data-type attribute, and for const parameters there is none. Formatting and locale
	 * checks run only when format-value is true.
	 */
	private void validateDbInsertParameterMoms(DbInsertParameterMoms _dbInsertParameterMoms, Element _element)
	{
		
		/*** Helpvariables ***/
		Parameter helpParameter = null;

		/* 
		 * boolUseDefaultValue: gets the the boolean value used to  determine if the default value will be used
		 * 						or not in case an optional parameter could be not there
		 * 						 
		 * useDefaultAndDefaultValueNotNull: Boolean value gets true if useDefaultValue is true and the default value 
		 * 									is not null. Used to checked if the default value matches the format
		 * 									input string of a boolean parameter.
		 * 									Or when useDefaultValue is false it stays false 
		 * 
		 * defaultValue: 	Gets the default value.
		 */
		
		String str = null;
		
		// Set to true only when a boolean data-format-input is non-empty and accepted. It gates
		// the default-value check at the end of the method.
		boolean validBooleanFormatStringInput = false;
		boolean useDefaultAndDefaultValueNotNull = false;
		Boolean boolUseDefaultValue = false;
		String defaultValue = null;
		
		
		//Hilfsvariable um zu schauen ob nur darstellbare Datentypen das Flag formatValue auf true
		Boolean boolFormatValue = null;
		String formatStringInput = null;
		String formatStringOutput = null;
		String dataTypeParameter = null;
		// True only when the data type passed the ALL_DATATYPES_MOMS check. It drives the "not
		// formattable" warning.
		boolean checkDataType = false; 
		
		
		// A missing column name is reported, but the other checks still run.
		str = _dbInsertParameterMoms.getNameOfColumn();
		if( (str == null) || (str.equals("")) )
		{
			//Name of column must be set
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.notSetNameOfColumn") 
										  						, "")
										  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_NAME_OF_COLUMN)
										  ));
		}
		
		
		String typeOfParameter = _dbInsertParameterMoms.getTypeOfParameter();
		if( (typeOfParameter == null) || (typeOfParameter.equals("")) )
		{
			//Type of parameter must be set
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.notSetParameterType") 
												  				, _dbInsertParameterMoms.getNameOfColumn())
										  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_PARAMETER_TYPE)
										  ));
		}
		else
		{
			// The type is compared case-insensitively with the three keys. Any other value skips
			// the name checks for this entry.
			if( (!typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER))
				&& (!typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER))
				&& (!typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER)) )
			{
				//Invalid type of Parameter
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
												this.parentInfo
											  , InvalidConfigurationInfo.Severity.ERROR
											  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.invalidParameterType") 
													  				, typeOfParameter)
											  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_PARAMETER_TYPE)
											  ));
			}
			else
			{
				/*******************************************************
				 * Get parameter name
				 ######################################################*/
				String parameterName = _dbInsertParameterMoms.getNameOfParameter();
				
				if(typeOfParameter.equalsIgnoreCase(DbInsertConfiguration.KEY_OF_MOMS_PARAMETER))
				{
					if( (parameterName == null) || (parameterName.equals("")) )
					{
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
												this.parentInfo
											  , InvalidConfigurationInfo.Severity.ERROR
											  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.notSetParameterName")
													  				, _dbInsertParameterMoms.getNameOfColumn())
											  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_PARAMETER_NAME)
											  ));
					}
					else
					{
						// The name must be a parameter known to the parameter validator. A known
						// name is recorded once and later returned by
						// getDocumentParametersToSelect.
						helpParameter = this.parameterValidator.getParameter(parameterName);
						if(helpParameter == null)
						{
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.invalidParameterNameDoesNotExist") 
												  				, parameterName)
										  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_PARAMETER_NAME)
										  ));
						}
						else
						{
							if(!this.listOfRequestedMomsParameterNames.contains(parameterName))
							{
								this.listOfRequestedMomsParameterNames.add(parameterName);
							}
						}
					}
				}
				else if(typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER))
				{
					if( (parameterName == null) || (parameterName.equals("")) )
					{
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
													this.parentInfo
												  , InvalidConfigurationInfo.Severity.ERROR
												  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterRuntime.notSetParameterName")
														  				, _dbInsertParameterMoms.getNameOfColumn())
												  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_PARAMETER_NAME)
												  ));
						}
					
					else
					{
						// Runtime names are not checked against any definition. Each one is
						// recorded once for getParameterNamesOfRequestedParameters.
						if(!this.listOfRequestedParameterNamesFromExtensionContext.contains(parameterName))
						{
							this.listOfRequestedParameterNamesFromExtensionContext.add(parameterName);
						}
					}
				}
				else if(typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER))
				{
					
				}
			}
		}
		
		
		/*******************************************************
		 * Get formatValue
		 ######################################################*/
		boolFormatValue = _dbInsertParameterMoms.getFormatValue();
		// format-value is mandatory. When it is false, all data type, locale and format checks are
		// skipped.
		if(boolFormatValue == null)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.notSetFlagFormatValue")
												  				, _dbInsertParameterMoms.getNameOfColumn())
										  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_FORMAT_VALUE)
										  ));
		}
		else
		{
			if(boolFormatValue)
			{
				/*******************************************************
				 * Only supported datatypes are allowed
				 ######################################################*/
				
				//für M/OMS-Parameter unter den Datentypen schauen
				if(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER.equalsIgnoreCase(typeOfParameter))
				{
					// Null when the name was missing or unknown, which has already been reported.
					// The data type then stays null, so every format check and warning below is
					// skipped.
					if(helpParameter != null)
					{
						dataTypeParameter = helpParameter.getType();
						if( (dataTypeParameter == null) || (dataTypeParameter.equals("")) )
						{
							//Datatype was not set for the M/OMS-Parameter
							checkDataType = false;
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.notSetDataType")
												  				, _dbInsertParameterMoms.getNameOfColumn()) 
										  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_TYPE)
										  ));
						}
						else
						{
							// The data type is compared in lower case.
							if(!DbInsertConfiguration.ALL_DATATYPES_MOMS.contains(dataTypeParameter.toLowerCase()))
							{
								//Datatype of Moms-Parameter is not supported
								checkDataType = false;
								this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.invalidDataType")
												  				, _dbInsertParameterMoms.getNameOfColumn()
												  				, dataTypeParameter
												  				, DbInsertConfiguration.ALL_DATATYPES_MOMS) 
										  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_TYPE)
										  ));
							}
							else
							{
								checkDataType = true;
							}
						}
					}
				}
				
				//für Runtime-Parameter unter den Datentypen schauen
				else if(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER.equalsIgnoreCase(typeOfParameter))
				{
					dataTypeParameter = _dbInsertParameterMoms.getDataType();
					if( (dataTypeParameter == null) || (dataTypeParameter.equals("")) )
					{
						//Datatype was not set for the Runtime-Parameter
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterRuntime.notSetDataType")
												  				, _dbInsertParameterMoms.getNameOfColumn()) 
										  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_TYPE)
										  ));
						checkDataType = false;
					}
					else
					{
						if(!DbInsertConfiguration.ALL_DATATYPES_MOMS.contains(dataTypeParameter.toLowerCase()))
						{
							//Datatype of Runtime-Parameter is not supported
							checkDataType = false;
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterRuntime.invalidDataType")
												  				, _dbInsertParameterMoms.getNameOfColumn()
												  				, dataTypeParameter
												  				, DbInsertConfiguration.ALL_DATATYPES_MOMS) 
										  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_TYPE)
										  ));
						}
						else
						{
							checkDataType = true;
						}
					}
				} 
				
				/*** End of get the Datatypes from M/OMS/Runtime-Parameter and check, if they are allowed ***/
				
				
				/* 
				 * Check for locale-Input and locale-Output and raise error if the DbInsertParameters contains 
				 * not one of the available locales
				 */ 
				
				//fill a list with available locales
				Locale[] supportedLocales = Locale.getAvailableLocales();
				// Rebuilt for every entry that has format-value true.
				List<String> listOfLocaleStrings = new ArrayList<String>();
				for(int i = 0; i < supportedLocales.length; i++)
				{
					// Keys have the form LANGUAGE_COUNTRY in upper case, so de and DE give
					// "DE_DE". A locale without a country gives "de_", which has length 3 and is
					// dropped. A language-only value such as "de" can therefore never match. The
					// configured value is upper-cased as well, so "de_de" matches.
					String loopStringLocale = supportedLocales[i].getLanguage() 
												+ "_" 
											+ supportedLocales[i].getCountry();
						if(loopStringLocale.length() > 3)
						{
							listOfLocaleStrings.add(loopStringLocale.toUpperCase());
						}
				}
				
				
				str = _dbInsertParameterMoms.getLocaleInput();
				// An absent or empty locale is not checked.
				if( (str != null) 
					&& (!str.equals("")) )
				{
					/*******************************************************
					 * Get Nodes for "LocaleInput" and check if it is part of the cofigured
					 * locales of the JAVA-Environment 
					 ######################################################*/
					//check for locale with ignoring case
					if(!listOfLocaleStrings.contains(str.toUpperCase()))
					{
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
										this.parentInfo
									  , InvalidConfigurationInfo.Severity.ERROR
									  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.errorNotSupportedLocaleInput")
											  				, str
											  				, _dbInsertParameterMoms.getNameOfColumn()
											  				, listOfLocaleStrings) 
									  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_LOCALE_INPUT)
									  ));
					}
				}
				
				
				
				str = _dbInsertParameterMoms.getLocaleOutput();
				/*
				 * Do the steps below if "LocaleOutput" is not an empty string 
				 */
				if( (str != null) 
					&& (!str.equals("")) )
				{
					/*******************************************************
					 * Get Nodes for "LocaleOutput" and check if it is part of the cofigured
					 * locales of the JAVA-Environment... 
					 * ... in ignore case mode
					 ######################################################*/
					if(!listOfLocaleStrings.contains(str.toUpperCase()))
					{
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									this.parentInfo
								  , InvalidConfigurationInfo.Severity.ERROR
								  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.errorNotSupportedLocaleOutput")
										  				, str
										  				, _dbInsertParameterMoms.getNameOfColumn()
										  				, listOfLocaleStrings) 
								  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_LOCALE_OUTPUT)
								  ));
					}
				}
				
				
				/*******************************************************
				 * Get DataFormats input and output and check if the format string is 
				 * valid depending of the datatype
				 ######################################################*/
				if( (dataTypeParameter != null)
					&& DbInsertConfiguration.ALL_DATATYPES_4_FORMATTING.contains(dataTypeParameter.toLowerCase()))		
				{
					//Format-Strings für Input und Output auslesen
					formatStringInput = _dbInsertParameterMoms.getDataFormatInput();
					formatStringOutput = _dbInsertParameterMoms.getDataFormatOutput(); 
					
					// The checked formats depend on the type group. Date checks input and output,
					// string and float check only output, boolean and integer check both, and
					// currency only draws a warning. Boolean and integer input formats are
					// lower-cased before the lookup; all others are compared as written. Absent or
					// empty format strings are not checked.
					if(DbInsertConfiguration.DATATYPES_4_FORMATTING_DATE.contains(dataTypeParameter.toLowerCase()))
					{
						/*******************************************************
						 * Check if the attribute data-format-input is set 
						 * and contains a valid formatStringInput, if the input string is not a 
						 * emptystring
						 ######################################################*/
						if((formatStringInput != null) 
							&& (!formatStringInput.equals(""))
							)
						{
							if(!DbInsertConfiguration.VALID_FORMAT_STRINGS_4_DATE_IN.contains(formatStringInput))
							{
							//Wenn der formatStringInput nicht in der Liste der für date als InputString validen Formate vorhanden ist -> Fehlermeldung
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
										this.parentInfo
									  , InvalidConfigurationInfo.Severity.ERROR
									  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.date.errorInvalidFormatStringInput")
											  				, _dbInsertParameterMoms.getNameOfColumn()
											  				, formatStringInput
											  				, DbInsertConfiguration.VALID_FORMAT_STRINGS_4_DATE_IN) 
									  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_FORMAT_INPUT)
									  ));
							}
						}
						
						
						/*******************************************************
						 * Check if the attribute data-format-output is set 
						 * and contains a valid "formatStringOutput", if the input string is not a 
						 * emptystring
						 ######################################################*/
						if((formatStringOutput != null) 
								&& (!formatStringOutput.equals(""))
								)
						{
							if(!DbInsertConfiguration.VALID_FORMAT_STRINGS_4_DATE_OUT.contains(formatStringOutput))
							{
							//Wenn der formatStringOutput nicht in der Liste der für date als OutputString validen Formate vorhanden ist -> Fehlermeldung
								invalidConfigurationInfos.add(new InvalidConfigurationInfo(
										this.parentInfo
									  , InvalidConfigurationInfo.Severity.ERROR
									  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.date.errorInvalidFormatStringOutput")
											  				, _dbInsertParameterMoms.getNameOfColumn()
											  				, formatStringOutput
											  				, DbInsertConfiguration.VALID_FORMAT_STRINGS_4_DATE_OUT) 
									  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_FORMAT_OUTPUT)
									  ));
							}
						}
					}
					else if(DbInsertConfiguration.DATATYPES_4_FORMATTING_STRING.contains(dataTypeParameter.toLowerCase()))
					{
						/*******************************************************
						 * Check if the attribute data-format-output is set 
						 * and contains a valid "formatStringOutput", if the input string is not a 
						 * emptystring
						 ######################################################*/
						if((formatStringOutput != null) 
								&& (!formatStringOutput.equals(""))
								)
						{
							if(!DbInsertConfiguration.VALID_FORMAT_STRINGS_4_STRING_IN_OUT.contains(formatStringOutput))
							{
							//Wenn der formatStringOutput nicht in der Liste der für string als OutputString validen Formate vorhanden ist -> Fehlermeldung
								invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.string.errorInvalidFormatStringOutput")
												  				, _dbInsertParameterMoms.getNameOfColumn()
												  				, formatStringOutput
												  				, DbInsertConfiguration.VALID_FORMAT_STRINGS_4_STRING_IN_OUT) 
										  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_FORMAT_OUTPUT)
										  ));
							}
						}
					}
					else if(DbInsertConfiguration.DATATYPES_4_FORMATTING_BOOLEAN.contains(dataTypeParameter.toLowerCase()))
					{
						if((formatStringInput != null) 
								&& (!formatStringInput.equals(""))
								)
						{
							if(!DbInsertConfiguration.VALID_FORMAT_STRINGS_4_BOOLEAN_IN.contains(formatStringInput.toLowerCase()))
							{
							//Wenn der formatStringInput nicht in der Liste der für boolean als InputString validen Formate vorhanden ist -> Fehlermeldung
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
										this.parentInfo
									  , InvalidConfigurationInfo.Severity.ERROR
									  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.boolean.errorInvalidFormatStringInput")
											  				, _dbInsertParameterMoms.getNameOfColumn()
											  				, formatStringInput
											  				, DbInsertConfiguration.VALID_FORMAT_STRINGS_4_BOOLEAN_IN) 
									  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_FORMAT_INPUT)
									  ));
							validBooleanFormatStringInput = false;
							}
							else
							{
								validBooleanFormatStringInput = true;
							}
						}
						
						if((formatStringOutput != null) 
								&& (!formatStringOutput.equals(""))
								)
						{
							if(!DbInsertConfiguration.VALID_FORMAT_STRINGS_4_BOOLEAN_OUT.contains(formatStringOutput))
							{
							//Wenn der formatStringOutput nicht in der Liste der für boolean als OutputString validen Formate vorhanden ist -> Fehlermeldung
								invalidConfigurationInfos.add(new InvalidConfigurationInfo(
										this.parentInfo
									  , InvalidConfigurationInfo.Severity.ERROR
									  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.boolean.errorInvalidFormatStringOutput")
											  				, _dbInsertParameterMoms.getNameOfColumn()
											  				, formatStringOutput
											  				, DbInsertConfiguration.VALID_FORMAT_STRINGS_4_BOOLEAN_OUT) 
									  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_FORMAT_OUTPUT)
									  ));
							}
						}
					}
					else if(DbInsertConfiguration.DATATYPES_4_FORMATTING_INTEGER.contains(dataTypeParameter.toLowerCase()))
					{
						if((formatStringInput != null) 
								&& (!formatStringInput.equals(""))
								)
						{
							if(!DbInsertConfiguration.VALID_FORMAT_STRINGS_4_INTEGER_IN.contains(formatStringInput.toLowerCase()))
							{
							//Wenn der formatStringInput nicht in der Liste der für integer als InputString validen Formate vorhanden ist -> Fehlermeldung
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
										this.parentInfo
									  , InvalidConfigurationInfo.Severity.ERROR
									  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.integer.errorInvalidFormatStringInput")
											  				, _dbInsertParameterMoms.getNameOfColumn()
											  				, formatStringInput
											  				, DbInsertConfiguration.VALID_FORMAT_STRINGS_4_INTEGER_IN) 
									  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_FORMAT_INPUT)
									  ));
							}
						}
						
						if((formatStringOutput != null) 
								&& (!formatStringOutput.equals(""))
								)
						{
							if(!DbInsertConfiguration.VALID_FORMAT_STRINGS_4_INTEGER_OUT.contains(formatStringOutput))
							{
							//Wenn der formatStringOutput nicht in der Liste der für integer als OutputString validen Formate vorhanden ist -> Fehlermeldung
								invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.integer.errorInvalidFormatStringOutput")
												  				, _dbInsertParameterMoms.getNameOfColumn()
												  				, formatStringOutput
												  				, DbInsertConfiguration.VALID_FORMAT_STRINGS_4_INTEGER_OUT) 
										  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_FORMAT_OUTPUT)
										  ));
							}
						}
					}
					else if(DbInsertConfiguration.DATATYPES_4_FORMATTING_FLOAT.contains(dataTypeParameter.toLowerCase()))
					{
						if((formatStringOutput != null) 
								&& (!formatStringOutput.equals(""))
								)
						{
							if(!DbInsertConfiguration.VALID_FORMAT_STRINGS_4_FLOAT_OUT.contains(formatStringOutput))
							{
							//Wenn der formatStringOutput nicht in der Liste der für float als OutputString validen Formate vorhanden ist -> Fehlermeldung
								invalidConfigurationInfos.add(new InvalidConfigurationInfo(
										this.parentInfo
									  , InvalidConfigurationInfo.Severity.ERROR
									  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.float.errorInvalidFormatStringOutput")
											  				, _dbInsertParameterMoms.getNameOfColumn()
											  				, formatStringOutput
											  				, DbInsertConfiguration.VALID_FORMAT_STRINGS_4_FLOAT_OUT) 
									  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_FORMAT_OUTPUT)
									  ));
							}
						}
					}
					else if(DbInsertConfiguration.DATATYPES_4_FORMATTING_CURRENCY.contains(dataTypeParameter.toLowerCase()))
					{
						// Currency passes the data type check but always draws a warning here,
						// whatever formats are set.
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								this.parentInfo
							  , InvalidConfigurationInfo.Severity.WARNING
							  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.currency.notSupportedDataTypeCurrency")
									  				, _dbInsertParameterMoms.getNameOfColumn()
									  				, dataTypeParameter) 
							  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_TYPE)
							  ));
					} 
				}
				else if(checkDataType == true)
				{
					// Reached when the data type is supported but not formattable. Setting
					// format-value to true on it only draws a warning.
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								this.parentInfo
							  , InvalidConfigurationInfo.Severity.WARNING
							  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.notFormatableDataType")
									  				, _dbInsertParameterMoms.getNameOfColumn()
									  				, dataTypeParameter
									  				, DbInsertConfiguration.ALL_DATATYPES_4_FORMATTING) 
							  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_TYPE)
							  ));
				}

			} // Ende Flag "FormatValue" true
		} // FlagFormatValue auf null geprüft
		
			
		
		//*******************************************************
		 // Get value of the attribute "useDefaultValue"
		 //######################################################
		boolUseDefaultValue = _dbInsertParameterMoms.getUseDefaultValue();
		// use-default is mandatory. When it is true, default-value must be non-null; an empty
		// string is accepted.
		if(boolUseDefaultValue == null)
		{
			this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.notSetUseDefault")
												  				, _dbInsertParameterMoms.getNameOfColumn())
										  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_USE_DEFAULT)
										  ));
		}
		else
		{
			if(boolUseDefaultValue)
			{
				//*******************************************************
				 // Check if the attribute "defaultValue" is set
				 //######################################################
				defaultValue = _dbInsertParameterMoms.getDefaultValue();
				if(defaultValue == null)
				{
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											this.parentInfo
										  , InvalidConfigurationInfo.Severity.ERROR
										  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.notSetDefaultValue")
												  				, _dbInsertParameterMoms.getNameOfColumn())
										  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DEFAULT_VALUE)
										  ));
					useDefaultAndDefaultValueNotNull = false;
				}
				else
				{
					useDefaultAndDefaultValueNotNull = true;
				}
			}
		}
		
		
		
		//Check if the default value is suitable for the format input string for a boolean value
		if(useDefaultAndDefaultValueNotNull
			&& validBooleanFormatStringInput)
		{
			//splitting of the format-string into the true and false part and check the defaultValue
			int helpIntIn = formatStringInput.indexOf("/");
			
			// Splits the accepted boolean input format at its first "/": "yes/no" gives "yes" as
			// the true part and "no" as the false part. The default value must equal one of them
			// exactly, case included. This relies on the accepted format containing "/"; without
			// one, indexOf gives -1, substring(0, -1) throws, and the catch in
			// validateConfiguration reports it.
			String helpStrTrueIn = formatStringInput.substring(0, helpIntIn);
			String helptStrFalseIn = formatStringInput.substring(helpIntIn+1);
			
			if( (!defaultValue.equals(helpStrTrueIn)) &&
					(!defaultValue.equals(helptStrFalseIn)))
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									this.parentInfo
								  , InvalidConfigurationInfo.Severity.ERROR
								  , MessageFormat.format( Messages.getString("DbInsertExtensionValidator.dbInsertParameterMoms.boolean.defaultValueNotSuitableToFormatInputString")
										  				, _dbInsertParameterMoms.getNameOfColumn()
										  				, formatStringInput
										  				, defaultValue
										  				, helpStrTrueIn
										  				, helptStrFalseIn) 
								  , this.nodeResolver.resolveNode(_dbInsertParameterMoms, ATTR_DATA_TYPE)
								  ));
			}
		}
	}
		
	
	public Serializable getConfigurationObject() 
	{
		return dbInsertConfiguration;
	}

	
	 /**
	  * Get the M/OMS-Parameter which the extension uses in the result configuration object.
	  * (This is a method of the interface used in the post-validation.) 
	  * 
	  * @return List of strings. Strings are containing all names of the M/OMS-Parameters which
	  * the stack extension needs in the result of configuration saved in a list of strings.
	  * If the calling stack extension does not need additional parameters null is returned.
	  */
	 @Override
	 public List<String> getDocumentParametersToSelect()
	 {
		 // Returns null rather than an empty list when nothing was requested. Otherwise the field
		 // list itself is returned, so changes made by the caller reach this validator.
		 if(this.listOfRequestedMomsParameterNames.size() == 0)
		 {
			 return null;
		 }
		 else
		 {
			 return listOfRequestedMomsParameterNames;
		 }
	 }



	/**
	 * Here and in the other null-returning overrides, null means this extension declares nothing
	 * of that kind.
	 */
	@Override
	public List<String> getGroupChangeCausingSortParameterNames() 
	{
		return null;
	}

	
	/**
	 * Get the names of the parameters, the stack extension want to get
	 * for the extension event in which is executed.
	 * 
	 * If a extension needs some runtime parameters for the configuration
	 * it has to query them for the used events of the extension.  
	 * (This is method of the interface used in the post-validation.) 
	 * 
	 * @return List of strings. Strings are containing all names of the Runtime-Parameters which
	 * the stack extension needs for the given event.
	 * If the calling stack extension does not need additional parameters null is returned.
	 */
	 @Override
	 public List<String> getParameterNamesOfRequestedParameters(int _eventType) 
	 {
		List<String> returnList = new ArrayList<String>(); 
		
		// Needs a configuration unmarshalled by an earlier validation. Names are added once per
		// matching entry in eventsToCall: events {2, 2}, names [A] and event 2 give [A, A].
		// Returns null when the event is not listed or no runtime names were recorded.
		for(int i = 0; i < dbInsertConfiguration.getEventsToCall().length; i++)
		{
			int loopEventType = dbInsertConfiguration.getEventsToCall()[i];

			if( (loopEventType == _eventType) && (this.listOfRequestedParameterNamesFromExtensionContext != null) )
			{
				returnList.addAll(this.listOfRequestedParameterNamesFromExtensionContext);
			}
		}
		
		 if(returnList.size() == 0)
		 {
			 return null;
		 }
		 else
		 {
			 return returnList;
		 }
	 }

	 
	 @Override
	 public List<String> getParametersNamesOfStoredParameters(int _eventType) 
	 {
		 // Returns the same list for every event type. Arrays.asList gives a fixed-size list, so
		 // add or remove on it throws UnsupportedOperationException.
		 return this.listOfStoredParameterNamesInExtensionContext;
	 }
	 

	 @Override
	 public List<String> getResourceNamesOfTransientPutResources(int _eventType) 
	 {
		return null;
	 }
	 

	 @Override
	 public List<String> getResourceNamesOfRequestedResources(int _eventType) 
	 {
		return null;
	 }

	 
	 @Override
	 public List<String> getResourceNamesOfPersistentStoredResources(int _eventType) 
	 {
		return null;
	 }


	 @Override
	 public List<String> getKeyNamesOfStoredUserData(int _eventType) 
	 {
		return null;
	 }
	

	@Override
	public List<String> getKeyNamesOfRequestedUserData(int _eventType) 
	{
		return null;
	}
	
	
	/**
	 * The given configurations are ignored.
	 */
	@Override
	public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations)
	{
	}

	@Override
	public boolean canRunParallel()
	{
		// This getter and the three below need a configuration unmarshalled by a successful
		// validation.
		return this.dbInsertConfiguration.getCanRunParallel();
	}

	
	@Override
	public boolean executeInNewPass() 
	{
		return this.dbInsertConfiguration.getExecuteInNewPass();
	}
	
	@Override
	public boolean executeNextExtensionInNewPass() 
	{
		return this.dbInsertConfiguration.getExecuteNextExtensionInNewPass();
	}
	
	@Override
	public int[] getEventsToCall()
	{
		return this.dbInsertConfiguration.getEventsToCall();
	}
	
	
	private void validateUniquenessOfDbInsertParameterColumnNames(List<DbInsertParameterMoms> _listOfDbInsertParameterMoms
														  , List<DbInsertParameterConst> _listOfDbInsertParameterConst
														  , Element _element
														  )
	{
		// Column names must be unique across both lists. Const entries are registered first, then
		// M/OMS entries, so a M/OMS entry that repeats a const column is the one reported. Within
		// a list, every later repeat is reported against the first. Comparison is exact, so "ID"
		// and "id" pass. HashMap accepts a null key, so two entries without a column name also
		// count as duplicates, on top of the missing-name error.
		Map<String, DbInsertParameterConst> numberNameHashMap = new HashMap<String, DbInsertParameterConst>();
		
		DbInsertParameterConst loopDbInsertParameterConst = null;
		DbInsertParameterMoms loopDbInsertParameterMoms = null;
		
		for(int i = 0; i < _listOfDbInsertParameterConst.size(); i++)
		{
			loopDbInsertParameterConst = null;
			String columnName = "";
			loopDbInsertParameterConst = _listOfDbInsertParameterConst.get(i);
			columnName = loopDbInsertParameterConst.getNameOfColumn();
			if(!numberNameHashMap.containsKey(columnName))
			{
				numberNameHashMap.put(columnName, loopDbInsertParameterConst);
			}
			else
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
												this.parentInfo
											  , InvalidConfigurationInfo.Severity.ERROR
											  , MessageFormat.format(Messages.getString("DbInsertExtensionValidator.dbInsertParameter.equalColumnName")
													  				, columnName)
											  , this.nodeResolver.resolveNode(loopDbInsertParameterConst, ATTR_NAME_OF_COLUMN)
											  ));
			}
		}
		
		for(int i = 0; i < _listOfDbInsertParameterMoms.size(); i++)
		{
			loopDbInsertParameterMoms = null;
			String columnName = "";
			loopDbInsertParameterMoms = _listOfDbInsertParameterMoms.get(i);
			columnName = loopDbInsertParameterMoms.getNameOfColumn();
			if(!numberNameHashMap.containsKey(columnName))
			{
				// The map is typed for const entries. Storing M/OMS entries in it requires
				// DbInsertParameterMoms to be a subtype of DbInsertParameterConst.
				numberNameHashMap.put(columnName, loopDbInsertParameterMoms);
			}
			else
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
												this.parentInfo
											  , InvalidConfigurationInfo.Severity.ERROR
											  , MessageFormat.format(Messages.getString("DbInsertExtensionValidator.dbInsertParameter.equalColumnName")
													  				, loopDbInsertParameterMoms.getNameOfColumn()
													  				, numberNameHashMap.get(columnName).getNameOfColumn()
													  				, columnName)
											  , this.nodeResolver.resolveNode(loopDbInsertParameterMoms, ATTR_NAME_OF_COLUMN)
											  ));
			}
		}
	}
	
	 /**
	  * Created once and cached per validator instance. The field is assigned only after both
	  * settings succeed, so a failed creation is retried on the next call.
	  */
	 private Unmarshaller getUnmarshaller(Element _element, boolean _logToConsole) 
		throws ConfigurationException
	{			
		String logMsg = null;
		
		if (unmarshaller == null) 
		{
		    try 
			{
                Unmarshaller localUnmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();
                // Unknown elements and attributes in the XML are skipped instead of making the
                // unmarshal fail.
                localUnmarshaller.setIgnoreExtraElements(true);
                localUnmarshaller.setIgnoreExtraAttributes(true);
                unmarshaller = localUnmarshaller;
            }
		    catch (Exception e) 
		    {
                logMsg = "Error it was not possible to create a Unmarshaller. Error: " + e.toString();
                if(_logToConsole)
                {
                	System.err.println(logMsg);
                }
                throw new ConfigurationException(logMsg, e);
            }
        }
		
		return unmarshaller;
	}
	 
	 
	 /**
	  * Finds exactly one element named _tagNameOfElement anywhere below _element and unmarshals it
	  * with Castor. getElementsByTagName searches all descendants, not only direct children. Zero
	  * or several matches, a failed unmarshal and a null result all end in a
	  * ConfigurationException. logToConsole is fixed to false, so nothing is printed. The cast to
	  * T is unchecked, so a wrong type only shows up where the caller uses the result.
	  */
	 private final <T> T getObjectFromDomElement(T _requestedObject, Element _element, String _tagNameOfElement) 
		throws ConfigurationException
	{
		T _localObjectFromDomElement = null;
		boolean logToConsole = false;
		String logMsg = null;
		
		NodeList nodeList = _element.getElementsByTagName(_tagNameOfElement);          
		
		int lengthOfNodeList = nodeList.getLength();
		if (lengthOfNodeList != 1) 
		{

			if(lengthOfNodeList == 0)
			{
				logMsg = "Element [" + _element.toString() + "] does contain zero child element " 
				+ _tagNameOfElement + ".";
				if(logToConsole)
				{
					System.err.println(logMsg);
				}
				throw new ConfigurationException(logMsg);				
			}
			else
			{
				// With several matches the message is built here and thrown after this if-else.
				logMsg = "Element [" + _element.toString() + "] does contain too much ('" 
				  + lengthOfNodeList + "') child elements, but it should contain only"
				  + " one child-element." ;
			}
			if(logToConsole)
			{
				System.err.println(logMsg);
			}
			throw new ConfigurationException(logMsg);
		}
		
		//the unmarshaller expects the found child element, not the passed element itself
		_element = (Element) nodeList.item(0);
		
		try
		{
        	//unmarshall the defined element for the requested type
			Unmarshaller unmarshaller = this.getUnmarshaller(_element, logToConsole);
			_localObjectFromDomElement = (T) unmarshaller.unmarshal(_element);	
		
			//check if Object could be unmarshalled
	        if (_localObjectFromDomElement == null) 
	        {
	            logMsg = "No" + _tagNameOfElement + " present in DOM Element ["
		            + _element.toString() + "].";
	            if(logToConsole)
				{
					System.err.println(logMsg);
				}
				// This exception is itself caught below and wrapped again with the "Error getting"
				// message.
				throw new ConfigurationException(logMsg);
	        }
	        return _localObjectFromDomElement;
        } 
		catch (Exception e) 
		{
			logMsg = "Error getting " + _tagNameOfElement + " from DOM element ["
	            + _element.toString()
	            + "]. Error: " + e.toString();
			if(logToConsole)
			{
				System.err.println(logMsg);
			}
			throw new ConfigurationException(logMsg, e);
        }
	}
	
	
	
	/**
	 * Writes the three collected name lists to standard output, numbered from 1.
	 */
	private void printLists()
	{
		System.out.println("M/OMS-Parameter: ");
		System.out.println("================");
		for(int i = 0; i < this.listOfRequestedMomsParameterNames.size(); i++)
		{
			System.out.println("Nr." + (i+1) + ": " + this.listOfRequestedMomsParameterNames.get(i));
		}
		
		System.out.println("");
		System.out.println("Runtime-Parameter: ");
		System.out.println("==================");
		for(int i = 0; i < this.listOfRequestedParameterNamesFromExtensionContext.size(); i++)
		{
			System.out.println("Nr." + (i+1) + ": " + this.listOfRequestedParameterNamesFromExtensionContext.get(i));
		}
		
		System.out.println("");
		System.out.println("Const-Parameter: ");
		System.out.println("================");
		for(int i = 0; i < this.listOfDefinedConstParameterNames.size(); i++)
		{
			System.out.println("Nr." + (i+1) + ": " + this.listOfDefinedConstParameterNames.get(i));
		}
	}




	/**
	 * @param resolver the URI resolver
	 */
	@Override
	public void setURIResolver(URIResolver resolver)
	{
		
	}
	
	@Override
	public List<String> getGroupNames()
	{
		return null;
	}
	
	@Override
	public final void setName(String name)
	{
	}
	
	@Override
	public void setGroupName(String name)
	{
	}
	
	@Override
	public Collection<String> getGroupNamesForGroupStartEvents()
	{
		return null;
	}

	@Override
	public Collection<String> getGroupNamesForGroupEndEvents()
	{
		return null;
	}
	
	@Override
	public List<String> getMomsParametersToUpdate(int eventType)
	{
		return null;
	}
	
	@Override
	public List<String> getCollectFileParametersToUpdate(int eventType)
	{
		return null;
	}
	
	@Override
	public List<String> getStackRunParametersToUpdate(int eventType)
	{
		return null;
	}
	
}
