package de.dorrevia.moms.configuration.validator.stack.archive;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.AnyNodeToElement;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicArchiveConfiguration;
import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicAspect;
import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicAspectDefault;
import de.dorrevia.moms.configuration.extension.stack.archive.model.CommonAspect;
import de.dorrevia.moms.configuration.extension.stack.archive.model.PartOfFileName;
import de.dorrevia.moms.configuration.extension.stack.archive.model.PartOfFileNameDefault;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Node;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.URIResolver;

import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validator class to perform validations for the configuration of the BasicArchiveExtension.
 * 
 * 
 */
public class BasicArchiveValidator implements StackExtensionConfigurationValidator
{
    private static final long serialVersionUID = 1L;

    /*
     * Name of the extension to validate 
     */
    public static final String BASIC_ARCHIVE_EXTENSION_CLASS_NAME = "de.dorrevia.moms.server.stack.extension.extensions.archive.BasicArchiveExtension";

    /* 
     * XML-attribute names of the common aspects
     */
    private static final String ATTR_COMMON_ASPECTNAME = "name";
    /**
     * Both common-aspect attribute names are passed as the second argument of
     * NodeResolver.resolveNode, so a report points at that attribute of the offending
     * common-aspect node: name problems at the name attribute, datatype problems at the datatype
     * attribute.
     */
    private static final String ATTR_COMMON_DATATYPE = "datatype";
    
    /* 
     * xml attribute names of the aspects (of the archived file)
     */
    private static String ATTR_PARAMETER_NAME       = "parameter-name";
    private static String ATTR_ASPECT_NAME          = "aspect-name";
    private static String ATTR_FORMAT_VALUE         = "format-value";
    /**
     * Besides the aspect's own data-type attribute, this name is also the target for errors about
     * the parameter's datatype, for warnings about unformattable or currency types, and for a
     * boolean default value that fits neither half of the input format.
     */
    private static String ATTR_DATA_TYPE            = "data-type"; 
    private static String ATTR_LOCALE_INPUT         = "locale-input";
    private static String ATTR_DATA_FORMAT_INPUT    = "data-format-input";   
    private static String ATTR_LOCALE_OUTPUT        = "locale-output";
    private static String ATTR_DATA_FORMAT_OUTPUT   = "data-format-output";
    private static String ATTR_USE_DEFAULT          = "use-default";
    /**
     * Used for missing default values; in those reports it is also passed to the
     * InvalidConfigurationInfo constructor as a further argument, together with true, next to the
     * resolved node.
     */
    private static String ATTR_DEFAULT_VALUE        = "default-value";
    
    /* 
     * XML-attribute names of the file name parts
     *
     */
    private static String ATTR_FILENAME_NUMBER  = "number";
    /**
     * File-name parts use the same attribute spelling as common-aspect names but keep their own
     * constant, so changing one does not change the other.
     */
    private static String ATTR_FILENAME_NAME    = "name";
    private static String ATTR_FILENAME_PARAMETER_TYPE = "parameter-type";
    /**
     * Target attribute when the type key given for a file-name part's default value is missing or
     * is not one of the accepted parameter type keys.
     */
    private static String ATTR_FILENAME_PARAMETER_TYPE_DEFAULT = "parameter-type-of-default-value";

    /**
     * Points at the caller's collection once validateConfiguration has started; it is null before
     * that, so the instance helpers that add reports to it (uniqueness check, common-aspect check,
     * parsing) may only run after it is set. Being transient, it is not written when the object is
     * serialized.
     */
    private transient Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
    /**
     * Set together with invalidConfigurationInfos at the start of validateConfiguration and used
     * by the instance helpers to point each report at a node; the static validators take their
     * resolver as a parameter instead.
     */
    private transient NodeResolver nodeResolver;

    
    /* 
     * Helpful index structure (HashMap), which is fillt with infos of the "common-aspects" part of the configuration. With this internal structure it
     * is faster to find aspect and get its attributes.
     */
    private Map<String, CommonAspect> mapOfCommonAspects = new HashMap<String, CommonAspect>();

    /* 
     * holds the deserialized global configuration of the supervised archive extension
     */
    private BasicArchiveConfiguration basicArchiveConfiguration = null;
    /**
     * The common configuration to parse. It is either the first matching one passed to
     * setCommonStackExtensionConfigurations, or, when validateConfiguration gets no stack, the
     * passed extension configuration itself. When it is null, getCommonArchiveAspects builds an
     * empty BasicArchiveConfiguration instead of parsing.
     */
    private CommonStackExtensionConfiguration commonStackExtensionConfiguration;
    

    /*
     * valid return values of the validation
     */
    enum AspectValueValidationResult {
        /**
         * Only VALIDATION_OK produces no report in validateCommonAspects; every other value is
         * turned into exactly one error there.
         */
        VALIDATION_OK,
        ASPECT_NOT_EXIST,
        ASPECT_VALIDATION_NOT_POSSIBLE,
        DATATYPE_UNKNOWN,
        NOT_SET_DATATYPE,
        NOT_SET_NAME
    }


	/**
     * Method checks the uniqueness of the names of all aspects of the configuration, and fills the hasmap of aspects (that can be
     * validated to make the validation of other archive parts easier).
     * 
     * @return 	true: All names of the aspects are unique.
     * 			false otherwise
     */
    private boolean checkUniquenessAndInitHashMap()
    {
        CommonAspect loopAspect = null;
        String loopNameOfAspect = null;
        boolean allAspectsUnique = true;
        
        // init hash map
        this.mapOfCommonAspects.clear();
        // The list is walked by index and fetched again from the configuration on every pass; the
        // caller only gets here when it is non-null and non-empty. Example: names A, B, A put A
        // and B into the map, report one duplicate error for the second A and return false; the
        // first A stays in the map.
        for (int i = 0; i < basicArchiveConfiguration.getListOfCommonAspects().size(); i++)
        {
            loopAspect = basicArchiveConfiguration.getListOfCommonAspects().get(i);
            loopNameOfAspect = loopAspect.getName();
        
            // A null or empty name is reported but does not clear allAspectsUnique, so an unnamed
            // aspect alone does not block validateCommonAspects; it is never put into the map and
            // therefore gets no datatype check.
            if (loopNameOfAspect != null && !loopNameOfAspect.equals(""))
            {
                if (!this.mapOfCommonAspects.containsKey(loopNameOfAspect))
                    this.mapOfCommonAspects.put(loopNameOfAspect, loopAspect);
                else
                {
                    allAspectsUnique = false;
                    // The node resolved here is the later duplicate, so the error marks the second
                    // and any further occurrence, while the first one, kept in the map, is not
                    // reported.
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    null,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(Messages.getString("AspectValidator.duplicateAspectName"),
                                            loopNameOfAspect),
                                    this.nodeResolver.resolveNode(loopAspect, ATTR_COMMON_ASPECTNAME)));
                }
            }
            else
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                null,
                                InvalidConfigurationInfo.Severity.ERROR,
                                Messages.getString("AspectValidator.notSetAspectName"),
                                this.nodeResolver.resolveNode(loopAspect, ATTR_COMMON_ASPECTNAME)));
            }
        }
        
        // False only on a duplicate name; the caller then skips every datatype check of the common
        // aspects and adds one generic error instead.
        return allAspectsUnique;
    }
    

    /**
     * Method validates the aspects defined in the "common-aspects" part of the archive configuration.
     *       
     */
    private void validateCommonAspects()
    {
        CommonAspect        loopAspect = null;
        String              loopAspectName = null;
        AspectValueValidationResult loopAspectValueValidationResult = null;

        // Keys are copied into an array before looping; their order comes from the HashMap, so
        // reports do not follow the order of the aspects in the configuration.
        String[] allAspectNames = this.mapOfCommonAspects.keySet().toArray(new String[this.mapOfCommonAspects.size()]);
        for (int i = 0; i < allAspectNames.length; i++)
        {
            // Each key came from this map, so the lookup finds an aspect, and the name passed on
            // is the non-empty name checkUniquenessAndInitHashMap stored as key.
            loopAspect = this.mapOfCommonAspects.get(allAspectNames[i]); 
            loopAspectName = loopAspect.getName();
            loopAspectValueValidationResult = validateCommonAspect(loopAspectName);
            
            // Each non-OK result adds one error; DATATYPE_UNKNOWN and NOT_SET_DATATYPE point at
            // the datatype attribute, all other cases at the name attribute.
            switch (loopAspectValueValidationResult)
            {
                case ASPECT_NOT_EXIST:
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            null,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("AspectValidator.aspectNotExist"),
                                                 loopAspectName),
                            this.nodeResolver.resolveNode(loopAspect, ATTR_COMMON_ASPECTNAME)));
                    break;
                    
                // This result stands for any exception raised inside validateCommonAspect; the
                // report names the aspect but carries nothing about the exception.
                case ASPECT_VALIDATION_NOT_POSSIBLE:
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            null,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("AspectValidator.validationNotPossible"),
                                                 loopAspectName),
                            this.nodeResolver.resolveNode(loopAspect, ATTR_COMMON_ASPECTNAME)));
                    break;
                    
                // Unlike the other cases, this message takes two arguments: the rejected datatype
                // first, then the aspect name.
                case DATATYPE_UNKNOWN:
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            null,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("AspectValidator.unknownDataType"),
                                                 loopAspect.getDatatype(),
                                                 loopAspectName),
                            this.nodeResolver.resolveNode(loopAspect, ATTR_COMMON_DATATYPE)));
                    break;
                    
                case NOT_SET_DATATYPE:
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            null,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("AspectValidator.notSetDataType"),
                                                 loopAspectName),
                            this.nodeResolver.resolveNode(loopAspect, ATTR_COMMON_DATATYPE)));
                    break;
                    
                case NOT_SET_NAME:
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            null,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("AspectValidator.notSetName"),
                                                 loopAspectName),
                            this.nodeResolver.resolveNode(loopAspect, ATTR_COMMON_ASPECTNAME)));
                    break;
                    
                // VALIDATION_OK lands here and adds nothing.
                default:
                    break;
            }
        }
    }

    
    /**
     * Method validates the content of one common aspect.
     *
     * @param _aspectName   name of the common aspect to validate
     * @return  <b>VALIDATION_OK</b> - if the validation has been successful<br>
     *          <b>ASPECT_NOT_EXIST</b> - no aspect with the requested name found<br>
     *          <b>ASPECT_VALIDATION_NOT_POSSIBLE</b> - the validation failed with an exception<br>
     *          <b>DATATYPE_UNKNOWN</b> - the datatype of the aspect is unknown<br>
     *          <b>NOT_SET_DATATYPE</b> - datatype of the aspect has not been set in the configuration<br>
     *          <b>NOT_SET_NAME</b> - name of the aspect has not been set in the configuration
     */
    private AspectValueValidationResult validateCommonAspect(String _aspectName)
    {     
        // Any exception from the lookups or getters becomes ASPECT_VALIDATION_NOT_POSSIBLE instead
        // of leaving this method, so one broken aspect cannot stop the loop over the others.
        try
        {
            // Checks run in a fixed order and return on the first failure, so each aspect yields
            // at most one result; an aspect with datatype "text" gets DATATYPE_UNKNOWN and nothing
            // more.
            if (!this.mapOfCommonAspects.containsKey(_aspectName))
                return AspectValueValidationResult.ASPECT_NOT_EXIST;
            
            CommonAspect aspect = this.mapOfCommonAspects.get(_aspectName);
            
            // check name and datatype
            String aspectName = aspect.getName();
            if (aspectName == null || aspectName.equals(""))
                return AspectValueValidationResult.NOT_SET_NAME;
            
            String aspectDataType = aspect.getDatatype();
            if (aspectDataType == null || aspectDataType.equals(""))
                return AspectValueValidationResult.NOT_SET_DATATYPE;
            
            // Six fixed type names, compared case-insensitively: "Integer" or "TIMESTAMP" pass,
            // "int" returns DATATYPE_UNKNOWN. This list is separate from the ALL_VALID_DATATYPES
            // list used by the static aspect checks, so adding a type to one does not add it to
            // the other.
            if (!aspectDataType.equalsIgnoreCase("character")
                    && !aspectDataType.equalsIgnoreCase("integer") 
                    && !aspectDataType.equalsIgnoreCase("long")
                    && !aspectDataType.equalsIgnoreCase("float")
                    && !aspectDataType.equalsIgnoreCase("boolean")
                    && !aspectDataType.equalsIgnoreCase("timestamp")
                )
            {
                return AspectValueValidationResult.DATATYPE_UNKNOWN;
            }
        }
        catch(Exception _ex)
        {
            return AspectValueValidationResult.ASPECT_VALIDATION_NOT_POSSIBLE;
        }
               
        return AspectValueValidationResult.VALIDATION_OK;
    }



    /**
     * Returns whatever the last validateConfiguration left: null before the first run, an empty
     * BasicArchiveConfiguration when no matching common configuration was selected, and the
     * previous value when parsing failed, since the field is only assigned on success.
     */
    public Serializable getConfigurationObject()
    {
        return basicArchiveConfiguration;
    }
    
    /**
     * Set by setCommonStackExtensionConfigurations when a second matching configuration appears.
     * Nothing in this class sets it back to false, so every later validateConfiguration on the
     * same instance reports the error and returns early.
     */
    private boolean multipleCommonExtensionConfigurationsFound = false;

    @Override
    public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> _commonStackExtensionConfigurations)
    {
        // Only entries whose class name equals BASIC_ARCHIVE_EXTENSION_CLASS_NAME count; the first
        // is kept and each further one only raises the flag. The field is not cleared before the
        // loop, so a configuration kept by an earlier call, or set by validateConfiguration,
        // already counts as the first match.
        for (CommonStackExtensionConfiguration commonStackExtensionConfiguration : _commonStackExtensionConfigurations)
        {
        	// check class name:
        	if (commonStackExtensionConfiguration.getClassName().equals(BASIC_ARCHIVE_EXTENSION_CLASS_NAME))
        	{
        		if (this.commonStackExtensionConfiguration != null)
        		{
        			multipleCommonExtensionConfigurationsFound = true;
        		}
        		else
        		{
        			this.commonStackExtensionConfiguration = commonStackExtensionConfiguration;
        		}
        	}
        }
    }
     
    /**
     * Static entry point for per-stack aspect checks: plain aspects run before default aspects,
     * and each list is skipped when null or empty. Results are the reports added to
     * _invalidConfigurationInfos and the names appended to _listOfRequestedMomsParameterNames by
     * plain aspects and to _listOfDefinedConstParameterNames by default aspects. Aspect names are
     * looked up through _basicArchiveConfiguration, which must be non-null whenever an aspect in
     * either list has a name.
     */
    public static void validateAllAspects(BasicArchiveConfiguration _basicArchiveConfiguration,
                                	Element _element,
                                    Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
                                    NodeResolver _nodeResolver,
                                    String _parentInfo,
                                    ParameterValidator _parameterValidator,
                                    Map<String, List<String>> _mapOfDataTypeList,
                                    List<BasicAspect> _listOfBasicAspects,
                                    List<BasicAspectDefault> _listOfBasicAspectsDefault,
                                    List<String> _listOfRequestedMomsParameterNames,
                                    List<String> _listOfDefinedConstParameterNames
                                    )
    {
        if (_listOfBasicAspects != null && _listOfBasicAspects.size() > 0)
        {
            validateBasicAspectArray(_listOfBasicAspects,
                              _basicArchiveConfiguration,
                              _element,
                              _invalidConfigurationInfos,
                              _nodeResolver,
                              _parameterValidator,
                              _mapOfDataTypeList,
                              _parentInfo,
                              _listOfRequestedMomsParameterNames);
        }
        
        // Runs whether or not the plain-aspect checks above reported anything; the two lists are
        // checked independently.
        if (_listOfBasicAspectsDefault != null 
                && _listOfBasicAspectsDefault.size() > 0)
        {
            validateBasicAspectDefaultArray(_listOfBasicAspectsDefault,
                                     _basicArchiveConfiguration,
                                     _element,
                                     _invalidConfigurationInfos,
                                     _nodeResolver,
                                     _mapOfDataTypeList,
                                     _parentInfo,
                                     _listOfDefinedConstParameterNames);
        }
    }
    
    /**
     * Like Charset.isSupported, but a syntactically illegal name, such as one containing a space,
     * yields false instead of an IllegalCharsetNameException.
     */
    public static boolean isSupportedCharset(String _charsetName)
    {
        // Only IllegalCharsetNameException is mapped to false; a null name still makes
        // Charset.isSupported throw IllegalArgumentException out of this method. Example: "UTF-8"
        // gives true, "no such" with its space gives false.
        try
        {
            return Charset.isSupported(_charsetName);
        }
        catch (IllegalCharsetNameException e)
        {
            return false;
        }
    }
    
    private static List<String> getListOfDataType(String _nameOfDataTypeList)
    {
        // Looks the list up by name in the static BasicArchiveConfiguration.MAP_OF_DATATYPE_LIST.
        // An unknown name throws IllegalArgumentException; none of the validators in this class
        // catch it, so a misspelt list name stops the static validation with an exception instead
        // of a report.
        if (BasicArchiveConfiguration.MAP_OF_DATATYPE_LIST.containsKey(_nameOfDataTypeList))
        {
            return BasicArchiveConfiguration.MAP_OF_DATATYPE_LIST.get(_nameOfDataTypeList);
        }
        else
        {
            throw new IllegalArgumentException(_nameOfDataTypeList + " not mapped in BasicArchiveConfiguration.MAP_OF_DATATYPE_LIST.");
        }
    }
        
    private static List<String> getListOfDataType(String _nameOfDataTypeList, Map<String, List<String>> _mapOfDataTypeList)
    {
        // The caller's map takes precedence: a key present there wins even if its list is shorter
        // than the static one, and only missing keys fall back to the static map. Example: a map
        // holding only "ALL_VALID_DATATYPES" replaces that one list and leaves every formatting
        // list to the static defaults.
        if (_mapOfDataTypeList.containsKey(_nameOfDataTypeList))
        {
            return _mapOfDataTypeList.get(_nameOfDataTypeList);
        }
        else
        {
            return getListOfDataType(_nameOfDataTypeList);
        }
    }
        
    private static void validateBasicAspectDefaultArray(List<BasicAspectDefault> _listOfBasicAspectsDefault,
            BasicArchiveConfiguration _basicArchiveConfiguration,
            Element _element,
            Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
            NodeResolver _nodeResolver,
            Map<String, List<String>> _mapOfDataTypeList,
            String _parentInfo,
            List<String> _listOfDefinedConstParameterNames)
    {
        // Elements are checked one after another with the same shared lists, so a name an earlier
        // element already added to _listOfDefinedConstParameterNames is not added again.
        for (int i = 0; i < _listOfBasicAspectsDefault.size(); i++)
        {
            validateBasicAspectDefault(_listOfBasicAspectsDefault.get(i),
                    _basicArchiveConfiguration,
                    _element,
                    _invalidConfigurationInfos,
                    _nodeResolver,
                    _mapOfDataTypeList,
                    _parentInfo,
                    _listOfDefinedConstParameterNames);
        }
    }
    
    private static void validateBasicAspectArray(List<BasicAspect> _listOfBasicAspects,
            BasicArchiveConfiguration _basicArchiveConfiguration,
            Element _element, 
            Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
            NodeResolver _nodeResolver,
            ParameterValidator _parameterValidator,
            Map<String, List<String>> _mapOfDataTypeList,
            String _parentInfo,
            List<String> _listOfRequestedMomsParameterNames)
    {
        // Each plain aspect is checked in full; reports add up across elements, and
        // _listOfRequestedMomsParameterNames collects each existing parameter name once.
        for (int i = 0; i < _listOfBasicAspects.size(); i++)
        {
            validateBasicAspect(_listOfBasicAspects.get(i),
                    _basicArchiveConfiguration,
                    _element,
                    _invalidConfigurationInfos,
                    _nodeResolver,
                    _parameterValidator,
                    _mapOfDataTypeList,
                    _parentInfo,
                    _listOfRequestedMomsParameterNames);
        }
    }
    
    
    /**
     * Method to validate the complete configuration.
     */
    @Override
    public void validateConfiguration(Element _element, 
                                      NodeResolver _nodeResolver,
                                      ExtensionConfiguration _extensionConfiguration,
                                      ParameterValidator _parameterValidator, 
                                      PrintingParameterValidator printingParameterValidator,
                                      Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
                                      Stack _stack,
                                      Configuration configuration)
    {
        // without a stack the passed configuration is the common stack extension configuration
        if (_stack == null)
        	this.commonStackExtensionConfiguration = (CommonStackExtensionConfiguration)_extensionConfiguration;

        // These two must be stored before any instance helper runs, since every helper below adds
        // reports to this collection and resolves nodes through this resolver.
        this.invalidConfigurationInfos = _invalidConfigurationInfos;
        this.nodeResolver = _nodeResolver;
        
    	// With more than one matching common configuration, nothing is parsed or checked; the
    	// single error points at the passed extension configuration, and basicArchiveConfiguration
    	// keeps its previous value.
    	if (multipleCommonExtensionConfigurationsFound)        		
    	{
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    null,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("AspectValidator.multipleCommonStackExtensionConfigurationsFound"), BASIC_ARCHIVE_EXTENSION_CLASS_NAME),
                    this.nodeResolver.resolveNode(_extensionConfiguration, null)));
            return;
    	}

    	// Parses the selected common configuration into basicArchiveConfiguration; a parsing
    	// failure is reported inside and does not stop this method, which then works on whatever
    	// the field holds.
    	getCommonArchiveAspects(_extensionConfiguration);

    		
        // First check uniqueness of aspect names from the configuration and fill the hashtable
        // of common-aspects. Then validate the single aspects.
        boolean existListAspects = false;
       
        // existListAspects is true only for a parsed configuration with at least one common
        // aspect. Example: on a first run whose parsing failed, the field is still null, so no
        // aspect check runs and the parse error is the only report.
        if (basicArchiveConfiguration != null && basicArchiveConfiguration.getListOfCommonAspects() != null && basicArchiveConfiguration.getListOfCommonAspects().size() > 0)
            existListAspects = true;
        else
            existListAspects = false;
        
        // Any runtime exception from the checks below becomes one generic validationNotPossible
        // error on the extension configuration instead of leaving validateConfiguration.
        try
        {
                // validate common-aspects and init internal facilities
            if (existListAspects) 
            {
             // check uniqueness and init aspects hash map for faster access (for the following validation)
                boolean state = checkUniquenessAndInitHashMap();
                // Datatype checks run only when every name is unique. Example: two aspects named
                // A, one with datatype "integer" and one with "text", give a duplicate-name error
                // and a generic validationNotPossible error, but "text" is not reported as
                // unknown.
                if (state)
                    validateCommonAspects();
                else
                {
                    // Added on top of the duplicate-name errors; it names no aspect and points at
                    // the extension configuration as a whole.
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            null,
                            InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("AspectValidator.validationNotPossible"),
                            this.nodeResolver.resolveNode(_extensionConfiguration, null)));
                }
            }
        }
        catch(Exception _ex)
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    null,
                    InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("AspectValidator.validationNotPossible"),
                    this.nodeResolver.resolveNode(_extensionConfiguration, null)));
        }       
    }
    
    private void getCommonArchiveAspects(ExtensionConfiguration _extensionConfiguration)
    {
        try
        {
            // get the common-archive-aspects of the "archive-extension"-configuration
            Element commonStackExtensionConfigurationElement = getCommonStackExtensionConfiguration(_extensionConfiguration);
            // No common configuration selected: an empty BasicArchiveConfiguration is used instead
            // of parsing, so the field is not null after this step.
            if (commonStackExtensionConfigurationElement == null)
            {
                this.basicArchiveConfiguration = new BasicArchiveConfiguration();
            }
            else
            {
                // The current field value only fixes the generic result type; the element looked
                // for is "BasicArchiveConfiguration" anywhere below the common configuration
                // element, and the field is replaced only if unmarshalling succeeds.
                this.basicArchiveConfiguration = getObjectFromDomElement(this.basicArchiveConfiguration,
                                                                commonStackExtensionConfigurationElement,
                                                                "BasicArchiveConfiguration",
                                                                "/de/dorrevia/moms/castor/mappings/configuration-castor-mapping.xml");
            }
        }
        catch(ConfigurationException _ex)
        {
            // The stack trace goes to standard error in addition to the report; the report text
            // falls back to the exception's simple class name when the exception has no message.
            _ex.printStackTrace();
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    "",
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format( 
                            Messages.getString("BasicArchiveValidator.throwConfigurationException"),
                            _ex.getMessage() == null ? _ex.getClass().getSimpleName() : _ex.getMessage()),
                    this.nodeResolver.resolveNode(_extensionConfiguration, null)));
        }
    }

    private Element getCommonStackExtensionConfiguration(ExtensionConfiguration _extensionConfiguration) throws ConfigurationException
    {
        // With no common configuration selected it returns null, and the caller falls back to an
        // empty configuration. Otherwise AnyNodeToElement turns the stored extension-configuration
        // node into an Element, and any ConfigurationException it throws is passed on to the
        // caller.
        if (this.commonStackExtensionConfiguration == null)
            return null;
        
        return AnyNodeToElement.getElement(this.commonStackExtensionConfiguration.getExtensionConfiguration());
    }

    /**
     * Finds exactly one element with the given tag name below _element and unmarshals it with the
     * cached Castor unmarshaller; _requestedObject is only used to infer T. Every failure leaves
     * as ConfigurationException: zero matches, several matches, a null result, or any exception
     * from creating the unmarshaller or from unmarshalling.
     */
    private final <T> T getObjectFromDomElement(T _requestedObject, Element _element, String _tagNameOfElement, String _mappingPath) throws ConfigurationException
    {
        T _localObjectFromDomElement = null;
        // logToConsole is a local fixed to false, so every System.err line guarded by it stays
        // silent, and the messages reach the caller only through the exceptions.
        boolean logToConsole = false;
        
        // getElementsByTagName searches all descendants, not only direct children, so a nested
        // element with the same tag also counts toward the one-match rule.
        NodeList nodeList = _element.getElementsByTagName(_tagNameOfElement);
        int lengthOfNodeList = nodeList.getLength();
        // Exactly one match is accepted; zero matches and two or more each throw with their own
        // message.
        if (lengthOfNodeList != 1)
        {
            if (lengthOfNodeList == 0) // number of child-nodes with name "_tagNameOfElement" is zero
            {
                String logMsg = "Element [" +  _element.toString() + "] does contain " + "zero" + " child element " + _tagNameOfElement + ".";
                if (logToConsole) System.err.println(logMsg);
                throw new ConfigurationException(logMsg);
            }
            else // number of child-nodes with name "_tagNameOfElement" is greater than 1
            {
                String logMsg = "Element [" + _element.toString() + "] does contain too much ('" + lengthOfNodeList + "') child elements, but it should contain only one child-element.";
                if (logToConsole) System.err.println(logMsg);
                throw new ConfigurationException(logMsg);
            }
        }
        // _element is reused to hold the single match, so later messages describe the matched
        // element, not the one passed in.
        _element = (Element)nodeList.item(0); // result

        // get configuration object
        try
        {
            // get the castor-object from an xml-element
            Unmarshaller unmarshaller = getUnmarshaller(_mappingPath, _element, logToConsole);
            // The cast to T is unchecked because T is erased at run time; a result of another type
            // is only detected where the caller assigns it.
            _localObjectFromDomElement = (T)unmarshaller.unmarshal(_element);

            if (_localObjectFromDomElement == null)
            {
                // This ConfigurationException is thrown inside the try, so the catch below wraps
                // it once more, and the caller sees the "Error getting" message with this one as
                // its cause.
                String logMsg = "No" + _tagNameOfElement + " present in DOM Element [" +  _element.toString() + "].";
                if (logToConsole) System.err.println(logMsg);
                throw new ConfigurationException(logMsg);
            }
            return _localObjectFromDomElement;

        }
        catch (Exception _ex2)
        {
            String logMsg = "Error getting " + _tagNameOfElement + " from DOM element [" + _element.toString() + "]. Error: " + _ex2.toString();
            if (logToConsole) System.err.println(logMsg);
            // Wraps every other failure, keeping the original exception as cause.
            throw new ConfigurationException(logMsg, _ex2);
        }
    }
    
    /**
     * Created on first use and then reused by every later parse on this instance, including
     * getCommonStackExtensionConfigurationObject.
     */
    private Unmarshaller unmarshaller = null;
    /**
     * _mappingPath appears only in the error message; the unmarshaller itself comes from
     * CastorMappingFactory.getConfigurationUnmarshaller whatever path is passed.
     */
    private Unmarshaller getUnmarshaller(String _mappingPath, Element _element, boolean _logToConsole) throws ConfigurationException
    {
        String logMsg = null; 
        
        if (unmarshaller == null)
        {
            try
            {
                Unmarshaller localUnmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();
                // Extra XML elements and attributes that the Castor mapping does not know are
                // skipped instead of failing the unmarshal.
                localUnmarshaller.setIgnoreExtraElements(true);
                localUnmarshaller.setIgnoreExtraAttributes(true);
                // The field is assigned only after both settings are made, so a failure leaves it
                // null and the next call tries again.
                unmarshaller = localUnmarshaller;
            }
            catch (Exception _ex)
            {
                logMsg = "Error it was not possible to create a Unmarshaller (mapping-url='" + _mappingPath + "'). Error: " + _ex.toString();
                if (_logToConsole) System.err.println(logMsg);
                throw new ConfigurationException(logMsg, _ex);
            }
        }        
        
        return unmarshaller;
    }
        
    
  
    /**
     * Method gets a castor-object of a common-archive-extension configuration.
     * 
     * @param _basicArchiveConfiguration        only used as type hint for the result
     * @param _commonStackExtensionConfiguration <b>mandatory</b><br>
     *                                           CommonStackExtensionConfiguration object      
     * 
     * @return castor-representation of BasicArchiveConfiguration or null, if 
     *         the configuration could not be read
     */
    public BasicArchiveConfiguration getCommonStackExtensionConfigurationObject(BasicArchiveConfiguration _basicArchiveConfiguration,
                                                                                CommonStackExtensionConfiguration _commonStackExtensionConfiguration)
    {
        BasicArchiveConfiguration commonStackExtensionConfigurationObject;
        
        try
        {
            // Unlike getCommonArchiveAspects, this neither reads nor writes the
            // basicArchiveConfiguration field and reports nothing: a ConfigurationException from
            // AnyNodeToElement or from parsing both end in a null result.
            commonStackExtensionConfigurationObject = getObjectFromDomElement(_basicArchiveConfiguration,
                    AnyNodeToElement.getElement(_commonStackExtensionConfiguration.getExtensionConfiguration()),
                    "BasicArchiveConfiguration",
                    "/de/dorrevia/moms/castor/mappings/configuration-castor-mapping.xml");
            return commonStackExtensionConfigurationObject;
        }
        catch (ConfigurationException _ex)
        {
            return null;
        }
    }  


    /**
     * Merges default parts and dynamic parts into one map keyed by number, then checks the sorted
     * numbers for a start at 1 and for gaps. Default parts go in first, so on a clash the default
     * part keeps the number and the dynamic part is reported. Numbers below 1 are passed over in
     * the sequence checks; the per-part validators report them.
     */
    private static void validateNumberingOfAllFileNameParameter(List<PartOfFileName> _listPartOfFileName,
            List<PartOfFileNameDefault> _listPartOfFileNameDefault,
            Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
            NodeResolver _nodeResolver,
            String _parentInfo,
            Element _element)
    {
        // map with filename-parameter and their index numbering as key
        Map<Integer, Node>   numberNameHashMap = new HashMap<Integer, Node>();
        PartOfFileNameDefault loopPartOfFileNameDefault = null;
        PartOfFileName       loopPartOfFileName = null;
        int         objectId;
        
        // Either list may be null; the loop condition then stops before the first element.
        for (int i = 0; _listPartOfFileNameDefault != null && i < _listPartOfFileNameDefault.size(); i++)
        {
            loopPartOfFileNameDefault   = null;
            objectId                = -999999;
            loopPartOfFileNameDefault   = _listPartOfFileNameDefault.get(i);
            
            objectId = loopPartOfFileNameDefault.getNumber();
            
            // The first part with a number keeps it; a later part with the same number is reported
            // with its own name, a summary of the part already holding the number, and the number
            // itself.
            if (numberNameHashMap.containsKey(objectId) == false)
            {
                numberNameHashMap.put(objectId, loopPartOfFileNameDefault);
            }
            else  // duplicate number in configuration 
            {
                // The error points at the number attribute of the later part.
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, 
                    MessageFormat.format( Messages
                            .getString("CommonArchiveValidating.FileName.Numbering.invalidNumberEqual"),
                        loopPartOfFileNameDefault.getName(), getAllInfoNotNull(numberNameHashMap.get(objectId)), objectId),
                    _nodeResolver.resolveNode(loopPartOfFileNameDefault, ATTR_FILENAME_NUMBER)));                
            }
        }
        
        // Dynamic parts are checked against default parts and against each other: a default part
        // numbered 2 and a dynamic part numbered 2 give one error, on the dynamic part, which uses
        // getNameOfParameter where default parts use getName.
        for (int i = 0; _listPartOfFileName != null && i < _listPartOfFileName.size(); i++)
        {
            loopPartOfFileName   = null;
            objectId                = -999999;
            loopPartOfFileName   = _listPartOfFileName.get(i);
            
            objectId = loopPartOfFileName.getNumber();
            
            if (numberNameHashMap.containsKey(objectId) == false)
            {
                numberNameHashMap.put(objectId, loopPartOfFileName);
            }
            else  // duplicate number in configuration 
            {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format( Messages
                            .getString("CommonArchiveValidating.FileName.Numbering.invalidNumberEqual"),
                        loopPartOfFileName.getNameOfParameter(), getAllInfoNotNull(numberNameHashMap.get(objectId)), objectId),
                            _nodeResolver.resolveNode(loopPartOfFileName, ATTR_FILENAME_NUMBER)));                
            }
        }
        
     
        // validate gaps and "not-starting-number is one
        Integer[]               arrayOfSortedFileNameParameterNumbers;
        
        // Keys are sorted ascending, so index 0 holds the smallest number, which can be 0 or
        // negative.
        Integer[] allKeysFromHashMap = numberNameHashMap.keySet().toArray(
                                                                    new Integer[numberNameHashMap.size()]);
        Arrays.sort(allKeysFromHashMap);
        arrayOfSortedFileNameParameterNumbers = allKeysFromHashMap;
        
        for (int i = 0; i < arrayOfSortedFileNameParameterNumbers.length; i++)
        {
            int k = arrayOfSortedFileNameParameterNumbers[i];
            
            // Non-positive numbers are skipped. Since the start check only looks at index 0,
            // numbers 0, 2, 3 raise no start error here; the 0 is reported by the per-part
            // validator, and 2 and 3 pass the gap check.
            if (k > 0)
            {
                // The smallest number is positive but not 1: one error on that part and an
                // immediate return, so no gap is reported. Example: 2, 3, 5 gives only the start
                // error for 2, not the gap between 3 and 5.
                if (i == 0 && k != 1)
                { // Numbering does not start with 1
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        _parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                            Messages.getString("CommonArchiveValidating.FileName.Numbering.notStartWithOne"),
                            k,
                            getAllInfoNotNull(numberNameHashMap.get((k)))
                            ), 
                        _nodeResolver.resolveNode(numberNameHashMap.get(k), ATTR_FILENAME_NUMBER)));
                    
                    // starting by 1 is wrong --> don't need to do further validation, because it
                    // probably will produce overvalidated messages!
                    // i.e: 
                    //
                    // set 1:  2-10
                    // only the first number in the row should be marked negative. That makes
                    // the configuration much easier for the user.
                    //
                    return;
                }
                else if (arrayOfSortedFileNameParameterNumbers.length > 1 
                        && i+1 < arrayOfSortedFileNameParameterNumbers.length)
                {
                    // Compares each positive number with the next one. Example: 1, 2, 4 gives one
                    // gap error on the part numbered 2, naming 2 and 4; 1, 2, 3 gives none.
                    int kPlus1 = arrayOfSortedFileNameParameterNumbers[i+1];
                    // Duplicates were merged into one key earlier, so the difference is at least
                    // 1, and any value other than 1 means a gap.
                    if (kPlus1 - k != 1)
                    {                    	
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                Messages.getString("CommonArchiveValidating.FileName.Numbering.invalidGapBetween"),
                                getAllInfoNotNull(numberNameHashMap.get(k)),
                                k, 
                                getAllInfoNotNull(numberNameHashMap.get(kPlus1)), 
                                kPlus1), 
                            _nodeResolver.resolveNode(numberNameHashMap.get(k), ATTR_FILENAME_NUMBER)));
                    }
                }
            }
        }
    }

    /**
     * Builds a one-line summary of a file-name part for messages, choosing the branch by exact
     * class name, so a subclass of either part class falls into the unknown branch. Only set
     * fields appear, joined by ", ". Example: a dynamic part with number 3, parameter name p and
     * type t, and no default, gives "Dynamic-Parameter: NumberOfParameter=3, NameOfParameter=p,
     * TypeOfParameter=t".
     */
    private static String getAllInfoNotNull(Object _object)
    {
        StringBuffer contentNotNull = new StringBuffer();
        boolean addSep = false;
        
        if (_object.getClass().getName().equals("de.dorrevia.moms.configuration.extension.stack.archive.model.PartOfFileName"))
        {
            PartOfFileName localPartOfFileName = (PartOfFileName)_object;
            contentNotNull.append("Dynamic-Parameter: ");
            // A number of 0 or less is left out, and addSep stays false so the next field gets no
            // leading separator.
            if (localPartOfFileName.getNumber() > 0)
            {
                contentNotNull.append("NumberOfParameter=" + localPartOfFileName.getNumber());
                addSep = true;
            }
            else
            {
                addSep = false;
            }
            if (localPartOfFileName.getNameOfParameter() != null 
                    && localPartOfFileName.getNameOfParameter().length() > 0)
            {
                if (addSep)
                    contentNotNull.append(", ");
                contentNotNull.append("NameOfParameter=" + localPartOfFileName.getNameOfParameter());
                addSep = true;
            }
            if (localPartOfFileName.getTypeOfParameter() != null 
                    && localPartOfFileName.getTypeOfParameter().length() > 0)
            {
                if (addSep)
                    contentNotNull.append(", ");
                contentNotNull.append("TypeOfParameter=" + localPartOfFileName.getTypeOfParameter());
                addSep = true;
            }
            // The use-default flag shows up only when true; false is left out like an empty field.
            if (localPartOfFileName.getUseDefaultValue() == true)
            {
                if (addSep)
                    contentNotNull.append(", ");
                contentNotNull.append("UseDefaultValue=" + localPartOfFileName.getUseDefaultValue());
                addSep = true;
            }
            if (localPartOfFileName.getDefaultValue() != null 
                    && localPartOfFileName.getDefaultValue().length() > 0)
            {
                if (addSep)
                    contentNotNull.append(", ");
                contentNotNull.append("DefaultValue=" + localPartOfFileName.getDefaultValue());
                addSep = true;
            }
            // Last field of the dynamic summary, so addSep is not updated after it.
            if (localPartOfFileName.getTypeOfDefaultParameter() != null 
                    && localPartOfFileName.getTypeOfDefaultParameter().length() > 0)
            {
                if (addSep)
                    contentNotNull.append(", ");
                contentNotNull.append("TypeOfDefaultParameter=" + localPartOfFileName.getTypeOfDefaultParameter());
            }
        }
        else if (_object.getClass().getName().equals("de.dorrevia.moms.configuration.extension.stack.archive.model.PartOfFileNameDefault"))
        {
            PartOfFileNameDefault localPartOfFileNameDefault = (PartOfFileNameDefault)_object;
            contentNotNull.append("Default-Parameter: ");
            // Same layout for default parts, which carry only number, name and default value.
            if (localPartOfFileNameDefault.getNumber() > 0)
            {
                contentNotNull.append("NumberOfParameter=" + localPartOfFileNameDefault.getNumber());
                addSep = true;
            }
            else
            {
                addSep = false;
            }
            if (localPartOfFileNameDefault.getName() != null 
                    && localPartOfFileNameDefault.getName().length() > 0)
            {
                if (addSep)
                    contentNotNull.append(", ");
                contentNotNull.append("Name=" + localPartOfFileNameDefault.getName());
                addSep = true;
            }
            if (localPartOfFileNameDefault.getDefaultValue() != null 
                    && localPartOfFileNameDefault.getDefaultValue().length() > 0)
            {
                if (addSep)
                    contentNotNull.append(", ");
                contentNotNull.append("DefaultValue=" + localPartOfFileNameDefault.getDefaultValue());
            }
        }
        else
        {
            // Reached for any class other than the two exact names above.
            contentNotNull.append("UNKOWN - FILENAME-PARAMETER-CLASS");
        }
                
        return contentNotNull.toString();
    }

    /**
     * Checks one plain aspect in this order: the aspect name exists among the common aspects of
     * _basicArchiveConfiguration with a valid datatype; the parameter exists in the
     * ParameterValidator with a valid type; the format settings fit the parameter's type;
     * use-default has a default value; a boolean default matches the input format. Each step
     * reports and moves on, so one aspect can yield several reports.
     */
    private static void validateBasicAspect(BasicAspect _basicAspect,
            BasicArchiveConfiguration _basicArchiveConfiguration, 
            Element _element,
            Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
            NodeResolver _nodeResolver,
            ParameterValidator _parameterValidator,
            Map<String, List<String>> _mapOfDataTypeList,
            String _parentInfo,
            List<String> _listOfRequestedMomsParameterNames)
    {
        Parameter helpParameter = null;
        String    currentString = null;
        boolean validBooleanFormatStringInput = false;
        boolean useDefaultAndDefaultValueNotNull = false;
        Boolean boolUseDefaultValue = false;
        String defaultValue = null;
        Boolean boolFormatValue = null;
        String formatStringInput = null;
        String formatStringOutput = null;
        // "not-set" keeps later toLowerCase calls away from null when the parameter is missing or
        // has no type. With format-value true, such an aspect gets the not-formattable warning
        // naming "not-set", unless a formatting list holds that string.
        String dataTypeParameter = "not-set";
        String dataTypeAspect = null;
        CommonAspect helpAspect = null;
        
        // nameOfAspect    
        currentString = _basicAspect.getNameOfAspect(); 
        // The name check is independent of the checks after it; a missing aspect name still lets
        // the parameter, format and default checks run.
        if (currentString == null || currentString.equals(""))
        {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("CommonArchiveValidating.Aspect.notSetAspectName"),
                            ""),
                    _nodeResolver.resolveNode(_basicAspect, ATTR_ASPECT_NAME)));
        }
        else // name is set 
        {
            // check if the name really exists
            helpAspect = _basicArchiveConfiguration.getCommonAspectForValidation(currentString);
            // Looked up through the passed configuration's getCommonAspectForValidation, not
            // through the instance map, since this method is static.
            if (helpAspect == null)
            {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        _parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(
                                Messages.getString("CommonArchiveValidating.Aspect.invalidAspectNameDoesNotExist"),
                                currentString),
                        _nodeResolver.resolveNode(_basicAspect, ATTR_ASPECT_NAME)));
            }
            else
            {
                // aspect name exists, so get the datatype of the aspect
                dataTypeAspect = helpAspect.getDatatype();
                if (dataTypeAspect != null && !dataTypeAspect.equals(""))
                {
                    // The datatype is lowercased before the lookup, so only lowercase list entries
                    // can match: "Integer" matches an entry "integer" but never an entry
                    // "Integer".
                    if (!getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList).contains(dataTypeAspect.toLowerCase()))
                    {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                _parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR, 
                                MessageFormat.format( Messages
                                        .getString("CommonArchiveValidating.Aspect.invalidDataType"),
                                    helpAspect.getName(), dataTypeAspect, getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                                _nodeResolver.resolveNode(_basicAspect, ATTR_DATA_TYPE)));                
                    }
                }
            }
        }
        
        // nameOfParameter
        currentString = _basicAspect.getNameOfParameter(); 
        // A missing parameter name is reported with the aspect name as its argument; no parameter
        // is looked up, and dataTypeParameter stays "not-set".
        if (currentString == null || currentString.equals(""))
        {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("CommonArchiveValidating.Parameter.notSetParameterName"),
                            _basicAspect.getNameOfAspect()),
                    _nodeResolver.resolveNode(_basicAspect, ATTR_PARAMETER_NAME)));
        }
        else // parametername ist set, so check if it exists
        {
            // getParameter returning null means the name is unknown; only a found parameter has
            // its type checked and its name added to _listOfRequestedMomsParameterNames, once per
            // name.
            helpParameter = _parameterValidator.getParameter(currentString);
            if (helpParameter == null)
            {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, 
                    MessageFormat.format( Messages
                            .getString("CommonArchiveValidating.Parameter.invalidParameterNameDoesNotExist"),
                        currentString, _basicAspect.getNameOfAspect()),
                    _nodeResolver.resolveNode(_basicAspect, ATTR_PARAMETER_NAME)));
            }
            else // parameter exist, so get dataype
            {
                // A parameter without a type keeps "not-set", which is non-empty and so is checked
                // next; unless ALL_VALID_DATATYPES holds "not-set", this gives an invalid-type
                // error naming "not-set".
                if (helpParameter.getType() != null)
                    dataTypeParameter = helpParameter.getType();
                if (dataTypeParameter != null && !dataTypeParameter.equals(""))
                {
                    if (!getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                    {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                _parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR, 
                                MessageFormat.format( Messages
                                        .getString("CommonArchiveValidating.Parameter.invalidDataTyp"),
                                    _basicAspect.getNameOfAspect(), helpParameter.getName(), dataTypeParameter, getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                                _nodeResolver.resolveNode(_basicAspect, ATTR_DATA_TYPE)));                
                    }
                }
                // parameter-value should be requested from MOMS
                if (!_listOfRequestedMomsParameterNames.contains(currentString))
                    _listOfRequestedMomsParameterNames.add(currentString);
            }
        }
        
        // formatValue
        boolFormatValue = _basicAspect.getFormatValue();
        // Null means the flag was not set and is an error; false skips every locale and format
        // check; only true goes on.
        if (boolFormatValue == null)
        {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("CommonArchiveValidating.Aspect.Formatting.notSetFlagFormatValue"),
                            _basicAspect.getNameOfAspect()),
                    _nodeResolver.resolveNode(_basicAspect, ATTR_FORMAT_VALUE)));
        }
        else if (boolFormatValue)
        {
            // validate locale-input local-output
            Locale[] supportedLocales = Locale.getAvailableLocales();
            // The list is rebuilt on every call from the locales the running JVM offers, so the
            // accepted set can differ between Java installations.
            List<String> listOfLocaleStrings = new ArrayList<String>();
            
            for (int i = 0; i < supportedLocales.length; i++)
            {
                // Entries have the form LANGUAGE_COUNTRY in upper case, e.g. "de" and "DE" give
                // "DE_DE". A two-letter language with no country gives "de_" of length 3 and is
                // left out, while a three-letter one gives length 4 and stays; variants are
                // dropped, so several locales can add the same string.
                String loopStringLocale = supportedLocales[i].getLanguage() + "_" + supportedLocales[i].getCountry(); 
                if (loopStringLocale.length() > 3) // only languages with country-extension are valid
                    listOfLocaleStrings.add(loopStringLocale.toUpperCase());
            }
            
            // locale-input
            currentString = _basicAspect.getLocaleInput();
            if (currentString != null && !currentString.equals(""))
            {
                // The configured value is upper-cased before the lookup, so "de_de" and "DE_DE"
                // are both accepted, while "de-DE" with a hyphen is not.
                if (!listOfLocaleStrings.contains(currentString.toUpperCase()))
                {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString("CommonArchiveValidating.Aspect.Formatting.errorNotSupportedLocaleInput"),
                                currentString, _basicAspect.getNameOfAspect(), listOfLocaleStrings),
                            _nodeResolver.resolveNode(_basicAspect, ATTR_LOCALE_INPUT)));
                }
            }
        
            // locale-output
            currentString = _basicAspect.getLocaleOutput();
            if (currentString != null && !currentString.equals(""))
            {
                // Same rule and message layout as the input locale, reported on the output
                // attribute.
                if (!listOfLocaleStrings.contains(currentString.toUpperCase()))
                {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString("CommonArchiveValidating.Aspect.Formatting.errorNotSupportedLocaleOutput"),
                                currentString, _basicAspect.getNameOfAspect(), listOfLocaleStrings),
                            _nodeResolver.resolveNode(_basicAspect, ATTR_LOCALE_OUTPUT)));
                }
            }
            
        
            // validate format-strings-input, format-strings-output
            if (getListOfDataType("ALL_DATATYPES_4_FORMATTING", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
            {
                // Format strings are checked by the parameter's datatype, not the aspect's; the
                // else-if chain takes the first group whose list holds the type, in the order
                // date, string, boolean, integer, float, currency.
                formatStringInput = _basicAspect.getDataFormatInput();
                formatStringOutput = _basicAspect.getDataFormatOutput();
                
                // Date formats are compared as written, case-sensitively, while the boolean and
                // integer input formats further on are lowercased first.
                if (getListOfDataType("DATATYPES_4_FORMATTING_DATE", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                {
                    // datatypes for date-formatting
                    if (formatStringInput != null && !formatStringInput.equals("") &&
                        !getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", _mapOfDataTypeList).contains(formatStringInput))
                    {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, 
                            MessageFormat.format( Messages
                                    .getString("CommonArchiveValidating.Aspect.Formatting.date.errorInvalidFormatStringInput"),
                                _basicAspect.getNameOfAspect(), formatStringInput, getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", _mapOfDataTypeList)),
                            _nodeResolver.resolveNode(_basicAspect, ATTR_DATA_FORMAT_INPUT)));                
                    }
                    // An empty or absent format string is never checked; only a non-empty value
                    // missing from the list is an error.
                    if (formatStringOutput != null && !formatStringOutput.equals("") &&
                            !getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT", _mapOfDataTypeList).contains(formatStringOutput))
                    {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, 
                            MessageFormat.format( Messages
                                    .getString("CommonArchiveValidating.Aspect.Formatting.date.errorInvalidFormatStringOutput"),
                                _basicAspect.getNameOfAspect(), formatStringOutput, getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT", _mapOfDataTypeList)),
                            _nodeResolver.resolveNode(_basicAspect, ATTR_DATA_FORMAT_OUTPUT)));                
                    }
                }
                else if (getListOfDataType("DATATYPES_4_FORMATTING_STRING", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                {
                    // For the string group only the output format is checked; any input format is
                    // accepted.
                    if (formatStringOutput != null && !formatStringOutput.equals("") &&
                            !getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT", _mapOfDataTypeList).contains(formatStringOutput))
                    {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, 
                            MessageFormat.format( Messages
                                    .getString("CommonArchiveValidating.Aspect.Formatting.string.errorInvalidFormatStringOutput"),
                                _basicAspect.getNameOfAspect(), formatStringOutput, getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT", _mapOfDataTypeList)),
                            _nodeResolver.resolveNode(_basicAspect, ATTR_DATA_FORMAT_OUTPUT)));                
                    }
                }
                else if (getListOfDataType("DATATYPES_4_FORMATTING_BOOLEAN", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                {                                            
                    // validBooleanFormatStringInput becomes true only for a non-empty input format
                    // found in the list after lowercasing; the default-value check at the end of
                    // this method depends on it.
                    if (formatStringInput != null && !formatStringInput.equals(""))
                    {
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", _mapOfDataTypeList).contains(formatStringInput.toLowerCase()))
                        {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                _parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR, 
                                MessageFormat.format( Messages
                                        .getString("CommonArchiveValidating.Aspect.Formatting.boolean.errorInvalidFormatStringInput"),
                                    _basicAspect.getNameOfAspect(), 
                                    formatStringInput,
                                    getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", _mapOfDataTypeList)),
                                _nodeResolver.resolveNode(_basicAspect, ATTR_DATA_FORMAT_INPUT)));
                            
                            // break other validation 
                            validBooleanFormatStringInput = false; // because inputFormatString is invalid
                        }
                        else
                        {
                            validBooleanFormatStringInput = true;
                        }
                    }
                    if (formatStringOutput != null && !formatStringOutput.equals("") &&
                            !getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", _mapOfDataTypeList).contains(formatStringOutput))
                    {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, 
                            MessageFormat.format( Messages
                                    .getString("CommonArchiveValidating.Aspect.Formatting.boolean.errorInvalidFormatStringOutput"),
                                _basicAspect.getNameOfAspect(), formatStringOutput, getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", _mapOfDataTypeList)),
                            _nodeResolver.resolveNode(_basicAspect, ATTR_DATA_FORMAT_OUTPUT)));              
                    }
                }
                else if (getListOfDataType("DATATYPES_4_FORMATTING_INTEGER", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                {
                    // Integer input formats are lowercased before the lookup, like boolean ones.
                    if (formatStringInput != null && !formatStringInput.equals(""))                
                    {
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN", _mapOfDataTypeList).contains(formatStringInput.toLowerCase()))
                        {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                _parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR, 
                                MessageFormat.format( Messages
                                        .getString("CommonArchiveValidating.Aspect.Formatting.integer.errorInvalidFormatStringInput"),
                                    _basicAspect.getNameOfAspect(), formatStringInput, getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN", _mapOfDataTypeList)),
                                _nodeResolver.resolveNode(_basicAspect, ATTR_DATA_FORMAT_INPUT)));                
                        }                    
                    }
                    if (formatStringOutput != null && !formatStringOutput.equals("") &&
                            !getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT", _mapOfDataTypeList).contains(formatStringOutput))
                    {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, 
                            MessageFormat.format( Messages
                                    .getString("CommonArchiveValidating.Aspect.Formatting.integer.errorInvalidFormatStringOutput"),
                                _basicAspect.getNameOfAspect(), formatStringOutput, getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT", _mapOfDataTypeList)),
                            _nodeResolver.resolveNode(_basicAspect, ATTR_DATA_FORMAT_OUTPUT)));                
                    }
                }
                else if (getListOfDataType("DATATYPES_4_FORMATTING_FLOAT", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                {
                    // Floats have only an output format check.
                    if (formatStringOutput != null && !formatStringOutput.equals("") &&
                            !getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT", _mapOfDataTypeList).contains(formatStringOutput))
                    {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, 
                            MessageFormat.format( Messages
                                    .getString("CommonArchiveValidating.Aspect.Formatting.float.errorInvalidFormatStringOutput"),
                                _basicAspect.getNameOfAspect(), formatStringOutput, getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT", _mapOfDataTypeList)),
                            _nodeResolver.resolveNode(_basicAspect, ATTR_DATA_FORMAT_OUTPUT)));                
                    }
                }
                else if (getListOfDataType("DATATYPES_4_FORMATTING_CURRENCY", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                {
                	// data type currency is not supported
                	_invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.WARNING, 
                            MessageFormat.format( Messages
                                .getString("CommonArchiveValidating.Aspect.Formatting.currency.notSupportedDataTypeCurrency"),
                            	_basicAspect.getNameOfAspect(), dataTypeParameter),
                            _nodeResolver.resolveNode(_basicAspect, ATTR_DATA_TYPE)));                    
                }
            }
            else // data type can't formatted and format-value should be set to false
            {
                // Formatting was requested for a type outside ALL_DATATYPES_4_FORMATTING; this is
                // only a warning, and the message lists the formattable types.
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.WARNING, 
                    MessageFormat.format( Messages
                            .getString("CommonArchiveValidating.Aspect.Formatting.notFormatableDataType"),
                        _basicAspect.getNameOfAspect(), dataTypeParameter, getListOfDataType("ALL_DATATYPES_4_FORMATTING", _mapOfDataTypeList)),
                    _nodeResolver.resolveNode(_basicAspect, ATTR_DATA_TYPE)));                
            }
        }
        
        // Use-Default
        boolUseDefaultValue = _basicAspect.getUseDefaultValue();
        // Same null rule as format-value: an unset use-default flag is an error, and false skips
        // the default value entirely.
        if (boolUseDefaultValue == null)
        {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("CommonArchiveValidating.Aspect.notSetUseDefault"),
                            _basicAspect.getNameOfAspect()),
                    _nodeResolver.resolveNode(_basicAspect, ATTR_USE_DEFAULT)));
        }
        else
        {
            if (boolUseDefaultValue == true)
            {
                defaultValue = _basicAspect.getDefaultValue();
                // Only null counts as missing; an empty default value is accepted here.
                if (defaultValue == null)
                {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        _parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR, 
                        MessageFormat.format( 
                                Messages.getString("CommonArchiveValidating.Aspect.notSetDefaultValue"),
                            _basicAspect.getNameOfAspect()),
                    _nodeResolver.resolveNode(_basicAspect, ATTR_DEFAULT_VALUE), ATTR_DEFAULT_VALUE, true));
                    useDefaultAndDefaultValueNotNull = false;
                }
                else
                {
                    // Together with validBooleanFormatStringInput, this flag gates the final
                    // check.
                    useDefaultAndDefaultValueNotNull = true;
                }
            }
        }
        
        /* validate boolean-default-value match format-input-string? */
        if (useDefaultAndDefaultValueNotNull && validBooleanFormatStringInput)
        {
            /* split the boolean input format into its true and false part */        
            int helpIntIn = formatStringInput.indexOf("/");
            // The accepted input format is split at its first "/": "yes/no" gives "yes" and "no".
            // Every entry of VALID_FORMAT_STRINGS_4_BOOLEAN_IN therefore has to contain a slash,
            // or substring throws here. The halves keep the configured case, though the list
            // lookup was done in lower case.
            String helpStrTrueIn = formatStringInput.substring(0, helpIntIn); 
            String helptStrFalseIn = formatStringInput.substring(helpIntIn + 1);
            
            // Exact, case-sensitive match: with "Yes/No" accepted through a lowercase list entry,
            // a default of "yes" is reported, because the halves are "Yes" and "No".
            if (!defaultValue.equals(helpStrTrueIn)
                && !defaultValue.equals(helptStrFalseIn))
            {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format( Messages
                            .getString("CommonArchiveValidating.Aspect.Formatting.boolean.defaultValueNotSuitableToFormatInputString"),
                        _basicAspect.getNameOfAspect(),
                        formatStringInput,
                        defaultValue,
                        helpStrTrueIn,
                        helptStrFalseIn),
                    _nodeResolver.resolveNode(_basicAspect, ATTR_DATA_TYPE)));                
            }
        }
    }
    
    /**
     * Checks one default aspect: its aspect name must name a common aspect with a valid datatype,
     * and its default value must be set. A found aspect name, not a parameter name, is added once
     * to _listOfDefinedConstParameterNames.
     */
    private static void validateBasicAspectDefault(BasicAspectDefault _basicAspectDefault,
                                                    BasicArchiveConfiguration _basicArchiveConfiguration, 
                                                    Element _element,
                                                    Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
                                                    NodeResolver _nodeResolver,
                                                    Map<String, List<String>> _mapOfDataTypeList,
                                                    String _parentInfo,
                                                    List<String> _listOfDefinedConstParameterNames)    
    {
        String currentString = null;
        CommonAspect helpAspect = null;
        String dataTypeConstAspect = null;
        
        currentString = _basicAspectDefault.getNameOfAspect();
        if (currentString == null || currentString.equals(""))
        {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("CommonArchiveValidating.Aspect.notSetAspectName"),
                            ""),
                    _nodeResolver.resolveNode(_basicAspectDefault, ATTR_ASPECT_NAME)));            
        }
        else // name is set
        {
            // check external-aspect            
            helpAspect = _basicArchiveConfiguration.getCommonAspectForValidation(currentString);
            // Reports an unknown name; the message gets the name in both arguments, since both
            // read the same value.
            if (helpAspect == null)
            {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        _parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(
                                Messages.getString("CommonArchiveValidating.Aspect.invalidAspectNameDoesNotExist"),
                                currentString, _basicAspectDefault.getNameOfAspect()),
                        _nodeResolver.resolveNode(_basicAspectDefault, ATTR_ASPECT_NAME)));            
            }
            else
            {
                // aspect-name exists, so check datatype
                dataTypeConstAspect = helpAspect.getDatatype();                
                // A null or empty datatype on the common aspect is passed over and is not reported
                // by this method.
                if (dataTypeConstAspect != null &&    !dataTypeConstAspect.equals(""))
                {
                    if (!getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList).contains(dataTypeConstAspect.toLowerCase()))
                    {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, 
                            MessageFormat.format( Messages
                                    .getString("CommonArchiveValidating.Aspect.invalidDataType"),
                                _basicAspectDefault.getNameOfAspect(), dataTypeConstAspect, getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                            _nodeResolver.resolveNode(_basicAspectDefault, ATTR_DATA_TYPE)));                
                    }
                }
                
                // remember the name as defined const parameter
                if (_listOfDefinedConstParameterNames.contains(currentString) == false)
                {                	
                    // Only reached when the aspect exists, so an unknown name never enters the
                    // list.
                    _listOfDefinedConstParameterNames.add(currentString);
                }                    
            }
        }
        
        // defaultValue is mandatory
        currentString = _basicAspectDefault.getDefaultValue();
        // As for plain aspects, only null is missing; an empty default value passes.
        if (currentString == null)
        {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("CommonArchiveValidating.Aspect.notSetDefaultValue"),
                            _basicAspectDefault.getNameOfAspect()),
                    _nodeResolver.resolveNode(_basicAspectDefault, ATTR_DEFAULT_VALUE), ATTR_DEFAULT_VALUE, true));                        
        }
    }

    /**
     * Validates the dynamic and the default parts of the file name and the numbering of all parts.
     */
    public static void validateAllFileNameParts(
                                Element _element,
                                Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
                                NodeResolver _nodeResolver,
                                String _parentInfo,
                                ParameterValidator _parameterValidator,
                                Map<String, List<String>> _mapOfDataTypeList,
                                List<PartOfFileName> _listPartOfFileName,
                                List<PartOfFileNameDefault> _listPartOfFileNameDefault,
                                List<String> _listOfRequestedMomsParameterNames,
                                List<String> _listOfRequestedRuntimeParameterNames,                                
                                List<String> _listOfDefinedConstParameterNames)
    {    
        // The numbering check runs after the per-part checks and only when at least one list is
        // non-empty; it treats both lists as one sequence, so default part 1 and dynamic parts 2
        // and 3 form 1, 2, 3.
        boolean checkNumbering = false;
        if (_listPartOfFileName != null && _listPartOfFileName.size() > 0) 
        {
            validatePartOfFileNameArray(_listPartOfFileName,
                                     _element,
                                     _invalidConfigurationInfos,
                                     _nodeResolver,
                                     _parameterValidator,
                                     _mapOfDataTypeList,
                                     _parentInfo,
                                     _listOfRequestedMomsParameterNames,
                                     _listOfRequestedRuntimeParameterNames);
            checkNumbering = true;
        }
        
        if (_listPartOfFileNameDefault != null 
                && _listPartOfFileNameDefault.size() > 0)
        {
            validatePartOfFileNameDefaultArray(_listPartOfFileNameDefault,
                                    _element,
                                    _invalidConfigurationInfos,
                                    _nodeResolver,
                                    _mapOfDataTypeList,
                                    _parentInfo,
                                    _listOfDefinedConstParameterNames
                                    );
            checkNumbering = true;
        }
        
        if (checkNumbering)
        {
            // check complete numbering of file (const and dynamic) and const ones
            BasicArchiveValidator.validateNumberingOfAllFileNameParameter(_listPartOfFileName,
                                                                          _listPartOfFileNameDefault,
                                                                          _invalidConfigurationInfos,
                                                                          _nodeResolver, 
                                                                          _parentInfo,
                                                                          _element);            
        }
    }

    /**
     * Runs the default-part check for each element in order; all elements share the report
     * collection and _listOfDefinedConstParameterNames.
     */
    private static void validatePartOfFileNameDefaultArray(
                                List<PartOfFileNameDefault> _listPartOfFileNameDefault,
                                Element _element,
                                Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
                                NodeResolver _nodeResolver,
                                Map<String, List<String>> _mapOfDataTypeList,
                                String _parentInfo,
                                List<String> _listOfDefinedConstParameterNames)
    {
        for (int i = 0; i < _listPartOfFileNameDefault.size(); i++)
        {
            BasicArchiveValidator.validatePartOfFileNameDefault(
                _listPartOfFileNameDefault.get(i),
                _element,
                _invalidConfigurationInfos,
                _nodeResolver,
                _mapOfDataTypeList,
                _parentInfo,
                _listOfDefinedConstParameterNames);
        }        
    }

    /**
     * Checks one default file-name part: a number of at least 1, an optional name that is
     * collected, and a default value that is neither null nor empty. Each problem is reported and
     * the next check still runs.
     */
    private static void validatePartOfFileNameDefault(
            PartOfFileNameDefault _partOfFileNameDefault,
            Element _element,
            Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
            NodeResolver _nodeResolver,
            Map<String, List<String>> _mapOfDataTypeList,
            String _parentInfo,
            List<String> _listOfDefinedConstParameterNames)
    {
        String currentString = null;
        int number = 0;
        
        number = _partOfFileNameDefault.getNumber();
        // A number below 1 is reported here; the numbering check later passes over it in its
        // sequence checks.
        if (number < 1) // numbering starts with 1
        {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                        Messages.getString("CommonArchiveValidating.FileName.Numbering.notStartWithOne"),
                        _partOfFileNameDefault.getName(),
                        number),
                    _nodeResolver.resolveNode(_partOfFileNameDefault, ATTR_FILENAME_NUMBER)));
        }
        
        // get name
        currentString = _partOfFileNameDefault.getName();
        // A missing name is only a warning, and its message gets the number instead of a name.
        if (currentString == null || currentString.equals(""))
        {
            // const parameter is not mandatory
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.WARNING,
                    MessageFormat.format(
                            Messages.getString("CommonArchiveValidating.FileName.PartOfFileNameDefault.notSetName"),
                            number),
                    _nodeResolver.resolveNode(_partOfFileNameDefault, ATTR_FILENAME_NAME)));
        }
        else
        {        
            // no validation of the name based on aspects
            if (_listOfDefinedConstParameterNames.contains(currentString) == false)
            {
                // The name is added once, with no check against aspects or parameters.
                _listOfDefinedConstParameterNames.add(currentString);
            }
        }
        
        // get the parameter-value
        currentString = _partOfFileNameDefault.getDefaultValue();
        if (currentString == null)
        {
            // A missing default value is an error even though a missing name is only a warning.
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("CommonArchiveValidating.FileName.PartOfFileNameDefault.notSetParameterValue"),
                            _partOfFileNameDefault.getName()),
                    _nodeResolver.resolveNode(_partOfFileNameDefault, ATTR_DEFAULT_VALUE)));
        }
        else
        {
            // Unlike aspects, a default part treats an empty default value as an error of its own,
            // separate from a missing one.
            if (currentString.equals(""))
            {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("CommonArchiveValidating.FileName.PartOfFileNameDefault.errorEmptyStringParameterValue"),
                            _partOfFileNameDefault.getName()),
                    _nodeResolver.resolveNode(_partOfFileNameDefault, ATTR_DEFAULT_VALUE)));
                
            }
        }
    }

    /**
     * Runs the dynamic-part check for each element in order, sharing both name lists so each
     * parameter name is collected once.
     */
    private static void validatePartOfFileNameArray(List<PartOfFileName> _listPartOfFileName,
            Element _element, 
            Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
            NodeResolver _nodeResolver,
            ParameterValidator _parameterValidator,
            Map<String, List<String>> _mapOfDataTypeList,
            String _parentInfo,
            List<String> _listOfRequestedMomsParameterNames,
            List<String> _listOfRequestedRuntimeParameterNames)
    {
        for (int i = 0; i < _listPartOfFileName.size(); i++)
        {
            BasicArchiveValidator.validatePartOfFileName(
                _listPartOfFileName.get(i),
                _element,
                _invalidConfigurationInfos,
                _nodeResolver,
                _parameterValidator,
                _mapOfDataTypeList,
                _parentInfo,
                _listOfRequestedMomsParameterNames,
                _listOfRequestedRuntimeParameterNames);
        }        
    }

    /**
     * Checks one dynamic file-name part. A number below 1 is reported and checking goes on, but a
     * missing or unknown type key, or a MOMS part without a name or with an unknown parameter,
     * returns at once and skips the format and default checks. After that come the format flag,
     * locales, format strings by datatype, use-default with its default type, and a boolean
     * default. MOMS names go to _listOfRequestedMomsParameterNames and runtime names to
     * _listOfRequestedRuntimeParameterNames, each once.
     */
    private static void validatePartOfFileName(
                                PartOfFileName _partOfFileName,
                                Element _element,
                                Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
                                NodeResolver _nodeResolver,
                                ParameterValidator _parameterValidator,
                                Map<String, List<String>> _mapOfDataTypeList,
                                String _parentInfo,
                                List<String> _listOfRequestedMomsParameterNames,
                                List<String> _listOfRequestedRuntimeParameterNames)
    {
        Parameter helpParameter = null;
        Parameter helpParameterAsDefaultValue = null;
        String currentString = null;
        int number = 0;
        boolean validBooleanFormatStringInput = false;
        boolean useDefaultAndDefaultValueNotNull = false;
        Boolean boolUseDefaultValue = false;
        String defaultValue = null;
        Boolean boolFormatValue = null;
        String formatStringInput = null;
        String formatStringOutput = null;
        // For a const part, dataTypeParameter stays null and checkDataType stays false, which
        // keeps the format-string checks from touching it.
        String dataTypeParameter = null;
        boolean checkDataType = false;
        
        number = _partOfFileName.getNumber();
        if (number < 1) // numbering starts with 1
        {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(_parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("CommonArchiveValidating.FileName.Numbering.notStartWithOne"),
                            _partOfFileName.getNameOfParameter(), number),
                    _nodeResolver.resolveNode(_partOfFileName, ATTR_FILENAME_NUMBER)));
        }
        
        // get the parametertype
        String typeOfParameter = _partOfFileName.getTypeOfParameter();
        if (typeOfParameter == null || typeOfParameter.equals(""))
        {
            // The name and format checks below branch on the type key, so the method returns here
            // without it.
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("CommonArchiveValidating.FileName.PartOfFileName.notSetParameterType"),
                            _partOfFileName.getNameOfParameter()),
                    _nodeResolver.resolveNode(_partOfFileName, ATTR_FILENAME_PARAMETER_TYPE)));
            // its very probible, that we got more problem, but we return
            return;
        }
        
        // validate the valid type of the parameterType (i.e. "moms, runtime" and "const")       
        if (!typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER) &&
            !typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER) &&
            !typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER))
        {
            // The type key is compared case-insensitively against the three keys of
            // BasicArchiveConfiguration; any other value is reported with the list of valid keys
            // and ends the check of this part.
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                _parentInfo,
                InvalidConfigurationInfo.Severity.ERROR,
                MessageFormat.format( Messages
                        .getString("CommonArchiveValidating.FileName.PartOfFileName.invalidParameterType"),
                    _partOfFileName.getNameOfParameter(), typeOfParameter, BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES, _partOfFileName.getNumber()),
                _nodeResolver.resolveNode(_partOfFileName, ATTR_FILENAME_PARAMETER_TYPE)));
            // its very probible, that we got more problem, but we return
            return;
        }
        
        // get the parametername
        String parameterName = _partOfFileName.getNameOfParameter();
        
        // validate parameterType & parametername
        if (typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER))
        {
            if (parameterName == null || parameterName.equals(""))
            {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        _parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(
                                Messages.getString("CommonArchiveValidating.FileName.PartOfFileName.notSetParameterName"),
                                _partOfFileName.getNumber()),
                        _nodeResolver.resolveNode(_partOfFileName, ATTR_PARAMETER_NAME)));
                // its very probible, that we got more problem, but we return
                return;                    
            }
            else
            {
                // check that the name exists
                helpParameter = _parameterValidator.getParameter(parameterName);
                // Past this return helpParameter is non-null, which the format check relies on
                // when it reads the parameter's type.
                if (helpParameter == null)
                {
                    // The message for an unknown MOMS parameter takes only its name.
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, 
                            MessageFormat.format( Messages
                                    .getString("CommonArchiveValidating.Parameter.invalidParameterNameDoesNotExist"),
                                parameterName),
                            _nodeResolver.resolveNode(_partOfFileName, ATTR_PARAMETER_NAME)));
                    // its very probible, that we got more problem, but we return
                    return;
                }
                         
                // parameter defined in MOMS Project        
                if (!_listOfRequestedMomsParameterNames.contains(parameterName))
                    _listOfRequestedMomsParameterNames.add(parameterName);
            }
        }
        else if (typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER))
        {
            // A runtime name is collected, not looked up; a missing one is reported but, unlike
            // the MOMS case, does not end the check.
            if (parameterName != null && !parameterName.equals(""))
            {
                // parameter only known at runtime, no validation possible
                if (!_listOfRequestedRuntimeParameterNames.contains(parameterName))
                    _listOfRequestedRuntimeParameterNames.add(parameterName);
            }
            else
            {
                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        _parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(
                                Messages.getString("CommonArchiveValidating.FileName.PartOfFileName.notSetRuntimeParameter"),
                                _partOfFileName.getNumber()),
                        _nodeResolver.resolveNode(_partOfFileName, ATTR_PARAMETER_NAME)));
            }
        }
        else if (typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER))
        {
            // no validation possible                
        }
        
        // validating the format-attributes:
        boolFormatValue = _partOfFileName.getFormatValue();
        // Null is an error, false skips all format checks, and true goes on.
        if (boolFormatValue == null)
        {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("CommonArchiveValidating.FileName.Formatting.notSetFlagFormatValue"),
                            _partOfFileName.getNameOfParameter()),
                    _nodeResolver.resolveNode(_partOfFileName, ATTR_FORMAT_VALUE)));
        }
        else if (boolFormatValue.booleanValue())
        {
            // The datatype source depends on the type key: a MOMS part uses its parameter's type,
            // a runtime part its own data-type attribute, and a const part has none. checkDataType
            // becomes true only for a non-empty type found in ALL_VALID_DATATYPES.
            if (typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER))
            {
                // get the parameter corresponding data-type
                dataTypeParameter = helpParameter.getType();
                if (dataTypeParameter != null && !dataTypeParameter.equals(""))
                {
                    if (!getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                    {
                        checkDataType = false;
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                _parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR, 
                                MessageFormat.format( Messages
                                        .getString("CommonArchiveValidating.Parameter.invalidDataTyp"),
                                    _partOfFileName.getNumber(), dataTypeParameter, getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                                _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                    }
                    else
                    {
                        checkDataType = true;
                    }
                }
                else
                {
                    checkDataType = false;
                    // A MOMS parameter without a type gets its own not-set message here, whereas a
                    // plain aspect in the same case is checked under the name "not-set".
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        _parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR, 
                        MessageFormat.format( Messages
                                .getString("CommonArchiveValidating.Parameter.notSetDataType"),
                            Integer.valueOf(_partOfFileName.getNumber()), helpParameter.getName(), getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                        _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));         
                }
            }
            else if (typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER))
            {
                // get the parameter corresponding data-type
                dataTypeParameter = _partOfFileName.getDataType();
                if (dataTypeParameter != null && !dataTypeParameter.equals(""))
                {
                    if (!getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                    {
                        checkDataType = false;
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                _parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR, 
                                MessageFormat.format( Messages
                                        .getString("CommonArchiveValidating.Parameter.invalidDataTyp"),
                                    _partOfFileName.getNumber(), dataTypeParameter, getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                                _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                    }
                    else
                    {
                        checkDataType = true;
                    }
                }
                else
                {
                    // DataType has to be set for runtime-parameters, they are not known to the ParameterValidator
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString("CommonArchiveValidating.FileName.PartOfFileName.notSetDataTypeOfRuntimeParameter"),
                                    Integer.valueOf(_partOfFileName.getNumber())),
                            _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                    checkDataType = false;
                }
            }
            
            // validate locale-input local-output
            Locale[] supportedLocales = Locale.getAvailableLocales();
            // Same locale list as for aspects: upper-case LANGUAGE_COUNTRY strings from the
            // running JVM. Locale checks run for every type key, const included.
            List<String> listOfLocaleStrings = new ArrayList<String>();
            
            for (int i = 0; i < supportedLocales.length; i++)
            {
                String loopStringLocale = supportedLocales[i].getLanguage() + "_" + supportedLocales[i].getCountry(); 
                if (loopStringLocale.length() > 3)
                {
                    listOfLocaleStrings.add(loopStringLocale.toUpperCase());
                }
            }
            
            // locale-input
            currentString = _partOfFileName.getLocaleInput();
            // Same upper-case comparison as for aspects, e.g. "de_de" matches "DE_DE".
            if (currentString != null && !currentString.equals(""))
            {
                if (!listOfLocaleStrings.contains(currentString.toUpperCase()))
                {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString("CommonArchiveValidating.FileName.Formatting.errorNotSupportedLocaleInput"),
                                currentString, _partOfFileName.getNameOfParameter(), listOfLocaleStrings),
                            _nodeResolver.resolveNode(_partOfFileName, ATTR_LOCALE_INPUT)));
                }
            }
        
            // locale-output
            currentString = _partOfFileName.getLocaleOutput();
            if (currentString != null && !currentString.equals(""))
            {
                if (!listOfLocaleStrings.contains(currentString.toUpperCase()))
                {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString("CommonArchiveValidating.FileName.Formatting.errorNotSupportedLocaleOutput"),
                                currentString, _partOfFileName.getNameOfParameter(), listOfLocaleStrings),
                            _nodeResolver.resolveNode(_partOfFileName, ATTR_LOCALE_OUTPUT)));
                }
            }
        
            // checkDataType is tested first, so the null dataTypeParameter of a const part, or an
            // unset runtime type, never reaches toLowerCase.
            if (checkDataType && getListOfDataType("ALL_DATATYPES_4_FORMATTING", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
            {
                formatStringInput = _partOfFileName.getDataFormatInput();
                formatStringOutput = _partOfFileName.getDataFormatOutput();
                // datatypes for date-formatting
                if (getListOfDataType("DATATYPES_4_FORMATTING_DATE", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                {               
                    // Date formats are compared as written, case-sensitively.
                    if (formatStringInput != null && !formatStringInput.equals("") &&
                            !getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", _mapOfDataTypeList).contains(formatStringInput))
                    {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, 
                            MessageFormat.format( Messages
                                    .getString("CommonArchiveValidating.FileName.Formatting.date.errorInvalidFormatStringInput"),
                                _partOfFileName.getNameOfParameter(), formatStringInput, getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", _mapOfDataTypeList)),
                            _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_INPUT)));                
                    }
                    if (formatStringOutput != null && !formatStringOutput.equals("") &&
                            !getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT", _mapOfDataTypeList).contains(formatStringOutput))
                    {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, 
                            MessageFormat.format( Messages
                                    .getString("CommonArchiveValidating.FileName.Formatting.date.errorInvalidFormatStringOutput"),
                                _partOfFileName.getNameOfParameter(), formatStringOutput, getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT", _mapOfDataTypeList)),
                            _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));                
                    }
                }
                else if (getListOfDataType("DATATYPES_4_FORMATTING_STRING", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                {
                    // For the string group only the output format is checked.
                    if (formatStringOutput != null && !formatStringOutput.equals("") &&
                            !getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT", _mapOfDataTypeList).contains(formatStringOutput))
                    {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, 
                            MessageFormat.format( Messages
                                    .getString("CommonArchiveValidating.FileName.Formatting.string.errorInvalidFormatStringOutput"),
                                _partOfFileName.getNameOfParameter(), formatStringOutput, getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT", _mapOfDataTypeList)),
                            _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));                
                    }
                }
                else if (getListOfDataType("DATATYPES_4_FORMATTING_BOOLEAN", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                {                                            
                    // validBooleanFormatStringInput becomes true only for an accepted non-empty
                    // input format, and the final default-value check depends on it.
                    if (formatStringInput != null && !formatStringInput.equals(""))
                    {
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", _mapOfDataTypeList).contains(formatStringInput.toLowerCase()))
                        {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                _parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR, 
                                MessageFormat.format( Messages
                                        .getString("CommonArchiveValidating.FileName.Formatting.boolean.errorInvalidFormatStringInput"),
                                    _partOfFileName.getNameOfParameter(), 
                                    formatStringInput,
                                    getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", _mapOfDataTypeList)),
                                _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_INPUT)));
                            
                            // break other validation 
                            validBooleanFormatStringInput = false; // because inputFormatString is invalid
                        }
                        else
                        {
                            validBooleanFormatStringInput = true;
                        }
                    }
                    if (formatStringOutput != null && !formatStringOutput.equals("") &&
                            !getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", _mapOfDataTypeList).contains(formatStringOutput))
                    {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, 
                            MessageFormat.format( Messages
                                    .getString("CommonArchiveValidating.FileName.Formatting.boolean.errorInvalidFormatStringOutput"),
                                _partOfFileName.getNameOfParameter(), formatStringOutput, getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", _mapOfDataTypeList)),
                            _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));              
                    }
                }
                else if (getListOfDataType("DATATYPES_4_FORMATTING_INTEGER", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                {
                    // Integer input formats are lowercased before the lookup.
                    if (formatStringInput != null && !formatStringInput.equals(""))                
                    {
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN", _mapOfDataTypeList).contains(formatStringInput.toLowerCase()))
                        {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                _parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR, 
                                MessageFormat.format( Messages
                                        .getString("CommonArchiveValidating.FileName.Formatting.integer.errorInvalidFormatStringInput"),
                                    _partOfFileName.getNameOfParameter(), formatStringInput, getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN", _mapOfDataTypeList)),
                                _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_INPUT)));                
                                
                        }                    
                    }
                    if (formatStringOutput != null && !formatStringOutput.equals("") &&
                            !getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT", _mapOfDataTypeList).contains(formatStringOutput))
                    {
                        // additionally accept width formats like "%05d"
                        Pattern pattern = Pattern.compile("%[a-zA-Z0-9][1-9]{1}[0-9]{0,}d");
                        if (!pattern.matcher(formatStringOutput).matches())
                        {
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                _parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR, 
                                MessageFormat.format( Messages
                                        .getString("CommonArchiveValidating.FileName.Formatting.integer.errorInvalidFormatStringOutput"),
                                    _partOfFileName.getNameOfParameter(), formatStringOutput, getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT", _mapOfDataTypeList)),
                                _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));                
                        }
                    }
                }
                else if (getListOfDataType("DATATYPES_4_FORMATTING_FLOAT", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                {
                    // Floats have only an output format check.
                    if (formatStringOutput != null && !formatStringOutput.equals("") &&
                            !getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT", _mapOfDataTypeList).contains(formatStringOutput))
                    {
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, 
                            MessageFormat.format( Messages
                                    .getString("CommonArchiveValidating.FileName.Formatting.float.errorInvalidFormatStringOutput"),
                                _partOfFileName.getNameOfParameter(), formatStringOutput, getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT", _mapOfDataTypeList)),
                            _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));                
                    }
                }
                else if (getListOfDataType("DATATYPES_4_FORMATTING_CURRENCY", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                {
                    // Currency is only a warning, and no format strings are checked for it.
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.WARNING, 
                            MessageFormat.format( Messages
                                .getString("CommonArchiveValidating.FileName.Formatting.currency.notSupportedDataTypeCurrency"),
                                _partOfFileName.getNameOfParameter(), dataTypeParameter),
                            _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));                    
                }
            }
            else
            {
                // Part-of-file-name (Archive) can not be formatted and format-value should be set to false
                if (checkDataType)
                {
                    // Only parts with a valid datatype outside the formattable groups get this
                    // warning; a const part, or one whose type was invalid or missing, gets
                    // nothing more here.
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        _parentInfo,
                        InvalidConfigurationInfo.Severity.WARNING, 
                        MessageFormat.format( Messages
                                .getString("CommonArchiveValidating.FileName.Formatting.notFormatableDataType"),
                            _partOfFileName.getNumber(), dataTypeParameter, getListOfDataType("ALL_DATATYPES_4_FORMATTING", _mapOfDataTypeList)),
                        _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));                
                }
            }
        }
        
        // Use-Default
        boolUseDefaultValue = _partOfFileName.getUseDefaultValue();
        if (boolUseDefaultValue == null)
        {
            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    _parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("CommonArchiveValidating.FileName.PartOfFileName.notSetUseDefault"),
                            _partOfFileName.getNameOfParameter()),
                    _nodeResolver.resolveNode(_partOfFileName, ATTR_USE_DEFAULT)));
        }
        else
        {
            if (boolUseDefaultValue == true)
            {
                defaultValue = _partOfFileName.getDefaultValue();
                // Only null is missing; an empty default value counts as present.
                if (defaultValue == null)
                {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        _parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR, 
                        MessageFormat.format( 
                                Messages.getString("CommonArchiveValidating.FileName.PartOfFileName.notSetDefaultValue"),
                            _partOfFileName.getNameOfParameter()),
                    _nodeResolver.resolveNode(_partOfFileName, ATTR_DEFAULT_VALUE), ATTR_DEFAULT_VALUE, true));
                    useDefaultAndDefaultValueNotNull = false;
                }
                else
                {
                    useDefaultAndDefaultValueNotNull = true;
                    
                    // type of default-Value                                
                    String typeOfParameterDefaultValue = _partOfFileName.getTypeOfDefaultParameter();
                    // The default value's own type key must be set and valid. For a MOMS key, the
                    // default value is read as a parameter name and checked like the part's own
                    // parameter; const and runtime keys need nothing more.
                    if (typeOfParameterDefaultValue != null && !typeOfParameterDefaultValue.equals(""))
                    {
                        // check valid type of parameter             
                        if (!typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER) && 
                            !typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER) &&
                            !typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER))
                        {
                            // An unknown default-type key is reported with the default value, the
                            // key, the valid keys and the part number; the default value is then
                            // not checked further.
                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    _parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(
                                            Messages.getString("CommonArchiveValidating.FileName.PartOfFileName.invalidParameterTypeOfDefaultValue"),
                                            _partOfFileName.getDefaultValue(), typeOfParameterDefaultValue, BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES, _partOfFileName.getNumber()),
                                    _nodeResolver.resolveNode(_partOfFileName, ATTR_FILENAME_PARAMETER_TYPE_DEFAULT)));
                            
                        }
                        else
                        {
                            // get parameter for the "_partOfFileName".defaultValue
                            if (typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER))
                            {
                                // the default value is the name of a MOMS parameter
                                String parameterNameAsDefaultValue = defaultValue;
                                // defaultValue is non-null here, so this only catches an empty
                                // string, which is reported as a missing parameter name.
                                if (parameterNameAsDefaultValue != null && !parameterNameAsDefaultValue.equals(""))
                                {
                                    // check that the name exists
                                    helpParameterAsDefaultValue = _parameterValidator.getParameter(parameterNameAsDefaultValue);
                                    if (helpParameterAsDefaultValue == null)
                                    {
                                        // Points at the parameter-name attribute, although the
                                        // unknown name came from the default value.
                                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                            _parentInfo,
                                            InvalidConfigurationInfo.Severity.ERROR, 
                                            MessageFormat.format( Messages
                                                    .getString("CommonArchiveValidating.Parameter.invalidParameterNameDoesNotExist"),
                                                parameterNameAsDefaultValue),
                                            _nodeResolver.resolveNode(_partOfFileName, ATTR_PARAMETER_NAME)));
                                    }
                                    else
                                    {
                                        // get the parameter corresponding data-type                                            
                                        dataTypeParameter = helpParameterAsDefaultValue.getType();
                                        if (dataTypeParameter != null && !dataTypeParameter.equals(""))
                                        {
                                            if (!getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
                                            {
                                                _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                                        _parentInfo,
                                                        InvalidConfigurationInfo.Severity.ERROR, 
                                                        MessageFormat.format( Messages
                                                                .getString("CommonArchiveValidating.Parameter.invalidDataTyp"),
                                                            _partOfFileName.getNumber(), dataTypeParameter, getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                                                        _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                                            }
                                        }
                                        else
                                        {
                                            // default parameter data-type not set
                                            _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                                _parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR, 
                                                MessageFormat.format( Messages
                                                        .getString("CommonArchiveValidating.Parameter.notSetDataTyp"),
                                                    _partOfFileName.getNumber(), helpParameterAsDefaultValue.getName(), getListOfDataType("ALL_VALID_DATATYPES", _mapOfDataTypeList)),
                                                _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));         
                                        }
                                    }
                                }
                                else
                                {
                                    // parametername not set
                                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                            _parentInfo,
                                            InvalidConfigurationInfo.Severity.ERROR,
                                            MessageFormat.format(
                                                    Messages.getString("CommonArchiveValidating.FileName.PartOfFileName.notSetParameterName"),
                                                    _partOfFileName.getNumber()),
                                            _nodeResolver.resolveNode(_partOfFileName, ATTR_PARAMETER_NAME)));
                                }
                            }
                        }
                    }
                    else
                    {
                        // missing type of parameter for default-value
                        _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            _parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR, 
                            MessageFormat.format( Messages
                                    .getString("CommonArchiveValidating.FileName.PartOfFileName.notSetParameterTypeOfDefaultValue"),
                                _partOfFileName.getDefaultValue(), typeOfParameterDefaultValue, BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES, _partOfFileName.getNumber()),
                            _nodeResolver.resolveNode(_partOfFileName, ATTR_FILENAME_PARAMETER_TYPE_DEFAULT), ATTR_FILENAME_PARAMETER_TYPE_DEFAULT, true));
                    }
                    
                }
            }
            
            /* validate boolean-default-value match format-input-string */
            if (useDefaultAndDefaultValueNotNull && validBooleanFormatStringInput
                    && !BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER.equalsIgnoreCase(_partOfFileName.getTypeOfDefaultParameter())
                    && !BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER.equalsIgnoreCase(_partOfFileName.getTypeOfDefaultParameter()))
            {
                // Reached only when use-default is true, a default value is present that names
                // no MOMS or runtime parameter, and the boolean input format was accepted. The
                // split is the same as for aspects: "yes/no" gives "yes" and "no", and the default
                // value must equal one of them exactly.
                int helpIntIn = formatStringInput.indexOf("/"); 
                String helpStrTrueIn = formatStringInput.substring(0, helpIntIn); 
                String helptStrFalseIn = formatStringInput.substring(helpIntIn + 1); 
                
                // The halves keep the configured case, while the format was accepted after
                // lowercasing, so "Yes/No" accepted through "yes/no" needs a default of exactly
                // "Yes" or "No". A part with no default-type key also reaches this check, since
                // equalsIgnoreCase with null is false.
                if (!defaultValue.equals(helpStrTrueIn)
                        && !defaultValue.equals(helptStrFalseIn))
                {
                    _invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        _parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format( Messages
                                .getString("CommonArchiveValidating.Aspect.Formatting.boolean.defaultValueNotSuitableToFormatInputString"),
                            _partOfFileName.getNameOfParameter(),
                            formatStringInput,
                            defaultValue,
                            helpStrTrueIn,
                            helptStrFalseIn),
                        _nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));                
                }
            }
        }
    }



	/**
	 * The URI resolver is ignored; no reference to it is kept.
	 */
	@Override
	public void setURIResolver(URIResolver _resolver)
	{
		// not used in this validator
	}



	/**
	 * Returns null, not an empty list, so a caller that iterates the result needs a null check.
	 */
	@Override
	public List<String> getGroupNames()
	{
		return null;
	}

	/**
	 * Returns false, as does executeNextExtensionInNewPass below; neither depends on the
	 * configuration being checked.
	 */
	@Override
	public boolean executeInNewPass()
	{
        return false;
	}

	@Override
	public boolean executeNextExtensionInNewPass()
	{
        return false;
	}

	/**
	 * No events are named; the result is null rather than an empty array.
	 */
	@Override
	public int[] getEventsToCall()
	{
        return null;
	}

	/**
	 * Reports false. The validator keeps per-run state in instance fields (report collection,
	 * resolver, aspect map, parsed configuration), so two runs on one instance at the same time
	 * would overwrite each other's state.
	 */
	@Override
	public boolean canRunParallel()
	{
        return false;
	}

	/**
	 * This query and the resource, parameter and user-data queries after it ignore _eventType and
	 * return null for every event.
	 */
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
	public List<String> getResourceNamesOfTransientPutResources(int _eventType)
	{
        return null;
	}

	@Override
	public List<String> getParameterNamesOfRequestedParameters(int _eventType)
	{
        return null;
	}

	@Override
	public List<String> getParametersNamesOfStoredParameters(int _eventType)
	{
        return null;
	}

	@Override
	public List<String> getKeyNamesOfRequestedUserData(int _eventType)
	{
        return null;
	}

	@Override
	public List<String> getKeyNamesOfStoredUserData(int _eventType)
	{
        return null;
	}

	/**
	 * Null, like the other list queries.
	 */
	@Override
	public List<String> getGroupChangeCausingSortParameterNames()
	{
        return null;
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
	public List<String> getDocumentParametersToSelect()
	{
		return null;
	}

	/**
	 * The three update queries ignore eventType and return null.
	 */
	@Override
	public List<String> getMomsParametersToUpdate(int eventType) {
		return null;
	}

	@Override
	public List<String> getCollectFileParametersToUpdate(int eventType) {
		return null;
	}

	@Override
	public List<String> getStackRunParametersToUpdate(int eventType) {
		return null;
	}

	/**
	 * Final and empty: the name is dropped, and subclasses cannot override this.
	 */
	@Override
	public final void setName(String name) {
	}

	/**
	 * Also empty, but not final, so a subclass may override it.
	 */
	@Override
	public void setGroupName(String name) {
	}

}
