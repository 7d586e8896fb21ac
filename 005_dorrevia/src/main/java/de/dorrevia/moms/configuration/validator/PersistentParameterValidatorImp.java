package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.PersistentParameter;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Validates the persistent parameter definitions once, inside the constructor, and appends every
 * finding to the collection it is given. Invalid definitions never cause an exception. Afterwards
 * the instance answers lookups by name and checks values against a parameter's type.
 */
public class PersistentParameterValidatorImp implements PersistentParameterValidator {



  private static final long serialVersionUID = 1L;

  /**
   * Muster für gültige Parameternamen. Diese müssen mit einem alphanumerichen Zeichen beginnen
   * und dürfen danach auch Unterstriche enthalten.
   */
  public static final String PARAMETER_NAME_PATTERN_STR = "[a-zA-Z0-9]{1,}[a-zA-Z0-9_]+";

  /**
   * Kompiliertes Muster für gültige Parameternamen
   */
  public static final Pattern PARAMETER_NAME_PATTERN = Pattern.compile(PARAMETER_NAME_PATTERN_STR);

  private static final String XML_ATTR_NAME_PARAMETERNAME = "name";

  private static final String XML_ATTR_NAME_DISPLAYNAME = "displayName";

  private static final String XML_ATTR_NAME_TYPE = "type";

  private static final String XML_ATTR_NAME_LENGTH = "length";

  private static final String XML_ATTR_NAME_DEFAULTVALUE = "defaultValue";

  protected transient Collection<InvalidConfigurationInfo> invalidConfigurationInfos;

  protected transient NodeResolver nodeResolver;

  protected transient Configuration configuration;

  /** Map mit allen persistenten Parametern */
  protected Map<String, PersistentParameter> parameterMap;

  /** DateParser zur Validierung von Parametern des Typs Timestamp */
  protected DateParser dateParser;

  private List<? extends PersistentParameter> parameters;


  /**
   * The checks run before the map is filled. Any parameter with a non-null name goes into the map,
   * even one whose name failed a check. When two parameters share an upper-cased name, the later
   * one replaces the earlier, so getPersistentParameter returns the last one.
   */
  protected PersistentParameterValidatorImp(List<String> systemParameterNames,
      Configuration configuration, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
      NodeResolver nodeResolver, DateParser dateParser, List<? extends PersistentParameter> parameters) {
    this.parameterMap = new HashMap<String, PersistentParameter>();
    
    this.configuration = configuration;
    this.invalidConfigurationInfos = invalidConfigurationInfos;
    this.nodeResolver = nodeResolver;
    this.dateParser = dateParser;
    this.parameters = parameters;
    checkUniqueParameterAndDisplayNames(systemParameterNames);
    checkParameterTypesLengthAndDefaultValues();
    
    // jetzt alle persistenten Parameter in Map einfügen
    for (PersistentParameter parameter : parameters) {
      // An empty name passes this test and is stored under the empty key.
      if (parameter.getName() != null) {
        // auch die parameterMap verwendet in Großschreibung
        this.parameterMap.put(parameter.getName().toUpperCase(), parameter);
      }
    }
  }

  /**
   * Überprüft ob es Parameter mit gleichem Namen und/oder gleichem Displaynamen gibt und ob der
   * Name einer gültigen Regel entspricht.
   * @param systemParameterNames Namen der Systemparameter, die nicht verwendet werden dürfen
   */
  private void checkUniqueParameterAndDisplayNames(List<String> systemParameterNames) {
    // Both sets hold upper-cased values, so "Abc" and "ABC" count as duplicates.
    Set<String> names = new HashSet<String>(); // überprüfen auf doppelte Namen
    Set<String> displayNames = new HashSet<String>(); // überprüfen auf doppelte Anzeigenamen

    Pattern namePattern = Pattern.compile(PARAMETER_NAME_PATTERN_STR);
    for (PersistentParameter parameter : parameters) {
      String name = parameter.getName();

      boolean nameIsValid = true;
      // Empty names are reported before the pattern is tried. The pattern needs at least two
      // characters, and the first must be alphanumeric: "A1" and "A_" match, while "A" and "_A" do
      // not.
      if ((name == null) || name.equals("")) {
        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
            InvalidConfigurationInfo.Severity.ERROR, Messages
                .getString("ParameterValidator.emptyParameterName"), this.nodeResolver
                .resolveNode(parameter, XML_ATTR_NAME_PARAMETERNAME)));
        nameIsValid = false;
      }
      else if (!PARAMETER_NAME_PATTERN.matcher(name).matches()) {
        // der Name entspricht nicht der Namensregel
        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                .getString("ParameterValidator.invalidIndexedParameterName"), name), this.nodeResolver
                .resolveNode(parameter, XML_ATTR_NAME_PARAMETERNAME)));
        nameIsValid = false;
      }

      // Only names that passed the format checks take part in the uniqueness and system-name
      // checks. A rejected name never enters names.
      if (nameIsValid) {
        // überprüfen ob Name eindeutig ist
        name = name.toUpperCase();
        // getParameterByName returns the first parameter with this name, so the finding points at
        // the current node and at the first occurrence.
        if (names.contains(name)) {
          this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
              InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                  .getString("ParameterValidator.duplicateParameterName"), name), Arrays.asList(this.nodeResolver
                  .resolveNode(parameter, XML_ATTR_NAME_PARAMETERNAME),this.nodeResolver
                  .resolveNode(getParameterByName(name), XML_ATTR_NAME_PARAMETERNAME))));
          nameIsValid = false;
        }
        else if (systemParameterNames != null && systemParameterNames.contains(name)) {
          // The name has been upper-cased at this point, so only upper-case entries in
          // systemParameterNames can match.
          this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
              InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                  .getString("ParameterValidator.systemParameterName"), name), Arrays.asList(this.nodeResolver
                  .resolveNode(parameter, XML_ATTR_NAME_PARAMETERNAME),this.nodeResolver
                  .resolveNode(getParameterByName(name), XML_ATTR_NAME_PARAMETERNAME))));
          nameIsValid = false;
        }
        else {
          names.add(name);
        }
      }

      String displayName = parameter.getDisplayName();
      // Display names are optional; null or empty skips every display-name check.
      if (displayName != null && !displayName.equals("")) {
        // überprüfen ob DisplayName eindeutig ist
        displayName = displayName.toUpperCase();
        // The duplicate test comes first, so a duplicate that also contains double blanks is
        // reported only as a duplicate. Neither a duplicate nor a name with double blanks is added
        // to the set. Repeated copies of a double-blank name are therefore each reported for the
        // blanks, not as duplicates.
        if (displayNames.contains(displayName)) {
          this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
              InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                  .getString("ParameterValidator.duplicateParameterDisplayName"), displayName), Arrays.asList(this.nodeResolver
                  .resolveNode(parameter, XML_ATTR_NAME_DISPLAYNAME),this.nodeResolver
                  .resolveNode(getDisplayParameterByName(displayName), XML_ATTR_NAME_DISPLAYNAME))));
        }
        else if (displayName.indexOf("  ") != -1) {
          this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
              InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                  .getString("ParameterValidator.displayNameContainsMultipleBlanks"), displayName), Arrays.asList(this.nodeResolver
                  .resolveNode(parameter, XML_ATTR_NAME_DISPLAYNAME))));
        }
        else {
          displayNames.add(displayName);
        }
      }
    }
  }

  /**
   * Expects an upper-cased name. Returns the first match in list order, or null.
   */
  private PersistentParameter getParameterByName(String name){
    for(PersistentParameter param : parameters){
      // Parameter ohne Namen überspringen
      if(param.getName() != null && param.getName().toUpperCase().equals(name)){
        return param;
      }
    }
    return null;
  }
  
  private PersistentParameter getDisplayParameterByName(String name){
    for(PersistentParameter param : parameters){
      // Parameter ohne Anzeigenamen überspringen
      if(param.getDisplayName() != null && param.getDisplayName().toUpperCase().equals(name)){
        return param;
      }
    }
    return null;
  }
  
  /**
   * Überprüft Länge und Typ von Parametern
   */
  private void checkParameterTypesLengthAndDefaultValues() {
    // Every parameter gets both checks; a missing type does not stop the length check.
    for (PersistentParameter parameter : parameters) {
      checkParameterTypeAndDefaultValue(parameter);
      checkParameterLength(parameter);
    }
  }

  /**
   * Überprüft Typ und Standartwert von einem Parameter
   * @param parameter
   */
  private void checkParameterTypeAndDefaultValue(PersistentParameter parameter) {

    String type = parameter.getType();
    // Without a type the default value cannot be checked, so this returns before the default value
    // check.
    if (type == null || type.equals("")) {
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
          InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
              .getString("ParameterValidator.emptyParameterType"), parameter.getName()), nodeResolver
              .resolveNode(parameter, XML_ATTR_NAME_TYPE)));
      return;
    }
    else if (parameter.getType().equalsIgnoreCase("Character")
        || parameter.getType().equalsIgnoreCase("Integer")
        || parameter.getType().equalsIgnoreCase("Long")
        || parameter.getType().equalsIgnoreCase("Float")
        || parameter.getType().equalsIgnoreCase("Boolean")
        || parameter.getType().equalsIgnoreCase("Timestamp")) {
      // der Parametertyp ist schon sinnvoll
    }
    else {
      // der Parametertyp kommt nicht vor
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
          InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
              .getString("ParameterValidator.unknownParameterType"), parameter.getType(), parameter.getName()), this.nodeResolver
              .resolveNode(parameter, XML_ATTR_NAME_TYPE)));
    }

    // An unknown type still reaches the default value check. That check answers TYPE_UNKNOWN, so
    // such a parameter gets a second finding. An empty default value is not checked at all.
    if (parameter.getDefaultValue() != null && !parameter.getDefaultValue().equals("")) {
      // es ist ein nicht leerer Standardwert eingetragen
      checkParameterDefaultValue(parameter);
    }
  }
  
  /**
   * Überprüft ob die Länge des Parameters akzeptabel ist. An dieser Stelle wird
   * nur vom Fall 'Character'-Parameter geschaut.
   * @param parameter
   */
  protected void checkParameterLength(PersistentParameter parameter) {
    // Only Character parameters need a length, and a length of 0 or below is reported. With a null
    // type, equalsIgnoreCase returns false, so no length finding is added.
    if ("Character".equalsIgnoreCase(parameter.getType())
        && parameter.getLength() < 1) {
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
          InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
              .getString("ParameterValidator.invalidParameterLength"), parameter.getLength(), parameter.getName()), this.nodeResolver
              .resolveNode(parameter, XML_ATTR_NAME_LENGTH)));
      return;
    }
  }

  /**
   * Überprüft Standartwert des Parameter
   * @param parameter
   */
  private void checkParameterDefaultValue(PersistentParameter parameter) {
    ParameterValidator.ParameterValueValidationResult invalidValueReason = checkParameterValue(parameter,
        parameter.getDefaultValue());
    // Only DATE_VALIDATION_NOT_POSSIBLE becomes a warning; every other failure is an error.
    // VALIDATION_OK falls through to default and adds nothing.
    switch (invalidValueReason) {
      case VALUE_TO_LONG:
        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                .getString("ParameterValidator.parameterDefaultValueToLong"), parameter.getDefaultValue(), parameter.getName(),
                parameter.getLength()), this.nodeResolver.resolveNode(parameter, XML_ATTR_NAME_DEFAULTVALUE)));
        break;
      case INVALID_VALUE:
        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                .getString("ParameterValidator.parameterDefaultValueWrongFormat"), parameter.getDefaultValue(), parameter.getName(),
                parameter.getType()), this.nodeResolver.resolveNode(parameter, XML_ATTR_NAME_DEFAULTVALUE)));
        break;
      case TYPE_UNKNOWN:
        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                .getString("ParameterValidator.parameterDefaultValueTypeUnknown"), parameter.getDefaultValue(), parameter.getName(),
                parameter.getType()), this.nodeResolver.resolveNode(parameter, XML_ATTR_NAME_DEFAULTVALUE)));
        break;
      case DATE_VALIDATION_NOT_POSSIBLE:
        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
            InvalidConfigurationInfo.Severity.WARNING, MessageFormat.format(Messages
                .getString("ParameterValidator.parameterDefaultValueValidationNotPossible"), parameter.getDefaultValue(), parameter.getName(),
                parameter.getType()), this.nodeResolver.resolveNode(parameter, XML_ATTR_NAME_DEFAULTVALUE)));
        break;
      default:
        break;
    }
  }

  /**
   * Prüft, ob der übergebene Wert für den Parameter zulässig ist
   * @param parameter ein Parameter
   * @param value Wert der überprüft werden soll
   * @return ein Prüfergebnis
   */
  public ParameterValidator.ParameterValueValidationResult checkParameterValue(PersistentParameter parameter,
      String value) {
    // Always passes indexed = true, so Character values are checked against the parameter length.
    return checkParameterValue(parameter, value, true);
  }

  /**
   * Prüft, ob der übergebene Wert für den Parameter zulässig ist, beim Prüfen nur die technischen
   * Parameter Eigenschaften verwenden
   * @param parameter ein Parameter
   * @param value Wert der überprüft werden soll
   * @param indexed ob der Parameter indiziert werden soll. Bei nicht indizierten Parametern wird
   *          bei char-Parmetern die Länge des Wertes nicht geprüft.
   * @return ein Prüfergebnis
   */

  public ParameterValidator.ParameterValueValidationResult checkParameterValue(PersistentParameter parameter,
      String value, boolean indexed) {
    // Types are compared case-insensitively, as in the type check. Parsed values are discarded;
    // only whether parsing succeeds matters. NumberFormatException extends
    // IllegalArgumentException, so its catch must come first. Both catches yield INVALID_VALUE,
    // which includes an IllegalArgumentException from the date parser.
    try {
      if ("Integer".equalsIgnoreCase(parameter.getType())) {
        // Zahl (Integer)
        Integer.parseInt(value);
      }
      else if ("Long".equalsIgnoreCase(parameter.getType())) {
        // Zahl (Long)
        Long.parseLong(value);
      }
      else if ("Float".equalsIgnoreCase(parameter.getType())) {
        // Dezimalzahl
        try {
          Float.valueOf(value);
        }
        catch (NumberFormatException e) {
          // mit Komma als Dezimaltrenner erneut versuchen
          try {
            // "3,5" becomes "3.5" and is accepted, but "1,234.5" becomes "1.234.5" and still
            // fails.
            Float.valueOf(value.replace(',', '.'));
          }
          catch (NumberFormatException e1) {
            throw e1;
          }
        }
      }
      else if ("Boolean".equalsIgnoreCase(parameter.getType())) {
        // Wahrheitswert
        Boolean.parseBoolean(value);
      }
      else if ("Timestamp".equalsIgnoreCase(parameter.getType())) {
        // Datum, Zeit, Zeitstempel
        if (this.dateParser == null) {
          // This returns before any parsing, so without a date parser a Timestamp value is never
          // reported as invalid, only as not checkable.
          return ParameterValidator.ParameterValueValidationResult.DATE_VALIDATION_NOT_POSSIBLE;
        }
        this.dateParser.parseDate(value);
      }
      else if ("Character".equalsIgnoreCase(parameter.getType())) {
        // Zeichen
        if (indexed && value.length() > parameter.getLength()) {
          return ParameterValidator.ParameterValueValidationResult.VALUE_TO_LONG;
        }
      }
      else {
        return ParameterValidator.ParameterValueValidationResult.TYPE_UNKNOWN;
      }
    }
    catch (NumberFormatException e) {
      // es konnte kein gültiger Wert für einen numerischen Wert erkannt werden
      return ParameterValidator.ParameterValueValidationResult.INVALID_VALUE;
    }
    catch (IllegalArgumentException e) {
      // es konnte kein gültiger Wert erkannt werden
      return ParameterValidator.ParameterValueValidationResult.INVALID_VALUE;
    }

    return ParameterValidator.ParameterValueValidationResult.VALIDATION_OK;
  }

  /**
   * Liefert den persistenten Parameter mit dem angegebenen Namen.
   * @param parameterName Name des persistenten Parameters
   * @return persistenter Parameter oder <code>null</code>
   */
  public PersistentParameter getPersistentParameter(String parameterName) {
    // auch die parameterMap verwendet in Großschreibung
    return this.parameterMap.get(parameterName.toUpperCase());
  }

  /**
   * @return the dateParser
   */
  public DateParser getDateParser() {
    return dateParser;
  }
}
