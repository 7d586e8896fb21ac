/*
 * Validates the XML configuration of a CSV-file stack extension. It unmarshals the element with
 * Castor into a CsvFileConfiguration, checks the required attributes and their allowed values, and
 * records every finding as an InvalidConfigurationInfo so that one run reports all problems
 * instead of stopping at the first. The BasicArchiveExtension common configuration, supplied
 * through configure or setCommonStackExtensionConfigurations, is unmarshalled as well and passed
 * to BasicFileValidator for the aspect and framing checks. File-name parts go to
 * BasicArchiveValidator. Those helper calls receive the parameter-name lists kept in fields, and
 * the getters later hand these out per event type. State is kept in instance fields between calls,
 * so common configurations must be set before validation, and getters that call methods on
 * csvFileConfiguration need a successful unmarshal first.
 */
package de.dorrevia.moms.configuration.validator.stack.file.csv;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.AnyNodeToElement;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicArchiveConfiguration;
import de.dorrevia.moms.configuration.extension.stack.file.csv.model.CsvFileConfiguration;
import de.dorrevia.moms.configuration.extension.stack.file.model.BasicFileConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.archive.BasicArchiveValidator;
import de.dorrevia.moms.configuration.validator.stack.file.BasicFileValidator;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.URIResolver;

import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The CsvFileExtensionValidator validates the content of the CsvFileConfiguration.
 **/
public class CsvFileExtensionValidator implements StackExtensionConfigurationValidator {

    /**
     * The attribute names below are passed to NodeResolver.resolveNode so that each message points
     * at the offending attribute of the CSV configuration.
     */
    private static String ATTR_NAME_OF_CHARSET                 = "charset";

    private static String ATTR_TYPE_OF_FILE                    = "typeOfFile";

    private static String ATTR_NAME_OF_DO_IF_FILE_EXIST        = "doIfFileExist";

    private static String ATTR_NAME_OF_CREATION_MODE           = "creationMode";

    /**
     * These two attributes work together: when stringOrAscii holds the ASCII type, separatorChar
     * is read as a decimal character code rather than as the separator itself.
     */
    private static String ATTR_NAME_OF_TYPE_SEP                = "stringOrAscii";
    private static String ATTR_NAME_OF_SEP_CHAR                = "separatorChar";

    private static String ATTR_NAME_OF_LINEBREAK               = "lineBreak";

    /**
     * groupName is checked only when one entry per doc group is configured.
     */
    private static String ATTR_NAME_OF_DOC_GROUP_NAME          = "groupName";

    /**
     * Prefix naming the extension and the stack, put into every message. It is built in configure
     * and replaced in validateConfiguration when an ExtensionConfiguration is given.
     */
    private String parentInfo;
    /**
     * Filled by Castor in validateConfiguration and null until then. The getters that call methods
     * on it throw NullPointerException if unmarshalling never succeeded.
     */
    private CsvFileConfiguration csvFileConfiguration;
    private NodeResolver nodeResolver;
    /**
     * The collection handed in by the caller. Messages are appended to it and never removed here.
     */
    private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
    private ParameterValidator parameterValidator;

    /**
     * The one BasicArchiveExtension common configuration. When it is null, getCommonArchiveAspects
     * reports a missing common part and aspects are not validated.
     */
    private CommonStackExtensionConfiguration commonStackExtensionConfiguration;

    /**
     * Unmarshalled from the common configuration by getCommonArchiveAspects, then passed to aspect
     * and framing validation.
     */
    private BasicArchiveConfiguration basicArchiveConfiguration                   = null;

    // Define the lists
    private List<String>              listOfRequestedMomsParameterNames                  = new ArrayList<String>();

    /**
     * The runtime names are split by where they are used (aspects, file name, header, footer) so
     * that getParameterNamesOfRequestedParameters can combine them per creation mode and event
     * type. Nothing in this class adds to these lists; their content comes only from the helper
     * validators they are passed to.
     */
    private List<String>              listOfRequestedRuntimeParameterNamesForAspects     = new ArrayList<String>();
    private List<String>              listOfRequestedRuntimeParameterNamesForFilename    = new ArrayList<String>();
    private List<String>              listOfRequestedRuntimeParameterNamesForHeader      = new ArrayList<String>();
    private List<String>              listOfRequestedRuntimeParameterNamesForFooter      = new ArrayList<String>();

    /**
     * A fixed-size list from Arrays.asList, returned unchanged for every event type. A caller that
     * tries to add to it gets UnsupportedOperationException.
     */
    private List<String>              listOfStoredParameterNamesInExtensionContext       = Arrays.asList("RuntimeDate",
            "ArchiveDate", "RuntimeFilenameCsv", "CurrentDocCollectionNr");

    /**
     * Shared by aspect, file-name and framing validation; each of the three helper calls receives
     * the same list.
     */
    private List<String>              listOfDefinedConstParameterNames                   = new ArrayList<String>();

    /**
     * Cached Castor unmarshaller, created on first use by getUnmarshaller and reused for every
     * later unmarshal by this instance.
     */
    private Unmarshaller              unmarshaller                                       = null;

    /**
     * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#configure(org.w3c.dom.Element,
     *      de.dorrevia.moms.configuration.validator.ParameterValidator,
     *      de.dorrevia.moms.configuration.model.stack.Stack, java.lang.String,
     *      de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration)
     */
    public void configure(Element _element, ParameterValidator _parameterValidator, Stack _stack,
            String _extensionClassName, CommonStackExtensionConfiguration _commonStackExtensionConfiguration)
            throws ConfigurationException {
        // Uses the simple class name of the extension, because no ExtensionConfiguration object
        // exists on this path.
        parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                ExtensionConfiguration.getExtensionSimpleClassName(_extensionClassName), _stack.getName());

        // Stored before validation so that getCommonStackExtensionConfiguration can find it. If
        // setCommonStackExtensionConfigurations runs afterwards, its first BasicArchiveExtension
        // match already counts as a second one and sets the multiple-configurations flag.
        commonStackExtensionConfiguration=_commonStackExtensionConfiguration;

        // A fresh list is passed in, and validateConfiguration keeps it in
        // invalidConfigurationInfos, which is why the check below reads that field. The extension
        // configuration, printing validator and configuration are passed as null, so parentInfo
        // keeps the value built above.
        validateConfiguration(_element, new NodeResolver(), null, _parameterValidator, null,
                new ArrayList<InvalidConfigurationInfo>(), _stack, null);

        // Only ERROR entries make configure throw. INFO entries, such as the decoded separator
        // character, stay in the list without aborting.
        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
            throw new ConfigurationException(MessageFormat.format(
                    Messages.getString("BasicFileExtensionValidator.throwConfigurationException"), parentInfo,
                    InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }
    }

    /**
     * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#validateConfiguration(Element,
     *      NodeResolver, ExtensionConfiguration, ParameterValidator, PrintingParameterValidator, Collection,
     *      Stack, Configuration)
     */
    @Override
    public void validateConfiguration(Element _element, NodeResolver _nodeResolver,
            ExtensionConfiguration _extensionConfiguration, ParameterValidator _parameterValidator,
            PrintingParameterValidator printingParameterValidator,
            Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, Stack _stack,
            Configuration configuration) {
        // Kept in fields so that the private helpers below can reach them without receiving them
        // as arguments.
        invalidConfigurationInfos = _invalidConfigurationInfos;
        nodeResolver = _nodeResolver;
        parameterValidator = _parameterValidator;

        if (_extensionConfiguration != null) {
            // Named after the configured extension, instead of the class name that configure uses.
            parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                    _extensionConfiguration.getName(), _stack.getName());
        }

        // Set by setCommonStackExtensionConfigurations when more than one BasicArchiveExtension
        // common configuration was supplied. Nothing else is validated in that case.
        if (multipleCommonExtensionConfigurationsFound) {
           invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR,
                   MessageFormat.format(Messages.getString("AspectValidator.multipleCommonStackExtensionConfigurationsFound"),
                   "de.dorrevia.moms.server.stack.extension.extensions.archive.BasicArchiveExtension"), nodeResolver.resolveNode(_extensionConfiguration, null)));
           return;
        }

        // Without an element there is nothing to unmarshal; the message names this validator's
        // class.
        if (_element == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                            Messages.getString("StackValidator.stackExtNoConfiguration"), this.getClass().getName()),
                    nodeResolver.resolveNode(_extensionConfiguration, null)));
            return;
        }

        // Get the csvFileConfiguration object via castor
        try
        {
            // The current field value only fixes the type parameter; getObjectFromDomElement never
            // reads it. The element must contain exactly one CsvFileConfiguration descendant.
            csvFileConfiguration = getObjectFromDomElement(csvFileConfiguration, _element,"CsvFileConfiguration");
        }
        catch (Exception e)
        {
            // Every later check dereferences csvFileConfiguration, so validation stops here after
            // recording the Castor failure.
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                            Messages.getString("CsvFileExtensionValidator.notPossibleToGetConfigObjectViaCastor"), e.toString() ),
                    nodeResolver.resolveElement(_element, "CsvFileConfiguration")));
            return;
        }

        // validate the configuration values
        try
        {
           // Check doIfFileExist value
           String str=csvFileConfiguration.getDoIfFileExists();
           // The attribute checks below share one pattern. A null or empty value adds a not-set
           // error, and a value outside the allowed set adds an invalid error that lists the
           // allowed values. Processing then continues with the next attribute.
           if(str!=null && !str.equals(""))
              {
                 if (!BasicFileConfiguration.VALID_VALUES_FOR_DO_IF_FILE_EXIST.contains(str))
                 {
                    // doIfFileExist is not valid
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                               MessageFormat.format(Messages.getString("BasicFileExtensionValidator.invalidDoIfFileExist"), str, BasicFileConfiguration.VALID_VALUES_FOR_DO_IF_FILE_EXIST),
                               nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_DO_IF_FILE_EXIST)));
                 }
              }
           else
              {
                 // doIfFileExist is not set
                 invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("BasicFileExtensionValidator.notSetDoIfFileExist"), ""),
                            nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_DO_IF_FILE_EXIST)));
              }


           // Check type of file
           str=csvFileConfiguration.getTypeOfFile();
           // typeOfFile is checked only for presence; any non-empty value passes.
           if(str==null || str.equals(""))
              {
                 // typeOfFile is not set
                 invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("BasicFileExtensionValidator.notSetTypeOfFile"), ""),
                            nodeResolver.resolveNode(csvFileConfiguration, ATTR_TYPE_OF_FILE)));
              }

           String typeOfSep=csvFileConfiguration.getTypeOfSep();
           // Guards the separator check: the ASCII decoding below runs only when the type was set
           // and found in VALID_VALUES_TYPE_SEP_CHAR.
           boolean typeOfSepIsValid=false;
           if((typeOfSep!=null && !typeOfSep.equals("")))
              {
                 if(!CsvFileConfiguration.VALID_VALUES_TYPE_SEP_CHAR.contains(typeOfSep))
                    {
                       // typeOfSepChar is not valid
                       invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                Messages.getString("CsvFileExtensionValidator.invalidTypeOfSepChar"), typeOfSep, CsvFileConfiguration.VALID_VALUES_TYPE_SEP_CHAR),
                                nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_TYPE_SEP)));
                    }
                 else
                    {
                       typeOfSepIsValid=true; // value set is valid
                    }
              }
           else
              {
                 // typeOfSep is not set
                 invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("CsvFileExtensionValidator.notSetTypeOfSepChar"), ""),
                            nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_TYPE_SEP)));
              }

           // show info for ASCII code if value is valid
           str=csvFileConfiguration.getSeparatorChar();
           // When the type is not ASCII, or was missing or invalid, any non-empty separator
           // passes; only an unset value is an error.
           if(str!=null && !str.equals(""))
           {
              // The comparison here ignores case, while the membership test above used contains.
              if(typeOfSepIsValid && typeOfSep.equalsIgnoreCase(CsvFileConfiguration.TYPE_SEP_CHAR_ASCII))
                 {
                    try
                    {
                      // A value that is not a decimal integer, or lies outside the char range,
                      // fails here. The number is cast to a char, so "44" yields ",". The result
                      // is recorded with INFO severity, not as an error.
                      int asciiCode=Integer.parseInt(str);
                      // Character.MIN_VALUE is 0 and MAX_VALUE is 65535, so "70000" or "-1" throws
                      // here. Both end in the catch below as an ERROR, the same way a non-numeric
                      // "abc" fails inside parseInt.
                      if (asciiCode<Character.MIN_VALUE || asciiCode>Character.MAX_VALUE)
                      {
                         throw new IllegalArgumentException(str);
                      }
                      String result=new String(new char[]{(char)asciiCode});
                      invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.INFO, MessageFormat.format(
                         Messages.getString("CsvFileExtensionValidator.infoCharOfGivenAsciiCode"), str, result),
                         nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_SEP_CHAR)));

                    } catch (Exception e)
                      {
                        // The given ascii code can't be converted to a char
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                               Messages.getString("CsvFileExtensionValidator.notPossibleToGetCharOfGivenAsciiCode"), str),
                               nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_SEP_CHAR)));
                      }
                 }
           }
           else
              {
                 // seperatorChar is not set
                 invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("CsvFileExtensionValidator.notSetSeparatorChar"), ""),
                            nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_SEP_CHAR)));
              }

           // Check charset
           str=csvFileConfiguration.getCharset();
           if(str!=null && !str.equals(""))
              {
                 // A name that is not a legal charset name is reported as not supported.
                 if (!BasicArchiveValidator.isSupportedCharset(str))
                 {
                    // charset is not supported
                    String validCharsets=concatenateArrayToOneString(
                                         Charset.availableCharsets().keySet().toArray(new String[Charset.availableCharsets().size()]), ", " , false);
                    // The message lists every charset name the running JVM reports through
                    // Charset.availableCharsets, joined with ", " and without quotes.
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                               MessageFormat.format(Messages.getString("BasicFileExtensionValidator.invalidCharset"), str, validCharsets),
                               nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_CHARSET)));
                 }
              }
           else
              {
                 // charset is not set
                 invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("BasicFileExtensionValidator.notSetCharset"), ""),
                            nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_CHARSET)));
              }

           // Check creation mode
           str=csvFileConfiguration.getCreationMode();
           // The creation mode also decides, in getParameterNamesOfRequestedParameters and
           // canRunParallel, which parameters are requested and whether parallel runs are allowed.
           if(str!=null && !str.equals(""))
              {
                 if (!BasicFileConfiguration.VALID_VALUES_CREATION_MODES.contains(str))
                 {
                    // creation mode is not valid
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                               MessageFormat.format(Messages.getString("BasicFileExtensionValidator.invalidCreationMode"), str, BasicFileConfiguration.VALID_VALUES_CREATION_MODES),
                               nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_CREATION_MODE)));
                 }
              }
           else
              {
                 // creation mode is not set
                 invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("BasicFileExtensionValidator.notSetCreationMode"), ""),
                            nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_CREATION_MODE)));
              }

           // Check line break
           str=csvFileConfiguration.getLineBreak();
           if(str!=null && !str.equals(""))
              {
                 // An unset line break and an invalid one are reported separately, each pointing
                 // at the lineBreak attribute.
                 if (!BasicFileConfiguration.VALID_CRLF_ARRAY.contains(str))
                 {
                    // line break is not valid
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                               MessageFormat.format(Messages.getString("BasicFileExtensionValidator.invalidLineBreak"), str, BasicFileConfiguration.VALID_CRLF_ARRAY),
                               nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_LINEBREAK)));
                 }
              }
           else
              {
                 // line break is not set
                 invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("BasicFileExtensionValidator.notSetLineBreak"), ""),
                            nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_LINEBREAK)));
              }

           // A group name is required only when one entry per doc group is wanted. It must name a
           // group that the stack's getGroupByName returns; otherwise the message names both the
           // group and the stack.
           if (csvFileConfiguration.isOneEntryPerDocGroup())
           {
              // check, if the group exists
              if (csvFileConfiguration.getGroupName() != null && csvFileConfiguration.getGroupName().length() >= 1)
              {
                 GroupingExtensionConfiguration group = _stack.getGroupByName(csvFileConfiguration.getGroupName());
                 if (group == null)
                 {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                               MessageFormat.format(Messages.getString("StackValidator.groupChangeNotExists"), csvFileConfiguration.getGroupName(), _stack.getName()),
                               nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_DOC_GROUP_NAME)));
                 }
              }
              else
              {
                 // Reached when the group name is null or empty.
                 invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                         Messages.getString("CsvFileExtensionValidator.groupNameNotSet"),
                         nodeResolver.resolveNode(csvFileConfiguration, ATTR_NAME_OF_DOC_GROUP_NAME)));
              }
           }

           // get the common archive configuration object via castor
           boolean commonArchiveAspectsExist=getCommonArchiveAspects(_extensionConfiguration);

           // validate the common archive aspects
           if(commonArchiveAspectsExist)
             {
               // Aspects are checked only when a common archive configuration was unmarshalled,
               // because validateAllFileAspects receives basicArchiveConfiguration. When it is
               // missing, getCommonArchiveAspects has already reported the error.
               validateCsvAspects(_element);
             }

           // validate the filename
           validateFileNameConfiguration(_element);

           // validate for header and footer configuration
           validateFramingConfiguration(_element);
        }
        catch (Exception e)
        {
            // Catches anything thrown by the checks or the helper validators, for example a
            // NullPointerException from a missing child object, and turns it into one error.
            // Messages added before the failure stay in the list.
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                            Messages.getString("BasicFileExtensionValidator.notPossibleToExecuteTheValidation"), e.toString() ),
                    nodeResolver.resolveNode(csvFileConfiguration, "CsvFileConfiguration")));
            return;
        }
    }

/**
 * validates the aspects
 * @param _element the Element representing this extension
 */
 private void validateCsvAspects(Element _element)
   {
     // At least one aspect is required, in either the regular list or the default list.
     if( csvFileConfiguration.getCsvFileContentRoot().getFileAspectRoot().getListOfFileBasicAspects().size()>0 || csvFileConfiguration.getCsvFileContentRoot().getFileAspectRoot().getListOfFileBasicAspectsDefault().size()>0 )
        {
           // This is the only call that receives the aspect runtime-name list; the MOMS and
           // constant lists are shared with the file-name and framing calls.
           BasicFileValidator.validateAllFileAspects(basicArchiveConfiguration, _element, invalidConfigurationInfos, nodeResolver, parentInfo, parameterValidator,
                                                     BasicFileConfiguration.MAP_OF_DATATYPE_LIST,
                                                     csvFileConfiguration.getCsvFileContentRoot().getFileAspectRoot().getListOfFileBasicAspects(),
                                                     csvFileConfiguration.getCsvFileContentRoot().getFileAspectRoot().getListOfFileBasicAspectsDefault(),
                                                     listOfRequestedMomsParameterNames, listOfRequestedRuntimeParameterNamesForAspects, listOfDefinedConstParameterNames,
                                                     csvFileConfiguration );
        }
     else
        {
           invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                     Messages.getString("CsvFileExtensionValidator.errorNoCsvAspectsDefined"), nodeResolver.resolveNode(csvFileConfiguration, null)));
        }
   }

 /**
  * gets the common archive aspects from the common stack extension configuration via castor
  * @param _extensionConfiguration the ExtensionConfiguration object, used to locate reported errors
  * @return true, if the aspects could get, otherwise false
  */
 private boolean getCommonArchiveAspects(ExtensionConfiguration _extensionConfiguration)
   {
      // Stays false unless the common element is found and unmarshalled.
      boolean commonPartExist=false;

      try
      {
           // get the archiveAspects configuration object via castor
           Element commonStackExtensionConfigurationElement = getCommonStackExtensionConfiguration();
           // A null element means no BasicArchiveExtension common configuration was supplied.
           if(commonStackExtensionConfigurationElement==null)
              {
                 invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                      MessageFormat.format(Messages.getString("AspectValidator.errorNoCommonAspectsDefined"), ""),
                      nodeResolver.resolveNode(_extensionConfiguration, null)));

                 commonPartExist=false;
              }
           else
              {
                 // Unmarshals the single BasicArchiveConfiguration descendant of the common
                 // element. A failure throws ConfigurationException before commonPartExist becomes
                 // true.
                 basicArchiveConfiguration=getObjectFromDomElement(basicArchiveConfiguration, commonStackExtensionConfigurationElement, "BasicArchiveConfiguration");
                 commonPartExist=true;
              }
      }
      catch(ConfigurationException e)
      {
         // The stack trace goes to standard error in addition to the recorded message. That
         // message falls back to the exception's class name when the exception has no message.
         e.printStackTrace();
         invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
               MessageFormat.format(Messages.getString("BasicFileExtensionValidator.throwConfigurationException"), parentInfo,
               e.getMessage()!=null?e.getMessage():e.getClass().getSimpleName()), nodeResolver.resolveNode(_extensionConfiguration, null)));

      }

      return commonPartExist;
   }

 /**
  * gets the commonStackExtensionConfiguration as element
  * @return the element which represents the commonStackExtensionConfiguration, otherwise null
  * @throws ConfigurationException
  */
 private Element getCommonStackExtensionConfiguration() throws ConfigurationException
   {
     // commonStackExtensionConfiguration was not set
     if (commonStackExtensionConfiguration == null)
        {
          // The caller treats null as no common part and records an error for it.
          return null;
        }
     else
        {
          // Converts the stored configuration node into an Element. A ConfigurationException from
          // this conversion propagates to getCommonArchiveAspects.
          return AnyNodeToElement.getElement(this.commonStackExtensionConfiguration
                                           .getExtensionConfiguration());
        }
   }

 /**
  * validates the different parts for the file name
  * @param _element the Element representing this extension
  */
 private void validateFileNameConfiguration(Element _element)
   {
      // A missing file name and a file name with no parts produce the same error message.
      if( csvFileConfiguration.getFileName()==null)
         {
            // file name is not set
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                      Messages.getString("BasicFileExtensionValidator.FileName.errorNoFileNameDefined"), nodeResolver.resolveNode(csvFileConfiguration, null)));
         }
      else
         {
            if( csvFileConfiguration.getFileName().getPartOfFileName().size()>0 || csvFileConfiguration.getFileName().getPartOfFileNameDefault().size()>0 )
               {
                  // File-name parts are checked against BasicArchiveConfiguration's data-type map,
                  // whereas aspects and framing use BasicFileConfiguration's. This is the only
                  // call that receives the file-name runtime list.
                  BasicArchiveValidator.validateAllFileNameParts(_element, invalidConfigurationInfos, nodeResolver, parentInfo, parameterValidator,
                                                                 BasicArchiveConfiguration.MAP_OF_DATATYPE_LIST,
                                                                 csvFileConfiguration.getFileName().getPartOfFileName(),
                                                                 csvFileConfiguration.getFileName().getPartOfFileNameDefault(),
                                                                 listOfRequestedMomsParameterNames, listOfRequestedRuntimeParameterNamesForFilename,
                                                                 listOfDefinedConstParameterNames);
               }
             else
                {
                   invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                          Messages.getString("BasicFileExtensionValidator.FileName.errorNoFileNameDefined"), nodeResolver.resolveNode(csvFileConfiguration, null)));
                }
         }
   }

  /**
   * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getConfigurationObject()
   */
  public Serializable getConfigurationObject()
  {
      // return config object
      return csvFileConfiguration;
  }

  /**
   * Returns null instead of an empty list when no document parameter was requested.
   */
  @Override
  public List<String> getDocumentParametersToSelect()
  {
     // there is no parameter to select for document data
     if (listOfRequestedMomsParameterNames.size() == 0)
     {
        return null;
     }
     else
     {
        return listOfRequestedMomsParameterNames;
     }
  }

  /**
   * Returns null, not an empty list, as most of the interface getters in this class do.
   */
  @Override
  public List<String> getGroupChangeCausingSortParameterNames()
  {
     return null;
     // there is no sort parameter which would cause break the stack when changed
  }

  @Override
  public List<String> getKeyNamesOfRequestedUserData(int _eventType)
  {
     return null;
     // there is no user data requested
  }

  /**
   * Returns null for every event type; the argument is not read.
   */
  @Override
  public List<String> getKeyNamesOfStoredUserData(int _eventType)
  {
     return null;
     // there is no user data stored
  }

 /**
  * Returns null when the creation mode is unset, otherwise a new list. For example, in
  * each-doc-collection mode event type 2 yields aspect then header names, and 5 yields file-name
  * then footer names. In any other mode only event type 2 yields names: file name, aspects,
  * footer, header. Every other event type gets an empty list. addAll keeps duplicates, so a name
  * used in two places appears twice.
  */
 @Override
 public List<String> getParameterNamesOfRequestedParameters(int _eventType)
   {
     if(csvFileConfiguration.getCreationMode()==null)
       {
         return null;  // there is no parameter requested
       }

     List<String> runtimeParameterNames = new ArrayList<String>();

     // The creation mode is matched here ignoring case.
     if (csvFileConfiguration.getCreationMode().equalsIgnoreCase(BasicFileConfiguration.CREATION_MODE_EACH_DOC_COLLECTION))
     {
        // creation mode is for doc collection
        if(_eventType==2)
          {
            // parameters from the aspects and the header are needed
            runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForAspects);
            runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForHeader);
          }
        else if(_eventType==5)
          {
            // parameters from the filename and the footer are needed
            runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForFilename);
            runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForFooter);
          }
     }
     else
     {
        if(_eventType==2)
         {
           // parameters from the filename, aspects, footer and header are needed
           runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForFilename);
           runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForAspects);
           runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForFooter);
           runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForHeader);
          }
     }
     return runtimeParameterNames;
   }

  /**
   * Returns the same fixed list of four names regardless of the event type.
   */
  @Override
  public List<String> getParametersNamesOfStoredParameters(int _eventType)
  {
     return listOfStoredParameterNamesInExtensionContext;
  }

  @Override
  public List<String> getResourceNamesOfPersistentStoredResources(int _eventType)
  {
     return null;
     // there is no resource which will stored
  }

  @Override
  public List<String> getResourceNamesOfRequestedResources(int _eventType)
  {
     return null;
     // there is no resource requested
  }

  @Override
  public List<String> getResourceNamesOfTransientPutResources(int _eventType)
  {
     return null;
     // there is no resource which will put
  }

  /**
   * The answer is derived from the configured creation mode; csvFileConfiguration must already
   * have been unmarshalled.
   */
  @Override
  public boolean canRunParallel()
  {
     return csvFileConfiguration.getCanRunParallel(csvFileConfiguration.getCreationMode());
  }

  /**
   * Read directly from the unmarshalled configuration; there is no default when validation failed
   * early.
   */
  @Override
  public boolean executeInNewPass()
  {
     return csvFileConfiguration.getExecuteInNewPass();
  }

  @Override
  public boolean executeNextExtensionInNewPass()
  {
     return csvFileConfiguration.getExecuteNextExtensionInNewPass();
  }

   /**
    * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getEventsToCall()
    */
   @Override
   public int[] getEventsToCall()
   {
      // The event types come from the configuration object itself, not from this validator.
      return csvFileConfiguration.getEventsToCall();
   }

   /**
    * Read at the start of validateConfiguration and never reset, so once it is set, every later
    * validation with this instance reports the error.
    */
   private boolean multipleCommonExtensionConfigurationsFound = false;

   /**
    * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#setCommonStackExtensionConfigurations(java.util.List)
    */
   @Override
   public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations)
   {
      // Only entries whose class name equals the BasicArchiveExtension name count. The first match
      // is kept, and each further match only sets the flag.
      for (CommonStackExtensionConfiguration commonStackExtensionConfiguration : commonStackExtensionConfigurations)
      {
         if (commonStackExtensionConfiguration.getClassName().equals("de.dorrevia.moms.server.stack.extension.extensions.archive.BasicArchiveExtension"))
         {
             if (this.commonStackExtensionConfiguration != null)
             {
                multipleCommonExtensionConfigurationsFound = true; // there exist more as 1 common extension configuration
                continue;
             }

             this.commonStackExtensionConfiguration = commonStackExtensionConfiguration;
         }
      }
   }

  /**
    * Get the given object from the DOM-Tree. The given DOM-Tree starts with an Element which contains exactly one
    * child-element which represent an object of the type T. Only tagnames are used to find the child-element,
    * not the namespace.
    *
    * @param <T> the requested object T
    * @param _requestedObject an object of the requested type T; it is not read
    * @param _element the element which contains exactly one child element which represent an object of the type T
    * without namespace
    * @param _tagNameOfElement the tag name of the element which should be marshalized to the requested object
    * @return Returns the requested object T
    * @throws ConfigurationException includes all errors and exceptions while getting the requested object T
    */
   private final <T> T getObjectFromDomElement(T _requestedObject,Element _element, String _tagNameOfElement) throws ConfigurationException
   {
      T _localObjectFromDomElement = null;

      // you can set this to true to let the method log to console
      boolean logToConsole = false;
      // getElementsByTagName searches all descendants in document order, not only direct children.
      // Zero or several matches each lead to their own exception below.
      NodeList nodeList = _element.getElementsByTagName(_tagNameOfElement);
      int lengthOfNodeList = nodeList.getLength();

      // Is there exact one element
      if (lengthOfNodeList == 1)
      {
         // Reassigned so that unmarshalling and the error messages use the matched descendant
         // instead of the outer element.
         _element = (Element) nodeList.item(0);

         //In this method, don't check, if the namespace is correct !!!!!
         try
         {
            Unmarshaller unmarshaller = getUnmarshaller(_element, logToConsole);
            // Unchecked cast: with type erasure, a result of the wrong type fails only at the
            // caller's assignment, as ClassCastException.
            _localObjectFromDomElement = (T) unmarshaller.unmarshal(_element);

            if (_localObjectFromDomElement == null)
            {
               String logMsg = "No" + _tagNameOfElement + " present in DOM Element [" + _element.toString() + "].";
               if (logToConsole) {System.err.println(logMsg);}
               // Thrown inside the try block, so the catch below wraps it again, and the caller
               // sees the "Error getting" message with this one embedded.
               throw new ConfigurationException(logMsg);
            }

         }
         catch (Exception e)
         {
            String logMsg = "Error getting " + _tagNameOfElement + " from DOM element [" + _element.toString() + "]. Error: " + e.toString();
            if (logToConsole) {System.err.println(logMsg);}
            // Castor exceptions are kept as the cause, so the original stack trace stays
            // reachable.
            throw new ConfigurationException(logMsg, e);
         }

         return _localObjectFromDomElement;
      }
      else if (lengthOfNodeList == 0)
      {
         String logMsg = "Element [" + _element.toString() + "] does contain zero child element " + _tagNameOfElement + ".";
         if (logToConsole) {System.err.println(logMsg);}
         throw new ConfigurationException(logMsg);
      }
      else
      {
         // The message includes the match count, for example '2' when the tag occurs twice
         // anywhere below the element.
         String logMsg = "Element [" + _element.toString() + "] does contain too much ('" + lengthOfNodeList + "') child elements, but it should contain only one child-element.";
         if (logToConsole) {System.err.println(logMsg);}
         throw new ConfigurationException(logMsg);
      }
   }

   /**
    * Get a castor unmarshaller. If logToConsole is true, a message about an error is output to the console.
    * The unmarshaller is created once and reused.
    *
    * @param _element element for which an unmarshaller should figured out
    * @param _logToConsole true, if error messages should be output to the console
    * @return Returns the figured out unmarshaller
    * @throws ConfigurationException includes all errors and exceptions while getting the unmarshaller
    */
   private Unmarshaller getUnmarshaller(Element _element, boolean _logToConsole) throws ConfigurationException
   {
      String logMsg = null;
      // Created lazily. A failure to create it is rethrown and leaves the field null, so the next
      // call tries again.
      if (this.unmarshaller == null)
      {
         try
         {
            Unmarshaller localUnmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();

            // Unknown elements and attributes are skipped instead of failing the unmarshal, so
            // extra XML content in a configuration is not reported here.
            localUnmarshaller.setIgnoreExtraElements(true);
            localUnmarshaller.setIgnoreExtraAttributes(true);
            this.unmarshaller = localUnmarshaller;
         }
         catch (Exception e)
         {
            logMsg = "Error it was not possible to create a Unmarshaller. Error: " + e.toString();
            if (_logToConsole) {System.err.println(logMsg);}
            throw new ConfigurationException(logMsg, e);
         }
      }
      return this.unmarshaller;
   }

    /**
     * creates one String from a given array of Strings
     * @param _stringArray the array of Strings
     * @param _separator the separator, which should be used
     * @param _surroundValuesWithSingleQuote if true, the values will be surrounding with single quotes
     * @return the constructed String
     */
    private String concatenateArrayToOneString(String[] _stringArray , String _separator, boolean _surroundValuesWithSingleQuote)
    {
       // Example: {"a","b"} with ", " and quoting on gives "'a', 'b'"; with quoting off it gives
       // "a, b".
       StringBuffer stringBuffer = new StringBuffer();
       for (int i = 0; i<_stringArray.length; i++)
       {
          if (_surroundValuesWithSingleQuote)
          {
             String singleQuote = "'";
             stringBuffer.append(singleQuote + _stringArray[i] + singleQuote);
          }
          else
          {
             stringBuffer.append(_stringArray[i]);
          }
          // The separator goes only between values, so there is no trailing separator, and an
          // empty array gives "".
          if (i + 1 != _stringArray.length) {stringBuffer.append(_separator);}
       }
       return stringBuffer.toString();
    }

    /**
     * Validates the configured header and footer
     * @param _element the Element representing this extension
     */
     private void validateFramingConfiguration(Element _element)
       {
          // Framing is optional: when there is no framing root, nothing is checked and no error is
          // added.
          if( csvFileConfiguration.getCsvFileContentRoot().getFramingRoot()!=null )
             {
               // This is the only call that receives the header and footer runtime lists, which
               // getParameterNamesOfRequestedParameters later combines per event type.
               BasicFileValidator.validateFramingConfiguration(basicArchiveConfiguration, _element, invalidConfigurationInfos, nodeResolver, parentInfo, parameterValidator,
                                                               BasicFileConfiguration.MAP_OF_DATATYPE_LIST, csvFileConfiguration.getCsvFileContentRoot().getFramingRoot(),
                                                               listOfRequestedMomsParameterNames, listOfRequestedRuntimeParameterNamesForHeader, listOfRequestedRuntimeParameterNamesForFooter,
                                                               listOfDefinedConstParameterNames);
            }
       }

    /**
     * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#setURIResolver(javax.xml.transform.URIResolver)
     */
    @Override
    public void setURIResolver(URIResolver resolver)
    {
    }

    /**
     * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getGroupNames()
     */
    @Override
    public List<String> getGroupNames()
    {
       // Returns null for this extension; the same holds for the group start and end event getters
       // below.
       return null;
    }

    /**
     * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getGroupNamesForGroupStartEvents()
     */
    @Override
    public Collection<String> getGroupNamesForGroupStartEvents()
    {
       return null;
    }

    /**
     * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getGroupNamesForGroupEndEvents()
     */
    @Override
    public Collection<String> getGroupNamesForGroupEndEvents()
    {
       return null;
    }

    /**
     * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getMomsParametersToUpdate(int)
     */
    @Override
    public List<String> getMomsParametersToUpdate(int eventType)
    {
       // Returns null for every event type, as do the collect-file and stack-run update getters
       // below.
       return null;
    }

    /**
     * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getCollectFileParametersToUpdate(int)
     */
    @Override
    public List<String> getCollectFileParametersToUpdate(int eventType)
    {
       return null;
    }

    /**
     * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getStackRunParametersToUpdate(int)
     */
    @Override
    public List<String> getStackRunParametersToUpdate(int eventType)
    {
       return null;
    }

    /**
     * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#setName(java.lang.String)
     */
    @Override
    public final void setName(String name)
    {
    }

    /**
     * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#setGroupName(java.lang.String)
     */
    @Override
    public void setGroupName(String name)
    {

    }

}
