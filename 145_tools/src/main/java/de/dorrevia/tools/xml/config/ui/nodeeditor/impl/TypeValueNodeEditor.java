/*
 * Validates a string against a datatype name that is read at run time, either from a master node
 * found by the master-node-xpath parameter or from the value of another editor that changed. The
 * name is kept in mDatatype; after it changes, the current text is set again with firing off so
 * its validity is checked against the new type. isValid replaces the inherited checks with a
 * per-type parse, and the tooltip names the expected type.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.DateTimeUtils;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;

import java.beans.PropertyChangeEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

/**
 * NodeEditor welcher die Eingabe des Wertes in Abhängig des verwendeten Typsystems validiert
 * 
 */
public class TypeValueNodeEditor extends StringNodeEditor {

   /**
    * Year-month-day, a literal T, then hours, minutes and seconds.
    */
   private static final String DEFAULT_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

   private static final List<NameValuePair> DEFAULT_TIME_FORMATS = Arrays
      .asList(new NameValuePair(DEFAULT_TIME_FORMAT, DEFAULT_TIME_FORMAT));

   /**
    * Values in this list are accepted as Timestamp without any parsing.
    */
   private static final List<String> DATABASE_DATE_FUNCTIONS = Arrays.asList("SYSTEMTIME");

   public static final String TYPE_NAME_LONG = "Long";
   public static final String TYPE_NAME_INTEGER = "Integer";
   public static final String TYPE_NAME_FLOAT = "Float";
   public static final String TYPE_NAME_CHARACTER = "Character";
   public static final String TYPE_NAME_TIMESTAMP = "Timestamp";
   public static final String TYPE_NAME_BOOLEAN = "Boolean";

   public static final String BOOLEAN_VALUE_TRUE = "true";
   public static final String BOOLEAN_VALUE_FALSE = "false";

   /**
    * null means no datatype is known, and every value is then valid.
    */
   private String mDatatype;

   private String paramMasterNodeXPath;

   /**
    * Stays null unless parameters-location-xpath is set.
    */
   private String[] timestampFormats;

   /**
    * Bestimmt nach Änderung eines anderen Editors den Datentyp neu und setzt den aktuellen
    * Wert neu.
    */
   @Override
   protected void onChangeAnotherEditorValue(INodeEditorSettings nodeEditorSettings, PropertyChangeEvent event) {
      super.onChangeAnotherEditorValue(nodeEditorSettings, event);
      // The event source has to be an INodeValueProvider, or this cast fails.
      INodeValueProvider nodeValueProvider = (INodeValueProvider) event.getSource();
      // With a master xpath and an existing own node, the datatype is read from the master node;
      // otherwise it comes from the other editor's value. The current text is then set again with
      // firing off, so its validity is checked against the new type.
      if (paramMasterNodeXPath != null && !getValueProvider().isValueNotExist()) {
         String values[] = getValueProvider().resolveXPathNodeValues(paramMasterNodeXPath, false, true);
         // Only the first resolved value counts; an empty result clears the datatype.
         mDatatype = values.length > 0 ? values[0] : null;
      } else {
         mDatatype = nodeValueProvider.getValue();
      }

      String value = getValue();
      setControlValue(value, true);
   }

   private void loadDateFormats() {
      String xpathExpression = getEditorParamValue("parameters-location-xpath");
      String xpathName = getEditorParamValue("parameter-displayName");
      String xpathValue = getEditorParamValue("parameter-name");
      if (xpathExpression != null) {
            INodeEditorDynamicDataProvider dynamicDataProvider = getDynamicDataProvider();
            // Only the values of the resolved pairs are kept as patterns; without
            // parameters-location-xpath the array is left unchanged.
            timestampFormats = NodeEditorUtils
               .resolveEntryNamesAndValues(dynamicDataProvider, xpathExpression, xpathName, xpathValue, null, DEFAULT_TIME_FORMATS)
               .stream().map(NameValuePair::getValue).toArray(String[]::new);
      }
  }

   @Override
   protected void loadEditorParameters() {
      super.loadEditorParameters();
      paramMasterNodeXPath = getEditorParamValue("master-node-xpath");
      loadDateFormats();
   }

   @Override
   protected boolean isValid(String newValue) {
      // super.isValid is not called, so the base and disallowed-value checks of StringNodeEditor
      // do not apply here.
      return isValidValueForDatatype(newValue);
   }

   protected String getParameterDatatype() {
      return mDatatype;
   }

   private boolean isValidValueForDatatype(String newValue) {
      String parameterDatatype = getParameterDatatype();
      if (parameterDatatype == null) {
         return true;
      }
      return isValidValueForDatatype(newValue, parameterDatatype);
   }

   private boolean isValidValueForDatatype(String newValue, String datatype) {
      // Blank input is valid for every type. Example: 12 passes Integer; 1.5 fails Integer with
      // NumberFormatException but passes Float through Double.valueOf.
      if (StringUtilities.isEmptyWithIgnoreWhiteSpace(newValue)) {
         return true;
      }
      try {
         switch (datatype) {
            case TYPE_NAME_LONG:
                Long.valueOf(newValue);
                break;
            case TYPE_NAME_INTEGER:
                Integer.valueOf(newValue);
                break;
            case TYPE_NAME_FLOAT:
                Double.valueOf(newValue);
               break;
            // Character accepts any value; Boolean needs exactly lowercase true or false; an
            // unknown type name rejects every non-blank value.
            case TYPE_NAME_CHARACTER:
               break;
            case TYPE_NAME_TIMESTAMP:
               // SYSTEMTIME passes as is; other values need a match among timestampFormats.
               if (!DATABASE_DATE_FUNCTIONS.contains(newValue)) {
                  if (DateTimeUtils.parseDate(newValue, timestampFormats) == null) {
                     return false;
                  }
               }
               break;
            case TYPE_NAME_BOOLEAN:
               if (!BOOLEAN_VALUE_TRUE.equals(newValue) && !BOOLEAN_VALUE_FALSE.equals(newValue)) {
                  return false;
                }
               break;
            default:
               return false;
         }
         return true;
      } catch (NumberFormatException e) {
         return false;
      }
   }

   @Override
   protected String getValidTooltipTextForInvalidValue(String newValue) {
      StringBuffer sb = new StringBuffer();
      String validTooltip = "";
      boolean validValueForDatatype = isValidValueForDatatype(newValue);
      if (!validValueForDatatype) {
         String parameterDataTypeMessage;
         String datatype = getParameterDatatype();
         // Spezialfall bei Boolean Values
         if (TYPE_NAME_BOOLEAN.equals(datatype)) {
            parameterDataTypeMessage = datatype + " ( " + BOOLEAN_VALUE_TRUE + " | " + BOOLEAN_VALUE_FALSE + " )";
         } else {
            parameterDataTypeMessage = datatype;
         }
         validTooltip = MessageFormat.format(XMLEditorMessages.MESSAGE_INVALID_VALUE_FOR_TYPE_F1, parameterDataTypeMessage);
         sb.append(validTooltip);
      } else {
         // The inherited text applies only when the value fits the datatype.
         String parentResult = super.getValidTooltipTextForInvalidValue(newValue);
         sb.append(parentResult);
      }
      return sb.toString();
   }

   @Override
   public void refreshValue() {
      super.refreshValue();

      // Without a master xpath the datatype is left as set by other editors. When no master node
      // is found the datatype is cleared, making every value valid, and the text is not set again.
      if (paramMasterNodeXPath != null) {
         String values[] = getValueProvider().resolveXPathNodeValues(paramMasterNodeXPath, false, true);
         if (values.length > 0) {
            mDatatype = values[0];
            String value = getValue();
            setControlValue(value, true);
         } else {
            mDatatype = null;
         }
         if (TYPE_NAME_TIMESTAMP.equals(mDatatype)) {
            // Formats are reloaded whenever the type is Timestamp.
            loadDateFormats();
         }
      }
   }

}
