/*
 * Declares the English texts for editor errors, operation titles and property labels as a GWT
 * Messages interface, so that GWT.create can generate a locale-specific implementation at compile
 * time. Each method pairs a default text with an explicit lookup key. The default text is used
 * when no translation supplies that key. Placeholders {0}, {1} and {2} are filled from the
 * method's arguments by position, and every argument is a String, so callers pass values that are
 * already formatted. DOMMessagesServiceGWT holds one generated instance and forwards to it.
 */
package de.dorrevia.mtext.tonic.i18n;

import com.google.gwt.i18n.client.Messages;

/**
 * Extending Messages, rather than Constants, lets methods take arguments that GWT substitutes into
 * the {n} placeholders. Renaming a method or a key has to be matched in every translation file.
 */
public interface DOMMessages extends Messages
{

  @DefaultMessage("You do not have the rights to create an annotation for the selected elements.")
  @Key("annotationInsertion.AccessDenied")
  String annotationInsertion_AccessDenied();

  @DefaultMessage("Annotation cannot be created on the current selection.")
  @Key("annotationInsertion.IllegalSelection")
  String annotationInsertion_IllegalSelection();

  @DefaultMessage("Annotation cannot be created due to the missing user information.")
  @Key("annotationInsertion.NoUserInformation")
  String annotationInsertion_NoUserInformation();

  @DefaultMessage("You do not have the right to delete the selected elements")
  @Key("elementDeletion.AccessDenied")
  String elementDeletion_AccessDenied();

  @DefaultMessage("You do not have the right to modify the selected elements")
  @Key("elementModification.AccessDenied")
  String elementModification_AccessDenied();

  /**
   * The backslash-escaped quotes put literal double quotes into the text, so the result reads:
   * Invalid element syntax: "Param" element must have a "name" attribute. Keys without dots, like
   * this one, match the method name exactly.
   */
  @DefaultMessage("Invalid element syntax: \"Param\" element must have a \"name\" attribute")
  @Key("elementParameterHasNoAttributeName")
  String elementParameterHasNoAttributeName();

  @DefaultMessage("Error parsing model data content from \"{0}\": {1}")
  @Key("errorParsingDataContent")
  String errorParsingDataContent(String source, String message);

  /**
   * The whole list arrives as one string in {0}, so the caller decides any separators or quoting
   * of the values.
   */
  @DefaultMessage("Expected one of the values {0}.")
  @Key("expectedOneOf")
  String expectedOneOf(String list);

  /**
   * The three placeholders map by position to name, expectedType and type, so callers must pass
   * the arguments in this order.
   */
  @DefaultMessage("The type of the content extension \"{0}\" does not match the defined type. Assigned type: {1}, defined typ: {2}.")
  @Key("extensionAssign.IncompatibleExtension")
  String extensionAssign_IncompatibleExtension(String name, String expectedType, String type);

  @DefaultMessage("Unexpected extension \"{0}\"")
  @Key("extensionAssign.NoSuchExtensionDef")
  String extensionAssign_NoSuchExtensionDef(String name);

  @DefaultMessage("Selected favourite cannot be inserted on current position.")
  @Key("favouriteInsertion.Failed")
  String favouriteInsertion_Failed();

  /**
   * For value "rgb(10,x,0,1)" and segment "x" the text reads: "rgb(10,x,0,1)" is not a valid value
   * for the color property. "x" is not a numeric value.
   */
  @DefaultMessage("\"{0}\" is not a valid value for the color property. \"{1}\" is not a numeric value.")
  @Key("invalidColorSegment")
  String invalidColorSegment(String value, String segment);

  /**
   * Only the offending value is substituted. The accepted color forms are written into the text
   * itself, so a change to the accepted syntax means updating this default and its translations
   * together.
   */
  @DefaultMessage("\"{0}\" is not a valid value for the color property. Expected \"rgb(r,g,b,alpha)\", \"cmyk(c,m,y,k,alpha)\" or \"none\".")
  @Key("invalidColorValue")
  String invalidColorValue(String value);

  /**
   * units fills {1} as one preformatted string, while "auto" and the percent form are fixed in the
   * text.
   */
  @DefaultMessage("The value \"{0}\" is not a valid column width. Expected the value \"auto\" or a number followed by \"%\" or one unit of {1}.")
  @Key("invalidColumnWidthValue")
  String invalidColumnWidthValue(String value, String units);

  @DefaultMessage("The value \"{0}\" is invalid. Expected \"fill\", \"auto\" or a number followed by a unit of {1}.")
  @Key("invalidElementSizeValue")
  String invalidElementSizeValue(String value, String units);

  /**
   * This differs from invalidEnumPropertyValue only in asking for a comma separated list. Both
   * take the value, the property name and the allowed values in that order.
   */
  @DefaultMessage("\"{0}\" is not a valid value for the \"{1}\" property. Expected a comma separated list from the values {2}.")
  @Key("invalidEnumListPropertyValue")
  String invalidEnumListPropertyValue(String value, String propertyName, String values);

  @DefaultMessage("\"{0}\" is not a valid value for the \"{1}\" property. Expected one of the values {2}.")
  @Key("invalidEnumPropertyValue")
  String invalidEnumPropertyValue(String value, String propertyName, String values);

  /**
   * pageRange fills {0} and attachment fills {1}. For "5-2" and "doc.pdf" the text is: Page range
   * "5-2" is invalid in attachment "doc.pdf".
   */
  @DefaultMessage("Page range \"{0}\" is invalid in attachment \"{1}\".")
  @Key("invalidPageRange")
  String invalidPageRange(String pageRange, String attachment);

  @DefaultMessage("Invalid resource uri \"{0}\".")
  @Key("invalidResourceUri")
  String invalidResourceUri(String uri);

  @DefaultMessage("Invalid target copies value \"{0}\".")
  @Key("invalidTargetCopiesValue")
  String invalidTargetCopiesValue(String value);

  @DefaultMessage("The value \"{0}\" is invalid. Expected a number followed by a unit of {1}.")
  @Key("invalidUnitValue")
  String invalidUnitValue(String value, String units);

  @DefaultMessage("Style \"{0}\" is referencing itself as a parent style directly or indirectly.")
  @Key("loopReferenceExceptionInStyle")
  String loopReferenceExceptionInStyle(String styleName);

  @DefaultMessage("An infinite loop has been detected in the marker logic. A loop over a marker has content marked with the same marker.")
  @Key("markerLoopDetected")
  String markerLoopDetected();

  /**
   * Because maximumCount is a String, GWT inserts it unchanged, so any digit grouping or locale
   * formatting of the number is up to the caller.
   */
  @DefaultMessage("Maximum number of nested model calls exceeded ({0})")
  @Key("maximumOfModelStackCallsExceeded")
  String maximumOfModelStackCallsExceeded(String maximumCount);

  @DefaultMessage("Selected model cannot be inserted on current position.")
  @Key("modelInsertion.Failed")
  String modelInsertion_Failed();

  /**
   * name fills {0}. For name "lang" the text is: Selected model cannot be inserted (unknown
   * parameter "lang").
   */
  @DefaultMessage("Selected model cannot be inserted (unknown parameter \"{0}\").")
  @Key("modelInsertion.UnknownParameter")
  String modelInsertion_UnknownParameter(String name);

  @DefaultMessage("Selected model cannot be inserted (unsupported model type).")
  @Key("modelInsertion.UnsupportedType")
  String modelInsertion_UnsupportedType();

  /**
   * The operation title methods take no arguments, so the generated method returns the fixed text
   * for the current locale.
   */
  @DefaultMessage("Add multi value node item")
  @Key("operation.AddMultiValueNodeItem.title")
  String operation_AddMultiValueNodeItem_title();

  @DefaultMessage("Data node value change")
  @Key("operation.DataNodeValueChange.title")
  String operation_DataNodeValueChange_title();

  @DefaultMessage("Delete multi value item")
  @Key("operation.DeleteMultiValueNodeItem.title")
  String operation_DeleteMultiValueNodeItem_title();

  @DefaultMessage("Add child data definition")
  @Key("operation.Part.AddChildDataDefinition.title")
  String operation_Part_AddChildDataDefinition_title();

  @DefaultMessage("Add data definition")
  @Key("operation.Part.AddDataDefinition.title")
  String operation_Part_AddDataDefinition_title();

  @DefaultMessage("Edit data definition")
  @Key("operation.Part.EditDataDefinition.title")
  String operation_Part_EditDataDefinition_title();

  @DefaultMessage("Delete data definition")
  @Key("operation.Part.RemoveDataDefinition.title")
  String operation_Part_RemoveDataDefinition_title();

  /**
   * This is paired with outputSettingsReferenceSet_Failed below, which states the reverse
   * conflict. Together the two texts say that a section holds either an embedded output settings
   * block or a reference to a file, not both.
   */
  @DefaultMessage("This section already contains a reference to an outsourced output settings file. The definition of an embedded output settings block is therefore not possible.")
  @Key("outputSettingsInlineSet.Failed")
  String outputSettingsInlineSet_Failed();

  @DefaultMessage("This section already contains an embedded output settings block. Referencing of an outsourced output settings file is therefore not possible.")
  @Key("outputSettingsReferenceSet.Failed")
  String outputSettingsReferenceSet_Failed();

  @DefaultMessage("You do not have the right to delete the selected models")
  @Key("partDeletion.AccessDenied")
  String partDeletion_AccessDenied();

  /**
   * The property label methods take no arguments and their keys equal their method names.
   * Translation files match the key, not the text, so propertyRole keeps the key propertyRole even
   * though its text reads "output role".
   */
  @DefaultMessage("align")
  @Key("propertyAlign")
  String propertyAlign();

  @DefaultMessage("alignment")
  @Key("propertyAlignment")
  String propertyAlignment();

  @DefaultMessage("anchor side")
  @Key("propertyAnchorSide")
  String propertyAnchorSide();

  @DefaultMessage("Background through spacing")
  @Key("propertyBackgroundThroughSpacing")
  String propertyBackgroundThroughSpacing();

  @DefaultMessage("boolean")
  @Key("propertyBoolean")
  String propertyBoolean();

  @DefaultMessage("break type")
  @Key("propertyBreakType")
  String propertyBreakType();

  @DefaultMessage("bullet symbol")
  @Key("propertyBulletSymbol")
  String propertyBulletSymbol();

  @DefaultMessage("column rule")
  @Key("propertyColumnRule")
  String propertyColumnRule();

  @DefaultMessage("diff type")
  @Key("propertyDiffType")
  String propertyDiffType();

  @DefaultMessage("duplex mode")
  @Key("propertyDuplexMode")
  String propertyDuplexMode();

  @DefaultMessage("font style")
  @Key("propertyFontStyle")
  String propertyFontStyle();

  @DefaultMessage("horizontal overflow")
  @Key("propertyHorizontalOverflow")
  String propertyHorizontalOverflow();

  @DefaultMessage("line spacing type")
  @Key("propertyLineSpacingType")
  String propertyLineSpacingType();

  @DefaultMessage("line type")
  @Key("propertyLineType")
  String propertyLineType();

  @DefaultMessage("next case correction style")
  @Key("propertyNextCaseCorrectionStyle")
  String propertyNextCaseCorrectionStyle();

  @DefaultMessage("numbering format")
  @Key("propertyNumberingFormat")
  String propertyNumberingFormat();

  @DefaultMessage("page side")
  @Key("propertyPageSide")
  String propertyPageSide();

  @DefaultMessage("produce on last page")
  @Key("propertyProduceOnLastPage")
  String propertyProduceOnLastPage();

  @DefaultMessage("radio button shape")
  @Key("propertyRadioButtonShape")
  String propertyRadioButtonShape();

  @DefaultMessage("output role")
  @Key("propertyRole")
  String propertyRole();

  @DefaultMessage("separator")
  @Key("propertySeparator")
  String propertySeparator();

  @DefaultMessage("stretch")
  @Key("propertyStretch")
  String propertyStretch();

  @DefaultMessage("tab stop type")
  @Key("propertyTabType")
  String propertyTabType();

  @DefaultMessage("table footer position")
  @Key("propertyTableFooterPosition")
  String propertyTableFooterPosition();

  @DefaultMessage("table header position")
  @Key("propertyTableHeaderPosition")
  String propertyTableHeaderPosition();

  @DefaultMessage("table scope")
  @Key("propertyTableScope")
  String propertyTableScope();

  @DefaultMessage("three-state boolean")
  @Key("propertyTriStateBoolean")
  String propertyTriStateBoolean();

  @DefaultMessage("underline style")
  @Key("propertyUnderlineStyle")
  String propertyUnderlineStyle();

  @DefaultMessage("vertical overflow")
  @Key("propertyVerticalOverflow")
  String propertyVerticalOverflow();

  /**
   * No placeholders are used. The "and/or" wording lets one text cover a missing row count, a
   * missing column count, or both.
   */
  @DefaultMessage("No number of rows and/or columns has been defined for the table to be inserted.")
  @Key("tableWithNoColumnOrNoRows")
  String tableWithNoColumnOrNoRows();

}
