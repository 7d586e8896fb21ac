/*
 * Reads the SerArchiveConfiguration element of a stack extension, checks its attributes and child
 * definitions, and keeps the parsed archive settings in fields that the getters expose.
 * validateConfiguration collects problems as ERROR entries in the caller's collection instead of
 * stopping at the first one, and configure wraps it so that any error becomes a
 * ConfigurationException. Key file aspects and the dynamic archive file and folder names add the
 * runtime parameters they need to a shared list, which is reported as the requested parameters of
 * event type 2. parentInfo must be set before any error is registered, because every entry carries
 * it.
 */
package de.dorrevia.moms.configuration.validator.stack.archive.ser;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValue;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueFormatterException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.dynval.ParameterType;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeBuilder;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.StackRuntimeParameterNames;
import de.dorrevia.moms.configuration.validator.stack.archive.BasicArchiveValidator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validator for stack extension SER-Archive.
 */
public class SerArchiveExtensionValidator extends AbstractStackExtensionConfigurationValidator implements
    Serializable {
  /**
   * Reported as a stored parameter name for event type 2, together with ARCHIVE_FILE_NAME.
   */
  public static final String FIRST_PAGE_MARKER_NAME = "HashForFirstPageOfDocument";
  /**
   * Also the only resource name placed in the document scope by getScopesOfRuntimeParameters.
   */
  public static final String ARCHIVE_FILE_NAME = "ArchiveFileName";

  private static final long serialVersionUID = -7800369481191458250L;

  /**
   * Stays null unless the archiveDirectory attribute is present; the path is not checked for
   * existence.
   */
  private File archiveDirectory = null;
  /**
   * Starts as the platform separator and is replaced only when lineBreak is one of the four
   * recognised keywords.
   */
  private String lineSeparator = System.getProperty("line.separator");
  private String charset = null;
  /**
   * Keeps the char default of code 0 when separatorChar is missing or cannot be parsed.
   */
  private char separator;
  /**
   * Stays 0 when maxNumberPerDir is missing or not an integer; no range is enforced, so zero and
   * negative values are kept.
   */
  private int maxNumberOfEntries;
  private boolean maxNumberMeansDocuments;
  private boolean keyFileEntryPerDocument;

  /**
   * Final and filled in place: each SerArchiveAspect with a valid start position and length
   * appends one item.
   */
  private final KeyFileDefinition keyFileDefinition = new KeyFileDefinition();

  /**
   * Prefix of every registered error; set by configure or, when an ExtensionConfiguration is
   * given, by validateConfiguration.
   */
  private String parentInfo;

  private DynamicValue archiveFileDefinition = null;
  private DynamicValue archiveFolderDefinition = null;

  /**
   * Accumulates runtime parameter names from key file aspects first, then from the archive file
   * name and folder name definitions, in that order.
   */
  private List<String> namesOfRequestedRutimeParametersList = new ArrayList<String>();

  /**
   * False unless the optional executeInNewPass attribute parses as true.
   */
  private boolean executeInNewPass;
  
  /**
   * Decides whether getScopesOfRuntimeParameters returns a document scope or an empty map.
   */
  private boolean useResourceScopes;

  private static final String XML_ATTR_NAME_ARCHIVE_DIRECTORY = "archiveDirectory";
  private static final String XML_ATTR_NAME_LINE_BREAK = "lineBreak";
  private static final String XML_ATTR_NAME_CHARSET = "charset";
  private static final String XML_ATTR_NAME_TYPE_OF_SEP = "typeOfSep";
  private static final String XML_ATTR_NAME_SEPARATOR_CHAR = "separatorChar";
  private static final String XML_ATTR_NAME_MAX_NUMBERS_PER_DIR = "maxNumberPerDir";
  private static final String XML_ATTR_NAME_MAX_NUMBERS_OF_ENTRIES_MEANING = "numberOfEntriesMeans";
  private static final String XML_ATTR_NAME_MAX_KEY_FILE_ENTRY_PER = "keyFileEntryPer";
  private static final String XML_ATTR_NAME_EXECUTE_IN_NEW_PASS = "executeInNewPass";

  private static final String XML_ATTR_NAME_PARAMETER_NAME = "parameter-name";
  private static final String XML_ATTR_NAME_PARAMETER_START_POS = "parameter-start-pos";
  private static final String XML_ATTR_NAME_PARAMETER_LENGTH = "parameter-length";
  private static final String XML_ATTR_NAME_PARAMETER_TYPE = "parameter-type";
  private static final String XML_ATTR_NAME_FORMAT = "format";
  private static final String XML_ATTR_NAME_RUNTIME_PARAMETER_DATA_TYPE = "runtime-parameter-data-type";

  /**
   * Builds parentInfo from the extension's simple class name and the stack name, so it is set
   * before validateConfiguration registers any error.
   */
  public void configure(Element extensionConfigurationElement, ParameterValidator parameterValidator, Stack stack,
      String extensionClassName) throws ConfigurationException {
    parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
        ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());

    Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();

    // Passes a null ExtensionConfiguration, so the parentInfo just built is kept; the printing
    // validator and configuration arguments are not read by validateConfiguration.
    validateConfiguration(extensionConfigurationElement, new NodeResolver(), null, parameterValidator, null,
        invalidConfigurationInfos, stack, null);

    // registerInvalidConfiguration always uses ERROR severity, so any registered problem makes
    // this throw with all collected messages joined.
    if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
      throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.",
          parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
    }
  }

  /**
   * Each attribute is checked on its own, and a missing or bad value registers an error and moves
   * on, so one pass reports every problem. Fields for failed attributes keep their previous
   * values.
   */
  @SuppressFBWarnings(value = "SECPTI")
  public void validateConfiguration(Element extensionsConfigurationElement, NodeResolver nodeResolver,
      ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
      PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
      Stack stack, Configuration configuration) {
    if (extensionConfiguration != null) {
      parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
          extensionConfiguration.getName(), stack.getName());
    }

    Element serArchiveConfigurationElement = null;
    if (extensionsConfigurationElement != null) {
      // getElementsByTagName searches all descendants; only the first match in document order is
      // used and any further ones are ignored.
      NodeList nodeList = extensionsConfigurationElement.getElementsByTagName("SerArchiveConfiguration");
      serArchiveConfigurationElement = (nodeList.getLength() == 0 ? null : (Element) nodeList.item(0));
    }

    // With a null outer element, the error is registered against null for both the node reference
    // and the extensions element.
    if (extensionsConfigurationElement == null || serArchiveConfigurationElement == null) {
      String errorMessage = "Configuration is missing.";
      registerInvalidConfiguration(errorMessage, extensionsConfigurationElement, nodeResolver,
          invalidConfigurationInfos, extensionsConfigurationElement, null);
    } else {
      Element configurationElement = serArchiveConfigurationElement;

      String value = checkAttribute(configurationElement, XML_ATTR_NAME_ARCHIVE_DIRECTORY);
      if (value == null) {
        registerInvalidConfiguration(Messages.getString("SerArchiveExtensionValidator.archiveDirectoryNotSet"),
            configurationElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
            XML_ATTR_NAME_ARCHIVE_DIRECTORY);
      } else {
        archiveDirectory = new File(value);
      }

      value = checkAttribute(configurationElement, XML_ATTR_NAME_LINE_BREAK);
      if (value == null) {
        registerInvalidConfiguration(Messages.getString("SerArchiveExtensionValidator.lineBreakNotSet"),
            configurationElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
            XML_ATTR_NAME_LINE_BREAK);
      } else {
        // Maps the keyword to its control characters, for example CRLF becomes "\r\n". Any other
        // value registers no error and leaves lineSeparator unchanged.
        if (value.equals("LF")) {
          lineSeparator = "\n";
        } else {
          if (value.equals("CR")) {
            lineSeparator = "\r";
          } else {
            if (value.equals("CRLF")) {
              lineSeparator = "\r\n";
            } else {
              if (value.equals("NEL")) {
                lineSeparator = "\u0015";
              }
            }
          }
        }
      }

      value = checkAttribute(configurationElement, XML_ATTR_NAME_CHARSET);
      if (value == null) {
        registerInvalidConfiguration(Messages.getString("SerArchiveExtensionValidator.charSetNotSet"),
            configurationElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
            XML_ATTR_NAME_CHARSET);
      } else {
        // On an unsupported charset the error is registered and charset stays null, so getCharset
        // returns null.
        if (!BasicArchiveValidator.isSupportedCharset(value)) {
          registerInvalidConfiguration(
              MessageFormat.format(Messages.getString("SerArchiveExtensionValidator.invalidCharSet"), value),
              configurationElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
              XML_ATTR_NAME_CHARSET);
        } else {
          charset = value;
        }
      }

      // Defaults to true, so a missing typeOfSep or any value other than exactly ASCII makes
      // separatorChar be read as literal text.
      boolean sepIsString = true;
      value = checkAttribute(configurationElement, XML_ATTR_NAME_TYPE_OF_SEP);
      if (value == null) {
        registerInvalidConfiguration(Messages.getString("SerArchiveExtensionValidator.typOfSetNotSet"),
            configurationElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
            XML_ATTR_NAME_TYPE_OF_SEP);
      } else {
        if (value.equals("ASCII")) {
          sepIsString = false;
        }
      }
      value = checkAttribute(configurationElement, XML_ATTR_NAME_SEPARATOR_CHAR);
      if (value == null) {
        registerInvalidConfiguration(Messages.getString("SerArchiveExtensionValidator.separatorCharNotSet"),
            configurationElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
            XML_ATTR_NAME_SEPARATOR_CHAR);
      } else {
        // In literal mode only the first character is used, for example ";|" gives ';' and the
        // rest is ignored.
        if (sepIsString) {
          separator = value.charAt(0);
        } else {
          int asciiValue;
          try {
            // In ASCII mode the value is a character code, for example "59" gives char 59. Values
            // below 0 or above 65535 are rethrown as NumberFormatException so they take the same
            // error path as non-numeric text.
            asciiValue = Integer.parseInt(value);
            if (asciiValue < Character.MIN_VALUE || asciiValue > Character.MAX_VALUE) {
              throw new NumberFormatException(value);
            }
            separator = (char) asciiValue;
          } catch (NumberFormatException e) {
            registerInvalidConfiguration(
                MessageFormat.format(Messages.getString("SerArchiveExtensionValidator.invalidSeparator"), value),
                configurationElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
                XML_ATTR_NAME_SEPARATOR_CHAR);
          }
        }
      }

      value = checkAttribute(configurationElement, XML_ATTR_NAME_MAX_NUMBERS_PER_DIR);
      if (value == null) {
        registerInvalidConfiguration(Messages.getString("SerArchiveExtensionValidator.maxNumbersPerDirNotSet"),
            configurationElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
            XML_ATTR_NAME_MAX_NUMBERS_PER_DIR);
      } else {
        try {
          // Only parsing is checked; the number is stored as given, including zero or negative
          // values.
          maxNumberOfEntries = Integer.parseInt(value);
        } catch (NumberFormatException e) {
          registerInvalidConfiguration(
              MessageFormat.format(Messages.getString("SerArchiveExtensionValidator.invalidMaxNumbersPerDir"), value),
              configurationElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
              XML_ATTR_NAME_MAX_NUMBERS_PER_DIR);
        }
      }

      value = checkAttribute(configurationElement, XML_ATTR_NAME_MAX_NUMBERS_OF_ENTRIES_MEANING);
      if (value == null) {
        registerInvalidConfiguration(
            Messages.getString("SerArchiveExtensionValidator.maxNumbersOfEntryMeaningNotSet"), configurationElement,
            nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement, XML_ATTR_NAME_MAX_NUMBERS_OF_ENTRIES_MEANING);
      } else {
        // Only the exact text PAGES gives false; any other value, such as DOCUMENTS or a lowercase
        // pages, gives true.
        maxNumberMeansDocuments = !value.equals("PAGES");
      }

      value = checkAttribute(configurationElement, XML_ATTR_NAME_MAX_KEY_FILE_ENTRY_PER);
      if (value == null) {
        registerInvalidConfiguration(Messages.getString("SerArchiveExtensionValidator.maxKeyFileEntryPerNotSet"),
            configurationElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
            XML_ATTR_NAME_MAX_KEY_FILE_ENTRY_PER);
      } else {
        // Only the exact text PAGE gives false; every other value gives true, meaning one key file
        // entry per document.
        keyFileEntryPerDocument = !value.equals("PAGE");
      }

      // Runs after the scalar attributes and before the name definitions, so aspect runtime names
      // come first in the requested parameter list.
      loadKeyFileDefinition(configurationElement, nodeResolver, extensionConfiguration, invalidConfigurationInfos,
          stack, extensionsConfigurationElement, parameterValidator);

      // Requires exactly one SerArchiveFilename element and adds its runtime parameter names to
      // the shared list.
      archiveFileDefinition = loadArchiveFileOrFolderNameDefinition("SerArchiveFilename",
          "SerArchiveFilenameParameter", configurationElement, nodeResolver, extensionConfiguration,
          invalidConfigurationInfos, stack, extensionsConfigurationElement, parameterValidator);

      // Uses the same parameter node name, SerArchiveFilenameParameter, as the file name
      // definition.
      archiveFolderDefinition = loadArchiveFileOrFolderNameDefinition("SerArchiveFoldername",
          "SerArchiveFilenameParameter", configurationElement, nodeResolver, extensionConfiguration,
          invalidConfigurationInfos, stack, extensionsConfigurationElement, parameterValidator);

      // Optional, so no error is registered when it is missing. Boolean.parseBoolean yields true
      // only for "true" in any letter case.
      value = checkAttribute(configurationElement, XML_ATTR_NAME_EXECUTE_IN_NEW_PASS);
      if (value != null) {
        executeInNewPass = Boolean.parseBoolean(value);
      }
      
      // Read from the outer extension element, not from SerArchiveConfiguration.
      useResourceScopes = ResourceScopeExtensionConfigurationValidator.isUseResourceScope(extensionsConfigurationElement);
    }
  }

  /**
   * Always false, so this extension is never offered for parallel execution.
   */
  public boolean canRunParallel() {
    return false;
  }

  public boolean executeInNewPass() {
    return executeInNewPass;
  }

  @Override
  public int[] getEventsToCall() {
    // A new array on each call, so a caller changing it cannot affect later calls.
    return new int[] { 2 };
  }

  @Override
  public List<String> getParametersNamesOfStoredParameters(int eventType) {
    // Event type 2 stores the first-page marker and the archive file name; every other type falls
    // back to the superclass.
    if (eventType == 2) {
      return Arrays.asList(FIRST_PAGE_MARKER_NAME, ARCHIVE_FILE_NAME);
    }

    return super.getParametersNamesOfStoredParameters(eventType);
  }

  @Override
  public List<String> getParameterNamesOfRequestedParameters(int eventType) {
    // Returns the field itself, not a copy, so callers see names added by later validation. Other
    // event types get null.
    if (eventType == 2) {
      return namesOfRequestedRutimeParametersList;
    }

    return null;
  }

  /**
   * Only event type 2 requests a resource, the STACK_PRN resource; every other type returns null.
   */
  public List<String> getResourceNamesOfRequestedResources(int eventType) {
    if (eventType == 2) {
      return Arrays.asList("STACK_PRN");
    }

    return null;

  }

  /**
   * Null when the archiveDirectory attribute was missing.
   */
  public File getArchiveDirectory() {
    return archiveDirectory;
  }

  public String getLineSeparator() {
    return lineSeparator;
  }

  /**
   * Null when the charset attribute was missing or unsupported.
   */
  public String getCharset() {
    return charset;
  }

  /**
   * Character code 0 when separatorChar was missing or rejected.
   */
  public char getSeparatorChar() {
    return separator;
  }

  public int getMaxNumberOfEntries() {
    return maxNumberOfEntries;
  }

  public boolean getMaxNumberMeansDocuments() {
    return maxNumberMeansDocuments;
  }

  public boolean getKeyFileEntryPerDocument() {
    return keyFileEntryPerDocument;
  }

  public KeyFileDefinition getKeyFileDefinition() {
    return keyFileDefinition;
  }

  /**
   * Whatever DynamicValueValidator.validate returned for SerArchiveFilename, or null before
   * validation ran.
   */
  public DynamicValue getArchiveFileDefinition() {
    return archiveFileDefinition;
  }

  public DynamicValue getArchiveFolderDefinition() {
    return archiveFolderDefinition;
  }

  /**
   * Turns each SerArchiveAspect descendant into one KeyFileDefinitionItem. Name, start position,
   * length, type and format are each checked and reported separately. The item is added whenever
   * start position and length are valid, regardless of the other checks.
   */
  private void loadKeyFileDefinition(Element configurationElement, NodeResolver nodeResolver,
      ExtensionConfiguration extensionConfiguration, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
      Stack stack, Element extensionsConfigurationElement, ParameterValidator parameterValidator) {
    NodeList nodeList = configurationElement.getElementsByTagName("SerArchiveAspect");
    int nodeListLength = nodeList.getLength();
    for (int i = 0; i < nodeListLength; i++) {
      Element keyFileAspectElement = (Element) nodeList.item(i);

      // load parameter definition
      String value = checkAttribute(keyFileAspectElement, XML_ATTR_NAME_PARAMETER_NAME);
      if (value == null) {
        registerInvalidConfiguration(Messages.getString("SerArchiveExtensionValidator.parameterNameNotSet"),
            keyFileAspectElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
            XML_ATTR_NAME_PARAMETER_NAME);
      }
      // May be null after a reported error; the later steps that need the name check for null
      // first.
      String parameterName = value;

      int startPos = -1;
      value = checkAttribute(keyFileAspectElement, XML_ATTR_NAME_PARAMETER_START_POS);
      if (value == null) {
        registerInvalidConfiguration(Messages.getString("SerArchiveExtensionValidator.startPosNotSet"),
            keyFileAspectElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
            XML_ATTR_NAME_PARAMETER_START_POS);
      } else {
        try {
          // Example: a configured position of 1 becomes index 0, while 0 becomes -1 and is
          // reported as invalid.
          startPos = Integer.parseInt(value) - 1; // configured position counts from 1 => subtract 1
          if (startPos < 0) {
            registerInvalidConfiguration(MessageFormat.format(Messages
                .getString("SerArchiveExtensionValidator.invalidStartPos"), value), keyFileAspectElement, nodeResolver,
                invalidConfigurationInfos, extensionsConfigurationElement, XML_ATTR_NAME_PARAMETER_START_POS);
          }
        } catch (NumberFormatException e) {
          registerInvalidConfiguration(MessageFormat.format(
              Messages.getString("SerArchiveExtensionValidator.invalidStartPos"), value), keyFileAspectElement,
              nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement, XML_ATTR_NAME_PARAMETER_START_POS);
        }
      }

      int length = -1;
      value = checkAttribute(keyFileAspectElement, XML_ATTR_NAME_PARAMETER_LENGTH);
      if (value == null) {
        registerInvalidConfiguration(Messages.getString("SerArchiveExtensionValidator.lengthNotSet"),
            keyFileAspectElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
            XML_ATTR_NAME_PARAMETER_LENGTH);
      } else {
        try {
          length = Integer.parseInt(value);
          // Zero or negative lengths are reported but still stored, and the check before adding
          // the item then skips them.
          if (length <= 0) {
            registerInvalidConfiguration(MessageFormat.format(
                Messages.getString("SerArchiveExtensionValidator.invalidLength"), value), keyFileAspectElement,
                nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement, XML_ATTR_NAME_PARAMETER_LENGTH);
          }
        } catch (NumberFormatException e) {
          registerInvalidConfiguration(MessageFormat.format(
              Messages.getString("SerArchiveExtensionValidator.invalidLength"), value), keyFileAspectElement,
              nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement, XML_ATTR_NAME_PARAMETER_LENGTH);
        }
      }

      Class<?> dataType = null;

      value = checkAttribute(keyFileAspectElement, XML_ATTR_NAME_PARAMETER_TYPE);
      ParameterType parameterType = null;
      if (value == null) {
        registerInvalidConfiguration(Messages.getString("SerArchiveExtensionValidator.parameterTypeNotSet"),
            keyFileAspectElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
            XML_ATTR_NAME_PARAMETER_TYPE);
      } else {
        // Only these two exact strings are accepted; anything else leaves parameterType null,
        // which skips the data type lookup below.
        if ("M/OMS-Parameter".equals(value)) {
          parameterType = ParameterType.OMS;
        } else if ("Runtime-Parameter".equals(value)) {
          parameterType = ParameterType.RUNTIME;
        } else {
          registerInvalidConfiguration(Messages.getString("SerArchiveExtensionValidator.invalidParameterType"),
              keyFileAspectElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
              XML_ATTR_NAME_PARAMETER_TYPE);
        }

        // Nested in the branch where the type attribute exists, so a missing type never reaches
        // the data type lookup.
        if (parameterName != null && parameterType != null) {
          if (parameterType.equals(ParameterType.RUNTIME)) {
            // The name is requested even if its data type is later found missing or invalid.
            namesOfRequestedRutimeParametersList.add(parameterName);

            // Built-in stack and extension runtime parameters take their Java type from the static
            // map, so they need no runtime-parameter-data-type attribute.
            if (StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES.contains(parameterName)) {
              dataType = StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.get(parameterName);
            } else {
              // read from configuration
              String dataTypeString = checkAttribute(keyFileAspectElement, XML_ATTR_NAME_RUNTIME_PARAMETER_DATA_TYPE);
              if (dataTypeString == null || dataTypeString.length() < 1) {
                registerInvalidConfiguration(MessageFormat.format(
                    Messages.getString("DynamicValueValidator.runtimeParameterTypeNotSet"), parameterName),
                    keyFileAspectElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
                    XML_ATTR_NAME_RUNTIME_PARAMETER_DATA_TYPE);
              } else {
                // getJavaType returns null for a type name it does not know, which is reported as
                // an invalid runtime parameter type.
                dataType = Parameter.getJavaType(dataTypeString);
                if (dataType == null) {
                  registerInvalidConfiguration(MessageFormat.format(
                      Messages.getString("DynamicValueValidator.invalidRuntimeParameterType"), parameterName),
                      keyFileAspectElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
                      XML_ATTR_NAME_RUNTIME_PARAMETER_DATA_TYPE);
                }
              }
            }
          } else {
            // M/OMS parameters must already be defined in the parameter validator, and their Java
            // type comes from that definition.
            Parameter parameter = parameterValidator.getParameter(parameterName);
            if (parameter == null) {
              registerInvalidConfiguration(
                  MessageFormat.format(Messages.getString("SerArchiveExtensionValidator.momsParameterNotExists"),
                      parameterName), keyFileAspectElement, nodeResolver, invalidConfigurationInfos,
                  extensionsConfigurationElement, XML_ATTR_NAME_PARAMETER_NAME);
            } else {
              dataType = parameter.getJavaType();
            }
          }
        }
      }

      String format = checkAttribute(keyFileAspectElement, XML_ATTR_NAME_FORMAT);
      if (format == null) {
        registerInvalidConfiguration(Messages.getString("SerArchiveExtensionValidator.formatNotSet"),
            keyFileAspectElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement,
            XML_ATTR_NAME_FORMAT);
      }
      // The format is checked only when the name, the format and a resolved data type are all
      // present.
      if (parameterName != null && format != null && dataType != null) {

        try {
          DynamicValueValidator dynamicValueValidator = new DynamicValueValidator();
          // Gets a sample value of the resolved type and formats it only to see whether
          // String.format throws; the result is discarded. For example, "%05d" with an Integer
          // sample passes, while with a String sample it throws IllegalFormatConversionException
          // and is reported.
          Object nativeValue = dynamicValueValidator.getValue(
              new de.dorrevia.moms.configuration.extension.api.dynval.Parameter(parameterName, parameterType, dataType));

          @SuppressWarnings({ "unused" })
          String formatted = String.format(format, nativeValue);
        } catch (DynamicValueFormatterException ex) {
          // no sample value available => format check not possible
        } catch (IllegalFormatException ex) {
          // A null attribute name anchors the error at the aspect element itself.
          registerInvalidConfiguration(MessageFormat.format(
              Messages.getString("SerArchiveExtensionValidator.formattingError"), parameterName, dataType
                  .getSimpleName(), format), keyFileAspectElement, nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement, null);
        }
      }

      // Both must have been parsed and be in range; otherwise the aspect contributes no item even
      // though its errors are already registered.
      if (length > 0 && startPos >= 0) {
        // add item
        KeyFileDefinitionItem item = new KeyFileDefinitionItem(startPos, length, parameterName, parameterType, format);
        keyFileDefinition.addItem(item);
      }
    }
  }

  /**
   * Validates the dynamic value under the named parent node and returns it. The parent must occur
   * exactly once among the descendants; otherwise an error is registered and validation continues
   * with the first match, or with null when there is none.
   */
  private DynamicValue loadArchiveFileOrFolderNameDefinition(String dynamicValueParentNodeName,
      String dynamicValueParameterNodeName, Element configurationElement, NodeResolver nodeResolver,
      ExtensionConfiguration extensionConfiguration, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
      Stack stack, Element extensionsConfigurationElement, ParameterValidator parameterValidator) {
    // load archive file or folder name definition
    NodeList nodeList = configurationElement.getElementsByTagName(dynamicValueParentNodeName);
    int nodeListLength = nodeList.getLength();
    if (nodeListLength != 1) {
      registerInvalidConfiguration("Node '" + dynamicValueParentNodeName + "' must exist once.", configurationElement,
          nodeResolver, invalidConfigurationInfos, extensionsConfigurationElement, null);
    }
    Element dynamicValueParentElement = (Element) nodeList.item(0);

    DynamicValueValidator dynamicValueValidator = new DynamicValueValidator();

    DynamicValue dynamicValue = dynamicValueValidator.validate(dynamicValueParentElement, invalidConfigurationInfos,
        nodeResolver, dynamicValueParameterNodeName, parentInfo, extensionsConfigurationElement, parameterValidator);

    // Adds the runtime parameters that the dynamic value refers to, so they are requested for
    // event type 2.
    namesOfRequestedRutimeParametersList.addAll(dynamicValueValidator.getRuntimeParameterNames());

    return dynamicValue;

  }

  /**
   * Attribute reading is delegated to DynamicValueValidator so that both classes read attributes
   * the same way.
   */
  private String checkAttribute(Element element, String name) {
    return DynamicValueValidator.getElementAttribute(element, name);
  }

  /**
   * Every entry gets ERROR severity and the current parentInfo. Its location is resolved by the
   * NodeResolver from the element, the optional attribute name and the outer extensions element.
   */
  private void registerInvalidConfiguration(String message, Element nodeReference, NodeResolver nodeResolver,
      Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Element extensionsConfigurationElement,
      String attributeName) {
    InvalidConfigurationInfo invalidConfigurationInfo = new InvalidConfigurationInfo(parentInfo,
        InvalidConfigurationInfo.Severity.ERROR, message,
        nodeResolver.resolveElement(nodeReference, attributeName, extensionsConfigurationElement));

    invalidConfigurationInfos.add(invalidConfigurationInfo);
  }
  
  /**
   * Returns an empty map unless resource scopes are enabled; otherwise a single document scope
   * that holds ARCHIVE_FILE_NAME.
   */
  public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
    if (!useResourceScopes) {
      return Collections.emptyMap();
    }
    
    return new ResourceScopeBuilder()
      .addDocumentScope()
        .addResourceName(ARCHIVE_FILE_NAME)
        .build();
  }

}
