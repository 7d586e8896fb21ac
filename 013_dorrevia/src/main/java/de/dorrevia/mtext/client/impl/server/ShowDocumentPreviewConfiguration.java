/*
 * Typed accessors over the key-value store inherited from DocumentWindowConfiguration, for
 * document preview and print settings. Setters put values under fixed string keys, and getters
 * read them back with defaults; the object getters return null when the stored value has another
 * type. Preview-specific procedure keys take priority over the procedure settings inherited from
 * the parent configuration.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.clientserver.IPrintConfiguration;
import de.dorrevia.mtext.clientserver.IShowDocumentPreviewConfiguration;

import java.util.Date;

public class ShowDocumentPreviewConfiguration extends DocumentWindowConfiguration
		implements IShowDocumentPreviewConfiguration, IPrintConfiguration {

	public void setErrorModelName(String name) {
		put("errorModelName", name);
	}
	
	public String getErrorModelName() {
		return getStringValue("errorModelName", null);
	}
	
	/**
	 * Only 1 and 2 are stored as given; any other value, for example 7 or -1, is stored as 0,
	 * which is also what the getter returns when the key is unset.
	 */
	public void setPrintAllSwitch(int value) {
		switch (value) {
			case 1:
			case 2:
				put("printAll", value);
				break;
			default:
				put("printAll", 0);
				break;
		}
	}
	
	public int getPrintAllSwitch() {
		return getIntegerValue("printAll", 0);
	}

	public String getVariable90Print() {
		return getStringValue("variable90Print", null);
	}

	public void setVariable90Print(String value) {
		put("variable90Print", value);
	}

	/**
	 * Ignores both the argument and the stored entries and always reports false.
	 */
	public boolean isPrintOffline(boolean defaultValue) {
		return false;
	}
	
	/**
	 * This class has no setter for this key, so the value comes from entries put into the store by
	 * other code, with false as the default.
	 */
	public boolean isPrintJobPart() {
		return getBooleanValue("printJobPart", false);
	}

	public Date getResourceTimestamp() {
		Object result = get("resourceTimestamp");
		// A value of any other type under this key yields null rather than an exception.
		return result instanceof Date ? (Date) result : null;
	}

	public void setResourceTimestamp(Date timestamp) {
		put("resourceTimestamp", timestamp);
	}

	public DocumentVersion getDocumentVersion() {
		Object result = get("documentVersion");
		return result instanceof DocumentVersion ? (DocumentVersion) result : null;
	}
	
	public void setDocumentVersion(DocumentVersion version) {
		put("documentVersion", version);
	}
	
	public String getMfdDestinationName() {
		return getStringValue("mfdDestination", null);
	}

	public void setMfdDestinationName(String mfdDestinationName) {
		put("mfdDestination", mfdDestinationName);
	}
	
	public String[] getAdditionalDestinationsNames() {
		return getStringArrayValue("additionalDestinations", null);
	}

	public void setAdditionDestinationsNames(String[] additionalDestinationsNames) {
		put("additionalDestinations", additionalDestinationsNames);
	}
	
	/**
	 * A missing or empty preview name falls back to the inherited procedure name; for example, ""
	 * returns super.getExecuteProcedureName().
	 */
	public String getExecuteProcedureName() {
		String result = getStringValue("previewExecuteProcedureName", "");
		return result.length() == 0 ? super.getExecuteProcedureName() : result;
	}
	
	public void setExecuteProcedureName(String value) {
		put("previewExecuteProcedureName", value);
	}

	public Object[] getExecuteProcedureParameters() {
		Object[] result = getArrayValue("previewExecuteProcedureParameters", null);
		if (result != null)
			return result;
		
		// When a preview procedure name is set but it has no preview parameters, null is returned,
		// so the parent's parameters are never paired with the preview procedure.
		boolean procConfigured = getStringValue("previewExecuteProcedureName", "").length() > 0;
		return procConfigured ? null : super.getExecuteProcedureParameters();
	}

	public boolean isRegressionTest() {
		return getBooleanValue("regressionTest", false);
	}
	
	public void setRegressionTest(boolean value) {
		put("regressionTest", value);
	}

	public Date getFixedDate() {
		Object result = get("fixedDate");
		return result instanceof Date ? (Date) result : null;
	}
	
	public void setFixedDate(Date date) {
		put("fixedDate", date);
	}
	
	/**
	 * There is no setter here; null is returned when the key is absent.
	 */
	public String getFormatterDestination() {
		return getStringValue("formatterDestination", null);
	}
	
}
