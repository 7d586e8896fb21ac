package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.DateTimeUtils;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;

import java.beans.PropertyChangeEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NodeEditor der String-Werte editieren kann. Je nach
 * selektiertem Datentyps, wird der Parameterwert der
 * zu setzen ist ggf. vor Verlassen des Editors gegen das
 * Format des Datentyps validiert.
 * 
 */
public class ParameterValueNodeEditor extends StringNodeEditor {

	/** Default Formate für Zeitstempel */
	private static final String[] TIMESTAMP_FORMAT_PATTERNS = 
		new String[] { "d.M.yyyy H:m:s", "d.M.yyyy H:m", "d.M.yyyy", "H:m:s", "H:m" };

	public static final String TYPE_NAME_LONG = "Long";
	public static final String TYPE_NAME_INTEGER = "Integer";
	public static final String TYPE_NAME_FLOAT = "Float";
	public static final String TYPE_NAME_CHARACTER = "Character";
	public static final String TYPE_NAME_TIMESTAMP = "Timestamp";
	public static final String TYPE_NAME_BOOLEAN = "Boolean";

	public static final String BOOLEAN_VALUE_TRUE = "true";
	public static final String BOOLEAN_VALUE_FALSE = "false";

	/**
	 * Maps each parameter name to its datatype name. It is filled in loadEditorParameters, and for
	 * a duplicate name the last entry wins.
	 */
	private Map<String, String> mParameterDatatypeMap = new HashMap<String, String>();
	
	/**
	 * Name des Parameters, der bearbeitet wird.
	 */
	private String mParameterName;

	/**
	 * XPath mit Master-Parameter-Name.
	 * Ist einer gesetzt, so wird der Parametername beim
	 * Aktualisieren daraus gelesen.
	 */
	private String paramMasterNodeXPath;

	/**
	 * Lade die Parameter-Namen und dessen Datentyp aus dem Schema.
	 * 
	 */
	protected List<NameValuePair> resolveEntryNamesAndValues() {

		String xpathExpression = getEditorParamValue("vne_parameters-location-xpath");
		String xpathName = getEditorParamValue("vne_parameter-displayName");
		String xpathValue = getEditorParamValue("vne_parameter-name");

		String staticParameters = getEditorParamValue("vne_static-parameters");
		

		List<NameValuePair> result = null;
		// With neither an xpath nor static parameters, the list is empty, the map stays empty and
		// every value validates.
		if(xpathExpression == null && staticParameters == null) {
			result = new ArrayList<NameValuePair>();
			
		} else {
			INodeEditorDynamicDataProvider dynamicDataProvider = getDynamicDataProvider();
			result = NodeEditorUtils.resolveEntryNamesAndValues(dynamicDataProvider, xpathExpression, xpathName, xpathValue, staticParameters, null);
		}

		return result;
	}
	
	/**
	 * Lade die Parameter-Namen und dessen Datentyp aus dem Schema.
	 * 
	 */
	protected void loadEditorParameters() {

		super.loadEditorParameters();
		this.paramMasterNodeXPath = getEditorParamValue("master-node-xpath");

		// Lade Param-Name -> Param-Datentyp
		List<NameValuePair> resolveEntryNamesAndValues =resolveEntryNamesAndValues();
		int size = resolveEntryNamesAndValues.size();
		
		for (int i = 0; i < size; i++) {
			NameValuePair nameValuePair = resolveEntryNamesAndValues.get(i);
			String name = nameValuePair.getName();
			String value = nameValuePair.getValue();
			mParameterDatatypeMap.put(name, value);
		}
	}

	/**
	 * Gibt den Namen des Paramters zurück, dessen Wert gesetzt wird.
	 * 
	 * @return Parametername oder <code>null</code>
	 */
	protected String getParameterName() {
		return mParameterName;
	}
	
	/**
	 * Nach Änderung eines anderen Editors wird der Parametername neu bestimmt
	 * und der Control-Wert neu gesetzt.
	 * 
	 */
	@Override
	protected void onChangeAnotherEditorValue(INodeEditorSettings nodeEditorSettings, PropertyChangeEvent event) {
		super.onChangeAnotherEditorValue(nodeEditorSettings, event);

		INodeValueProvider nodeValueProvider = (INodeValueProvider) event.getSource();
		// With a master xpath and an existing own node, the parameter name is read from the master
		// node; otherwise it is taken from the editor that fired the change.
		if (paramMasterNodeXPath != null && !getValueProvider().isValueNotExist()) {
			String values[] = getValueProvider().resolveXPathNodeValues(paramMasterNodeXPath, false, true);
			mParameterName = values.length > 0 ? values[0] : null;
		} else {
			mParameterName = nodeValueProvider.getValue();
		}

		String value = getValue();
		// The value is shown again without firing listeners, so switching parameters does not
		// count as an edit.
		setControlValue(value, true);
	}

	/**
	 * Validiere, ob es sich bei dem Wert um einen Wert des
	 * eingestellten Datentyps handelt.
	 *
	 * @param newValue neuer Wert
	 * @return <code>true</code> falls gültig; 
	 * 			<code>false</code> falls ungültig.
	 */
	@Override
	protected boolean isValid(String newValue) {
		boolean result = isValidValueForDatatype(newValue);
		return result;
	}
	
	/**
	 * Gib den Datentyp des Parmeters zurück.
	 *
	 * @return Name des Datentyps.
	 */
	protected String getParameterDatatype() {
		String parameterName = getParameterName();
		// With no parameter name, or a name with no known datatype, no type check takes place.
		if(parameterName == null) {
			return null;
		}

		String parameterDatatype = mParameterDatatypeMap.get(parameterName);
		return parameterDatatype;
	}

	/**
	 * Validiere, ob es sich bei dem Wert um den eingestellten Datentyp handelt.
	 *
	 * @param newValue neuer Wert
	 * @return <code>true</code> falls gültig; 
	 * 			<code>false</code> falls ungültig.
	 */
	private boolean isValidValueForDatatype(String newValue) {
		String parameterDatatype = getParameterDatatype();
		if(parameterDatatype == null) {
			return true;
		}

		return  isValidValueForDatatype(newValue, parameterDatatype);
	}

	/**
	 * Validiere ob es sich bei dem Wert um den eingestellten Datentyp handelt.
	 *
	 * @param newValue neuer Wert
	 * @param parameterDatatype Datentyp
	 * @return <code>true</code> falls gültig; 
	 * 			<code>false</code> falls ungültig.
	 */
	private boolean isValidValueForDatatype(String newValue, String parameterDatatype) {

		boolean result = true;
		
		// Empty or whitespace-only input is valid for every datatype.
		if(StringUtilities.isEmptyWithIgnoreWhiteSpace(newValue)) {
			result = true;
			
		} else if(TYPE_NAME_LONG.equals(parameterDatatype)) {
			try {
				// Decimals, surrounding spaces and values beyond the long range fail. For example,
				// "9223372036854775808" is rejected.
				Long.valueOf(newValue);
				
			} catch (NumberFormatException e) {
				result = false;
			}
			
		} else if(TYPE_NAME_INTEGER.equals(parameterDatatype)) {
			try {
				// Values outside the int range fail. For example, "2147483648" is rejected,
				// although it would pass as Long.
				Integer.valueOf(newValue);

			} catch (NumberFormatException e) {
				result = false;
			}
		
		} else if(TYPE_NAME_FLOAT.equals(parameterDatatype)) {
			try {
				// Float is checked as a double. "1.5", "1e3" and "NaN" pass, while "1,5" fails.
				Double.valueOf(newValue);
				
			} catch (NumberFormatException e) {
				result = false;
			}
			
		} else if(TYPE_NAME_CHARACTER.equals(parameterDatatype)) {
			// Character accepts text of any length.
			result = true;
        
		} else if(TYPE_NAME_TIMESTAMP.equals(parameterDatatype)) {
			try {
				// Only the listed patterns are tried: date with seconds, date with minutes, date
				// only, and time with or without seconds.
				Date date = DateTimeUtils.parseDate(newValue, TIMESTAMP_FORMAT_PATTERNS);
				result =  (date != null);

			} catch (Exception e) {
				result = false;
			}

		} else if(TYPE_NAME_BOOLEAN.equals(parameterDatatype)) {
			// The check is case-sensitive: "True" or " true" is rejected.
			result = BOOLEAN_VALUE_TRUE.equals(newValue) 
				||  BOOLEAN_VALUE_FALSE.equals(newValue);
        
		} else {
			// Datatype names not listed above are not checked.
			result = true;
		}
		return result;
	}

	/**
	 * Hole den Tipptext für ungültige Werte.
	 * 
	 * @param newValue der erfasste neue Wert
	 * @return Tipptext
	 */
	protected String getValidTooltipTextForInvalidValue(String newValue) {
		StringBuffer sb = new StringBuffer();
		String validTooltip = "";
		
		// A datatype error takes precedence. The parent's tooltip is used only when the type check
		// passes.
		boolean validValueForDatatype = isValidValueForDatatype(newValue);
		if(!validValueForDatatype) {
				String parameterDatatype = getParameterDatatype();
				
				String parameterDataTypeMessage;
				// For Boolean, the message argument reads "Boolean ( true | false )".
				if(TYPE_NAME_BOOLEAN.equals(parameterDatatype)) {
					parameterDataTypeMessage =  parameterDatatype + " ( " +
							BOOLEAN_VALUE_TRUE + " | " + BOOLEAN_VALUE_FALSE + " )";
				} else {
					parameterDataTypeMessage =  parameterDatatype;
				}
				
				validTooltip = MessageFormat.format(
						XMLEditorMessages.MESSAGE_INVALID_VALUE_FOR_TYPE_F1, 
						parameterDataTypeMessage);
				sb.append(validTooltip);

		} else {
			String parentResult = super.getValidTooltipTextForInvalidValue(newValue);
			sb.append(parentResult);
		}

		String result = sb.toString();
		return result;
	}

	@Override
	public void refreshValue() {
		super.refreshValue();
		
		if (paramMasterNodeXPath != null) {
			// Only the first value found at the master xpath is used. If nothing is found, the
			// name becomes null and type checking is switched off.
			String values[] = getValueProvider().resolveXPathNodeValues(paramMasterNodeXPath, false, true);
			if (values.length > 0) {
				mParameterName = values[0];

				String value = getValue();
				setControlValue(value, true);
			}

			else {
				mParameterName = null;
			}
		}

	}

}
